/*
 * Read-only view of a server object, backed by a ZObjValReader that already holds its property
 * values. Reads come from that reader, and collection orefs are resolved through the
 * ReadOnlyDatabase and written back into it. Writes, saves and deletes throw CacheException.
 * Reference counting, closing, user data and pojo hooks do nothing, while getSerialState rebuilds
 * a serial object field by field from these reads.
 */
package com.selberix.cache.jbind;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.quick.LightDatabase;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;

public class ReadOnlyCacheObject implements CacheObject
{
  private String mClassName;

  /**
   * The object starts with the same state bits that setStateReadDirty adds.
   */
  public ReadOnlyCacheObject(ReadOnlyDatabase db, String clsName, int oref, ZObjValReader zobjval)
  {
    mDB = db;
    mClassName = clsName;
    mOref = oref;
    mZobjVal = zobjval;
    mState |= 0xff01;
  }

  /**
   * Unlike toString and toOrefString, this reference is the bare oref boxed as an Integer.
   */
  public final Object getZRef()
  {
    return new Integer(mOref);
  }

  public final int getOref()
  {
    return mOref;
  }

  /**
   * A missing value becomes a holder created from a null string, so callers always receive a
   * holder. A collection value that is not yet an object is resolved and cached back into the
   * reader, so the next read of the same II and JJ already has the OBJECT type and skips
   * resolution.
   */
  public Dataholder getProperty(int II, int JJ, int collection, String propName)
          throws CacheException
  {
    boolean isCollection = collection == 1;
    Dataholder p = null;
    p = mZobjVal.getProperty(II, JJ);
    if (p == null)
      p = Dataholder.create((String) null);
    // 1026 is the object data type
    if (isCollection && p.getType() != Dataholder.OBJECT)
    {
      p = getCacheObject(p);
      setCachedObject(II, JJ, p);
    }
    return p;
  }

  public SysDatabase getDatabase()
  {
    return mDB;
  }

  private Dataholder getCacheObject(Dataholder oref) throws CacheException
  {
    return ((ReadOnlyDatabase) getDatabase()).getCacheObject(oref);
  }

  private Object myKey()
  {
    return mDB.constructKey(mClassName, mOref);
  }

  private void setCachedObject(int II, int JJ, Dataholder val) throws CacheException
  {
    mZobjVal.setCachedObject(II, JJ, val);
  }

  private ReadOnlyDatabase mDB;

  private ZObjValReader mZobjVal;

  private int mOref;

  private int mState;

  /**
   * Only the reader's oid is used; without a reader the result is null.
   */
  public Oid getOid() throws CacheException
  {
    Oid oid = null;
    if (mZobjVal != null)
    {
      oid = mZobjVal.getOid();
    }
    return oid;
  }

  public void setProperty(int II, int JJ, int collectionMode, int asOref, String propName, Dataholder val)
          throws CacheException
  {
    throw new CacheException("Set is not supported in Read-Only mode");
  }

  public int save(boolean savereferred) throws CacheException
  {
    throw new CacheException("Save is not supported in Read-Only mode");
  }

  public int saveRequiredFields() throws CacheException
  {
    throw new UnsupportedOperationException("Method saveRequiredFields() is not implemented in class com.selberix.cache.jbind.ReadOnlyCacheObject");
  }

  /**
   * Builds a fresh instance of the class as loaded by the light database, which must be a
   * SerialObject, then copies each field into it. Literal fields are read in mode 0 and converted
   * to the field's Java type, while other fields are read in mode 1 as cache objects. The serial
   * state comes from that instance's proxy.
   */
  public Object getSerialState(Object userObject) throws CacheException
  {
    CacheClass cci = ((LightDatabase) mDB.getLightDatabase()).getCacheClass(getCacheClass().getName());
    SerialObject so = null;
    Object instance = cci.newInstance("");
    try
    {
      so = (SerialObject) instance;
    }
    catch (ClassCastException e)
    {
      e.printStackTrace();
    }
    CacheField[] fis = cci.getFields();
    for (int i = 0; i < fis.length; i++)
    {
      CacheField cfi = fis[i];
      int mode = cfi.isLiteral() ? 0 : 1;
      Dataholder dh = this.getProperty(cfi.getII(), cfi.getJJ(), mode, cfi.getName());
      Object o;
      if (cfi.isLiteral())
        o = dh.getObject(cfi.getJavaTypeName());
      else
        o = dh.getCacheObject();

      cfi.set(so, o);

    }
    return so.getProxy().getSerialState(userObject);
  }

  public void delete() throws CacheException
  {
    throw new CacheException("Delete is not supported in Read-Only mode");
  }

  /**
   * Always reports the object as open, matching forceClose, which does nothing.
   */
  public boolean isClosed()
  {
    return false;
  }

  public CacheObject getMe()
  {
    return this;
  }

  public void forceClose() throws CacheException
  {

  }

  public void setCacheClass(CacheClass cci) throws CacheException
  {

  }

  public String getTypeName()
  {
    return mClassName;
  }

  public Object newJavaInstance() throws CacheException
  {
    return newJavaInstance(false);
  }


  public Object newJavaInstance(boolean loadState) throws CacheException
  {
    return getCacheClass().newInstance(this, loadState);
  }

  /**
   * The class is looked up by name on every call rather than held by the object.
   */
  public CacheClass getCacheClass() throws CacheException
  {
    return mDB.getCacheClass(mClassName);
  }



  /**
   * Depends on getOid, so it needs a reader that carries an oid.
   */
  public Id getId() throws CacheException
  {
    return getOid().getId();
  }


  /**
   * Instance methods do not run in read-only mode; both forms return null instead of throwing.
   */
  public Dataholder runInstanceMethod(String mtdName, Dataholder[] args, int count) throws CacheException
  {
    return null;
  }


  public Dataholder[] runInstanceMethod(String mtdName, int[] types, Dataholder[] args, int count) throws CacheException
  {
    return null;
  }

  public void setUserData(Object someData)
  {
  }

  public Object getUserData()
  {
    return null;
  }

  public void increaseReferenceCount() throws CacheException
  {
  }

  public void decreaseReferenceCount() throws CacheException
  {
  }

  public void increaseCount() throws CacheException
  {
    
  }

  public void decreaseCount() throws CacheException
  {
    
  }

  public void assertNotClosed(boolean fullCheck) throws CacheException
  {
    throw new UnsupportedOperationException("Method assertNotClosed() is not implemented in class com.selberix.cache.jbind.ReadOnlyCacheObject");
  }

  public String toOrefString() throws CacheException
  {
    int oref = getOref();
    return String.valueOf(oref) + '@' + getCacheClass().getName();
  }

  public int getState()
  {
    return mState;
  }

  /**
   * Resets the state to 0xff00, dropping the low bits that the constructor and setStateReadDirty
   * add.
   */
  public void clearReadState()
  {
    mState = 0xff00;
  }

  public void setStateReadDirty()
  {
    mState |= 0xff01;
  }

  public Object getPojo()
  {
    return null;
  }

  public void setPojo(Object pojo)
  {
  }



  public String toString()
  {
    return mOref + "@" + mClassName;
  }
}
