package com.selberix.cache.metadata;

import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;

import java.sql.SQLException;

/**
 * Source of the serial class layouts of a connection and of the static name dictionary.
 */
public interface MetadataFactory {

    /**
     * Failures here come as CacheException, while the byte lookups below report SQLException.
     */
    CacheClass getCacheClass(String className) throws CacheException;

    /**
     * The serial layout of a class, null when it is not known.
     */
    byte[] getSerialInfo(String className) throws SQLException;

    /**
     * The static dictionary as a $LIST of names, or null when it is not stored.
     */
    byte[] getStaticDictionary() throws SQLException;

    void close();
}
