package com.selberix.jdbc;

import com.selberix.VersionInfo;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;

public class CacheDriver implements Driver
{

	private String host;
	private int port;
	private String database;
	private String logFile;
	private String username = null;
	private String password = null;
	private String eventClass = "";
	private boolean nodelay = true;

	private static DriverPropertyInfo[] driverPropertyInfo;
	/**
	 * Shared with CacheDataSource and CacheConnectionPoolDataSource, which route pooled connection
	 * lookups through it.
	 */
	static ConnectionPoolManager CPManager;

	static
	{
		try
		{
			CacheDriver driverobj = new CacheDriver();
			CPManager = new ConnectionPoolManager();
			// Eight advertised properties; getPropertyInfo returns this same array whatever URL or
			// properties are passed.
			driverPropertyInfo = new DriverPropertyInfo[8];
			driverPropertyInfo[0] = new DriverPropertyInfo("user", null);
			driverPropertyInfo[0].description = "Username";
			driverPropertyInfo[0].required = true;
			driverPropertyInfo[1] = new DriverPropertyInfo("password", null);
			driverPropertyInfo[1].description = "Password";
			driverPropertyInfo[1].required = true;
			driverPropertyInfo[2] = new DriverPropertyInfo("TCP_NODELAY", null);
			driverPropertyInfo[2].description = "TCP/IP NoDelay Flag";
			driverPropertyInfo[2].required = false;
			String values[] = { "true", "false" };
			driverPropertyInfo[2].choices = values;
			driverPropertyInfo[3] = new DriverPropertyInfo("SO_SNDBUF", null);
			driverPropertyInfo[3].description = "TCP/IP SO_SNDBUF value";
			driverPropertyInfo[3].required = false;
			driverPropertyInfo[4] = new DriverPropertyInfo("SO_RCVBUF", null);
			driverPropertyInfo[4].description = "TCP/IP SO_RCVBUF value";
			driverPropertyInfo[4].required = false;
			driverPropertyInfo[5] = new DriverPropertyInfo("TransactionIsolationLevel", null);
			driverPropertyInfo[5].description = "Transaction Isolation Level";
			driverPropertyInfo[5].required = false;
			String values5[] = { "TRANSACTION_READ_COMMITTED", "TRANSACTION_READ_UNCOMMITTED" };
			driverPropertyInfo[5].choices = values5;
			driverPropertyInfo[6] = new DriverPropertyInfo("service principal name", null);
			driverPropertyInfo[6].description = "Service Principal Name";
			driverPropertyInfo[6].required = false;
			driverPropertyInfo[7] = new DriverPropertyInfo("connection security level", null);
			driverPropertyInfo[7].description = "Connection Security Level";
			driverPropertyInfo[7].required = false;
			String values7[] = { "1", "2", "3" };
			driverPropertyInfo[7].choices = values7;

			// Registration runs last, so an exception while building the property table leaves the
			// driver unregistered; errors are only printed.
			DriverManager.registerDriver(driverobj);
		}
		catch (Exception e)
		{ 
	           e.printStackTrace();
	           
		}

	}

	public CacheDriver() throws SQLException
	{
	}

	/**
	 * Besides testing the URL this stores host, port, database, log file, event class and
	 * credentials on this instance; calls are synchronized so concurrent callers do not mix values.
	 */
	public synchronized boolean acceptsURL(String url) throws SQLException
	{
		String temp;

		if (!url.startsWith("jdbc:Cache://"))
			return false;
		// Credentials are cut off first so the ? part never reaches host and port parsing. Event
		// class and nodelay are reset so values from an earlier URL do not carry over.
		temp = parseCredentials(url.substring(13));
		eventClass = "";
		nodelay = true;

		int i = temp.indexOf(":");

		if (i == -1)
			return false;

		host = temp.substring(0, i);
		temp = temp.substring(i + 1);

		i = temp.indexOf("/");

		if (i == -1)
			return false;

		// A non-numeric port throws NumberFormatException instead of returning false.
		port = Integer.parseInt(temp.substring(0, i));

		temp = temp.substring(i + 1);

		i = temp.indexOf("/");

		if (i == -1)
		{
			database = temp;
			logFile = null;
			return true;
		}
		database = temp.substring(0, i);

		temp = temp.substring(i + 1);
		i = temp.indexOf(":");

		if (i == -1)
		{
			logFile = temp;
			// An empty log segment, as in host:1972/DB/, means no log file.
			if (logFile.equals(""))
				logFile = null;
			return true;
		}

		logFile = temp.substring(0, i);
		if (logFile.equals(""))
			logFile = null;

		parseExtension(temp.substring(i + 1));
		return true;
	}

	private void parseExtension(String extension)
	{
		int i = extension.indexOf(":");

		if (i == -1)
			eventClass = extension;
		else
		{
			eventClass = extension.substring(0, i);
			// Any flag other than false keeps the true value that acceptsURL set.
			if (extension.substring(i + 1).equalsIgnoreCase("false"))
				nodelay = false;
		}
	}

	/**
	 * Example: h:1972/DB?username=u1&password=p1 returns h:1972/DB, with username u1 and password
	 * p1. The offsets 9 and 10 are the lengths of username= and &password=. Everything after
	 * &password= becomes the password, and without username= both stay null.
	 */
	private String parseCredentials(String url)
	{
		username = null;
		password = null;
		int i = url.indexOf("?");
		if (i == -1)
			return url;
		String parameters = url.substring(i + 1);
		int p = parameters.indexOf("username=");
		if (p != -1)
		{
			parameters = parameters.substring(p + 9);
			p = parameters.indexOf("&password=");
			if (p != -1)
			{
				username = parameters.substring(0, p);
				password = parameters.substring(p + 10);
			}
			else
				username = parameters;
		}
		return url.substring(0, i);
	}

	public int getMajorVersion()
	{
		return VersionInfo.getMajorVersion();
	}

	public int getMinorVersion()
	{
		return VersionInfo.getMinorVersion();
	}

	public boolean jdbcCompliant()
	{
		return true;
	}

	public Connection connect(String url, Properties props) throws SQLException
	{
		String h, db, log, ev, user, pass;
		int p;
		boolean nd;
		synchronized (this)
		{
			// Returning null for a URL of another form lets DriverManager try other drivers.
			if (!acceptsURL(url))
				return null;
			h = host;
			p = port;
			db = database;
			log = logFile;
			ev = eventClass;
			nd = nodelay;
			user = username;
			pass = password;
		}
		return new CacheConnection(url, h, p, db, log, ev, nd, props, user, pass);
	}

	public DriverPropertyInfo[] getPropertyInfo(String url, Properties props) throws SQLException
	{
		return driverPropertyInfo;
	}

	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
	{
		throw new java.sql.SQLFeatureNotSupportedException("Not supported");
	}
}
