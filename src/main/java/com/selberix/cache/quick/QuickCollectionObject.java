/*
 * Holds a single collection value, such as a list or map, under a table-based class.
 * newJavaInstance hands back that same collection, with or without deep. Property access does
 * nothing, and save writes nothing and returns 0.
 */
package com.selberix.cache.quick;

import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;

/**
 *
 * Cache collection object
 *
 */
public class QuickCollectionObject extends QuickCacheObject {
   private Object mCollection;
   /**
    * Kept separately from the collection and only set and read through its accessors. Nothing here
    * derives it.
    */
   private Object  mSerialValue;


  public QuickCollectionObject(TableBasedClass tableClass, Object value) {
    super(tableClass);
    setCollection(value);
  }

  public Dataholder getProperty(int cls, int property, int oid, String argstr)
      throws CacheException {
      return null;
  }

  public void setProperty(int cls, int property, int oid, int loc,
                           String propertyName, Dataholder value)
      throws CacheException{
  }

  /**
   * Returns the wrapped collection
   *
   * @return       the collection held by this object.
   *
   */
  public Object newJavaInstance()
          throws CacheException {
      return getCollection();
  }

  public Object newJavaInstance(boolean deep)
      throws CacheException {
       return newJavaInstance();
  }

  public int save(boolean recursive) throws CacheException {
      return 0;
  }
    public Object getSerialValue() {
        return mSerialValue;
    }

    public void setSerialValue(Object serialValue) {
        mSerialValue = serialValue;
    }
    public String toString() {
        // A null collection prints as the text NULL.
        if (getCollection() == null) {
            return "NULL";
        }
        return getCollection().toString();
    }

    protected Object getCollection() {
        return mCollection;
    }

    protected void setCollection(Object collection) {
        mCollection = collection;
    }

}
