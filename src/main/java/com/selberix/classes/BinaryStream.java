package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;

/**
 * Java wrapper for %Library.BinaryStream. Its data is read and written through
 * com.selberix.objects.CacheInputStream and CacheOutputStream.
 */
public class BinaryStream extends RegisteredObject {

    private static String CACHE_CLASS_NAME = "%Library.BinaryStream";

    public BinaryStream(CacheObject internal) throws CacheException {
        super(internal);
    }

    /** A new server object of the class. */
    protected BinaryStream(Database db, String cacheClassName) throws CacheException {
        // Creates the server object of the given class, so a subclass can pass its own server
        // class name; the database must be a SysDatabase.
        super(((SysDatabase) db).newCacheObject(cacheClassName));
    }

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }
}
