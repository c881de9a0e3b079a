/*
 * Describes one unique index or candidate key of a table, built either from a compiled constraint
 * definition or from a cache index descriptor. Both constructors reduce their source to the same
 * state: column positions in the table, SQL and object names, and runnable, primary and id-key
 * flags. Column positions are resolved to column objects lazily through the owning table metadata
 * and cached, and the name, field-name and position lookups all reuse that cache. Equality and
 * hashing depend only on the table's full name and the SQL name.
 */
package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaConstraintDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;
import com.selberix.objects.reflect.UniqueIndexMetadata;

import java.util.List;

public class UniqueIndexMetadataImpl implements UniqueIndexMetadata
{
    /**
     * Set only for runnable keys, as the object name plus "Open" (object name "NameIdx" gives
     * "NameIdxOpen"); null otherwise.
     */
    private String mOpenMethodName;
    private boolean mIsRunnable;
    /**
     * Cache of resolved columns in the same order as mColumnNumbers, filled on the first
     * getColumns call.
     */
    private SQLColumn[] mUniqueIndex;
    /**
     * Comma-separated field names, built once by getProperties and then reused.
     */
    private String mProperties;
    private TableMetadata mTable;
    private String mSQLName;
    private String mObjectName;

    /**
     * Positions of the key's columns in the table; null when the constructor received no
     * constraint or index, which makes getColumns and getColumnNames return null and getLength
     * return 0.
     */
    private int[] mColumnNumbers;
    private boolean mIsPrimary;
    /**
     * Only the CacheIndexInfo constructor sets this; keys built from a constraint report false.
     */
    private boolean mIsIdKey;

    /**
     * The constraint data list holds column numbers as decimal strings; each is parsed with
     * Integer.parseInt, so ["2","5"] becomes {2,5} and a non-numeric entry throws
     * NumberFormatException.
     */
    protected UniqueIndexMetadataImpl(TableMetadata table, JavaConstraintDef constraint, boolean isPrimaryKey) throws
            CacheException
    {
        if (constraint != null) {
            List data = constraint.getConstraintData();
            mIsRunnable = constraint.getRunnable();
            mColumnNumbers = new int[data.size()];
            for (int i = 0; i < data.size(); i++) {
                String number = (String) data.get(i);
                mColumnNumbers[i] = Integer.parseInt(number);
            }
            mSQLName = constraint.getConstraintSQLName();
            mObjectName = constraint.getConstraintObjectName();
            if (mIsRunnable) {
                mOpenMethodName = mObjectName + "Open";
            }
        } else {
            mColumnNumbers = null;
        }

        mTable = table;
        mIsPrimary = isPrimaryKey;
    }

    /**
     * Builds its own array and fills it element by element from the index's column numbers, so
     * this object keeps its own array.
     */
    protected UniqueIndexMetadataImpl(TableMetadata table, CacheIndexInfo index, boolean isPrimaryKey)
    {
        if (index != null) {
            int[] indexNumbers = index.getColumnNumbers();
            mIsRunnable = index.isRunnable();
            mColumnNumbers = new int[indexNumbers.length];
            for (int i = 0; i < indexNumbers.length; i++) {
                mColumnNumbers[i] = index.getColumnNumbers()[i];
            }
            mSQLName = index.getSQLName();
            mObjectName = index.getObjectName();
            if (mIsRunnable) {
                mOpenMethodName = mObjectName + "Open";
            }
            mIsIdKey = index.isIdKey();
        } else {
            mColumnNumbers = null;
        }

        mTable = table;
        mIsPrimary = isPrimaryKey;
    }

    public String getSQLName()
    {
        return mSQLName;
    }

    public boolean isUnique()
    {
        return true;
    }

    public String getTableName()
    {
        return mTable.getFullName();
    }

    public String getOpenMethodName()
    {
        return mOpenMethodName;
    }


    /**
     * The first call asks the table for each column by number and caches the result; later calls
     * return that same array instance, so changes a caller makes to it show up in every later
     * call.
     */
    public SQLColumn[] getColumns() throws CacheException
    {
        if (mColumnNumbers == null) {
            return null;
        }
        if (mUniqueIndex != null) {
            return mUniqueIndex;
        }
        mUniqueIndex = new SQLColumn[mColumnNumbers.length];
        for (int i = 0; i < mColumnNumbers.length; i++) {
            mUniqueIndex[i] = mTable.getColumn(mColumnNumbers[i]);
        }
        return mUniqueIndex;
    }

