/*
 * Keeps a persistent object's cached column values in a plain Object array, indexed by each
 * field's set index and sized from the owning class's count of cached elements. initCachedValues
 * must run before any value is read or written, because the array is null until then and again
 * after cleanupCachedValues.
 */
package com.selberix.cache.quick;

import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;

public class ArrayBackedStorage implements QuickPersistentObject.LocalStorage {

  /**
   * Null until initCachedValues runs; reading or writing a slot while it is null throws
   * NullPointerException.
   */
  private Object[] mCachedValues;
  private QuickPersistentObject mParent;
  
  public ArrayBackedStorage(QuickPersistentObject parent) {
    mParent = parent;
  }

  /**
   * The id lives in the slot of the class's id field. It is therefore dropped by
   * cleanupCachedValues and reset to null by initCachedValues, like every other value.
   */
  public Dataholder getCachedId() throws CacheException {
    Object id = getInternalCachedValue(mParent.mClass.getIdField());
    return (Dataholder)id;
  }

  public void setCachedId(Dataholder id) throws CacheException {
    setInternalCachedValue(mParent.mClass.getIdField(), id);
  }

  public boolean isReusable() {
    return true;
  }
  
  
  public boolean cachedValuesNotNull() {
    return mCachedValues != null;
  }
  
  
  public Object getInternalCachedValue(ColumnBasedField field) throws CacheException {
    int index = field.getColumnIndexForSet();
    return mCachedValues[index];
  }
  
  
  public void setInternalCachedValue(ColumnBasedField field, Object value) throws CacheException {
    int index = field.getColumnIndexForSet();
    mCachedValues[index] = value;
  }

  
  
  /**
   * Replaces any earlier array, so all previously cached values become null.
   */
  public void initCachedValues() {
    mCachedValues = new Object[mParent.mClass.getNumberOfCachedElements()];
  }
  
  
  public void cleanupCachedValues() {
    mCachedValues = null;
  }
  
  
  
  public QuickPersistentObject instantiate(TableBasedClass tbc, Object proxy, int clientTypeId) throws CacheException {
    return QuickPersistentObject.createArrayBackedObject(tbc, proxy, clientTypeId);
  }
  

  
}
