package com.selberix.cache;

import com.selberix.cache.jbind.ReadOnlyDatabase;
import com.selberix.jdbc.CacheConnectionListener;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.CacheOutputStream;
import com.selberix.objects.CacheReader;
import com.selberix.objects.CacheServerSensitive;
import com.selberix.objects.CacheWriter;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.privitec.runtime.DetachedObjectsManager;

import java.sql.ResultSet;

/**
 * It's an interface which group internal and external (cache.jar)
 * database methods.
 */
public interface SysDatabase extends Database, CacheConnectionListener {

  //Internal methods with limited access to the internals data
  public CacheObject newCacheObject(String className) throws CacheException;
  public CacheObject newClientObject(String className) throws CacheException;
  public CacheObject newCacheObject(String className, String provider) throws CacheException;
  public CacheObject deserializeObject(String classname, byte[] image) throws CacheException;
  public CacheObject deserializeObject(String classname, Object input) throws CacheException;
  /**
   * Objects are opened either by path or class name with an oid given as bytes or as a string. The
   * lockw and flags overloads add a lock value and option bits.
   */
  public CacheObject openCacheObject(String path, byte[] oid) throws CacheException;
  public CacheObject openCacheObject(String classname, byte[] oid, int lockw) throws CacheException;
  public CacheObject openCacheObject(String classname, byte[] oid, int lockw, int flags) throws CacheException;
  public CacheObject openCacheObject(String path, String oid) throws CacheException;
  public CacheObject openCacheObject(String classname, String oid, int lockw) throws CacheException;
  public CacheObject openCacheObject(String classname, String oid, int lockw, int flags) throws CacheException;
  public CacheObject getCacheObjectUnsafe(String path, int handle) throws CacheException;

  /**
   * skip and take choose a window of entries from the list or array named by the handle hList. The
   * array variants also take a key.
   */
  public Object getListBuffer(int hList, int skip, int take) throws CacheException;
  public Object getArrayBuffer(int hList, String key, int skip, int take) throws CacheException;
  public Object getObjectListBuffer(int hList, int skip, int take) throws CacheException;
  public Object getObjectArrayBuffer(int hList, String key, int skip, int take) throws CacheException;

  /**
   * Load data into object or collection
   * @throws CacheException for error condition or missing handler required for this operation 
   */
  public void processObjectBuffer(Object src, Object dst, CacheServerSensitive to) throws CacheException;


  /**
   * Reduces server reference count without increasing
   *
   * @param referId reference in cache memory
   * @param count reference count scalar
   * @throws CacheException on connection error, or reference already zero
   */
  void decreaseServerReferenceCount(int referId, int count) throws CacheException;

  /**
   * An object is named either by its Oid or by a class name plus an Id. The delete overloads
   * follow the same two forms, with optional lockw.
   */
  public boolean existsObject(Oid oid) throws CacheException;
  public boolean existsObject(String classname, Id id) throws CacheException;

  public void deleteObject(Oid oid) throws CacheException;
  public void deleteObject(Oid oid, int lockw) throws CacheException;
  public void deleteObject(String classname, Id id, int lockw) throws CacheException;
  public void deleteObject(String classname, Id id) throws CacheException;
  /**
   * Only the candidate-key delete reports its outcome, as a boolean. The others signal failure
   * solely by throwing.
   */
  public boolean deleteObject(String cacheClassName, CandidateKey candidateKey) throws CacheException;

  public void addClass(CacheClass c, String key) throws CacheException;
  public void removeClass(CacheClass c) throws CacheException;
  public CacheClass getCacheClass(String path) throws CacheException;
  public CacheClass getCacheClassIfLoaded(String className) throws CacheException;
  public String getCacheClassName(String className) throws CacheException;
  public ClassLoader getClassLoader();
  public String getProcessNumber();

