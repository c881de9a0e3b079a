/*
 * Wraps one physical CacheConnection for a pooling data source. The constructor opens that
 * connection and links it back to this object, and getConnection hands out the same instance until
 * close. The owning data source tracks instances in its pool collection and its activeConnections
 * counter. returnToPool puts an instance into the pool, and close either removes it from the pool
 * or decrements the counter.
 */
package com.selberix.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;
import javax.sql.StatementEventListener;

public class CachePooledConnection implements PooledConnection {

	private ConnectionEventListener connectionListener = null;
	private Object statementListener = null;
	private CacheConnectionPoolDataSource myDataSource = null;
	private CacheConnection physicalConnection = null;
	private String url = null, user = null, password = null;
	private boolean closed = false;
	
	CachePooledConnection(CacheConnectionPoolDataSource mds,
			String currUser, String currPass) throws SQLException {
		myDataSource = mds;
		url = myDataSource.getURL();
		user = currUser;
		password = currPass;
		physicalConnection = new CacheConnection(myDataSource, user, password, this);	
	}

	@Override
	public Connection getConnection() throws SQLException {
		if (closed)
			throw new SQLException("Unable to get connection: PooledConnection object is closed");
		else return physicalConnection;
	}
	
	@Override
	public synchronized void close() throws SQLException {
		if (closed) return;
		// Cleared before closing the physical connection, so that connection no longer refers to
		// this object.
		physicalConnection.pooled = null;
		physicalConnection.close();
		closed = true;
		connectionListener = null;
		// An instance in the pool is not counted as active, so close applies only one of the two
		// bookkeeping updates.
		if (myDataSource.pool.contains(this))
			myDataSource.pool.remove(this);
		else 
			myDataSource.activeConnections--;
		myDataSource = null;
	}

	@Override
	public synchronized void addConnectionEventListener(ConnectionEventListener connectionListener) {
		// Only one listener is kept, so adding another replaces it, and adding one after close is
		// ignored.
		if (!closed) this.connectionListener = connectionListener;		
	}

	@Override
	public synchronized void removeConnectionEventListener(ConnectionEventListener connectionListener) {
		this.connectionListener = null;
	}
	
	synchronized void release() {
		connectionListener.connectionClosed(new ConnectionEvent(this));
	}
	
	synchronized void returnToPool() {
		// The contains check keeps an instance from entering the pool twice, but the counter drops
		// on every call.
		if (!myDataSource.pool.contains(this))
			myDataSource.pool.add(this);
		myDataSource.activeConnections--;
	}

	boolean checkConnectionParameters(String url, String user, String password) {
		// All three values must match exactly, with case-sensitive string equality.
		return this.url.equals(url) && this.user.equals(user) && this.password.equals(password); 
	}
	 
	// The statement listener is only stored, never notified
	@Override
	public void addStatementEventListener(StatementEventListener listener) {
		if (!closed) this.statementListener = listener;
	}
	
	@Override
	public void removeStatementEventListener(StatementEventListener listener) {
		this.statementListener = null;		
	}
	
	
}
