package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * A property of a server class with access to its value on objects: by Java object (a proxy)
 * or by oref.
 */
public interface CacheField extends CacheFieldMetadata {
    /**
     * obj is a Java proxy; the int overloads take an oref instead.
     */
    Object get(Object obj) throws CacheException;

    Object get(int oref) throws CacheException;

    void set(Object obj, Object value) throws CacheException;

    /**
     * Writes the property on the object named by the oref, with no proxy needed.
     */
    void set(int oref, Object value) throws CacheException;

    CacheClass getDeclaringCacheClass() throws CacheException;

    boolean isRequired() throws CacheException;

    /**
     * Part of the class's best candidate key.
     */
    boolean isIncludedInBestKey() throws CacheException;
}
