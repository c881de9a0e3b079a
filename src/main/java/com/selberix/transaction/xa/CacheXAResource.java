/*
 * Adapts a single CacheConnection, taken from the given XAConnection at construction, to the
 * XAResource contract by sending each XA verb (start, end, prepare, commit, rollback, forget,
 * recover) as a message over that connection, carrying the xid's string form except in recover,
 * which sends none. A nonzero reply status becomes an XAException naming the verb and status,
 * except in prepare. An SQLException from the send becomes an XAException reporting a
 * communication link failure. Each call is logged through the connection's log file when one is
 * set.
 */
package com.selberix.transaction.xa;

import com.selberix.jdbc.CacheConnection;

import java.sql.SQLException;
import java.util.HashMap;

import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

public class CacheXAResource implements XAResource {
	private CacheConnection	conn;
	/**
	 * Kept only in this object: setTransactionTimeout stores it and getTransactionTimeout returns
	 * it, zero until set.
	 */
	private int				timeout;
	/**
	 * Set by start and otherwise only read to log a warning. The check is by reference, so an
	 * equal but distinct Xid object also triggers the warning.
	 */
	private Xid				currentXid;
	private HashMap			xidToConnectionMap;
	XAConnection xacon;
	String user;
	String password;
	
	/*----------------------------------------------------*/
	
	public CacheXAResource(XAConnection xaconn, String user, String password) {
		xacon = xaconn;
		currentXid = null;
		this.user = user;
		this.password = password;
		try {
			// The one physical connection is fetched here, and every XA message below is sent over
			// it.
			conn = (CacheConnection)xacon.getConnection();
			if (conn == null)
			{
				throw new XAException("Physical connection closed!");
			}
		}
		catch (Exception e) {			
		}
		xidToConnectionMap = new HashMap();
	}

	/*----------------------------------------------------*/

	public final void commit(Xid xid, boolean onePhaseFlag) throws XAException {
		if (conn.logFile != null)
			conn.logFile.logApi("XA commit xid = "+xid.toString()+" onePhase = "+onePhaseFlag);
		if (currentXid != xid && conn.logFile != null)
			conn.logFile.logApi("Warning: interleaved/nested xids - old Xid: " + currentXid + " new Xid: " + xid);

		try {
				// The xid travels in its toString form; for a CacheXid that is the host address, a
				// colon and the UID. The onePhase flag is only logged, so one-phase and two-phase
				// commits send the same message.
				int status = conn.sendXAMessage(conn.XA_COMMIT, xid.toString());
				if (status != 0)
					throw new XAException("XA Commit returned: " + status);
		}
		catch (SQLException se) {
			throw new XAException("Communication link failure");
		}
	}

	/*----------------------------------------------------*/

	public final void end(Xid xid, int status) throws XAException {
		if (conn.logFile != null)
			conn.logFile.logApi("XA end xid = "+xid.toString()+" flags = "+status);
		if (currentXid != xid && conn.logFile != null)
			conn.logFile.logApi("Warning: interleaved/nested xids - old Xid: " + currentXid + " new Xid: " + xid);

		try {
				// The flags argument, named status here, is only logged, so TMSUCCESS and TMFAIL
				// send the same XA_END message.
				int status2 = conn.sendXAMessage(conn.XA_END, xid.toString());
				if (status2 != 0)
					throw new XAException("XA End returned: " + status2);
		}
		catch (SQLException se) {
			throw new XAException("Communication link failure");
		}
	}

	
	/*----------------------------------------------------*/

	public final void forget(Xid xid) throws XAException {
		if (conn.logFile != null)
			conn.logFile.logApi("XA forget xid = "+xid.toString());
		if (currentXid != xid && conn.logFile != null)
			conn.logFile.logApi("Warning: interleaved/nested xids - old Xid: " + currentXid + " new Xid: " + xid);

		try {
				int status = conn.sendXAMessage(conn.XA_FORGET, xid.toString());
				if (status != 0)
					throw new XAException("XA Forget returned: " + status);

		}
		catch (SQLException se) {
			throw new XAException("Communication link failure");
		}

	}

	/*----------------------------------------------------*/

	public final int getTransactionTimeout() throws XAException {
		return timeout;
	}

	/*----------------------------------------------------*/

	public final boolean isSameRM(XAResource res) throws XAException {
		// Identity test, so two resources wrapping the same connection still count as different
		// resource managers.
		return this == res;
	}

	/*----------------------------------------------------*/


	public final int prepare(Xid xid) throws XAException {
		if (conn.logFile != null)
			conn.logFile.logApi("XA prepare xid = "+xid.toString());
		if (currentXid != xid && conn.logFile != null)
			conn.logFile.logApi("Warning: interleaved/nested xids - old Xid: " + currentXid + " new Xid: " + xid);

		try {
				// the reply status is not checked; the vote is always XA_OK
				conn.sendXAMessage(conn.XA_PREPARE, xid.toString());
				return 0;
		}
		catch (SQLException se) {
			throw new XAException("Communication link failure");
		}
	}

	/*----------------------------------------------------*/


	public final Xid[] recover(int flags) throws XAException {
		if (conn.logFile != null)
			conn.logFile.logApi("XA recover flag = "+flags);
		try {
				// No xid is passed for recovery, and a zero reply is the only success case.
				int status = conn.sendXAMessage(conn.XA_RECOVER, null);
				if (status != 0)
					throw new XAException("XA Recover returned: " + status);
		}
		catch (SQLException se) {
			throw new XAException("Communication link failure");
		}
		return null;
	}

	/*----------------------------------------------------*/


	public final void rollback(Xid xid) throws XAException {
		if (conn.logFile != null)
			conn.logFile.logApi("XA rollback xid = "+xid.toString());
		if (currentXid != xid && conn.logFile != null)
			conn.logFile.logApi("Warning: interleaved/nested xids - old Xid: " + currentXid + " new Xid: " + xid);
		try {
				int status = conn.sendXAMessage(conn.XA_ROLLBACK, xid.toString());
				if (status != 0)
					throw new XAException("XA Rollback returned: " + status);
		}
		catch (SQLException se) {
			throw new XAException("Communication link failure");
		}
	}

	/*----------------------------------------------------*/


	public final boolean setTransactionTimeout(int seconds) throws XAException {
        	timeout = seconds;
		return true;
	}

	/*----------------------------------------------------*/


	public final void start(Xid xid, int flags) throws XAException {
		if (conn.logFile != null)
			conn.logFile.logApi("XA start xid = "+xid.toString()+" flags = "+flags);
		// Recorded before the message is sent, so it holds this xid even if the start then fails.
		currentXid = xid;
		try {
				int status = conn.sendXAMessage(conn.XA_START, xid.toString());
				if (status != 0)
					throw new XAException("XA Start returned: " + status);
				// Reached only when the reply is zero, so a failed start leaves no map entry.
				xidToConnectionMap.put(xid, conn);
		}
		catch (SQLException se) {
			throw new XAException("Communication link failure");
		}
	}

}
