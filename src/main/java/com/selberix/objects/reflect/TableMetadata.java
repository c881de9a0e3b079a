/*
 * Describes the SQL table of a server class: its names, its columns looked up by number or name,
 * the row id and class-name columns, and the range of column numbers. It also gives the primary
 * key and the unique indices, and finds a candidate key by SQL name.
 */
package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * The SQL table of a class.
 */
public interface TableMetadata {
    String getName();

    String getSchemaName();

    String getFullName();

    String getCacheClassName();

    SQLColumn[] getColumns() throws CacheException;

    SQLColumn getColumn(int number) throws CacheException;

    SQLColumn getColumn(String name) throws CacheException;

    SQLColumn getRowIdColumn() throws CacheException;

    int getRowIdColumnNumber() throws CacheException;

    String getRowIdType() throws CacheException;

    int getXClassNameColumnNumber() throws CacheException;

    int getMinColumnNumber() throws CacheException;

    int getMaxColumnNumber() throws CacheException;

    CandidateKeyInfo getPrimaryKey() throws CacheException;

    UniqueIndexMetadata[] getUniqueIndicies() throws CacheException;

    CandidateKeyInfo getCandidateKey(String sqlName) throws CacheException;
}
