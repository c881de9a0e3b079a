/*
 * Captures one index definition's attributes when constructed and works out the table column
 * numbers the index covers. A runnable index takes its numbers from the server's list when that
 * list is non-empty; otherwise it looks up each comma-separated property name in the owning
 * class's SQL table. A non-runnable index gets an empty array. The getters return the stored
 * values.
 */
package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaIndexDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.SQLColumn;

import java.util.List;
import java.util.StringTokenizer;

public class CacheIndexMetadataImpl implements CacheIndexInfo {
    
    private String mCondition;
    private String mData;
    private String mDescription;
    private boolean mIsExtent;
    private boolean mIsIdKey;
    private String mName;
    private Object[] mParameters;
    private boolean mIsPrimaryKey;
    private String mProperties;
    private int mSequenceNumber;
    private String mSqlName;
    private String mType;
    private boolean mIsUnique;
    private String mObjectName;
    private boolean mIsRunnable;
    /**
     * Column numbers of the indexed properties, in the order given by the server list or by the
     * property string.
     */
    private int[] mColumnNumbers;
    
    CacheIndexMetadataImpl(CacheClass cacheClass, JavaIndexDef ijid) throws CacheException {
        mCondition = ijid.getCondition();
        mData = ijid.getData();
        mDescription = ijid.getDescription();
        mIsExtent = ijid.getExtent();
        mIsIdKey = ijid.getIdKey();
        mName = ijid.getName();
        // Only the parameter map's values are kept, in the map's iteration order; the keys are
        // dropped.
        mParameters = ijid.getParameters().values().toArray();
        mIsPrimaryKey = ijid.getPrimaryKey();
        mProperties = ijid.getProperties();
        mSequenceNumber = ijid.getSequenceNumber();
        mSqlName = ijid.getSqlName();
        mType = ijid.getType();
        mIsUnique = ijid.getUnique();
        mObjectName = ijid.getObjectName();
        mIsRunnable = ijid.getRunnable();
        if(mIsRunnable){
            List columnNumbers = ijid.getColumnNumberList();
            int size = columnNumbers.size();
            if (size > 0){
                //server sent us the column numbers
                mColumnNumbers = new int[size];
                for(int i = 0; i < columnNumbers.size(); i++){
                    // Each entry is expected to be a decimal string; a non-numeric one throws
                    // NumberFormatException out of the constructor.
                    mColumnNumbers[i] = Integer.parseInt((String) columnNumbers.get(i));
                }
            }
            else {
                // Property names are split on commas without trimming, so "Name,City" gives two
                // lookups, Name and City, and a two-slot array, while "Name, City" would look up "
                // City".
                StringTokenizer stok = new StringTokenizer(mProperties, ",");
                size = stok.countTokens();
                mColumnNumbers = new int[size];
                int i = 0;
                while(stok.hasMoreTokens()){
                    String currentColumn = stok.nextToken();
                    // Each name is looked up in the class's SQL table metadata, and that column's
                    // number is recorded in the same position.
                    SQLColumn sqlCol = cacheClass.getSQLTableMetadata().getColumn(currentColumn);
                    mColumnNumbers[i] =  sqlCol.getNumber();
                    ++i;
                }
            }
        }
        else {
            mColumnNumbers = new int[0];
        }
    }
    
    public String getCondition() {
        return mCondition;
    }

    public String getData() {
        return mData;
    }
    public String getDescription() {
        return mDescription;
    }
    public boolean isExtent() {
        return mIsExtent;
    }
    public boolean isIdKey() {
        return mIsIdKey;
    }
    public String getName() {
        return mName;
    }
    public Object[] getParameters() {
        return mParameters;
    }
    public boolean isPrimaryKey() {
        return mIsPrimaryKey;
    }
    public String getProperties() {
        return mProperties;
    }
    public int getSequenceNumber() {
        return mSequenceNumber;
    }
    public String getSQLName() {
        return mSqlName;
    }
    public String getType() {
        return mType;
    }
    public boolean isUnique() {
        return mIsUnique;
    }
    public String getObjectName() {
        return mObjectName;
    }

    /**
     * The stored boolean is reported as 1 for runnable and 0 otherwise.
     */
    public int isRunnable() {
        return mIsRunnable ? 1 : 0;
    }
    /**
     * Returns the internal array, not a copy.
     */
    public int[] getColumnNumbers() {
        return mColumnNumbers;
    }
    
    public String[] getColumnArray() {
        throw new UnsupportedOperationException("Method getColumnArray() is not implemented in class com.selberix.cache.metadata.CacheIndexMetadataImpl");
    }
    public String[] getColumnNames() {
        return null;
    }
 
}
