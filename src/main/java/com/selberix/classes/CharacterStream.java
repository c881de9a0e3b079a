package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

/**
 * Java wrapper for %Library.CharacterStream. Its data is read and written through
 * com.selberix.objects.CacheReader and CacheWriter.
 */
public class CharacterStream extends RegisteredObject {

    private static String CACHE_CLASS_NAME = "%Library.CharacterStream";

    /**
     * Wraps an existing proxy; unlike BinaryStream, this class has no constructor that makes a new
     * server object.
     */
    public CharacterStream(CacheObject internal) throws CacheException {
        super(internal);
    }

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }
}
