package com.selberix.transaction;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
	@description
	TransactionManager implementation for CacheTX
*/

public class CacheTransactionManager implements TransactionManager {

	/**
	 * One instance serves every caller; the current transaction lives in the execution context,
	 * and each method reads it from there.
	 */
	private static CacheTransactionManager transactionManager = null;

	private CacheTransactionManager() {
	}

	/**
		@description
		Returns the CacheTransactionManager.

		@return	
		Returns the singleton instance CacheTransactionManager.
	*/

	public static final CacheTransactionManager getTransactionManager() {
		// Created on the first call.
		if (transactionManager==null)
			transactionManager = new CacheTransactionManager();
		return transactionManager;
	}

	/**
		@description
		This method starts a new transaction and associates it with the calling thread.
		It throws the NotSupportedException if the thread is already associated 
		with a transaction.

		@return	
		Void

		@throws SystemException 
		if a resource could not be started

		@throws NotSupportedException
		if the thread is already associated with the transaction
	*/

	public final void begin() throws NotSupportedException,
									 SystemException {
		// Nesting is refused: a second begin before commit or rollback throws.
		Transaction txn = getTransaction();
		if (txn!=null)
			throw new NotSupportedException("Nested transactions not supported");
		CacheXid xid = new CacheXid();
		txn = new CacheTransaction(this, xid);
		// Stored before the resources are started, so if start fails the transaction stays
		// associated and the next begin throws NotSupportedException.
		ExecutionContext.setProperty("transaction", txn);
		((CacheTransaction)txn).start();
	}

	/**
		@description
		This method completes the transaction. The method throws IllegalStateException 
		if the thread is not associated with a transaction.

		@return	
		Void

		@throws IllegalStateException
		if the thread is not associated with a transaction

		@throws SystemException 
		if the transaction could not be committed in its current state

		@throws HeuristicMixedException
		if a resource could not be committed
	*/

	public final void commit() throws RollbackException,
									  HeuristicMixedException,
									  HeuristicRollbackException,
									  SecurityException,
									  IllegalStateException,
									  SystemException {
		Transaction txn = getTransaction();
		if (txn==null)
			throw new IllegalStateException("Current thread not associated with transaction");
		// The context entry is removed only if commit returns normally; after a failure the
		// transaction stays associated, so setRollbackOnly and rollback can still reach it.
		txn.commit();
		ExecutionContext.removeProperty("transaction");
	}

	/**
			@description
			Return the status of the transaction associated with the calling thread.
			
			@return		
			Int	
	*/

	public final int getStatus() throws SystemException {
		Transaction txn = getTransaction();
		return txn==null ? Status.STATUS_NO_TRANSACTION : txn.getStatus();
	}

	/**
		@description
		This method returns a Transaction representing the transaction associated with the 
		calling thread.

		@return	
		Transaction
	*/

	public final Transaction getTransaction() throws SystemException {
		// Anything other than a CacheTransaction stored under this key raises ClassCastException.
		return (CacheTransaction) ExecutionContext.getProperty("transaction");
	}

	/**
		@description
		This method resumes the transaction and yoins it with the calling thread. If a
		transaction is already associated with the thread an IllegalStateException 
		is thrown

		@return	
		Void

		@param tobj
		The Transaction object to yoin with the calling thread.

		@throws IllegalStateException
		if the thread is already associated with a transaction

		@throws InvalidTransactionException
		if the transaction is not the innermost suspended one or is invalid

		@throws SystemException 
		if there are no suspended transactions
	*/

	public final void resume(Transaction tobj)
			throws InvalidTransactionException,
			IllegalStateException,
			SystemException {
		Transaction txn = getTransaction();
		if (txn!=null)
			throw new IllegalStateException("Thread already associated with another transaction");
		// Suspended transactions resume innermost first: 0 means resumed, 1 nothing is suspended,
		// 2 tobj is not the innermost, any other value an invalid tobj.
		switch(ExecutionContext.resumeTransaction(tobj)) {
		case 0:
			break;
		case 1:
			throw new SystemException("No suspended transactions");
		case 2:
			throw new InvalidTransactionException("Cannot resume non-innermost transaction");
		default:
			throw new InvalidTransactionException("Invalid transaction specified");
		}
	}

	/**
		@description
		roll back the transaction. This throws IllegalStateException in 
		case the caller is not associated with a transaction
		
		@return	
		Void

		@throws IllegalStateException
		if the thread is not associated with a transaction

		@throws SystemException 
		if the transaction could not be rolled back in its current state
	*/

	public final void rollback() throws IllegalStateException,
										SecurityException,
									 	SystemException {
		Transaction txn = getTransaction();
		if (txn==null)
			throw new IllegalStateException("Current thread not associated with transaction");
		txn.rollback();
		// As with commit, the association is dropped only after a rollback that did not throw.
		ExecutionContext.removeProperty("transaction");
	}

	/**
		@description
		This method marks the transaction for rollback only

		@return	
		Void

		@throws IllegalStateException
		if the thread is not associated with a transaction
	*/

	public final void setRollbackOnly() throws IllegalStateException,
											   SystemException {
		Transaction txn = getTransaction();
		if (txn==null)
			throw new IllegalStateException("Current thread not associated with transaction");
		txn.setRollbackOnly();
	}

	/**
		@description
		Transaction timeouts are not supported.

		@return	
		Void

		@param i
		The Integer representing the number of seconds after which the transaction should expire

		@throws SystemException 
		always
	*/

	public final void setTransactionTimeout(int i) throws SystemException {
		throw new SystemException("Not suppored");
	}

	/**
		@description
		This method suspends the transaction associated with the calling thread.

		@return	
		Transaction
	*/

	public final Transaction suspend() throws SystemException {
		// Returns null when no transaction is associated.
		Transaction txn = getTransaction();
		ExecutionContext.suspendTransaction();
		return txn;
	}
}
