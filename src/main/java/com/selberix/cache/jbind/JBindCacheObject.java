/*
 * Client-side proxy for a server object identified by an integer oref, registered in its
 * JBindDatabase's object map and statistics when it is created. Property reads first consult a
 * cached object value (mZobjVal) and fall back to the database's native call. Collection values
 * that come back as oref strings are turned into object Dataholders, and data-type collections get
 * their element type stored as user data. Writes invalidate the cached node and go straight to the
 * database, while collection properties are rewritten in place through their Java instance.
 * Server-side references are released by close, or by finalize if any are still held.
 */
package com.selberix.cache.jbind;

import com.selberix.cache.AbstractCacheObject;
import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Logger;
import com.selberix.objects.Oid;
import com.selberix.objects.ReferenceCountingException;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheField;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Map;

public final class JBindCacheObject extends AbstractCacheObject
{
  /**
   * Cached copy of the server object value; while it is null every property read goes to the
   * database.
   */
  private ZObjectValueRep mZobjVal = null;

  JBindCacheObject(Database db, String clsName, int objRef)
          throws CacheException
  {
    // Construction registers the object in the database's object map and statistics under its
    // oref, so each instance is reachable from the database once built.
    super(db, clsName, objRef);
    ((JBindDatabase) db).addObjectToMap(getOref(), this);
    ((JBindDatabase)db).insertStatisticObject(getOref(), clsName);
  }


  public final Object getZRef()
          throws CacheException
  {
    int or = getOref();
    String name = getCacheClass().getName();
    return String.valueOf(or) + "@" + name;
  }


  /**
   * Deletion is done by oid, which getOid takes from the cache when defined and otherwise obtains
   * through getOidInternal.
   */
  public void delete()
          throws CacheException
  {
    mDB.deleteObject(getOid());
  }


  public Dataholder getProperty(int II, int JJ, int collection, String propName)
          throws CacheException
  {
    boolean isCollection = collection == 1;
    Dataholder p = null;
    JBindDatabase db = (JBindDatabase)getDatabase();
    if (isZobjvalCached() && isValidNode(II))
    {
      // Unswizzled collection entries are not taken from the cache, so p stays null and the
      // database is asked instead.
      if (!isCollection || isSwizzled(II, JJ))
        p = mZobjVal.getProperty(II, JJ); // Dataholder or null
    }

    // 1026 is the object data type
    if (p != null && isCollection && p.getType() != Dataholder.OBJECT)
    {
      // With isCollection true, getCacheObject returns null for a dead oref, which sends control
      // into the database branch below.
      p = getCacheObject(p, true);
    }

    if (p == null)
    {
      // Property not cached inside object value
      // Let native method to take care about this.
      p = db.getProperty(getOref(), II, JJ, collection, propName);
    }

    /*
    If the collection value is a plain oref string (optionally ClassName@ prefixed),
    convert it to a proper object Dataholder.
     */
    if (isCollection && p.getType() != Dataholder.OBJECT && p.getObject() != null)
    {
      // No liveness check is made here, so the holder is built from whatever oref the server
      // returned.
      p = getCacheObject(p, false);
    }

    // For collections of data types, set the element type name explicitly
    if (p != null && p.getType() == Dataholder.OBJECT)
    {
      CacheField cacheField = getCacheClass().getField(propName);
      String elType = cacheField.getElementTypeName();
      String type = cacheField.getTypeName();
      // Only data-type lists, data-type arrays and %Collection types with a non-empty element type
      // name are tagged; other object properties are returned unchanged.
      if (elType != null && elType.length() != 0 &&
          (type.equals("%Library.ListOfDataTypes") ||
            type.equals("%Library.ArrayOfDataTypes")||
            type.startsWith("%Collection")
          ))
      {
        // The tag is set only when no user data exists yet, so an existing value is never
        // overwritten.
        CacheObject cacheObject = p.getCacheObject();
        if (cacheObject != null && cacheObject.getUserData() == null )
          cacheObject.setUserData(elType);
      }
    }
    return p;
  }

  private boolean isCollection(String propName) throws CacheException
  {
    return getCacheClass().getField(propName).isCollection();
  }