    /**
     * Joins column names with commas and no spaces, for example "ID,NAME"; calls getColumns first
     * if the cache is empty.
     */
    public String getColumnNames() throws CacheException
    {
        if (mColumnNumbers == null) {
            return null;
        }
        if (mUniqueIndex == null) {
            getColumns();
        }
        String result = "";
        for (int i = 0; i < mUniqueIndex.length; i++) {
            result += mUniqueIndex[i].getName();
            if (i < (mUniqueIndex.length - 1)) {
                result += ",";
            }
        }
        return result;
    }

    public int getLength()
    {
        if (mColumnNumbers == null) {
            return 0;
        }
        return mColumnNumbers.length;
    }

    /**
     * Returns the position within this key, not the table column number: for a key over table
     * columns {4,7} named A and B, "B" gives 1. Matching is case-sensitive, and a name that
     * matches no column throws CacheException.
     */
    public int getColumnNumber(String name) throws CacheException
    {
        if (mUniqueIndex == null) {
            getColumns();
        }
        for (int i = 0; i < mUniqueIndex.length; i++) {
            if (name.equals(mUniqueIndex[i].getName())) {
                return i;
            }
        }
        throw new CacheException("No column with name: " + name);
    }

    public String getCondition()
    {
        return null;
    }

    public boolean isExtent()
    {
        return false;
    }

    public boolean isIdKey()
    {
        return mIsIdKey;
    }

    /**
     * The key's name is its object name, not its SQL name.
     */
    public String getName()
    {
        return getObjectName();
    }

    public Object[] getParameters()
    {
        return null;
    }

    public boolean isPrimaryKey()
    {
        return mIsPrimary;
    }

    /**
     * Same join as getColumnNames but over Java field names, and the result is cached in
     * mProperties after the first call.
     */
    public String getProperties() throws CacheException
    {
        if (mProperties == null) {
            SQLColumn[] cols = getColumns();
            StringBuffer props = new StringBuffer();
            for (int i = 0; i < cols.length; i++) {
                String prop = cols[i].getFieldName();
                if (i > 0) {
                    props.append(',');
                }
                props.append(prop);
            }
            mProperties = props.toString();
        }
        return mProperties;
    }

    public int[] getColumnNumbers()
    {
        return mColumnNumbers;
    }

    public String[] getColumnArray()
    {
        throw new UnsupportedOperationException("Method getColumnArray() is not implemented in class com.selberix.cache.metadata.UniqueIndexMetadataImpl");
    }


    /**
     * Produces text such as "S.T:IDX {A,B}"; a CacheException from the column lookup is written
     * into the text instead of being thrown.
     */
    public String toString()
    {
        String result = getTableName() + ":" + getSQLName() + " {";
        try {
            result += getColumnNames();
        } catch (CacheException e) {
            result += "<ERROR: " + e.getMessage() + ">";
        }
        result += "}";
        return result;
    }

    public boolean isRunnable()
    {
        return mIsRunnable;
    }

    /**
     * Any CandidateKeyInfo with the same table full name and SQL name counts as equal, whatever
     * its columns or primary flag.
     */
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CandidateKeyInfo)) {
            return false;
        }
        if (o == null) {
            return false;
        }
        CandidateKeyInfo key = (CandidateKeyInfo) o;
        if (!getTableName().equals(key.getTableName())) {
            return false;
        }
        if (!getSQLName().equals(key.getSQLName())) {
            return false;
        }
        return true;
    }

    /**
     * Adds the hashes of the same two values equals compares, so keys that are equal share a hash
     * code.
     */
    public int hashCode()
    {
        return getTableName().hashCode() + getSQLName().hashCode();
    }


    public String getObjectName()
    {
        return mObjectName;
    }


    public int getSequenceNumber()
    {
        throw new UnsupportedOperationException("Method getSequenceNumber() is not implemented in class com.selberix.cache.metadata.UniqueIndexMetadataImpl");
    }

    public String getType()
    {
        return "index";
    }

    public String getData()
    {
        throw new UnsupportedOperationException("Method getData() is not implemented in class com.selberix.cache.metadata.UniqueIndexMetadataImpl");
    }

    public String getDescription()
    {
        throw new UnsupportedOperationException("Method getDescription() is not implemented in class com.selberix.cache.metadata.UniqueIndexMetadataImpl");
    }

}
