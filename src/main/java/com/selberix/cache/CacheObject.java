package com.selberix.cache;

import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.selberix.objects.ObjectClosedException;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;

/**
 * Client side proxy of one server object: its identity, its properties (addressed by node ii and
 * index jj), its methods, its persistence and the reference counts that keep it open.
 */
public interface CacheObject {

    /** Returns the proxy itself; a wrapper returns the object it wraps. */
    CacheObject getMe();

    SysDatabase getDatabase();

    CacheClass getCacheClass() throws CacheException;

    void setCacheClass(CacheClass cls) throws CacheException;

    String getTypeName();

    int getOref() throws ObjectClosedException;

    /** The server reference, "oref@ClassName". */
    Object getZRef() throws CacheException;

    Oid getOid() throws CacheException;

    Id getId() throws CacheException;

    /**
     * True once the object is closed, for example by forceClose.
     */
    boolean isClosed();

    int getState();

    void setStateReadDirty();

    void clearReadState();

    String toOrefString() throws CacheException;

    /**
     * @param mode 1 for an object (or collection) property, 0 for a literal
     */
    Dataholder getProperty(int ii, int jj, int mode, String name) throws CacheException;

    /**
     * @param mode 1 when the value is sent as an object reference, 0 for a literal
     */
    void setProperty(int ii, int jj, int kk, int mode, String name, Dataholder value) throws CacheException;

    /**
     * @param returnMode 0 literal result, 1 object result, 3 no result
     */
    Dataholder runInstanceMethod(String name, Dataholder[] args, int returnMode) throws CacheException;

    /**
     * @param byRef 1-based positions of the arguments passed by reference; the result holds the
     *              return value first, then the new values of those arguments
     */
    Dataholder[] runInstanceMethod(String name, int[] byRef, Dataholder[] args, int returnMode)
            throws CacheException;

    /** Saves the object, with its related objects when the flag is set; returns the status. */
    int save(boolean related) throws CacheException;

    int saveRequiredFields() throws CacheException;

    void delete() throws CacheException;

    Object getSerialState(Object state) throws CacheException;

    Object newJavaInstance() throws CacheException;

    Object newJavaInstance(boolean loadImmediately) throws CacheException;

    /**
     * These counts keep the server object open; pair each increase here and in increaseCount with
     * one decrease, since a count falling to zero discards the object.
     */
    void increaseReferenceCount() throws CacheException;

    void decreaseReferenceCount() throws CacheException;

    void increaseCount() throws CacheException;

    void decreaseCount() throws CacheException;

    void assertNotClosed(boolean on) throws CacheException;

    /**
     * A CacheEventListener held as user data is sent FORCE_CLOSED.
     */
    void forceClose() throws CacheException;

    Object getUserData();

    /**
     * Data that is a CacheEventListener receives this proxy's DISCARDED, FORCE_CLOSED and CLOSED
     * events.
     */
    void setUserData(Object data);

    Object getPojo();

    void setPojo(Object pojo) throws CacheException;
}
