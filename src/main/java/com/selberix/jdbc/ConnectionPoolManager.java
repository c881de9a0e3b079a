/*
 * Hands out pooled connections for a data source and listens for their close and error events.
 * lookup first reuses an idle unit from the data source's pool, and otherwise creates a new one
 * while capacity allows. In both cases it counts the unit as active and registers this manager as
 * its listener, so a later close returns the unit to the pool and an error closes it.
 */
package com.selberix.jdbc;

import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

public final class ConnectionPoolManager implements ConnectionEventListener {

  ConnectionPoolManager() {
  }

  PooledConnection lookup(CacheConnectionPoolDataSource dataSource, String user, String password) throws SQLException {
    for (int i = 0; i < dataSource.pool.size(); i++) {
      CachePooledConnection unit = (CachePooledConnection) dataSource.pool.elementAt(i);
      // XA data sources reuse only CacheXAConnection units; other data sources take any unit whose
      // URL, user and password match.
      if (unit.checkConnectionParameters(dataSource.getURL(), user, password) &&
          (!(dataSource instanceof CacheXADataSource) || (unit instanceof CacheXAConnection))) {
        dataSource.pool.remove(unit);
        dataSource.activeConnections++;
        unit.addConnectionEventListener(this);
        return unit;
      }
    }
    // For example, with a maximum of 5, a getPoolCount of 2 and 3 active connections, the test 5 >
    // 5 fails and the method throws.
    if (dataSource.getMaxPoolSize() > dataSource.getPoolCount() + dataSource.activeConnections) {
      CachePooledConnection unit;
      if (dataSource instanceof CacheXADataSource) {
        unit = new CacheXAConnection(dataSource, user, password);
      } else {
        unit = new CachePooledConnection(dataSource, user, password);
      }
      if (unit == null) {
        throw new SQLException("Unable to create a new PooledConnection instance");
      }
      unit.addConnectionEventListener(this);
      dataSource.activeConnections++;
      return unit;
    } else {
      throw new SQLException("Unable to get a connection: max pool size exceeded");
    }
  }

  public void connectionClosed(ConnectionEvent event) {
    CachePooledConnection connection = (CachePooledConnection) event.getSource();
    connection.returnToPool();
  }

  public void connectionErrorOccurred(ConnectionEvent event) {
    PooledConnection connection = (PooledConnection) event.getSource();
    try {
      connection.close();
    } catch (SQLException e) {
    }
  }
}
