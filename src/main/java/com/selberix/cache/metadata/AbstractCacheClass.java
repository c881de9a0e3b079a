/*
 * Adds the Java side of class metadata: loading the Java class, opening, creating and deleting
 * objects, and building candidate keys. Most object work goes to a JavaClassController that is
 * created on first use and kept per instance, while deletes go straight to the database by class
 * name. The key factories take key info from the class or from its SQL table metadata and throw a
 * CacheException when there is none. Static helpers map collection class names to general
 * collection types and hold the persistent and serial class metadata that all instances share.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Compiler.LG.JavaColumnDef;
import com.selberix.classes.Compiler.LG.MetaQueryDef;
import com.selberix.classes.Persistent;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheQueryDefinition;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;

/**
 *
 * 	AbstractCacheClass contains all Java-specifc functionality of CacheClass
 *
 */

public abstract class AbstractCacheClass extends CacheClassMetadataImpl implements CacheClass{

  /**
   * Null until the first getController call, which creates it once and reuses it for every later
   * delegated call.
   */
  private JavaClassController mController = null;

  /**
   * Shared by all instances; checkPersistentClass fills this and PERSISTENT_CLASS from whichever
   * database it is given first, and nothing shown resets them.
   */
  protected static CacheClass SERIAL_CLASS = null;
  protected static CacheClass PERSISTENT_CLASS = null;


  public AbstractCacheClass(Database db, String name, boolean noCompile, boolean noCheckCase) throws CacheException {
    // The database must be a SysDatabase, or the cast throws ClassCastException.
    super((SysDatabase) db, name, noCompile, noCheckCase);
  }

  public AbstractCacheClass(JavaClassDef def) throws CacheException {
    super(def);
  }

  public AbstractCacheClass(CacheClassMetadataImpl metadata) throws CacheException {
    super(metadata);
  }

  private JavaClassController  getController() {
    if(mController == null)
      mController = new JavaClassController(getDatabase(), this);
    return mController;
  }

  /**
   * Factory hooks used during metadata building: queries become JDBCCacheQuery objects and columns
   * become JDBCColumn objects bound to this class's SQL table metadata.
   */
  protected CacheQueryDefinition createQueryDef(MetaQueryDef qdef) throws CacheException{
    return new JDBCCacheQuery(this, qdef);
  }

  protected SQLColumn createColumn(JavaColumnDef cdef) throws CacheException {
    return new JDBCColumn(getSQLTableMetadata(), this, cdef);
  }

  /**
   * Each lookup runs only while its field is still null, so a later call with a different database
   * keeps the classes found the first time.
   */
  protected static void checkPersistentClass(Database mDB) throws CacheException{
    if (PERSISTENT_CLASS == null)
      PERSISTENT_CLASS =  mDB.getCacheClass(Persistent.getCacheClassName());
    if (SERIAL_CLASS == null)
      SERIAL_CLASS =  mDB.getCacheClass(SerialObject.getCacheClassName());
  }

  public Class getJavaClass() throws CacheException {
    return getController().getJavaClass();
  }
  public Class getJavaClass(boolean nocompile) throws CacheException {
    return getController().getJavaClass(nocompile);
  }

  public void setJavaClass(String javaClassName, boolean nullifyProperties) throws CacheException{
    getController().setJavaClass(javaClassName, nullifyProperties);
  }

  public boolean isJavaClassSet(){
    return getController().isJavaClassSet();
  }

  public Object openObject(Id id) throws CacheException {
    return getController().openObject(id);
  }

  public Object openObject(Oid oid) throws CacheException {
    return getController().openObject(oid);
  }

  public void deleteObject(Id id) throws CacheException {
   getDatabase().deleteObject(getName(), id);
  }

  /**
   * Looks the key up by name among the class's key info and fails with error code 315 when no such
   * key is defined.
   */
  public CandidateKey createKey(String name) throws CacheException {
    CandidateKeyInfo ci = getKeyInfo(name);
    if(ci == null)
      throw new CacheException("Key" + name + " is not defined for class " + getName(), 315);
    return new CandidateKey(ci);
  }

  public CandidateKey createKey(String name, String value) throws CacheException {
    CandidateKeyInfo ci = getKeyInfo(name);
    if(ci == null)
      throw new CacheException("Key" + name + " is not defined for class " + getName(), 315);
    return new CandidateKey(ci, value);
  }

  /**
   * Uses whatever getBestCandidateKey picks and fails with code 319 when the class has neither a
   * primary nor a unique key.
   */
  public CandidateKey createBestCandidateKey() throws CacheException {
    CandidateKeyInfo ci = getBestCandidateKey();
    if(ci == null)
      throw new CacheException("Class " + getName() + " has no primary or unique key", 319);
    return new CandidateKey(ci);
  }

