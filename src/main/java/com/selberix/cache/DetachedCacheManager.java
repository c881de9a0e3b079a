/*
 * Keeps a two-way mapping between plain Java objects and the Oids of their persistent
 * counterparts, and caches which Cache class name belongs to a Java class name. The first register
 * call creates both maps through initMaps, weak or strong depending on the cache type or a system
 * property; until then lookups return null or an empty result. register fills both maps and
 * usually marks the counterpart read-dirty, purge removes entries from both and releases the
 * object, and clear empties them. Class names are found by a lazily prepared SQL statement, and
 * the results are memoized in mJavaCacheClassMap.
 */
package com.selberix.cache;

import com.selberix.cache.quick.LightDatabase;
import com.selberix.classes.CacheRootObject;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Logger;
import com.selberix.objects.Oid;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.runtime.ObjectFactory;

import java.io.PrintStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the mapping between POJOs and the Oids of their Cache proxy objects.
 */


public class DetachedCacheManager {
  protected Database mDB;

  /**
   * Prepared by initFind on the first lookup; clear closes it and resets it to null, so the next
   * lookup prepares it again.
   */
  private PreparedStatement mFindCacheClassNameStatement;

  /**
   * Java class name to Cache class name, filled only from single-row query results.
   */
  private Map mJavaCacheClassMap;

  /**
   * Oids recorded by saveCleanState; isCleanState consumes each entry once.
   */
  private Set mCleanObjects;

  /**
   * When off, registering an already-mapped POJO changes no mapping. When on, each registration
   * checks both maps and throws IllegalArgumentException on a conflicting mapping.
   */
  private boolean mAssertionsEnabled = false;

  public void enableAsertions(boolean enable) {
    this.mAssertionsEnabled = enable;
  }

  /* POJO -> Oid of its proxy, and Oid -> POJO.
    Both are created lazily by initMaps(), either as strong maps
    or as weak maps, depending on the cache type.
   */
  private Map mPojoToProxy;
  private Map mProxyToPojo;

  private boolean mWeakValuesMap; // true when mProxyToPojo holds weak values

  /**
   * 0 leaves the choice to the system property in initMaps, while 16 and 32 force weak or strong
   * maps.
   */
  private int mCacheType;

  /**
   * Shared empty collection that currentCache returns before the maps exist.
   */
  private Collection EMPTY_COLLECTION = new HashSet();

  public DetachedCacheManager(Database theDB) {
    mDB = theDB;
    mWeakValuesMap = false;
    mCacheType = 0;
    mCleanObjects = new HashSet();
  }

  /**
   * A negative stored type counts as locked and rejects changes. Any other value is stored and
   * read by initMaps, so it only takes effect before the first register.
   */
  public void setCacheType(int theType) {
    if (mCacheType < 0)
      throw new IllegalStateException("Can not change Client Cache Type. " +
              "Caches are already initialized.");

    mCacheType = theType;
  }

  public int getCacheType() {
    // 16: weak cache, 32: strong cache
    if (mCacheType < 0)
      return mWeakValuesMap ? 16 : 32;
    else
      return mCacheType;
  }


  /**
   * Resolves a proxy to its POJO through its Oid; a proxy that is not Persistent, or any call made
   * before the maps exist, gives null.
   */
  public synchronized Object findPOJO(CacheRootObject proxy, boolean recursive) throws CacheException {

    if (mProxyToPojo == null)
      return null;


    if (!(proxy instanceof Persistent))
      return null;

    Oid oid = ((Persistent) proxy).getOid();

    return findPOJO(oid, recursive);
  }

  /**
   * With recursive true the stored value is returned even when ObjectFactory reports it as a
   * proxy; with false, such values and missing entries give null.
   */
  public synchronized Object findPOJO(Oid oid, boolean recursive) {

    if (mProxyToPojo == null)
      return null;

    Object result = mProxyToPojo.get(oid);

    if (recursive)
      return result;
    else
      return result == null || ObjectFactory.isProxy(result) ? null : result;

  }

  /**
   * Returns a copy of the current POJO keys, so callers can iterate over it while the map changes.
   */
  public Collection currentCache() {
    if (mPojoToProxy == null)
      return EMPTY_COLLECTION;

    return new HashSet(mPojoToProxy.keySet());
  }

  /**
   * Opens the Persistent for the POJO's Oid while holding this manager's lock and then the
   * database lock, in that order.
   */
  protected synchronized Persistent findProxyInMemory(Object pojo) throws CacheException {
    if (mPojoToProxy == null)
      return null;

    Oid oid = (Oid) mPojoToProxy.get(pojo);

    if (oid == null)
      return null;

    Persistent res;

    synchronized (mDB) {
      res = (Persistent) Persistent._open(mDB, oid, true);
    }

    return res;
  }