  private Dataholder getCacheObject(Dataholder p, boolean isCollection) throws CacheException
    {
    JBindDatabase db = (JBindDatabase)getDatabase();
    String collection;
    String s = p.getString();
    Dataholder result;
      if (s == null || s.length() == 0)
        return new Dataholder(Dataholder.OBJECT, null);
      int k = s.indexOf('@');
      int oref;
      if (k >= 0)
      {
          oref = Integer.parseInt(s.substring(0, k));
          // Only for cached collection entries is a dead oref turned into null, so the caller can
          // fall back to the server.
          if ( isCollection && !db.isObjectAlive(oref) )
            return null;
          collection = s.substring(k + 1);
        CacheObject cacheObject = getDatabase().getCacheObjectUnsafe(collection, oref);
          // The class named after '@' is set on the object explicitly from the database's
          // metadata.
          cacheObject.setCacheClass(getDatabase().getCacheClass(collection));
        result = new Dataholder(cacheObject);
      } else
      {
          oref = Integer.parseInt(s);
        if ( isCollection && !db.isObjectAlive(oref) )
          return null;
        CacheObject co = getDatabase().getCacheObjectUnsafe("", oref); // We need no Class name here, as we have only oref
        result = new Dataholder(co);
        }

    return result;
  }

  /**
   * When asOref is 1 and the value holds no object on a collection property, the collection is
   * cleared rather than sending null to the server. A COLLECTION value has its contents copied in
   * through setCollection. An object holder from a different database is rejected with
   * CacheException.
   */
  public void setProperty(int II, int JJ, int collectionMode, int asOref, String propName, Dataholder p)
          throws CacheException
  {
    if (asOref == 1 && p.getObject() == null && isCollection(propName))
    {
      setCollection(II, JJ, propName, null);
      return;
    }

    // 2048 is the collection data type
    if (p.getType() == Dataholder.COLLECTION)
    {
      setCollection(II, JJ, propName, p.getCollection());
      return;
    }

    if (p.getType() == Dataholder.OBJECT &&
            p.getObject() != null &&
            !getDatabase().equals(p.getCacheObject().getDatabase()))
      throw new CacheException("Object is not open on the" + " server.");

    // Invalidating node II makes the next getProperty on any field of that node go to the server
    // instead of returning the old cached value.
    if (mZobjVal != null)
      invalidateNode(II);
    // A fixed mask is ORed into the inherited state before the value is sent.
    mState |= 0xff10;
    ((JBindDatabase)getDatabase()).setProperty(getOref(), II, JJ, collectionMode, asOref, propName, p);
  }


  /** Gets the Java object for the property and replaces its contents with the given
   * collection or map; a null value clears it.
   */
  public void setCollection(int II, int JJ, String propName, Object val) throws CacheException
  {
    // The property is read in collection mode 1 so the holder resolves to an object, and the work
    // is done on the Java instance that object creates.
    CacheObject co = getProperty(II, JJ, 1, propName).getCacheObject();
    Object o = co == null ? null : co.newJavaInstance();
    if (val == null)
    {
      // A null value does nothing when there is no instance, empties a collection or map, and
      // throws SystemError naming the class and id for anything else.
      if (o == null)
        return;
      else if (o instanceof Collection)
        ((Collection) o).clear();
      else if (o instanceof Map)
        ((Map) o).clear();
      else
        throw new SystemError("Property "+propName+" of object "+getCacheClass().getName()+"["+getId()+"]"+
                " is not a collection but "+o.getClass().getName());
    }
    else if (val instanceof Collection)
    {
      // A Collection value replaces the elements through clear and then addAll; a Map value below
      // does the same with clear and putAll.
      Collection c = (Collection) o;
      c.clear();
      c.addAll((Collection)val);
    }
    else if (val instanceof Map)
    {
      Map m = (Map) o;
      m.clear();
      m.putAll((Map) val);
    }
    else
      throw new SystemError("Can not set value of class " + val.getClass().getName() + " to a collection property " + propName);
  }


  public Dataholder[] runInstanceMethod(String mtdName, int[] argsType,
                            Dataholder[] args, int argsCount)
          throws CacheException
  {
    // Only the oref identifies the target; the class name is passed as empty.
    return ((JBindDatabase)getDatabase()).runMethod(getOref(), "", mtdName, argsType, args, argsCount);
  }


  protected boolean isZobjvalCached()
  {
    return mZobjVal != null;
  }


  protected void invalidateZobjval()
  {
    mZobjVal = null;
  }

