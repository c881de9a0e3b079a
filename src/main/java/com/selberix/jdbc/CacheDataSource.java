/*
 * Holds connection settings as synchronized bean properties and turns them into connections.
 * Settings come either from single setters or from setURL, which splits a jdbc:Cache URL into
 * server, port, database, log file, event class and the no-delay flag. getConnection builds the
 * URL from the fields on first use. It then either asks the driver's pool manager, for the pooled
 * subclass, or opens a CacheConnection directly.
 */
package com.selberix.jdbc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.DataSource;

public class CacheDataSource implements DataSource
{

	static CacheDriver driver;

	private String password = "";
	private String user = "";
	private String database;
	private String server;
	private String url = null;
	private int port = 1972;
	private PrintWriter logStream = null;
	private String dataSource;
	private String description;
	private String eventClass = "";
	private int loginTimeout = 0;
	private boolean nodelay = true;
	private int securityLevel = 0;
	private String principalName= null;
	private String sSLConfigName = null;
	private String keyRecoveryPassword = null;
	private int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;

	/**
	 * Creating CacheDriver by reflection runs its static initializer, which registers it with
	 * DriverManager and creates the pool manager; a failure is only printed, and driver stays
	 * null.
	 */
	static
	{
		if (driver == null)
		{
			try
			{
				Class c = Class.forName("com.selberix.jdbc.CacheDriver");
				driver = (CacheDriver) c.newInstance();
			}
			catch (Exception e)
			{   
			    e.printStackTrace();
			}

		}
	}

	public synchronized Connection getConnection() throws SQLException
	{
		return getConnection(user, password);
	}

	public synchronized Connection getConnection(String username, String password) throws SQLException
	{
		// The URL is built once and cached, so later changes to server, port or database have no
		// effect on it while url is non-null.
		if (url == null)
			url = "jdbc:Cache://"+server+":"+port+"/"+database;
		// The pooled subclass gets its connection from a pooled connection held by the shared
		// manager; plain instances open a new CacheConnection on each call.
		if (this instanceof CacheConnectionPoolDataSource)
			return CacheDriver.CPManager.lookup((CacheConnectionPoolDataSource)this, username, password).getConnection();
		else
			return new CacheConnection(this, username, password, null);
	}

	// getters and setter for driver properties

	public synchronized PrintWriter getLogWriter()
	{
		return logStream;
	}

	public synchronized void setLogWriter(PrintWriter _logStream)
	{
		logStream = _logStream;
	}

	public synchronized void setLoginTimeout(int seconds)
	{
		loginTimeout = seconds;
	}

	public synchronized int getLoginTimeout()
	{
		return loginTimeout;
	}

	public synchronized void setDatabaseName(String _database)
	{
		database = _database;
	}

	public synchronized String getDatabaseName()
	{
		return database;
	}

	public synchronized void setDataSourceName(String _dataSource)
	{
		dataSource = _dataSource;
	}

	public synchronized String getDataSourceName()
	{
		return dataSource;
	}

	public synchronized void setDescription(String _description)
	{
		description = _description;
	}

	public synchronized String getDescription()
	{
		return description;
	}

	public synchronized void setPassword(String _password)
	{
		password = _password;
	}

	public synchronized String getPassword()
	{
		return password;
	}

	public synchronized void setPortNumber(int _port)
	{
		port = _port;
	}

	public synchronized int getPortNumber()
	{
		return port;
	}

	public synchronized void setServerName(String _server)
	{
		server = _server;
	}

	public synchronized String getServerName()
	{
		return server;
	}

	public synchronized void setUser(String _user)
	{
		user = _user;
	}

	public synchronized String getUser()
	{
		return user;
	}

	public synchronized void setEventClass(String _eventClass)
	{
		eventClass = _eventClass;
		// Null is turned into an empty string, so getEventClass never returns null.
		if (eventClass == null)
			eventClass = "";
	}

	public synchronized String getEventClass()
	{
		return eventClass;
	}

