/*
 * A pooled connection that also carries an XA resource. The resource is built once in the
 * constructor from this connection and the same user and password, and each getXAResource call
 * returns that same object.
 */
package com.selberix.jdbc;

import com.selberix.transaction.xa.CacheXAResource;

import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;

public class CacheXAConnection extends CachePooledConnection implements XAConnection {

  private XAResource resource;

  CacheXAConnection(CacheConnectionPoolDataSource dataSource,
                       String user,
                       String password) throws SQLException {
    super(dataSource, user, password);
    resource = new CacheXAResource(this, user, password);
  }

  public XAResource getXAResource() throws SQLException {
    return resource;
  }
}