  private void invalidateNode(int II)
  {
    mZobjVal.makeNodeInvalid(II);
  }


  private boolean isValidNode(int II)
  {
    return mZobjVal.isValidNode(II);
  }


  private boolean isSwizzled(int II, int JJ) throws CacheException
  {
    return mZobjVal.isSwizzled(II, JJ);
  }




  /**
   * Uses the cached oid when it is present and defined; otherwise it falls back to getOidInternal.
   */
  public Oid getOid() throws CacheException
  {
		Oid oid = null;
		if (mZobjVal != null)
		oid = mZobjVal.getOid();
		if (oid == null || oid.undefined())
			oid = getOidInternal();
		return oid;
  }

  /**
   * Never falls back to getOidInternal, so the result is null when nothing is cached and may be an
   * undefined oid.
   */
  public Oid getOidWithoutCall()
  {
    Oid oid = null;
    if (mZobjVal != null)
    {
      oid = mZobjVal.getOid();
    }
    return oid;
  }

  public String[] dumpZobjVal() throws CacheException, SQLException
  {
    return dumpZobjVal(false);
  }

  /**
   * Row 0 of the fetched table holds property names and row 1 value numbers; column 0 is skipped,
   * so prop[0] stays null. In full mode each label is padded to the widest one and followed by the
   * cached value. For example, with the label "[3] Name" (8 chars) and a widest label of 10, two
   * spaces go before " | ". Simple mode returns labels only.
   */
  public String[] dumpZobjVal(boolean simple) throws CacheException, SQLException
  {
    Object[][] zObjPropertyValues = ((JBindDatabase) getDatabase()).getZobjVal(getOref());
    int sz = zObjPropertyValues[0].length;
    String[] prop = new String[sz];
    // names on first row, value numbers on second row
    int maxLen = 0;
    for (int i = 1; i < sz; i++)
    {
      int valueNo = ((Integer) zObjPropertyValues[1][i]).intValue();
      String propName = (String) zObjPropertyValues[0][i];
      prop[i] = "[" + valueNo + "]" + " " + propName;
      if (!simple)
        if (prop[i].length() > maxLen)
          maxLen = prop[i].length();
    }
    if (!simple)
      for (int i = 1; i < sz; i++)
      {
        String pad = "";
        for (int j = prop[i].length(); j < maxLen; j++)
          pad += " ";
        // The cached value is looked up by column index i, so full mode needs mZobjVal set and
        // numbered the same way as the fetched table.
        Object value = mZobjVal.mValueMap.get(new Integer(i));
        prop[i] += pad + " | " + value;
      }
    return prop;
  }

  /**
   * @return true if oid set for this object
   */
  protected boolean isOidSet()
  {
    if (mZobjVal == null)
      return false;
    else
      return mZobjVal.getOid() != null;
  }

  /**
   * Precondition: a cached object value must already be installed, because the oid is stored
   * inside it.
   */
  protected void setOid(Oid oid)
  {
    mZobjVal.setOid(oid);
  }


  /**
   * Installing a value also ORs a fixed mask into the state, as setProperty does with its own
   * mask.
   */
  protected void setZobjval(ZObjectValueRep zobjval)
  {
    mZobjVal = zobjval;
    mState |= 0xff01;
  }


  protected ZObjectValueRep getZobjval()
  {
    return mZobjVal;
  }


  /**
   * Releases every server-side reference in one call by passing the whole count to the database,
   * then zeroes it. A second call with no references left throws ReferenceCountingException. Being
   * synchronized keeps two concurrent closes from releasing the same count twice.
   */
  protected synchronized void close() throws CacheException
  {
    if (mServerSideReferences <= 0)
      throw new ReferenceCountingException("Attempt to close closed object");
    ((JBindDatabase)getDatabase()).decreaseServerReferenceCount(getOref(), mServerSideReferences);
    mServerSideReferences = 0;
    if (Logger.getDebugReferenceCountLevel() > 0)
      Logger.out.println("Closed oref = " + getOref());
  }



  protected void finalize() throws Throwable
  {
    // References are released here only if any remain and a database is set, with the database's
    // monitor held around close.
    if (mServerSideReferences > 0 && mDB != null)
    {
      synchronized (mDB)
      {
        close();
      }
    }
    super.finalize();
  }
}