	public synchronized void setURL(String _url) throws SQLException
	{
		if (!_url.startsWith("jdbc:Cache://"))
			throw new SQLException("Invalid URL: " + _url, "S1000");
		else
			url = _url;
		String tempUrl = url.substring(13);

		int endPortURL = tempUrl.indexOf(":");

		if (endPortURL == -1)
			throw new SQLException("Invalid URL: " + url, "S1000");

		server = tempUrl.substring(0, endPortURL);

		tempUrl = tempUrl.substring(endPortURL + 1);

		endPortURL = tempUrl.indexOf("/");

		if (endPortURL == -1)
			throw new SQLException("Invalid URL: " + url, "S1000");

		// A non-numeric port raises NumberFormatException, not SQLException.
		port = Integer.parseInt(tempUrl.substring(0, endPortURL));

		tempUrl = tempUrl.substring(endPortURL + 1);

		endPortURL = tempUrl.indexOf("/");

		if (endPortURL == -1)
		{
			database = tempUrl;
			logStream = null;
		}
		else
		{
			database = tempUrl.substring(0, endPortURL);

			tempUrl = tempUrl.substring(endPortURL + 1);
			endPortURL = tempUrl.indexOf(":");
			if (endPortURL == -1)
			{
				setLogStream(tempUrl);
			}
			else
			{
				setLogStream(tempUrl.substring(0, endPortURL));
				parseExtension(tempUrl.substring(endPortURL + 1));
			}
		}
	}

	public synchronized String getURL()
	{
		if (url == null)
			url = "jdbc:Cache://"+server+":"+port+"/"+database;
		return url;
	}

	public synchronized void setNodelay(boolean tcpNoDelay)
	{
		nodelay = tcpNoDelay;
	}

	public synchronized boolean getNodelay()
	{
		return nodelay;
	}

	public synchronized void setServicePrincipalName(String spn)
	{
		principalName = spn;
	}

	public synchronized String getServicePrincipalName()
	{
		return principalName;
	}

	public synchronized void setConnectionSecurityLevel(int livello)
	{
		securityLevel = livello;
	}

	public synchronized int getConnectionSecurityLevel()
	{
		return securityLevel;
	}

	public synchronized void setSSLConfigurationName(String ssl)
	{
		sSLConfigName = ssl;
	}

	public synchronized String getSSLConfigurationName()
	{
		return sSLConfigName;
	}

	public synchronized void setKeyRecoveryPassword(String krpw)
	{
		keyRecoveryPassword = krpw;
	}

	public synchronized String getKeyRecoveryPassword()
	{
		return keyRecoveryPassword;
	}


	public synchronized void setLogFile(String _logStream) throws SQLException
	{
		setLogStream(_logStream);
	}

	private synchronized void setLogStream(String _logStream) throws SQLException
	{
		// Null or empty clears logging instead of opening a file.
		if (_logStream == null || _logStream.equals(""))
			logStream = null;
		else
		{
			try
			{
				File f = new File(_logStream);
				// Any existing file is deleted first, so the append-mode stream starts an empty
				// log; the writer flushes itself on println, printf and format.
				f.delete();
				FileOutputStream fof = new FileOutputStream(f, true);
				logStream = new PrintWriter(fof, true);
			}
			catch (Exception e)
			{
				// Any failure while opening, including a bad path, comes out as SQLException
				// S1000.
				throw new SQLException("Invalid log file name: " + _logStream, "S1000");
			}
		}
	}

	public synchronized int getDefaultTransactionIsolation()
	{
		return isolationLevel;
	}

	public synchronized void setDefaultTransactionIsolation(int level)
	{
		isolationLevel = level;
	}

	/**
	 * The format is eventClass[:flag]. Only a flag equal to false, ignoring case, changes nodelay,
	 * and this method never sets it back to true.
	 */
	private void parseExtension(String extension)
	{
		int i = extension.indexOf(":");

		if (i == -1)
			eventClass = extension;
		else
		{
			eventClass = extension.substring(0, i);
			if (extension.substring(i + 1).equalsIgnoreCase("false"))
				nodelay = false;
		}
	}

	public boolean isWrapperFor(Class<?> arg0) throws SQLException
	{   
	      // Only this object itself qualifies; it wraps no delegate.
	      return arg0.isInstance(this);
	}

	public <T> T unwrap(Class<T> arg0) throws SQLException {
	    if(arg0.isInstance(this))    
	        return (T) this;
	    
	        else throw new SQLException("Receiver not a wrapper");
	}

	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
	{
	    throw new java.sql.SQLFeatureNotSupportedException("Not supported");
	}
}
