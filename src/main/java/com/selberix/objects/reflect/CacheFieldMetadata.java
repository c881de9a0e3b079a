/*
 * Adds per-field queries to CacheFieldInfo and ElementInfoHelperMethods: child-table links and
 * their metadata, the SQL column, inverse field and column names, display and value lists,
 * accessor presence and names, and computed, transient, serial, version and fetch-policy
 * attributes. Several of these declare CacheException, so callers must handle it; the boolean
 * accessor flags and getSQLColumn declare none.
 */
package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

public interface CacheFieldMetadata extends CacheFieldInfo, ElementInfoHelperMethods {
    int getII();

    int getJJ();

    int getKK();
    
    boolean isChildTable();

    public String getChildTableName() throws CacheException;

    SQLColumn getSQLColumn();

    String getInverseFieldName() throws CacheException;

    boolean isSerial() throws CacheException;

    String[] getDisplayList() throws CacheException;

    String[] getValueList() throws CacheException;

    boolean isCalculated();

    boolean isSQLComputed();

    boolean hasGet();

    boolean hasSet();

    boolean hasGetAsMethod();

    boolean hasSetAsMethod();

    boolean definedGet();

    boolean definedSet();

    boolean isTransient();

    boolean isRequiredInProjection();

    boolean isVersionField() throws CacheException;

    String getGetAccessorName() throws CacheException;

    String getDeclaredType();

    String getGetter() throws CacheException;

    public TableMetadata getChildTableMetadata() throws CacheException;

    public int getFetchPolicy() throws CacheException;

    public String getInverseColumnName() throws CacheException;


}