  /**
   * Ensure cache object handler is registered on context side
   *
   *@throws CacheException thrown if context not connected,
   * or if mapping failed
   */
  public boolean ensureInMap(int referId, String className) throws CacheException;

  /**
   * releases object reference in context
   *
   *@throws CacheException thrown if context not connected,
   * or if reference already zero
   */
  public void releaseFromMap(int referId) throws CacheException;

  /**
   * Gets binary input stream for oid object
   *
   *@throws CacheException thrown if context not connected, or
   * object can not be found
   */
  public CacheInputStream getInputStream(int referId) throws CacheException;

  /**
   * Gets binary output stream for oid object
   *
   *@throws CacheException thrown if context not connected, or
   * object can not be found
   */
  public CacheOutputStream getOutputStream(int referId) throws CacheException;

  /**
   * Gets binary input stream for oid object (from cache heap)
   *
   *@throws CacheException thrown if context not connected, or
   * object can not be found
   */
  public CacheInputStream getInputStream(CacheObject oid) throws CacheException;

  /**
   * Gets binary output stream for oid object
   *
   *@throws CacheException thrown if context not connected, or
   * object can not be found
   */
  public CacheOutputStream getOutputStream(CacheObject oid) throws CacheException;


  /**
   * Query failures come back as CacheException rather than SQLException.
   */
  public ResultSet getCacheResultSet(String sqlQuery) throws CacheException;

  /**
   * These referId forms pair with the CacheObject overloads documented below. The stream methods
   * above follow the same pattern.
   */
  public CacheReader getReader(int referId) throws CacheException;

  public CacheWriter getWriter(int referId) throws CacheException;

  /**
   * Gets character reader for oid object
   *
   *@throws CacheException thrown if context not connected, or
   * object can not be found
   */
  public CacheReader getReader(CacheObject oid) throws CacheException;

  /**
   * Gets character writer for oid bobject
   *
   *@throws CacheException thrown if context not connected, or
   * object can not be found
   */
  public CacheWriter getWriter(CacheObject oid) throws CacheException;

  /**
   * Creates new instance of cache field representing remote class type
   */
  CacheField createCacheField(String className, String fieldName, String typeName, String sqlFieldName, int ttl, int inconstraint, int flags);

  /**
   * Members declared without public are still public, as in every interface.
   */
  int getReflectionVersion() throws CacheException;

  ReadOnlyDatabase getReadOnlyDatabase() throws CacheException;

  public SysDatabase getLightDatabase() throws CacheException;

  public  boolean hasObjectMapper();

  Object getExternalObject(Object objectId);
  /**
   * Providers are registered and unregistered in matching pairs.
   */
  void registerObjectProvider(ObjectProvider objectProvider);
  void unRegisterObjectProvider(ObjectProvider objectProvider);

  /**
   * Opens a cache object by its candidate key.
   *
   * @param clazz expected result type
   * @param key candidate key {@link CandidateKey}
   * @param flags (@see CacheObject flags constants)
   * @return new cache object instance for extracted data or null
   */
  CacheObject openByKey(String clazz, CandidateKey key, int flags) throws CacheException;

  DetachedObjectsManager getDetachedObjectsManager();

  /**
   * Method used while some objects reconcilation or refresh with server - means previouse=modified=deleted,
   * possible object is release on server
   */
  public void setCacheObjectReadDirty(Oid oid) throws CacheException;

  void setConnectionOwner(boolean owner);

  ConnectionInfo getConnectionInfo();

  /**
   * Unlike removeClass(CacheClass), this overload declares no CacheException.
   */
  void removeClass(String classname);
  String getCacheClassForJavaClassSQL();

  Dataholder[] runClassMethod(String className, String methodName, int[] typeArray, Dataholder[] args,
                              int argcount) throws CacheException;

  /**
   * This overload returns a single holder, with the expected result type given by resultType.
   */
  Dataholder runClassMethod(String className, String methodName, Dataholder[] args, int resultType) throws CacheException;
}
