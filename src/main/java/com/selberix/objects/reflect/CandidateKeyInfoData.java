/*
 * Describes a candidate key: the index fields kept by CacheIndexData plus the table name, the open
 * method name, the column names as one string and a length. It can be built from values or copied
 * from another CandidateKeyInfo, whose index fields go to the parent through super. Identity is
 * defined by object name, SQL name and table name, which equals, hashCode and toString use.
 */
package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

public class CandidateKeyInfoData extends CacheIndexData implements CandidateKeyInfo {
    private String mTableName;
    private String mOpenMethodName;
    private String mColumnNames;
    private int mLength;

    /**
     * Reports true whatever _isUnique was passed or set later with setUnique; the inherited field
     * is still stored but not read here.
     */
    public boolean isUnique() {
        return true;
    }

    /**
     * Derived from the open method name: a key built with _openMethodName null gives 0, and any
     * non-null name, even an empty one, gives 1.
     */
    @Override
    public int isRunnable() {
        if (mOpenMethodName != null) {
            return 1;
        }
        return 0;
    }

    /**
     * super(src) copies the index fields, so one CandidateKeyInfo source fills both levels; any
     * CacheException from its getters stops construction.
     */
    public CandidateKeyInfoData(CandidateKeyInfo src) throws CacheException {
        super(src);
        mTableName = src.getTableName();
        mOpenMethodName = src.getOpenMethodName();
        mColumnNames = src.getColumnNames();
        mLength = src.getLength();
    }

    public CandidateKeyInfoData(boolean _isIdKey,
                                boolean _isPrimaryKey,
                                boolean _isUnique,
                                String _objectName,
                                String _properties,
                                String _sqlName,
                                String _type,
                                String _openMethodName,
                                String _tableName,
                                String _columnNames,
                                int _length) {
        super(_isIdKey, _isPrimaryKey, _isUnique, _objectName, _properties, _sqlName, _type);
        mTableName = _tableName;
        mOpenMethodName = _openMethodName;
        mColumnNames = _columnNames;
        mLength = _length;
    }

    public String getTableName() {
        return mTableName;
    }

    public String getOpenMethodName() {
        return mOpenMethodName;
    }

    public SQLColumn[] getColumns() throws CacheException {
        throw new UnsupportedOperationException("Method getColumns() is not implemented in class com.selberix.objects.reflect.CandidateKeyInfoData");
    }

    public String getColumnNames() throws CacheException {
        return mColumnNames;
    }

    public int getLength() {
        return mLength;
    }

    public int getColumnNumber(String columnSQLName) throws CacheException {
        throw new UnsupportedOperationException("Method getColumnNumber() is not implemented in class com.selberix.objects.reflect.CandidateKeyInfoData");
    }

    /**
     * For table T, SQL name K and columns A,B the result is T:K {A,B}; if getColumnNames throws,
     * its message is placed inside the braces so toString itself does not throw.
     */
    public String toString() {
        String s = getTableName() + ":" + getSQLName() + " {";
        try {
            s += getColumnNames();
        }
        catch (CacheException e) {
            s += "<ERROR: " + e.getMessage() + ">";
        }
        return s + "}";
    }

    /**
     * Compares object name, SQL name and table name, each null-safe, against any CandidateKeyInfo
     * implementation, not only this class; columns, length and the flags are ignored.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CandidateKeyInfo)) return false;

        final CandidateKeyInfo ckey = (CandidateKeyInfo) o;

        if (getObjectName() != null ? !getObjectName().equals(ckey.getObjectName()) : ckey.getObjectName() != null)
            return false;
        if (getSQLName() != null ? !getSQLName().equals(ckey.getSQLName()) : ckey.getSQLName() != null) return false;
        if (mTableName != null ? !mTableName.equals(ckey.getTableName()) : ckey.getTableName() != null) return false;

        return true;
    }

    /**
     * Uses table name and SQL name, both among the fields equals compares, so equal keys hash
     * alike; a key with both null hashes to 0.
     */
    public int hashCode() {
        return  29 * (mTableName != null ? mTableName.hashCode() : 0) + ((getSQLName() != null ? getSQLName().hashCode() : 0));
    }

}