  public synchronized Oid findOidInMemory(Object pojo) throws CacheException {
    if (mPojoToProxy == null)
      return null;
    return (Oid) mPojoToProxy.get(pojo);
  }

  public synchronized Id findIdInMemory(Object pojo) throws CacheException {
    if (mPojoToProxy == null)
      return null;

    Oid oid = (Oid) mPojoToProxy.get(pojo);

    if (oid == null)
      return null;

    return oid.getId();
  }

  /**
   * Maps pojo to the proxy's Oid, saving the proxy first when it has no defined Oid; if save
   * throws CacheException, saveRequiredFields runs instead and the Oid is read again. Without
   * assertions, an already-mapped pojo keeps its old mapping and only the proxy is marked
   * read-dirty.
   */
  public synchronized void register(Persistent proxy, Object pojo) throws CacheException {
    if (mProxyToPojo == null)
      initMaps();
    if (!mAssertionsEnabled) {
      if (mPojoToProxy.containsKey(pojo)) {
        proxy.getProxy().setStateReadDirty();
        return;
      }
    }
    Oid oid = proxy.getOid();
    if (oid == null || oid.undefined()) {
      try {
        proxy.save();
      } catch (CacheException ex) {
        proxy.getProxy().saveRequiredFields();
      }
      oid = proxy.getOid();
    }

    // Both directions are checked, so neither a POJO nor an Oid gets bound to a second, different
    // partner.
    if (mAssertionsEnabled) {
      Object old = mPojoToProxy.get(pojo);

      if (old != null && !old.equals(oid))
        throw new IllegalArgumentException("Remapping!");

      old = mProxyToPojo.get(oid);

      if (old != null && !old.equals(pojo))
        throw new IllegalArgumentException("Remapping!");
    }

    mPojoToProxy.put(pojo, oid);

    mProxyToPojo.put(oid, pojo);

    proxy.getProxy().setStateReadDirty();
  }


  /**
   * Same as the Persistent variant, except nothing is saved: a CacheObject without a defined Oid
   * is neither mapped nor marked read-dirty.
   */
  public synchronized void register(CacheObject proxy, Object pojo) throws CacheException {
    if (mProxyToPojo == null)
      initMaps();
    if (!mAssertionsEnabled) {
      if (mPojoToProxy.containsKey(pojo)) {
        proxy.setStateReadDirty();
        return;
      }
    }
    Oid oid = proxy.getOid();

    if (oid == null || oid.undefined())
      return;


    if (mAssertionsEnabled) {
      Object old = mPojoToProxy.get(pojo);

      if (old != null && !old.equals(oid))
        throw new IllegalArgumentException("Remapping!");


      old = mProxyToPojo.get(oid);

      if (old != null && !old.equals(pojo))
        throw new IllegalArgumentException("Remapping!");
    }

    mPojoToProxy.put(pojo, oid);

    mProxyToPojo.put(oid, pojo);

    proxy.setStateReadDirty();
  }

  /**
   * Maps an Oid directly, without marking any state. An undefined Oid, or an already-mapped pojo
   * when assertions are off, leaves the maps unchanged.
   */
  public synchronized void register(Oid oid, Object pojo) throws CacheException {
    if (mProxyToPojo == null)
      initMaps();
    if (!mAssertionsEnabled) {
      if (mPojoToProxy.containsKey(pojo)) {
        return;
      }
    }
    if (oid == null || oid.undefined())
      return;


    if (mAssertionsEnabled) {
      Object old = mPojoToProxy.get(pojo);

      if (old != null && !old.equals(oid))
        throw new IllegalArgumentException("Remapping!");


      old = mProxyToPojo.get(oid);

      if (old != null && !old.equals(pojo))
        throw new IllegalArgumentException("Remapping!");
    }

    mPojoToProxy.put(pojo, oid);

    mProxyToPojo.put(oid, pojo);
  }

  /**
   * Searches for Cache class that corresponds to the Java class
   * <code>javaClassName</code>.
   */
  public CacheClass findCacheClassForPOJO(String javaClassName)
          throws CacheException, SQLException, ClassNotFoundException {
    String className = null;

    try {
      className = findCacheClassNameForPOJO(javaClassName);
    } catch (SQLException e) {
      // Error code 99 is rethrown with a message about the missing SELECT privilege. SQLExceptions
      // with other codes are dropped, leaving className null, so a ClassNotFoundException follows.
      if (e.getErrorCode() == 99) {
        throw new SQLException("Can not determine Cache class that corresponds to Java class " +
                javaClassName + ". Insufficient privillege to query Class Dictionary. " +
                "Please grant SELECT on %Dictionary.ClassDefinition",
                e.getSQLState(),
                e.getErrorCode());
      }
    }
    if (className != null)
      return mDB.getCacheClass(className);
    else
      throw new ClassNotFoundException("No Cache class found that corresponds " +
              "to Java class " + javaClassName);

  }

