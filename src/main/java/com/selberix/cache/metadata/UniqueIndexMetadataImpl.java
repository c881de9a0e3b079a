/*
 * Describes one unique index or constraint of a table as an array of table column numbers, and
 * resolves those numbers against the owning TableMetadata into SQLColumn objects on demand. One
 * constructor reads a CacheIndexInfo; the other reads a JavaConstraintDef whose constraint data
 * holds column numbers as decimal text. getColumns fills and keeps mUniqueIndex on its first call,
 * and getColumnNames, getColumnNumber and getProperties build on that array. A null source leaves
 * mColumnNumbers null, which getColumns, getColumnNames and getLength report as null, null and 0.
 * Equality and hash use only the table's full name and the SQL name.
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

public class UniqueIndexMetadataImpl implements UniqueIndexMetadata {
    /**
     * Column numbers in index order; null when the constructor got no index or constraint source.
     */
    private int[] mColumnNumbers;
    /**
     * Lazily built by getColumns, in the same order as mColumnNumbers.
     */
    private SQLColumn[] mUniqueIndex;
    private TableMetadata mTable;
    private boolean mIsPrimary;
    private String mSQLName;
    private String mObjectName;
    /**
     * Set only when mIsRunnable is non-zero, as the object name followed by "Open"; otherwise it
     * stays null.
     */
    private String mOpenMethodName;
    /**
     * Kept as an int flag; only zero and non-zero are told apart here.
     */
    private int mIsRunnable;
    /**
     * Comma-joined field names, computed by the first getProperties call and returned as is
     * afterwards.
     */
    private String mProperties;
    private boolean mIsIdKey;

			
    /**
     * Copies the column numbers into a new array one element at a time, so this object keeps its
     * own array; mIsIdKey is taken from the source only in this constructor.
     */
    protected UniqueIndexMetadataImpl(TableMetadata table, CacheIndexInfo cii, boolean isPrimaryKey) {
				if (cii !=null){
            int[] colNums = cii.getColumnNumbers();
            mIsRunnable = cii.isRunnable();
            mColumnNumbers = new int[colNums.length];
            for (int i=0; i<colNums.length; i++) {
                mColumnNumbers[i] = cii.getColumnNumbers()[i];
            }
           	mSQLName = cii.getSQLName();
            mObjectName = cii.getObjectName();
						if (mIsRunnable != 0) {
            	mOpenMethodName = mObjectName + "Open";
        		}
						mIsIdKey = cii.isIdKey();
        }
        else  {
            mColumnNumbers=null;
        }
        mTable = table;
        mIsPrimary = isPrimaryKey;
    }

    /**
     * Each constraint-data entry is parsed as a column number, e.g. the entries "2" and "5" give
     * {2, 5}; an entry that is not a decimal integer throws NumberFormatException. mIsIdKey is
     * never set here, so isIdKey returns false for objects built this way.
     */
    protected UniqueIndexMetadataImpl(
            TableMetadata table,
            JavaConstraintDef constraintDef,
            boolean isPrimaryKey) throws CacheException {
        if (constraintDef !=null){
            List properties = constraintDef.getConstraintData();
            mIsRunnable = constraintDef.getRunnable();
            mColumnNumbers = new int[properties.size()];
            for (int i=0; i<properties.size(); i++) {
                String name = (String)properties.get(i);
                mColumnNumbers[i] = Integer.parseInt(name);
            }
            mSQLName = constraintDef.getConstraintSQLName();
            mObjectName = constraintDef.getConstraintObjectName();
            if (mIsRunnable != 0) {
                mOpenMethodName = mObjectName + "Open";
            }
        }
        else  {
            mColumnNumbers=null;
        }
        mTable = table;
        mIsPrimary = isPrimaryKey;
    }

    /**
     * Returns the stored SQL name, or null when none was set.
     */
    public String getSQLName() {
        String name = null;
        if(mSQLName!=null){
            name = mSQLName;
        }
        return name;
    }

    public boolean isUnique()  {
        return true;
    }

    public String getTableName() {
        return mTable.getFullName();
    }

    public String getOpenMethodName() {
        return mOpenMethodName;
    }


    /**
     * The first call looks up each number through mTable.getColumn and keeps the result, so later
     * calls return the same array instance without new lookups.
     */
    public SQLColumn[] getColumns() throws CacheException {
        if(mColumnNumbers==null){
            return null;
        }
        if(mUniqueIndex!=null) {
            return mUniqueIndex;
        }
        mUniqueIndex = new SQLColumn[mColumnNumbers.length];
        for (int i=0; i<mColumnNumbers.length; i++) {
            mUniqueIndex[i] = mTable.getColumn(mColumnNumbers[i]);
        }
        return mUniqueIndex;
    }

    /**
     * Joins the column names with commas and no spaces, e.g. columns named A and B give "A,B"; one
     * column gives its bare name.
     */
    public String getColumnNames() throws CacheException {
        if(mColumnNumbers==null){
            return null;
        }
        StringBuffer name = new StringBuffer();
        if(mUniqueIndex==null) {
            this.getColumns();
        }

        for (int i=0; i<mUniqueIndex.length; i++) {
            name.append(mUniqueIndex[i].getName());
            if(i<mUniqueIndex.length-1){
                name.append(",");
            }
        }
        return name.toString();
    }

    public int getLength(){
        if(mColumnNumbers==null){
            return 0;
        }
        return mColumnNumbers.length;
    }

    /**
     * Returns the position inside this index, not the table column number: for an index over table
     * columns {4, 7}, the name of column 7 gives 1. A name that matches no column raises
     * CacheException.
     */
    public int getColumnNumber(String name) throws CacheException {
        if(mUniqueIndex==null) {
            this.getColumns();
        }
        for (int i=0; i<mUniqueIndex.length; i ++) {
            if(name.equals(mUniqueIndex[i].getName())){
                return i;
            }
        }
        throw new CacheException("No column with name: " + name);
    }

    public String getCondition(){
        return null;
    }

    public boolean isExtent(){
        return false;
    }

    public boolean isIdKey(){
       return mIsIdKey;
    }

    public String getName(){
        return this.getObjectName();
    }
    public Object[] getParameters(){
        return null;
    }

    public boolean isPrimaryKey(){
        return mIsPrimary;
    }

    /**
     * Uses each column's field name rather than its SQL name, joined by commas, and builds the
     * string only once.
     */
    public String getProperties() throws CacheException {
        if (mProperties == null) {
            SQLColumn[] cols = getColumns();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < cols.length; i++) {
                String field = cols[i].getFieldName();
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(field);
            }
            mProperties = sb.toString();
        }
        return mProperties;
    }

    /**
     * Returns the internal array itself, so a caller that changes it also changes this index.
     */
    public int[] getColumnNumbers() {
        return mColumnNumbers;
    }

    public String[] getColumnArray() {
        throw new UnsupportedOperationException("Method getColumnArray() is not implemented in class com.selberix.cache.metadata.UniqueIndexMetadataImpl");
    }

    /**
     * Print out a human-readable description of the index.
     * @return a String.
     */
    public String toString() {
        // A lookup failure while resolving column names is placed into the text, so toString never
        // throws the checked CacheException.
        String info = getTableName() + ":" + getSQLName() + " {";
        try {
            info += getColumnNames();
        }
        catch (CacheException e) {
            info += "<ERROR: " + e.getMessage() + ">";
        }
        info += "}";
        return info;
    }

    public int isRunnable() {
        return mIsRunnable;
    }

    /**
     * Any CandidateKeyInfo with the same table full name and SQL name counts as equal, whatever
     * its columns or primary-key flag.
     */
    public boolean equals(Object e) {
        if (this == e) return true;
        if (!(e instanceof CandidateKeyInfo)) return false;
        if (e == null) return false;
        CandidateKeyInfo ckey = (CandidateKeyInfo)e;

        if (!this.getTableName().equals(ckey.getTableName()))
            return false;
        if (!this.getSQLName().equals(ckey.getSQLName()))
            return false;

        return true;
    }

    /**
     * Built from the same two values that equals compares, so equal objects get equal hash codes.
     */
    public int hashCode() {
        return this.getTableName().hashCode() + this.getSQLName().hashCode();
    }

    public String getObjectName() {
        return mObjectName;
    }

    public int getSequenceNumber() {
        throw new UnsupportedOperationException("Method getSequenceNumber() is not implemented in class com.selberix.cache.metadata.UniqueIndexMetadataImpl");
    }

    public String getType() {
        // Fixed answer for every instance, whichever constructor was used.
        return "index";  //this class represents only unique indexes
    }

    public String getData() {
        throw new UnsupportedOperationException("Method getData() is not implemented in class com.selberix.cache.metadata.UniqueIndexMetadataImpl");
    }

    public String getDescription() {
        throw new UnsupportedOperationException("Method getDescription() is not implemented in class com.selberix.cache.metadata.UniqueIndexMetadataImpl");
    }

}
