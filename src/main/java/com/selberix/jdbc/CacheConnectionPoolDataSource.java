/*
 * Adds a pooled-connection source on top of CacheDataSource. Pooled connections come from the
 * driver's shared pool manager, while this object keeps a pool list and a size limit that
 * restartConnectionPool resets.
 */
package com.selberix.jdbc;

import java.sql.SQLException;
import java.util.Vector;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.PooledConnection;

public class CacheConnectionPoolDataSource extends CacheDataSource implements ConnectionPoolDataSource
{
	private int maxPoolSize = 40;
	Vector pool = new Vector();
	int activeConnections = 0;


	public synchronized PooledConnection getPooledConnection() throws SQLException
	{
		return getPooledConnection(getUser(), getPassword());
	}

	public synchronized PooledConnection getPooledConnection(String username, String password) throws SQLException
	{
		// Called for its side effect: if url has not been set, it is built from server, port and
		// database before the lookup.
		getURL();
		return CacheDriver.CPManager.lookup(this, username, password);
	}

	public synchronized void restartConnectionPool() throws SQLException
	{
		for (int i = 0; i < pool.size(); i++)
			((CachePooledConnection) pool.elementAt(i)).close();
		pool.removeAllElements();
		activeConnections = 0;
	}

	public synchronized int getPoolCount()
	{
		return pool.size();
	}

	public synchronized void setMaxPoolSize(int _size)
	{
		maxPoolSize = _size;

	}

	public synchronized int getMaxPoolSize()
	{
		return maxPoolSize;
	}

}
