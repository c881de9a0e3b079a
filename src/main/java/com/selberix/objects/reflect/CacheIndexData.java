/*
 * Holds the description of an index as plain mutable values, filled either from seven constructor
 * arguments or by copying the getters of another CacheIndexInfo. Setters let a caller adjust a
 * copy after it is made, and getName answers with the same value as getObjectName.
 */
package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

public class CacheIndexData implements CacheIndexInfo {
    /**
     * True when the index is the ID key.
     */
    private boolean mIsIdKey;
    private boolean mIsPrimaryKey;
    private boolean mIsUnique;
    private String mObjectName;
    /**
     * Properties the index covers, kept as a single string exactly as supplied.
     */
    private String mProperties;
    private String mSQLName;
    private String mType;

    public CacheIndexData(boolean _isIdKey,
                          boolean _isPrimaryKey,
                          boolean _isUnique,
                          String _objectName,
                          String _properties,
                          String _sqlName,
                          String _type) {
        mIsIdKey = _isIdKey;
        mIsPrimaryKey = _isPrimaryKey;
        mIsUnique = _isUnique;
        mObjectName = _objectName;
        mProperties = _properties;
        mSQLName = _sqlName;
        mType = _type;
    }

    /**
     * Reads each value through the source's getters once, at construction, so later changes to src
     * are not seen here; a CacheException from any getter aborts the copy.
     */
    public CacheIndexData(CacheIndexInfo src) throws CacheException {
        mIsIdKey = src.isIdKey();
        mIsPrimaryKey = src.isPrimaryKey();
        mIsUnique = src.isUnique();
        mObjectName = src.getObjectName();
        mProperties = src.getProperties();
        mSQLName = src.getSQLName();
        mType = src.getType();
    }

    public boolean isIdKey() {
        return mIsIdKey;
    }

    public void setIdKey(boolean _isIdKey) {
        mIsIdKey = _isIdKey;
    }

    public boolean isPrimaryKey() {
        return mIsPrimaryKey;
    }

    public void setPrimaryKey(boolean _primaryKey) {
        mIsPrimaryKey = _primaryKey;
    }

    public boolean isUnique() {
        return mIsUnique;
    }

    public void setUnique(boolean _unique) {
        mIsUnique = _unique;
    }

    public String getObjectName() {
        return mObjectName;
    }

    public void setObjectName(String _objectName) {
        mObjectName = _objectName;
    }

    public String getSQLName() {
        return mSQLName;
    }

    /**
     * Writes the field that getSQLName returns, though the two names are spelled differently.
     */
    public void setSqlName(String _sqlName) {
        mSQLName = _sqlName;
    }

    public String getProperties() {
        return mProperties;
    }

    public void setProperties(String _properties) {
        mProperties = _properties;
    }

    public String getType() {
        return mType;
    }

    public void setType(String _type) {
        mType = _type;
    }


    public String getCondition() {
        throw new UnsupportedOperationException("Method getCondition() is not implemented in class com.selberix.objects.reflect.CacheIndexData");
    }

    public String getData() {
        throw new UnsupportedOperationException("Method getData() is not implemented in class com.selberix.objects.reflect.CacheIndexData");
    }

    public String getDescription() {
        throw new UnsupportedOperationException("Method getDescription() is not implemented in class com.selberix.objects.reflect.CacheIndexData");
    }

    public boolean isExtent() {
        throw new UnsupportedOperationException("Method isExtent() is not implemented in class com.selberix.objects.reflect.CacheIndexData");
    }

    /**
     * Returns the object name, so setObjectName changes what both getName and getObjectName
     * report.
     */
    public String getName() {
        return getObjectName();
    }

    public Object[] getParameters() {
        throw new UnsupportedOperationException("Method getParameters() is not implemented in class com.selberix.objects.reflect.CacheIndexData");
    }

    public int isRunnable() {
        throw new UnsupportedOperationException("Method isRunnable() is not implemented in class com.selberix.objects.reflect.CacheIndexData");
    }

    public int[] getColumnNumbers() {
        throw new UnsupportedOperationException("Method getColumnNumbers() is not implemented in class com.selberix.objects.reflect.CacheIndexData");
    }

    public String[] getColumnArray() {
        return null;  // TODO implement method
    }

    public int getSequenceNumber() {
        throw new UnsupportedOperationException("Method getSequenceNumber() is not implemented in class com.selberix.objects.reflect.CacheIndexData");
    }
}
