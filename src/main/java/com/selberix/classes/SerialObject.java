package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

/**
 * Java wrapper for %Library.SerialObject, an object embedded in other objects by value.
 */
public class SerialObject extends RegisteredObject {

    private static String CACHE_CLASS_NAME = "%Library.SerialObject";

    public SerialObject(CacheObject internal) throws CacheException {
        // No constructor takes a Database, so a SerialObject only wraps a proxy that already
        // exists.
        super(internal);
    }

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }

    /** The serialized state of the object, as its proxy gives it. */
    public Object serialize() throws CacheException {
        // Read from the proxy on each call; this wrapper keeps no copy.
        return mInternal.getSerialState(null);
    }
}
