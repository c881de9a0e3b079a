package com.selberix.objects;

import com.selberix.cache.jbind.JBindDatabase;
import com.selberix.cache.quick.LightDatabase;
import com.selberix.cache.quick.QuickDatabase;

import java.sql.Connection;

/**
 * Opens Databases. The full Database binds server objects through the object protocol; the
 * light one works on SQL alone. On a connection there is one Database of each kind, shared and
 * counted: each close() gives back one reference.
 */
public final class CacheDatabase {

    private CacheDatabase() {
    }

    /**
     * @param url jdbc:Cache://host:port/NAMESPACE
     */
    public static Database getDatabase(String url, String user, String password) throws CacheException {
        // The URL forms open a new Database on each call.
        return new JBindDatabase(url, user, password);
    }

    public static Database getDatabase(Connection connection) throws CacheException {
        // The Connection forms return the one Database shared on that connection, so every caller
        // must close it exactly once.
        return JBindDatabase.getDatabase(connection);
    }

    public static Database getLightDatabase(String url, String user, String password) throws CacheException {
        return new QuickDatabase(url, user, password);
    }

    public static Database getLightDatabase(Connection connection) throws CacheException {
        return LightDatabase.getDatabase(connection);
    }
}
