package com.selberix.objects;

import java.util.Set;

/**
 * An object told about server calls, with the orefs of the objects the server changed.
 */
public interface CacheServerSensitive {
    /**
     * @return false to be unregistered
     */
    boolean onServerCall(Set changedOrefs) throws CacheException;

    /**
     * Called when the Database this object is registered with is destroyed.
     */
    void onDatabaseDestroy() throws CacheException;
}