  /**
   * Searches for Cache class that corresponds to the Java class
   * <code>javaClassName</code>.
   *
   * @returns the qualified name of the Cache class.
   */
  public String findCacheClassNameForPOJO(String javaClassName)
          throws CacheException, SQLException, ClassNotFoundException {

    ResultSet rs = null;
    String className = null;

    if (mFindCacheClassNameStatement == null)
      initFind();

    // Memoized names skip the query; the map only ever holds names taken from a single-row result.
    String name = getCacheClassNameFromMap(javaClassName);

    if (name != null)
      return name;

    // The same Java class name fills both parameters of the SQL obtained from SysDatabase.
    mFindCacheClassNameStatement.setString(1, javaClassName);
    mFindCacheClassNameStatement.setString(2, javaClassName);

    rs = mFindCacheClassNameStatement.executeQuery();

    if (rs.next()) {
      className = rs.getString(1);
      // A second row means the mapping is ambiguous: all names are joined, e.g. A, B, reported in
      // an IllegalStateException, and nothing is memoized.
      if (rs.next()) {
        do {
          className += ", " + rs.getString(1);
        } while (rs.next());
        throw new IllegalStateException("More than one Cache Class correponds to Java Class " +
                javaClassName +
                ". Those classes are: " + className);
      }
      rs.close();
      putCacheClassNameIntoMap(javaClassName, className);
      return className;
    } else {
      rs.close();
      throw new ClassNotFoundException("No Cache class found that corresponds " +
              "to Java class " + javaClassName);
    }

  }


  /**
   * Creates the map on first use, so putCacheClassNameIntoMap can rely on it once this method or
   * initFind has run.
   */
  protected String getCacheClassNameFromMap(String theJavaClass) {

    if (mJavaCacheClassMap == null)
      mJavaCacheClassMap = new HashMap();

    return (String) mJavaCacheClassMap.get(theJavaClass);

  }

  protected void putCacheClassNameIntoMap(String theJavaClass, String theCacheClass) {
    mJavaCacheClassMap.put(theJavaClass, theCacheClass);
  }


  /**
   * Requires mDB to be a SysDatabase, because the SQL text comes from it; any other Database makes
   * the cast throw ClassCastException.
   */
  private void initFind() throws CacheException {
    String sql = ((SysDatabase) this.mDB).getCacheClassForJavaClassSQL();

    mFindCacheClassNameStatement = mDB.prepareStatement(sql);

    if (mJavaCacheClassMap == null)
      mJavaCacheClassMap = new HashMap();

  }


  /**
   * Iterators are first handed to LightDatabase.closeStatement, and when it returns true, null is
   * returned with nothing else done. Otherwise obj is treated as a POJO: its entries are removed
   * from both maps, the Oid is passed to releaseObject, and that Oid is returned, or null when obj
   * was not mapped.
   */
  public synchronized Object purge(Object obj) throws SystemError {
    if (obj instanceof Iterator) {
      try {
        if (LightDatabase.closeStatement((Iterator) obj)) {
          return null;
        }
      } catch (SQLException e) {
        if (Logger.debugOn())
          e.printStackTrace();
        throw new SystemError(e, "Error closing Iterator");
      }
    }

    if (mPojoToProxy == null)
      return null;

    Object proxy = mPojoToProxy.get(obj);

    if (proxy != null) {
      Object pojo = mProxyToPojo.get(proxy);
      // The reverse map must point back to obj; on a mismatch SystemError is thrown before
      // anything is removed.
      if (!obj.equals(pojo))
        throw new SystemError("Inconsistency in Maps");
      mPojoToProxy.remove(obj);
      mProxyToPojo.remove(proxy);
      try {
        mDB.releaseObject(proxy);
      } catch (CacheException ex) {
        throw new SystemError(ex, "Failed to close object");
      }

    }

    return proxy;
  }

  /**
   * Unswizzles a proxy first, then marks its mapped Oid read-dirty in the database; unmapped
   * objects, and calls made before the maps exist, do nothing.
   */
  public void setDirty(Object obj) throws CacheException {

    if (ObjectFactory.isProxy(obj))
      ObjectFactory.unswizzle(obj);

    if (mPojoToProxy == null)
      return;

    Oid oid = (Oid) mPojoToProxy.get(obj);

    if (oid == null)
      return;
    else {
      ((SysDatabase) mDB).setCacheObjectReadDirty(oid);
    }

  }

