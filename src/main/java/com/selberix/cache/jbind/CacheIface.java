package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerSensitive;
import com.selberix.objects.SystemError;

import java.util.Map;

/**
 * Client side cache of server object data: it holds property writes until the next server call
 * (putData) and reads the cache section of each reply (getData).
 */
interface CacheIface {

    /** 1 for CacheProcessor, 2 for CacheLAZY. */
    int getType();

    /** Writes the pending property writes at the head of a request. */
    void putData(Object reqList) throws CacheException;

    /**
     * Reads the cache section of a reply and tells the sensitive objects (but caller) which orefs
     * changed.
     */
    void getData(Object reply, Map sensitiveObjects, CacheServerSensitive caller, boolean forTempMap)
            throws CacheException;

    Dataholder getProperty(int oref, int ii, int jj, int mode, String name) throws CacheException;

    void setProperty(int oref, int ii, int jj, int kk, int mode, String name, Dataholder value)
            throws CacheException;

    /** Whether the object's data is held here. */
    boolean find(int oref) throws SystemError;

    /**
     * Drops any data held for oref. An implementation that keeps no images may do nothing.
     */
    void remove(int oref) throws SystemError;

    void checkIfInTempMap(JBindCacheObject obj) throws CacheException;

    /**
     * Drops all tables stored for objects that were not yet loaded.
     */
    void clearTempMap();

    /**
     * True means each changed object in a reply carries its oid after its oref, which changes how
     * a reply is read.
     */
    void setOidSent(boolean oidSent);

    /**
     * True asks for node tables to be updated in place rather than rebuilt. An implementation
     * without tables may ignore it.
     */
    void setRecieveChangedNodesOnly(boolean changedOnly);
}
