/*
 * Holds a table's columns and key metadata for a class. Subclasses fill mColumns and the name
 * fields, then call checkColumns, which derives the column-number range, the special columns and
 * the lookup array that getColumn(int) uses. The primary key and unique indices are built on first
 * key access through initIndices. That method reads index info from the class when the server
 * supports indices, and otherwise reads the table definition's primary key and constraints.
 * getColumn(String) builds its name map on its first call.
 */
package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaConstraintDef;
import com.selberix.classes.Compiler.LG.JavaTableDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.ColumnMetadata;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;
import com.selberix.objects.reflect.UniqueIndexMetadata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is not intended for public consumption
 *
 * Common functionality for Tables across different platforms
 *
 */
public abstract class AbstractTable implements TableMetadata{
  /** mapping of the numbers to the columns */
  protected SQLColumn[] mColumns;
  private JavaTableDef mJavaTableDef;
  protected Map mColumnsByName = null;
  protected int mXClassNameColumnNumber = -1;
  protected int mRowIDNumber = -1;
  protected String mRowIDType;
  protected String mCacheClassName;
  protected String mTableName;
  protected String mSchemaName;
  protected int mMaxColumn;
  protected int mMinColumn;
  protected CacheClass mCacheClass;
  protected int[] mColumnLookupArray;
  protected UniqueIndexMetadata mPrimaryKey;
  protected UniqueIndexMetadata[] mUniqueIndicies;

  protected AbstractTable(JavaTableDef javaTableDef) {
  	mJavaTableDef = javaTableDef;
  }

  /**
   * make sure that column data are correct and initialize related instance variables
   * @throws CacheException
   */
  protected void checkColumns() throws CacheException {
  	// A table with no columns is rejected with SystemError before the range and lookup array are
  	// built.
  	if (mColumns.length == 0)
  		throw new SystemError("Table "
  				+ getFullName() + " contains no columns.");
  	//create arrays
  	mMaxColumn = 0;
  	// Min starts at Integer.MAX_VALUE so the first column lowers it. For columns numbered 1, 2 and
  	// 5 the loop ends with min 1 and max 5.
  	mMinColumn = Integer.MAX_VALUE;
  	for (int i = 0; i < mColumns.length; i++) {
  		ColumnMetadata cmd = (ColumnMetadata) mColumns[i];
  		// If several columns carry a flag, the last one in array order wins. The field stays -1
  		// when none does.
  		if (cmd.isXClassName())
  			mXClassNameColumnNumber = cmd.getNumber();
  		if (cmd.isRowIdColumn()) {
  			mRowIDNumber = cmd.getNumber();
  		}
  		if (cmd.getNumber() > mMaxColumn) {
  			mMaxColumn = cmd.getNumber();
  		}
  		if (cmd.getNumber() < mMinColumn) {
  			mMinColumn = cmd.getNumber();
  		}
  	}
  	// initialize column lookup
  	mColumnLookupArray = new int[mMaxColumn + 1];
  	for (int i = 0; i < mColumns.length; i++) {
  		ColumnMetadata cmd = (ColumnMetadata) mColumns[i];
  		mColumnLookupArray[cmd.getNumber()] = i;
  	}
  }

  public abstract String getRowIdType() throws CacheException;

  /**
   * When the table definition declares a primary key, the class's index info must contain one
   * flagged as primary, or a SystemError is thrown. The array is sized by counting unique or
   * primary indexes. The primary key goes first, then each unique non-primary index. For indexes
   * PK, unique A and plain B, the array has length 2 and holds PK then A.
   */
  private void setIndicies() throws CacheException {
  	if (mJavaTableDef != null) {
  		if (mJavaTableDef.getHasPrimaryKey()) {
  			// need to create the primary key
  			// turns out all we need is an index that is a Primary Key...
  			boolean found = false;
  			CacheIndexInfo[] indexInfo = mCacheClass.getIndexInfo();
  			// The labeled block lets the loop stop at the first index flagged as primary key.
  			no_key_loop: {
    			for (int i = 0; i < indexInfo.length; i++) {
    				final CacheIndexInfo ii = indexInfo[i];
    				if (ii.isPrimaryKey()) {
    					mPrimaryKey = new UniqueIndexMetadataImpl(this,
    							ii, true);
    					found = true;
    					break no_key_loop;
    				}
    			}
  			}
  			if (!found) {
  				throw new SystemError("expecting primary key in class "
  						+ mCacheClass.getName() + ", table " + getName());
  			}
  		} else { // no primary key
  			mPrimaryKey = null;
  		}
  		// OK, now the candidate keys
  		// UNIQUE INDEX and PK index are treated no differently
  		CacheIndexInfo[] indexInfo = mCacheClass.getIndexInfo();
  		if (indexInfo == null || indexInfo.length == 0)
  			setNullIndices();
  		else {
  			int posArray = 0;
  			for (int i = 0; i < indexInfo.length; i++) {
  				CacheIndexInfo ci = indexInfo[i];
  				if (ci != null && (ci.isUnique() || ci.isPrimaryKey())) {
  					posArray++;
  				}
  			}
  			mUniqueIndicies = new UniqueIndexMetadataImpl[posArray];
  			int indArrayPos = 0;
  			if (mPrimaryKey != null) {
  				mUniqueIndicies[indArrayPos++] = mPrimaryKey;
  			}
  			for (int i = 0; i < indexInfo.length; i++) {
  				CacheIndexInfo ci = indexInfo[i];
  				if (ci != null && ci.isUnique() && !ci.isPrimaryKey()) {
  					mUniqueIndicies[indArrayPos++] = new UniqueIndexMetadataImpl(
  							this, ci, false);
  				}
  			}
  		}
  	} else {
  		setNullIndices();
  	}
  }