  /**
   * The primary key comes from the SQL table metadata, not from getKeyInfo, so a table without one
   * fails here with code 319.
   */
  public CandidateKey createPrimaryKey(String key) throws CacheException {
    CandidateKeyInfo ci = getSQLTableMetadata().getPrimaryKey();
    if(ci == null)
      throw new CacheException("Class " + getName() + " has no primary key", 319);
    return new CandidateKey(ci, key);
  }

  public CandidateKey createPrimaryKey() throws CacheException {
    CandidateKeyInfo ci = getSQLTableMetadata().getPrimaryKey();
    if(ci == null)
      throw new CacheException("Class " + getName() + " has no primary key", 319);
    return new CandidateKey(ci);
  }

  public Object openByKey(CandidateKey ckey) throws CacheException {
  	return getController().openByKey(ckey);
  }

  /**
   * Builds the key first, so a class with no primary key throws before any open is attempted.
   */
  public Object openByPrimaryKey(String  pkey) throws CacheException {
    return openByKey(createPrimaryKey(pkey));
  }

  public boolean deleteObjectByKey(CandidateKey key) throws CacheException {
    return getDatabase().deleteObject(getName(), key);
  }


  public boolean deleteObjectByPrimaryKey(String key) throws CacheException {
    // createPrimaryKey already throws code 319 when the table has no primary key, so reaching the
    // next line means a key was built.
    CandidateKey pKey = createPrimaryKey(key);
    if(pKey == null)
      throw new CacheException("No primary key is defined in class: " + getName());
    else
      return deleteObjectByKey(pKey);
  }

  public Object newInstance(String className) throws CacheException {
    return getController().newInstance(className);
  }

  public Object newInstance(CacheObject cobj) throws CacheException {
    return getController().newInstance(cobj);
  }

  public Object newInstance(CacheObject cobj, boolean linked) throws CacheException {
    return getController().newInstance(cobj, linked);
  }

  public Object createClientObject() throws CacheException {
    // make sure the Java class is available through the light database
		((AbstractCacheClass)getDatabase().getLightDatabase().
		    getCacheClass(getName())).getJavaClass(true);
    // The new client object is wrapped with linked set to true.
    return newInstance(getDatabase().newClientObject(getName()), true);
  }

  public boolean isVerified(){
    return getController().isVerified();
  }

  public void verifyClass() throws CacheException{
    getController().verifyClass();
  }


	/**
	 * If className is of one of prefixed collection classes return one of general collection types
	 * */
	public static String  checkIfCollectionClassName (String cacheName){
	  // Example: "%Collection.ListOfDTFoo" returns com.selberix.classes.ListOfDataTypes. Unmatched
	  // names return null.
	  return checkIfCollectionClassName("%Collection",".", cacheName);
	}

	/**
	 * If className is of one of prefixed collection java classes return one of general collection types
	 * */

	public static String checkIfCollectionClassJavaName(String javaName){
	  // Java names have no separator after the prefix. For example,
	  // "com.selberix.classes.ArrayOfObjX" maps to ArrayOfObjects.
	  return checkIfCollectionClassName("com.selberix.classes.","", javaName);
	}

	/**
	 * Tests the markers in a fixed order and returns on the first match. For example, with prefix
	 * "%Collection" and delim ".", the name "%Collection.ArrayOfObjFoo" fails the ListOfDT,
	 * ArrayOfDT and ListOfObj tests and maps to ArrayOfObjects. The QueryHelper case ignores the
	 * prefix and needs an exact match.
	 */
	private static String checkIfCollectionClassName(String packagePrefix, String delim, String name){
	  if (name.startsWith(packagePrefix+delim+"ListOfDT"))
	    return "com.selberix.classes.ListOfDataTypes";
	  else if(name.startsWith(packagePrefix+delim+"ArrayOfDT"))
	    return "com.selberix.classes.ArrayOfDataTypes";
	  else if(name.startsWith(packagePrefix+delim+"ListOfObj"))
	    return "com.selberix.classes.ListOfObjects";
	  else if(name.startsWith(packagePrefix+delim+"ArrayOfObj"))
	    return "com.selberix.classes.ArrayOfObjects";
		else if(name.equals("%Compiler.LG.QueryHelper"))
	    return "com.selberix.classes.ListOfObjects";
	  // Any name that matches no marker yields null. Callers must treat null as "not a collection
	  // class".
	  return null;
	}

}
