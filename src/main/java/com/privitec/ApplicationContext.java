/*
 * Builds object managers for a database, either through static factory methods or from a context
 * configured once by properties, by url with credentials, or by a DataSource. The three setters
 * exclude one another until close() resets the configuration, and each marks the context open.
 * createObjectManager(String) then opens a JDBC connection the configured way. It ensures a pool
 * entry keyed by that connection's underlying CacheConnection and returns a separate manager that
 * shares this context's settings and is linked back to it. close() clears the configuration and
 * closes the pooled managers that are still open.
 */
package com.privitec;

import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.CacheDriver;
import com.privitec.runtime.ApplicationSettings;
import com.privitec.runtime.CacheObjectManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.sql.DataSource;

public class ApplicationContext implements ObjectManagerFactory {

	/**
	 * Managers from the static factories receive null settings instead of this context's
	 * ApplicationSettings.
	 */
	public static ObjectManager createObjectManager(Connection db) throws Exception {
		return new CacheObjectManager(db, null);
	}

	/**
	 * A connection stays in the namespace it was opened in; a target namespace is only honoured
	 * where a url is connected.
	 */
	public static ObjectManager createObjectManager(Connection db, String targetNamespace) throws Exception {
		return new CacheObjectManager(db, null, false, null);
	}

	public static ObjectManager createObjectManager(String url, String username, String password) throws Exception {
		return new CacheObjectManager(url, username, password, (Settings)null);
	}

	/**
	 * The namespace is written into the url path before connecting.
	 */
	public static ObjectManager createObjectManager(String url, String username, String password, String targetNamespace) throws Exception {
		return new CacheObjectManager(urlFor(url, targetNamespace), username, password, (Settings)null);
	}

	/** the url with its namespace (the path after host:port) replaced, when one is given */
	private static String urlFor(String url, String namespace) {
		if (namespace == null)
			return url;
		int start = url.indexOf('/', url.indexOf("//") + 2) + 1;
		int end = url.indexOf('/', start);
		return url.substring(0, start) + namespace + (end < 0 ? "" : url.substring(end));
	}
	

	/**
	 * Set by any of the three setters and cleared by close(); createObjectManager(String) refuses
	 * to run while it is false.
	 */
	private boolean mIsOpen = false;

	public boolean isOpen() {
		return mIsOpen;
	}

	/**
	 * Nulling every configuration field lets a different setter be used afterwards. Pooled
	 * managers that are still open are closed, while closed entries stay in the pool until
	 * checkPool replaces them.
	 */
	public void close() throws Exception {
		mIsOpen = false;
		mURL = null;
		mUsername = null;
		mPassword = null;
		mProperties = null;
		mDataSource = null;
                clearPool();
	}

	private Properties mProperties;
	public void setProperties(Properties properties) {
		// Properties can't be combined with a DataSource or with url and credentials, but a second
		// call to this setter replaces the earlier properties.
		if (mDataSource != null) {
			throw new IllegalStateException("This Application context has already been initialized using DataSource");
		}
		if (mUsername != null) {
			throw new IllegalStateException("This Application context has already been initialized using username and password");
		}
		// The url is read from key "url", falling back to "URL". The whole Properties object is
		// also handed to the driver when connecting, so its other entries travel as connection
		// properties.
		mURL = properties.getProperty("url");
		if (mURL == null) {
			mURL = properties.getProperty("URL");
		}
		if (mURL == null) {
			throw new IllegalArgumentException("Properties do not comtain URL.");
		}
		mProperties = properties;
		mIsOpen = true;
	}

	private DataSource mDataSource;
	private String mURL;
	private String mUsername;
	private String mPassword;

        /**
         * One settings object per context, returned by defaultSettings() and passed to every
         * manager that createObjectManager(String) builds, pooled or returned.
         */
        private Settings mSettings = new ApplicationSettings();
	
	public Settings defaultSettings() {
          return mSettings;
	}

	/**
	 * Refuses if properties or a DataSource were set before. If username is null, the context
	 * still reports open, but createObjectManager(String) finds no usable branch and throws
	 * IllegalStateException.
	 */
	public void setConnectionOptions(String url, String username, String password) {
		if (mProperties != null) {
			throw new IllegalStateException("This Application context has already been initialized using Properties");
		}
		if (mDataSource != null) {
			throw new IllegalStateException("This Application context has already been initialized using DataSource");
		}
		mURL = url;
		mUsername = username;
		mPassword = password;
		mIsOpen = true;
	}

	public void setDataSource(DataSource dataSource) {
		if (mProperties != null) {
			throw new IllegalStateException("This Application context has already been initialized using Properties");
		}
		// mURL is set by both setProperties and setConnectionOptions, so this check alone refuses
		// either earlier configuration.
		if (mURL != null) {
			throw new IllegalStateException("This Application context has already been initialized using username and password");
		}
		mDataSource = dataSource;
		mIsOpen = true;
	}

	public ObjectManager createObjectManager() throws Exception {
		// A null target leaves the configured url unchanged, so the connection uses the namespace
		// already in it.
		return createObjectManager((String) null);
	}

	public ObjectManager createObjectManager(String targetNamespace) throws Exception {
		if (!mIsOpen) {
			throw new IllegalStateException("ObjectManagerFactory is not open.");
		}
                // Constructing the driver loads its class before DriverManager is asked for a
                // connection.
                new CacheDriver();
                Connection db;
		// Branches are tried in the order properties, username, DataSource. Only the first two
		// rewrite the url with targetNamespace; the DataSource connection is used as the source
		// provides it.
		if (mProperties != null) {
			db = DriverManager.getConnection(urlFor(mURL, targetNamespace), mProperties);
		} else if (mUsername != null) {
			db = DriverManager.getConnection(urlFor(mURL, targetNamespace), mUsername, mPassword);
		} else if (mDataSource != null) {
			db = mDataSource.getConnection();
		} else {
			throw new IllegalStateException("Application Persistent context is not initialized");
		}
		return createPooledObjectManager(db, targetNamespace);
	}

	/**
	 * Maps the CacheConnection behind each JDBC connection to the manager kept for it; the map is
	 * created on first use by checkPool.
	 */
	Map mPool;

        /**
         * The pool entry is ensured first. The caller gets a different CacheObjectManager over the
         * same connection, built with true as third argument where the pool entry gets false, and
         * linked back to this context.
         */
        private ObjectManager createPooledObjectManager(Connection db, String namespace) throws Exception {
          checkPool(db, namespace);
          CacheObjectManager result = new CacheObjectManager(db, null, true, mSettings);
          result.setObjectManagerFactory(this);
          return result;
	}

        /**
         * An open entry for the same underlying connection is kept as is; a missing or closed one
         * is replaced by a new manager. The namespace argument plays no part in the lookup.
         */
        private void checkPool(Connection db, String namespace) throws Exception {
          if (mPool == null) {
            mPool = new HashMap();
          }
          CacheConnection key = JDBCAdapter.getCacheConnection(db);
          CacheObjectManager om = (CacheObjectManager)mPool.get(key);
          if (om != null && om.isOpen()) {
            return;
          }
          om = new CacheObjectManager(db, null, false, mSettings);
          mPool.put(key, om);
        }
          
        /**
         * Only open managers are closed, and the map keeps its entries.
         */
        private void clearPool() throws Exception {
          if (mPool == null) {
            return;
          }
          Iterator it = mPool.values().iterator();
          while (it.hasNext()) {
            CacheObjectManager om = (CacheObjectManager)it.next();
            if (om.isOpen()) {
              om.close();
            }
          }
        }

    public DataSource getDataSource() {
        return mDataSource;
    }
}
