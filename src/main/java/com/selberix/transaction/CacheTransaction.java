package com.selberix.transaction;

import java.util.ArrayList;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Holds the XA resources enlisted under one xid. Commit and rollback walk them in enlistment
 * order, and only a full pass changes the status and empties the list.
 */
public class CacheTransaction implements Transaction {
		private static TransactionManager transactionManager;
		private ArrayList resources;
		private Xid xid;
		private int status;

		CacheTransaction(TransactionManager txnMgr, Xid xid) {
			this.transactionManager = txnMgr;
			this.xid = xid;
			resources = new ArrayList();
			status = Status.STATUS_ACTIVE;
		}
		
		/**
			@description
			This method completes the transaction by committing every enlisted resource.

			@return	
			Void

			@throws SystemException 
			if the transaction is not associated with the current thread or is not active

			@throws HeuristicMixedException
			if a resource could not be committed

			@see Transaction
		*/
		public final void commit() throws RollbackException,
										HeuristicMixedException,
										HeuristicRollbackException,
										SecurityException,
										IllegalStateException,
										SystemException {

			// This is an identity test, so only the very object stored in the execution context
			// passes.
			if (this != transactionManager.getTransaction())
				throw new SystemException("Can commit only the transaction associated with the current thread");

			// Only an active transaction can be committed; one marked rollback-only is refused
			// here and must go through rollback instead.
			if (status != Status.STATUS_ACTIVE ||
				status == Status.STATUS_COMMITTING)
				throw new SystemException("Invalid transaction status: " + status);

			// Each resource is ended and committed one-phase with no prepare. The first failure
			// ends the loop, leaving earlier resources committed, later ones untouched and the
			// status unchanged.
			for (int i = 0 ; i < resources.size() ; i++) {
				try {
					((XAResource)resources.get(i)).end(xid, XAResource.TMSUCCESS);
					((XAResource)resources.get(i)).commit(xid, true);
				}
				catch (Exception xae) {
					throw new HeuristicMixedException("Could not commit across all resources");
				}
			}
			status = Status.STATUS_COMMITTED;
			resources.clear();
		}

		/**
			@description
			roll back the transaction. Only a transaction marked for rollback can be rolled back.

			@return	
			Void

			@throws SystemException 
			if the transaction is not associated with the current thread, is not marked
			for rollback, or a resource could not be rolled back

			@see Transaction
		*/
		public final void rollback() throws 	IllegalStateException,
												SecurityException,
												SystemException {

			if (this != transactionManager.getTransaction())
				throw new SystemException("Can rollback only the transaction associated with the current thread");

			// Rollback is accepted only after setRollbackOnly, so an active transaction cannot be
			// rolled back directly.
			if (status != Status.STATUS_MARKED_ROLLBACK ||
				status == Status.STATUS_ROLLING_BACK)
				throw new SystemException("Invalid transaction status: " + status);

			// The first failure ends the loop; the status stays marked for rollback and the list
			// keeps every resource.
			for (int i = 0 ; i < resources.size() ; i++) {
				// A branch that a failed commit already ended may refuse a second end.
				try {
					((XAResource)resources.get(i)).end(xid, XAResource.TMFAIL);
				}
				catch (Exception ended) {
				}
				try {
					((XAResource)resources.get(i)).rollback(xid);
				}
				catch (Exception xae) {
					throw new SystemException("Could not rollback across all resources");
				}
			}
			status = Status.STATUS_ROLLEDBACK;
			resources.clear();
		}

		/**
			@description
			Mark the transaction for rollback only

			@return	
			Void

			@see Transaction
		*/

		public final void setRollbackOnly() throws IllegalStateException,
												   SystemException {
			// No status check, so this overwrites any state, including a finished one.
			status = Status.STATUS_MARKED_ROLLBACK;
		}

		/**
			@description
			Return the status of the transaction.

			@return	
			Int

			@see Transaction, Status
		*/

		public final int getStatus() throws SystemException {
			return status;
		}

		/**
			@description
			delist the specified resource from the transaction

			@return	
			Boolean

			@param resource
			The XAResource to be delisted from the transaction

			@param flag
			One of the values of TMSUSPEND, TMFAIL, or TMSUCCESS; not used

			@see Transaction
		*/

		public final boolean delistResource(XAResource resource,
											int flag)
									throws	IllegalStateException,
											SystemException {
			// The flag is ignored and no end is sent. Removal uses equals, and true is returned
			// even for a resource that was never enlisted.
			resources.remove(resource);
			return true;
		}

		/**
			@description
			enlist a resource into a transaction and start it on the transaction's xid.

			@return	
			Boolean

			@param xaRes
			The XAResource to be enlisted into the transaction

			@throws SystemException 
			if the resource could not be started

			@see Transaction
		*/

		public final boolean enlistResource(XAResource xaRes)
											throws	RollbackException,
													IllegalStateException,
													SystemException {
			
			// Added before start, so a resource whose start fails still stays in the list and
			// takes part in a later commit or rollback.
			resources.add(xaRes);
			try {
				xaRes.start(xid, XAResource.TMNOFLAGS);
			}
			catch (Exception xae) {
				throw new SystemException(xae.getMessage());
			}
			return true;
		}

		/**
			@description
			Registering a Synchronization object is not supported.

			@return	
			Void

			@param sync
			The Synchronization object to be registered

			@throws SystemException 
			always

			@see Transaction
		*/

		public final void registerSynchronization(Synchronization sync)
													throws	RollbackException,
															IllegalStateException,
															SystemException {
			throw new SystemException("Not supported");
		}

		// Enlists and starts every resource registered in the execution context.
		protected final void start() throws SystemException {
			// The first start failure ends the loop; resources already started stay in the list.
			ArrayList listedResources = ExecutionContext.getResources();
			for (int i = 0 ; i < listedResources.size() ; i++) {
				try {
					XAResource xares = (XAResource)listedResources.get(i);
					resources.add(xares);
					xares.start(xid, XAResource.TMNOFLAGS);
				}
				catch (Exception xae) {
					throw new SystemException(xae.getMessage());
				}
			}
		}
	}
