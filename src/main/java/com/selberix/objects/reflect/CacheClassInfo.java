package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * A server class as a type: the type of an argument, or a class in an assignability check.
 */
public interface CacheClassInfo {
    String getName();

    CacheClass[] getCacheSuperclasses() throws CacheException;

    /**
     * Compares server classes, not Java classes; the argument is another CacheClassInfo.
     */
    boolean isAssignableFrom(CacheClassInfo other) throws CacheException;
}
