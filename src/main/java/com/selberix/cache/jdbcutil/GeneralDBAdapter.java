package com.selberix.cache.jdbcutil;

import com.selberix.objects.CacheServerException;

/**
 * Calls every database adapter offers whatever the database behind it: counting rows, the
 * client-side profiler (time and number of server calls, per profile segment) and closing.
 */
public interface GeneralDBAdapter {

    /** SELECT COUNT(*) FROM table WHERE condition */
    int countElements(String table, String condition) throws CacheServerException;

    long getServerTime();

    int getNumberServerCalls();

    /**
     * The segment overloads report time and call count for the one profile segment the caller
     * numbers.
     */
    long getServerTime(int segment);

    int getNumberServerCalls(int segment);

    void resetProfile(int segment);

    void setProfileOn(int segment);

    void setProfileOff(int segment);

    /** closes the connection too when closeConnection is true */
    void close(boolean closeConnection) throws CacheServerException;
}