  /**
   * Used when the server lacks index support. It builds keys from the table definition, with the
   * primary key first and then one entry per constraint. The constraint index i - (total - size)
   * shifts by one when a primary key occupies slot 0. For example, PK plus 2 constraints gives
   * total 3, so i=1 reads constraint 0 and i=2 reads constraint 1.
   */
  private void setOldIndicies() throws CacheException {
  	if (mJavaTableDef != null) {
  		int total = 0;
  		if (mJavaTableDef.getHasPrimaryKey()) {
  			total++;
  			// need to create the primary key
  			// turns out all we need is an index that is a Primary Key...
  			mPrimaryKey = new UniqueIndexMetadataImpl(this, mJavaTableDef
  					.getPrimaryKey(), true);
  		}
  		final List constraints = mJavaTableDef.getConstraints();
  		if (constraints != null) {
  			total += constraints.size();
  			mUniqueIndicies = new UniqueIndexMetadataImpl[total];
  			int i = 0;
  			if (mPrimaryKey != null) {
  				mUniqueIndicies[i++] = mPrimaryKey;
  			}
  			for (; i < total; i++) {
  				mUniqueIndicies[i] = new UniqueIndexMetadataImpl(this,
  						(JavaConstraintDef) constraints.get(i
  								- (total - constraints.size())), false);
  			}
  		} else {
  			// With a null constraint list the array is empty even when a primary key was created
  			// above.
  			mUniqueIndicies = new UniqueIndexMetadata[0];
  		}
  	} else {
  		mPrimaryKey = null;
  		mUniqueIndicies = new UniqueIndexMetadata[0];
  	}
  }

  public SQLColumn[] getColumns() throws CacheException {
    // Returns a copy of the array so callers cannot reorder or replace the table's own columns;
    // the column objects themselves are shared.
    SQLColumn[] a = new SQLColumn[mColumns.length];
		System.arraycopy(mColumns, 0, a, 0, mColumns.length);
    return a;
  }

  public SQLColumn getColumn(int i) throws CacheException {
  	// Numbers above mMaxColumn or below zero give null. Numbers in range are mapped through the
  	// lookup array to an array position.
  	if(i > mMaxColumn || i < 0)
  		return null;
    return mColumns[mColumnLookupArray[i]];
  }

  public SQLColumn getColumn(String name) throws CacheException {
  	// Built on the first lookup by name. The key is the exact column name, and an unknown name
  	// returns null.
  	if (mColumnsByName == null) {
  		mColumnsByName = new HashMap(mColumns.length);
  		for (int i = 0; i < mColumns.length; i++) {
  			mColumnsByName.put(mColumns[i].getName(), (ColumnMetadata)mColumns[i]);
  		}
    }
    return (SQLColumn)mColumnsByName.get(name);
  }

  public SQLColumn getRowIdColumn() throws CacheException {
    // When checkColumns found no row id column the number is -1, so this returns null.
    return getColumn(getRowIdColumnNumber());
  }

  public int getXClassNameColumnNumber() throws CacheException {
    return mXClassNameColumnNumber;
  }

  public String getCacheClassName() {
    return mCacheClassName;
  }

  public String getName() {
    return mTableName;
  }

  public int getRowIdColumnNumber() throws CacheException {
    return mRowIDNumber;
  }

  public String getSchemaName() {
    return mSchemaName;
  }

  public String getFullName() {
  	return mSchemaName + "." + mTableName;
  }

  public int getMinColumnNumber() throws CacheException {
    return mMinColumn;
  }

  public int getMaxColumnNumber() throws CacheException {
    return mMaxColumn;
  }

  public CandidateKeyInfo getPrimaryKey() throws CacheException {
    // Every path through initIndices that returns normally leaves mUniqueIndicies non-null, so
    // this check triggers the build only once. If the build throws, the next call retries it.
    if(mUniqueIndicies == null)
      initIndices();
    return mPrimaryKey;
  }

	public UniqueIndexMetadata[] getUniqueIndicies() throws CacheException {
    if(mUniqueIndicies == null)
      initIndices();
		return mUniqueIndicies;
	}

  protected void initIndices() throws CacheException {
    if(mUniqueIndicies != null)
      return;
    // The class must be a CacheClassMetadataImpl. Its server capability decides between the
    // index-info path and the constraint path.
    if (((CacheClassMetadataImpl) mCacheClass).serverSupportsIndices())
      setIndicies();
    else
      setOldIndicies();
  }


	public CandidateKeyInfo getCandidateKey(String name) throws CacheException {
    if(mUniqueIndicies == null)
      initIndices();
		for (int i = 0; i < mUniqueIndicies.length; i++) {
			// Names must match exactly. Unlike getColumn, an unmatched name throws instead of
			// returning null.
			if (mUniqueIndicies[i].getSQLName().equals(name))
				return mUniqueIndicies[i];
		}
    throw new CacheException("No candidate key with name " + name + " is defined in table " + getFullName());
	}

  protected void setNullIndices(){
    mPrimaryKey = null;
    mUniqueIndicies = new UniqueIndexMetadata[0];
  }

}
