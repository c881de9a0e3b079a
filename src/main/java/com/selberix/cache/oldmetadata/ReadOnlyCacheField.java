/*
 * Describes one property of a Cache class for read-only access. The constructor fills in the name,
 * the type, element type and Java type names, and three integer positions, and reads go through
 * JBindFieldHelper with the stored database handle. Both set methods reject every call with a
 * CacheException. Most CacheField metadata queries throw UnsupportedOperationException, so callers
 * can rely only on the names, the three positions, the two get methods, getFetchPolicy and
 * isVersionField. The fields assigned in the constructor but not declared here (mDB, mName and the
 * others) come from GeneralCacheDescription.
 */
package com.selberix.cache.oldmetadata;

import com.selberix.cache.SysDatabase;
import com.selberix.cache.jbind.JBindFieldHelper;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;

/**
 * This class maintains information about field in Cache class
 */
public class ReadOnlyCacheField extends GeneralCacheDescription implements CacheField
{
  /**
   * First of three positions passed in as i, j and k; they are returned unchanged by getII, getJJ
   * and getKK and are fixed for the life of the object.
   */
  private final int index;
  private final int secondIndex;
  private final int thirdIndex;

  /**
   * Takes the database handle and the type names as given, with no null checks. The default value
   * is always the empty string and the modifier bits are always 0, so this field reports no
   * modifiers whatever the Cache class declares.
   */
  public ReadOnlyCacheField(SysDatabase db, String name, String type, String elem,
                            String javaType, int i, int j, int k) {
	mDB = db;
    mName = name;
    mDefaultValue = "";
    mTypeName = type;
    mElementTypeName = elem;
    mJavaTypeName = javaType;
    mModifier = 0;

    index = i;
    secondIndex = j;
    thirdIndex = k;
  }

  /**
   * Returns the constructor's i argument; getJJ and getKK below return j and k the same way.
   */
  public int getII() {
    return index;
  }

  public int getJJ() {
    return secondIndex;
  }

  public int getKK() {
    return thirdIndex;
  }

  /**
   * Throws rather than answering, so code that walks fields and asks whether each one is a child
   * table cannot be used with this class.
   */
  public boolean isChildTable() {
    throw new UnsupportedOperationException("Method isChildTable() is not " +
                                            "implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  /**
   * Reads the value from an in-memory object by passing this field, which carries the three
   * positions and the type names, together with the database to JBindFieldHelper.get.
   */
  public Object get(Object obj) throws CacheException {
	return JBindFieldHelper.get(this, mDB, obj);
  }

  /**
   * Reads by object id instead of by object reference, through the helper's read-only path getRO.
   */
  public Object get(int id) throws CacheException {
	return JBindFieldHelper.getRO(this, mDB, id);
  }

  /**
   * Every write fails with the checked CacheException, not UnsupportedOperationException, so
   * callers that already handle CacheException see a read-only write as an ordinary cache error.
   */
  public void set(int id, Object obj) throws CacheException {
    throw new CacheException("Can not set property in read-only mode");
  }

  public void set(Object obj, Object value) throws CacheException {
    throw new CacheException("Can not set property in read-only mode");
  }

  /**
   * From here down, every metadata query except getFetchPolicy and isVersionField throws
   * UnsupportedOperationException naming the method in its message.
   */
  public String getChildTableName() {
    throw new UnsupportedOperationException("Method getChildTableName() is " +
                                            "not implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public SQLColumn getSQLColumn() {
    throw new UnsupportedOperationException("Method getSQLColumn() is not " +
                                            "implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public String getInverseFieldName() {
    throw new UnsupportedOperationException("Method getInverseFieldName() " +
                                            "is not implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public boolean isSerial() {
    throw new UnsupportedOperationException("Method isSerial() is not " +
                                            "implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public String[] getDisplayList() {
    throw new UnsupportedOperationException("Method getDisplayList() is " +
                                            "not implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public String[] getValueList() {
    throw new UnsupportedOperationException("Method getValueList() is not " +
                                            "implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public boolean isCalculated() {
    throw new UnsupportedOperationException("Method isCalculated() is not " +
                                            "implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public boolean isSQLComputed() {
    throw new UnsupportedOperationException("Method isSQLComputed() is not " +
                                            "implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public boolean hasGet() {
    throw new UnsupportedOperationException("Method hasGet() is not " +
                                            "implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public boolean hasSet() {
    throw new UnsupportedOperationException("Method hasSet() is not " +
                                            "implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public boolean hasGetAsMethod() {
    throw new UnsupportedOperationException("Method hasGetAsMethod() is not " +
                                            "implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public boolean hasSetAsMethod() {
    throw new UnsupportedOperationException("Method hasSetAsMethod() is not " +
                                            "implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public boolean definedGet() {
    throw new UnsupportedOperationException("Method definedGet() is not " +
                                            "implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public boolean definedSet() {
    throw new UnsupportedOperationException("Method definedSet() is not " +
                                            "implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public String getGetAccessorName() {
    throw new UnsupportedOperationException("Method getGetAccessorName() is " +
                                            "not implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public String getDeclaredType() {
    throw new UnsupportedOperationException("Method getDeclaredType() is not " +
                                            "implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public String getGetter() {
    throw new UnsupportedOperationException("Method getGetter() is not " +
                                            "implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public CacheClass getDeclaringCacheClass() {
    throw new UnsupportedOperationException("Method getDeclaringCacheClass() is " +
                                            "not implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  /**
   * Declared with throws CacheException, yet it fails with the unchecked
   * UnsupportedOperationException, which a catch block for CacheException does not catch.
   */
  public boolean isRequired() throws CacheException {
    throw new UnsupportedOperationException("Method isRequired() is not " +
                                            "implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public boolean isIncludedInBestKey() throws CacheException {
    throw new UnsupportedOperationException("Method isIncludedInBestKey() is " +
                                            "not implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public SQLColumn[] getChildTableColumns() throws CacheException {
    throw new UnsupportedOperationException("Method getChildTableColumns()() is " +
                                            "not implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  public CacheClassMetadata getParentClassMetadata() {
    throw new UnsupportedOperationException("Method getParentClassMetadata() is " +
                                            "not implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  @Override
  public TableMetadata getChildTableMetadata() {
    throw new UnsupportedOperationException("Method getChildTableMetadata() is " +
                                            "not implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  /**
   * Returns 0 for every field instead of throwing, so fetch policy lookups on this class succeed.
   */
  public int getFetchPolicy() throws CacheException {
    return 0;
  }

  public boolean isTransient() {
    throw new UnsupportedOperationException("Method isTransient() is not implemented in class " +
                                            "com.selberix.cache.oldmetadata.ReadOnlyCacheField");
  }

  /**
   * Always false: no read-only field is treated as a version field.
   */
  public boolean isVersionField() throws CacheException {
    return false;
  }
}
