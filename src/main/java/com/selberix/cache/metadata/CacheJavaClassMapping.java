package com.selberix.cache.metadata;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;

/**
 * Maps a Cache class to its Java class and makes Java objects of it.
 */
public interface CacheJavaClassMapping {

    Class getJavaClass() throws CacheException;

    /**
     * @param substitute when true a missing Java class is replaced by a generic one
     */
    Class getJavaClass(boolean substitute) throws CacheException;

    /**
     * substitute has the same meaning as in getJavaClass(boolean).
     */
    void setJavaClass(String javaClassName, boolean substitute) throws CacheException;

    boolean isJavaClassSet();

    Object openObject(Id id) throws CacheException;

    Object openObject(Oid oid) throws CacheException;

    Object openByKey(CandidateKey key) throws CacheException;

    Object newInstance(String service) throws CacheException;

    Object newInstance(CacheObject obj) throws CacheException;

    /**
     * substitute has the same meaning as in getJavaClass(boolean).
     */
    Object newInstance(CacheObject obj, boolean substitute) throws CacheException;

    boolean isVerified();

    void verifyClass() throws CacheException;
}
