package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * A unique index or primary key, by which objects can be found.
 */
public interface CandidateKeyInfo extends CacheIndexInfo {
    String getTableName();

    /**
     * The class method opening an object by the key, e.g. "NameIdxOpen"; null if there is none.
     */
    String getOpenMethodName();

    /**
     * The key's columns; getColumnNames gives the same names as one comma-separated string.
     */
    SQLColumn[] getColumns() throws CacheException;

    /**
     * The column names, separated by commas.
     */
    String getColumnNames() throws CacheException;

    int getLength();

    /**
     * The position of the column in the key, from 0.
     */
    int getColumnNumber(String columnSQLName) throws CacheException;
}
