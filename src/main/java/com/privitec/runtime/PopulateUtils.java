package com.privitec.runtime;

import com.selberix.objects.CacheException;
import com.selberix.objects.Database;

import java.sql.PreparedStatement;

/**
 * A shortcut to JDBC on an object manager's full database, for filling and checking tables
 * directly.
 */
public class PopulateUtils {

    private final Database mDB;

    public PopulateUtils(Database db) {
        mDB = db;
    }

    /** a statement on the database's connection; the caller closes it */
    public PreparedStatement prepareStatement(String sql) throws CacheException {
        // Each call prepares a new statement; nothing here caches it or closes it.
        return mDB.prepareStatement(sql);
    }
}
