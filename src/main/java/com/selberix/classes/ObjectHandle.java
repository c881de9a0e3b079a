package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.ObjectClosedException;

/**
 * A Java handle on a server object: the projections of server classes and the collections.
 */
public interface ObjectHandle {

    /** The proxy the handle works through. */
    CacheObject getProxy();

    /**
     * The oref part of the "oref@ClassName" that getZRef gives; it is the number ListOfObjects
     * parses from each element string. Declared to throw ObjectClosedException.
     */
    int getOref() throws ObjectClosedException;

    /** The server reference, "oref@ClassName". */
    Object getZRef() throws CacheException;

    Database getDatabase();

    /** Closes the server object for this client at once. */
    void _close() throws CacheException;

    String _className() throws CacheException;

    String _className(Boolean quoted) throws CacheException;

    Integer _isModified() throws CacheException;

    void _normalizeObject() throws CacheException;

    String _packageName() throws CacheException;

    void _validateObject() throws CacheException;

    void _validateObject(Integer force) throws CacheException;
}