  /**
   * Records the Oid only when it is mapped, and needs the maps to have been created by a register
   * call.
   */
  public void saveCleanState(Oid oid) {
    if (mProxyToPojo.containsKey(oid))
      mCleanObjects.add(oid);
  }

  /**
   * Removing the Oid means the answer is true at most once per saveCleanState call.
   */
  public boolean isCleanState(Oid oid) {
    return mCleanObjects.remove(oid);
  }

  /**
   * Removes both entries by the proxy's Oid rather than by looking up obj, then releases the
   * proxy.
   */
  public synchronized void purge(Object obj, Persistent proxy) throws CacheException {
    if (mPojoToProxy == null)
      return;

    Oid oid = proxy.getOid();
    mPojoToProxy.remove(obj);
    mProxyToPojo.remove(oid);
    proxy.release();
  }

  /**
   * Any value other than 1, 2 or 3 reports the size of the POJO map.
   */
  public int getMemoryCacheSize(int theCache) {
    int pojoCache = mPojoToProxy == null ? 0 : mPojoToProxy.size();
    int proxyCache = mProxyToPojo == null ? 0 : mProxyToPojo.size();

    // 1: POJO map, 2: proxy map, 3: open objects in the database
    switch (theCache) {
      case 1:
        return pojoCache;
      case 2:
        return proxyCache;
      case 3:
        return mDB.getNumberOfOpenObjects();
      default:
        return pojoCache;
    }
  }

  /**
   * The maps stay allocated and keep their weak or strong kind. The class-name cache is emptied
   * and the statement is closed and dropped, so the next lookup prepares a new one; a close
   * failure is printed only when debugging.
   */
  public synchronized void clear() {
    if (mProxyToPojo != null)
      mProxyToPojo.clear();
    if (mPojoToProxy != null)
      mPojoToProxy.clear();
    if (mJavaCacheClassMap != null)
      mJavaCacheClassMap.clear();
    try {
      if (mFindCacheClassNameStatement != null)
        mFindCacheClassNameStatement.close();
    } catch (SQLException e) {
      if (Logger.debugOn())
        e.printStackTrace(Logger.out);
    }
    mFindCacheClassNameStatement = null;
  }

  /**
   * Forgets the cached Cache class for a Java class name; the map must already exist.
   */
  public synchronized void removeClass(String className) {
    mJavaCacheClassMap.remove(className);
  }


  /**
   * For weak maps, puts the WeakValuesHashMap.TERMINATE key with a null value into the reverse
   * map; strong maps get nothing.
   */
  public void close() {

    if (mWeakValuesMap)
      mProxyToPojo.put(WeakValuesHashMap.TERMINATE, null);
  }

  /**
   * For weak maps, puts the WeakValuesHashMap.REPORT key into the reverse map with the stream as
   * its value.
   */
  protected void reportWeakStatistics(PrintStream out) {
    if (mWeakValuesMap)
      mProxyToPojo.put(WeakValuesHashMap.REPORT, out);
  }

  /**
   * Passed to WeakValuesHashMap.create; it is protected, so a subclass can return true.
   */
  protected boolean isProfileOn() {
    return false;
  }

  private void initMaps() {

    boolean weakTable = false;

    // 16: weak cache, 32: strong cache, otherwise taken from the system property
    if (mCacheType == 16)
      weakTable = true;
    else if (mCacheType == 32)
      weakTable = false;
    else {
      // The property value is compared ignoring case: absent means strong, and anything other than
      // weak or strong throws IllegalArgumentException.
      String opt = System.getProperty("com.selberix.cache.jalapeno");

      if (opt == null)
        weakTable = false;
      else if (opt.equalsIgnoreCase("strong"))
        weakTable = false;
      else if (opt.equalsIgnoreCase("weak"))
        weakTable = true;
      else
        throw new IllegalArgumentException("Unkown POJO Cache Type: " + opt +
                ". Allowed values: \"weak\" or \"strong\".");

    }

    // Weak mode keys a WeakHashMap by POJO, so an entry can vanish once its POJO is no longer
    // strongly reachable. It also sets mWeakValuesMap, which makes close and reportWeakStatistics
    // act on the reverse map.
    if (weakTable) {
      mPojoToProxy = new WeakHashMap();
      mProxyToPojo = WeakValuesHashMap.create(isProfileOn());
      this.mWeakValuesMap = true;
    } else {
      mPojoToProxy = new HashMap();
      mProxyToPojo = new HashMap();
    }
  }


}
