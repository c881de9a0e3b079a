package com.selberix.EJB.objects;

import com.selberix.classes.ObjectHandle;
import com.selberix.objects.CacheException;

import javax.ejb.EJBException;

/**
 * A collection of an EJB that is kept in the bean's state and copied to and from its server
 * collection.
 */
public interface CacheSerial {

    /** Replaces the contents with those of the server collection. */
    void serialLoad(EJBDB database, Object serverCollection) throws EJBException;

    /** Replaces the contents of the server collection with these. */
    void serialStore(EJBDB database, Object serverCollection) throws EJBException;

    /** The server collection class. */
    String _getCacheClass();

    /** A new, empty server collection. */
    ObjectHandle _newCacheObject(EJBDB database) throws CacheException;
}
