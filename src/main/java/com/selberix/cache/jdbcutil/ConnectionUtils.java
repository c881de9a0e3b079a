package com.selberix.cache.jdbcutil;

import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.CacheDriver;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.Logger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Connection lifetime of the object databases, and the system properties that set them up:
 * <ul>
 * <li>com.selberix.cache.type - client object cache: 0 none, 1 (default) cache, 2 lazy cache;</li>
 * <li>com.selberix.statistics - true to keep call statistics (default false);</li>
 * <li>com.selberix.cache_on_close - false to drop the cache on close (default true);</li>
 * <li>com.selberix.obsolete_protocol_ok - true to accept a server newer than the client;</li>
 * <li>com.selberix.update_user_classes - negative (default -1) for no class update check;</li>
 * <li>com.selberix.assert_zobjval - true to check object values sent by the server.</li>
 * </ul>
 */
public class ConnectionUtils {

    /** a bare host:port/NAMESPACE gets the driver's prefix */
    public static String createURLString(String url) {
        if (url == null || url.startsWith("jdbc:"))
            return url;
        return "jdbc:Cache://" + url;
    }

    /** opens a connection of this driver, unwrapped to the CacheConnection */
    public static CacheConnection staticInitConnection(String url, String user, String password) throws CacheException {
        Properties props = new Properties();
        // A null user or password leaves the property unset rather than empty.
        if (user != null)
            props.setProperty("user", user);
        if (password != null)
            props.setProperty("password", password);
        try {
            Connection conn = new CacheDriver().connect(url, props);
            // By the JDBC Driver contract, connect returns null for a URL the driver does not
            // accept.
            if (conn == null)
                throw new CacheException("Not a Cache connection URL: " + url);
            return JDBCAdapter.getCacheConnection(conn);
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to connect to " + url);
        }
    }

    public static int determineCacheType() {
        // Integer.getInteger falls back to the default when the property is missing or not a
        // decimal number.
        return Integer.getInteger("com.selberix.cache.type", 1).intValue();
    }

    public static boolean determineStatisticsUsage() {
        // Boolean.getBoolean is true only for "true" in any case. Anything else, including a
        // missing property, is false.
        return Boolean.getBoolean("com.selberix.statistics");
    }

    public static boolean determineCacheOnClose() {
        // The default is reversed here: only "false" in any case turns it off, and a missing or
        // other value keeps it on.
        return !"false".equalsIgnoreCase(System.getProperty("com.selberix.cache_on_close"));
    }

    public static boolean determineObsoleteProtocolOK() {
        return Boolean.getBoolean("com.selberix.obsolete_protocol_ok");
    }

    public static int determineUpdateUserClasses() {
        return Integer.getInteger("com.selberix.update_user_classes", -1).intValue();
    }

    public static boolean determineAssertZobjVal() {
        return Boolean.getBoolean("com.selberix.assert_zobjval");
    }

    /**
     * Whether a database whose references dropped to refCount is really closed now: only when no
     * reference is left (a lost connection zeroes the count, so it may go below 0).
     */
    public static boolean processCloseDatabase(Object db, int refCount, String process) {
        // A count of 0 or below closes the database.
        if (refCount > 0) {
            if (Logger.debugOn())
                Logger.out.println(process + ": " + db + " still has " + refCount + " references, not closed.");
            return false;
        }
        return true;
    }

    /** a failure to close a database whose connection is gone is only reported, never thrown */
    public static void processErrorOnConnectionClose(Exception e, Object db, String process) {
        // With debug output off, the exception is dropped silently.
        if (Logger.debugOn()) {
            Logger.out.println(process + ": failed to close " + db + " after its connection closed:");
            e.printStackTrace(Logger.out);
        }
    }
}
