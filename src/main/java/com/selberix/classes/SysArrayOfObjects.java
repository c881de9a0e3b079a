package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

/**
 * The system form of ArrayOfObjects, against which class verification checks the slots of the server
 * class; it declares no slots of its own.
 */
public class SysArrayOfObjects extends ArrayOfObjects {

    public SysArrayOfObjects(CacheObject proxy) throws CacheException {
        // Only wraps an existing proxy; no constructor here makes a new server object.
        super(proxy);
    }
}
