package com.selberix.jdbc;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.sql.XADataSource;

public class CacheXADataSource extends CacheConnectionPoolDataSource implements XADataSource {

  public XAConnection getXAConnection() throws SQLException {
    return getXAConnection(getUser(), getPassword());
  }

  /**
   * This cast assumes the pool hands back XA connections for this data source.
   */
  public XAConnection getXAConnection(String user, String password) throws SQLException {
    return (CacheXAConnection) getPooledConnection(user, password);
  }
}
