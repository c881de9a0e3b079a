/*
 * Describes one system metadata class: it maps the class's Cache name to a Java class, builds Java
 * objects through that class's public constructor taking a CacheObject, and holds the field list
 * read during verification. Verification is a single pass over one list returned by the getLGMeta
 * stored procedure. That pass fills the fields of every listed metadata class and registers new
 * descriptors with the database. A static flag makes sure the pass runs only once. newInstance
 * triggers verification, and getFields and getField return data only after verification has
 * reached this class.
 */
package com.selberix.cache.metadata;

import com.selberix.classes.CPPStoredProc;
import com.selberix.classes.CacheGeneric;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.Logger;
import com.selberix.objects.StringHolder;
import com.selberix.objects.SysListHolder;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassInfo;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheMethod;
import com.selberix.objects.reflect.CacheQueryDefinition;
import com.selberix.objects.reflect.CacheSerialStorageMetadata;
import com.selberix.objects.reflect.CandidateKeyInfo;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Iterator;

public class MetaMetaClass  implements com.selberix.objects.reflect.CacheClass, SysClasses {

	/**
	 * Cache class name given at construction; it drives both the package choice and the simple
	 * Java class name.
	 */
	private String  mName;
	/**
	 * Cached result of getJavaClassName; null until a lookup succeeds, so a failed lookup is
	 * retried on the next call.
	 */
	private String  mJavaName;
	/**
	 * Loaded lazily by Class.forName on first use and kept afterwards.
	 */
	private Class   mJavaClass = null;
	/**
	 * Cached public constructor taking a single CacheObject, looked up on first newInstance.
	 */
	private Constructor mJavaConstructor = null;
	/**
	 * Database whose connection info and class registry verifyAll uses.
	 */
	private com.selberix.cache.SysDatabase mDB;
	/**
	 * Null until verifyAll reaches this class's record; verifyAll then replaces it with a new
	 * array sized from that record's field count.
	 */
	private CacheField[]  mFields;
	/**
	 * Set true by verifyAll when it fills this class's fields, or by verifyClass once the shared
	 * pass has completed.
	 */
	private boolean mVerified;

	/**
	 * Only stores the name and database; no Java class lookup or verification happens until a
	 * later call needs it.
	 */
	public MetaMetaClass(com.selberix.cache.SysDatabase db, String iName) {
		mName = iName;
		mVerified = false;
		mDB = db;
	}

	public String  getName() {
		return mName;
	}

	/**
	 * Returns the internal array itself, so callers share it; it is null before verification.
	 */
	public CacheField[] getFields(){
		return mFields;
	}

	public Object  createClientObject() throws CacheException{
		throw new java.lang.UnsupportedOperationException(
			"Method createClientObject() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}
	
	/**
	 * Same as the two-argument form with verifyInheritance set to true.
	 */
	public Object  newInstance(com.selberix.cache.CacheObject objref) throws CacheException{
		return newInstance(objref, true);
	}

	/**
	 * Resolves the constructor first, so an unresolvable Java class fails before any verification
	 * work. It then verifies under this instance's lock and invokes the constructor with objref. A
	 * constructor that throws is unwrapped to its real cause inside a CacheException; access and
	 * instantiation failures become SystemError.
	 */
	public Object  newInstance(com.selberix.cache.CacheObject objref, boolean verifyInheritance) throws CacheException{

		Constructor 	cons = getJavaConstructor();

		try {
			// The instance lock is held while verifyClass takes the class-wide lock, so on this
			// path the order is always instance lock first, then class lock.
			synchronized(this) {
				if (!mVerified) {
					verifyClass();
				}
			}
			// getConstructor returns only public constructors. setAccessible still lets the call
			// succeed when the declaring class itself is not public.
			cons.setAccessible(true);
			// The one-element array matches the single CacheObject parameter of the constructor
			// found in getJavaConstructor.
			return cons.newInstance(new Object[] {objref});
		} catch (InvocationTargetException e) {
			Throwable 	cause = e.getTargetException();
			throw new CacheException(cause, "Exception during call to invoke of "  + this);
		} catch (IllegalAccessException e) {
			throw new SystemError(e, "Exception during call to invoke of "  + this);
		} catch (InstantiationException e) {
			throw new SystemError(e, "Exception during call to invoke of "  + this);
		}
	}

	/**
	 * Looks up the public constructor whose only parameter is CacheObject and caches it. A class
	 * without one yields a SystemError carrying the NoSuchMethodException.
	 */
	private Constructor getJavaConstructor() throws CacheException{

		if (mJavaConstructor == null) {
			try {
				mJavaConstructor = getJavaClass().getConstructor(new Class[] { com.selberix.cache.CacheObject.class });
			} catch (NoSuchMethodException e) {
				throw  new SystemError(e, "Exception during call to invoke of " + this);
			}
		}
		return mJavaConstructor;
	}


	/**
	 * Resolves the name from getJavaClassName and caches the loaded class. If the class is
	 * missing, the ClassNotFoundException becomes a SystemError naming the Cache class.
	 */
	public Class  getJavaClass() throws CacheException{
		if (mJavaClass == null) {
			try {
				mJavaClass = Class.forName(getJavaClassName());
			} catch (ClassNotFoundException e) {
				throw new SystemError(e, "Unable to find Java class for Cache class " + getName());
			}
		}
		return mJavaClass;
	}

	/**
	 * Builds the class name from the package and the last dot-separated part of the Cache name.
	 * For example, "%Library.Persistent" becomes "com.selberix.classes.Persistent". A name with no
	 * dot is used whole. Collection class names are mapped first, and whichever result is found is
	 * cached.
	 */
	public String  getJavaClassName() throws CacheException{

		if (mJavaName != null) {
			return mJavaName;
		}

		// A non-null result is used as the full Java name, with no package prefix added.
		mJavaName = AbstractCacheClass.checkIfCollectionClassName(mName);

		if (mJavaName != null) {
			return mJavaName;
		}
		// For "%Dictionary.ClassDefinition", lastIndexOf gives the dot before "ClassDefinition".
		// That yields "com.selberix.classes.Dictionary.ClassDefinition". If getJavaPackage throws,
		// mJavaName stays null.
		int		i = mName.lastIndexOf('.');
		String  name;
		if (i < 0) {
			name = mName;
		} else {
			name = mName.substring(i + 1);
		}
		mJavaName = getJavaPackage() + name;
		return mJavaName;
	}

	/**
	 * Tests the rules in order and returns on the first match, always with a trailing dot so the
	 * caller can append the simple name. "%Library", "%Dictionary", "%Compiler.LG" and
	 * "%Collection" are prefix tests. The two CodeStream checks are exact name matches that take
	 * the package of the matching Java class. Any other name raises SystemError.
	 */
	public String  getJavaPackage() throws CacheException{
		if (mName.startsWith("%Library")) {
			return "com.selberix.classes.";
		}
		if (mName.startsWith("%Dictionary")) {
			return "com.selberix.classes.Dictionary.";
		}
		// Exact equality, so only the one Cache name reported by CodeStreamColn maps to that Java
		// package.
		if (mName.equals(com.selberix.cache.CodeStreamColn.getCacheClassName())) {
			return com.selberix.cache.CodeStreamColn.class.getPackage().getName() + ".";
		}
		if (mName.equals(com.selberix.cache.CodeStream.getCacheClassName())) {
			return com.selberix.cache.CodeStream.class.getPackage().getName() + ".";
		}
		if (mName.startsWith("%Compiler.LG")) {
			return "com.selberix.classes.Compiler.LG.";
		}      
		if (mName.startsWith("%Collection")) {
			return "com.selberix.classes.";
		}      
		throw new com.selberix.objects.SystemError("Unknown package for a metadata class: " + mName);
	}

	public boolean isVerified() {
		return mVerified;
	}


	/**
	 * The unlocked mVerified check is a fast path. The real decision is made under the lock on
	 * MetaMetaClass.class, which all instances share. If an earlier pass succeeded, this instance
	 * is just marked verified. Otherwise verifyAll runs with this instance passed in. After
	 * success, this instance is marked verified even if its name did not appear in the list.
	 */
	public void verifyClass() throws CacheException {
		if (mVerified) {
			return;
		}

		synchronized (MetaMetaClass.class) {
			if (VERIFIED) {
				mVerified = true;
				return;
			}
			// done becomes true only when verifyAll returns normally. The finally block therefore
			// also clears the flag when an unchecked exception escapes.
			boolean done = false;
			try {
				verifyAll(mDB, this);
				done = true;
			} catch (SQLException e) {
				throw new CacheException(e, "Can not verify metadata classes.");
			} catch (IllegalAccessException e) {
				throw new CacheException(e, "Can not verify metadata classes. Insufficent access priviligies.");
			} finally {
				if (!done) {
					VERIFIED = false;
				}
			}
			mVerified = true;
		}
	}


	/**
	 * One flag for the whole class, not one per database. After one successful pass, verifyClass
	 * on any instance sets mVerified without reading anything.
	 */
	private static boolean 	VERIFIED = false;

	/**
	 * Raises SystemError if called while the flag is already set, so the list is never read twice.
	 * getLGMeta fills mlog through a holder, and the list is built from its data and the
	 * connection info.
	 */
	private static void  verifyAll(com.selberix.cache.SysDatabase db, MetaMetaClass  me) throws CacheException, SQLException, IllegalAccessException{

		if (VERIFIED) {
			throw  new SystemError("Metadata is already verified.");
		}
		// The flag is set before the list is read. A failure partway through clears it again in
		// verifyClass(), so a later call retries.
		VERIFIED = true;

		SysListHolder    mlog = new SysListHolder(null);
		StringHolder     error = new StringHolder(null);

		// Results come back through holder objects; this method reads only mlog's value
		// afterwards.
		CPPStoredProc.getLGMeta(db, mlog, error);			
		Object   list = SysListProxy.createSysList(mlog.value.getData(), db.getConnectionInfo());

		// Each record is read in order: the class name, the field count, then that many name/type
		// pairs. Skipping the rest of a record therefore means skipping 2 * fieldCount items; a
		// count of 3 skips 6 items.
		while (!SysListProxy.atEnd(list)) {
			// class name
			String		className = SysListProxy.getString(list);
			// number of the fields
			int			fieldCount = SysListProxy.getInteger(list);

			MetaMetaClass   cls;
			boolean 		isExists = false;
			
			// The calling instance is used directly: it is not looked up, not checked with
			// getJavaClass and not registered again.
			if (me.getName().equals(className)) {
				cls = me;
			} else {
				// Only descriptors already registered are returned here; a null result leads to a
				// new descriptor below.
				CacheClass  c = db.getCacheClassIfLoaded(className);
			
				// An AbstractCacheClass already registered under this name keeps its place. Its
				// record is stepped over so its fields are left alone.
				if (c instanceof AbstractCacheClass) {
					if (Logger.debugOn()) {
						Logger.out.println("Metadata for " + className + " is instanceof " + c.getClass().getName());
					}
					SysListProxy.skip(list, 2 * fieldCount);
					continue;
				}
				try {
					// Casting null succeeds, so an unregistered name leaves cls null and isExists
					// false. A registered descriptor of any other type raises SystemError.
					cls = (MetaMetaClass)c;
					isExists = cls != null;
				} catch (ClassCastException e) {
					throw new com.selberix.objects.SystemError("Metadata for " + className + " is instanceof " + c.getClass().getName());
				}
				// A new descriptor is created for a name with no registered descriptor.
				if (!isExists) {
					cls = new MetaMetaClass(db, className);				
				}
				// The Java class must resolve before registration. If it fails with a
				// CacheException, the record is stepped over and no descriptor is added.
				try {
					cls.getJavaClass();
				} catch (CacheException  ex) {
					//skip registration of this class
					SysListProxy.skip(list, 2 * fieldCount);
					continue;
				}
				if (!isExists) {
					// Only newly created descriptors are added; existing ones are already in the
					// registry.
					db.addClass(cls, null);
				}
			}
			// The array is replaced, not merged; a field count of 0 gives an empty array.
			cls.mFields = new CacheField[fieldCount];

			// name and type pairs
			for (int j = 0; j < fieldCount; j++) {
				String fieldName = SysListProxy.getString(list);
				int		fieldType = SysListProxy.getInteger(list);
				// Name then type must be read in this order because the list is consumed
				// sequentially.
				cls.mFields[j] = new MetaMetaField(fieldName, fieldType);
			}
			// Runs after the whole field array is filled and before the class is marked verified.
			// If it throws, the class stays unverified and verifyClass clears the shared flag.
			CacheGeneric.checkMetadataFields(cls);						
			cls.mVerified = true;
		}
	}

	/**
	 * Linear scan that returns the first field whose name equals the argument exactly, or null if
	 * none does. It needs mFields to be filled by verification first, and a null name throws from
	 * name.equals.
	 */
	public CacheField getField(String name) throws CacheException{
		for (int i = 0; i < mFields.length; i++) {

			if (name.equals(mFields[i].getName())) {
				return mFields[i];
			}
		}
		return null;
	}


	/**
	 * Holds no resources of its own, so there is nothing to release.
	 */
	public void close() {
	}

	/**
	 * This and the other operations below that throw UnsupportedOperationException give callers an
	 * exception instead of a result. This type's behaviour is its fields, its name mapping and
	 * newInstance(CacheObject).
	 */
	public Object newInstance(String name) throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method newInstance() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public Object openObject(com.selberix.objects.Id id) throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method openObject() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public Object openObject(com.selberix.objects.Oid oid) throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method openObject() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public void deleteObject(com.selberix.objects.Id id) throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method deleteObject() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public com.selberix.objects.CandidateKey createKey(String name) throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method createKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public com.selberix.objects.CandidateKey createKey(String name, String value) throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method createKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public com.selberix.objects.CandidateKey createBestCandidateKey() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method createBestCandidateKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public com.selberix.objects.CandidateKey createPrimaryKey() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method createPrimaryKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public com.selberix.objects.CandidateKey createPrimaryKey(String value) throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method createPrimaryKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public Object openByKey(com.selberix.objects.CandidateKey key) throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method openByKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public Object openByPrimaryKey(String value) throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method openByKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public boolean deleteObjectByKey(com.selberix.objects.CandidateKey key) throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method deleteObjectByKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public boolean deleteObjectByPrimaryKey(String value) throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method deleteObjectByPrimaryKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	/**
	 * The int and boolean queries here throw instead of returning a default, so a caller probing
	 * capabilities on this type gets an exception.
	 */
	public int getClassTypeId() {
		throw new java.lang.UnsupportedOperationException("Method getClassTypeId() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public boolean hasDeleteIdMethod() {
		throw new java.lang.UnsupportedOperationException("Method hasDeleteIdMethod() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public boolean hasExistsIdMethod() {
		throw new java.lang.UnsupportedOperationException("Method hasExistsIdMethod() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public boolean hasOpenIdMethod() {
		throw new java.lang.UnsupportedOperationException("Method hasOpenIdMethod() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public boolean hasOpenMethod() {
		throw new java.lang.UnsupportedOperationException("Method hasOpenMethod() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public boolean isChild() {
		throw new java.lang.UnsupportedOperationException("Method isChild() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public String getParentClassName() {
		throw new java.lang.UnsupportedOperationException("Method getParentClassName() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public CacheSerialStorageMetadata getSerialStateInfo() {
		throw new java.lang.UnsupportedOperationException("Method getSerialStateInfo() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public String getSchemaName() {
		throw new java.lang.UnsupportedOperationException("Method getSchemaName() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public int getRowIdJDBCCode() {
		throw new java.lang.UnsupportedOperationException("Method getRowIdJDBCCode() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	/**
	 * Constant false, one of the few queries here that returns a value instead of throwing.
	 */
	public boolean isExternallyMapped() throws com.selberix.objects.CacheException {
		return false;
	}

	public CacheField getParentField() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getParentField() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public String getFullSQLTableName() {
		throw new java.lang.UnsupportedOperationException("Method getSQLTableName() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public String getSQLTableName() {
		throw new java.lang.UnsupportedOperationException("Method getSQLTableName() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public String getIdPlaceholder() {
		throw new java.lang.UnsupportedOperationException("Method getIdPlaceholder() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public boolean eagerFetchRequiredForPOJO() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method eagerFetchRequiredForPOJO() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public String getVersionPropertyName() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getVersionPropertyName() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public CacheField[][] getFieldsByOrder() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getFieldsByOrder() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public String getPackageName() {
		throw new java.lang.UnsupportedOperationException("Method getPackageName() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public CacheMethod[] getMethods() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getMethods() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public CacheQueryDefinition[] getQueries() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getQueries() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public Iterator getFieldNames() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getFieldNames() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public Iterator getMethodSignatures() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getMethodSignatures() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public CacheMethod getMethod(String name) throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getMethod() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public CacheMethod getMethod(String name, CacheClassInfo[] argTypes) throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getMethod() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public CacheQueryDefinition getQuery(String name) throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getQuery() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	/**
	 * A hierarchy walk that calls getSuperclass on this type gets an exception, not null.
	 */
	public CacheClass getSuperclass() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getSuperclass() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public CacheClass[] getCacheSuperclasses() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getCacheSuperclasses() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public boolean isAssignableFrom(CacheClassInfo info) throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method isAssignableFrom() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public int getModifiers() {
		throw new java.lang.UnsupportedOperationException("Method getModifiers() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public boolean isPersistent() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method isPersistent() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public boolean isSerial() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method isSerial() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public boolean isDatatype() {
		throw new java.lang.UnsupportedOperationException("Method isDatatype() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public boolean isAbstract() {
		throw new java.lang.UnsupportedOperationException("Method isAbstract() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public com.selberix.objects.reflect.TableMetadata getSQLTableMetadata() {
		throw new java.lang.UnsupportedOperationException("Method getChildTableMetadata() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public com.selberix.objects.reflect.CacheField[] getDeclaredFields() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getDeclaredFields() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public CandidateKeyInfo[] getAvailableCandidateKeys() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getAvailableCandidateKeys() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public CandidateKeyInfo getBestCandidateKey() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getBestCandidateKey() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public CandidateKeyInfo getKeyInfo(String name) throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getKeyInfo() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public com.selberix.objects.reflect.SQLColumn[] getSQLColumns() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getSQLColumns() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public String getJavaImplements() {
		throw new java.lang.UnsupportedOperationException("Method getJavaImplements() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	/**
	 * Java naming here comes only from getJavaClassName; the interface and POJO name queries
	 * throw.
	 */
	public String getJavaInterfaceName() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getJavaInterfaceName() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public String getJavaPojoName() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getJavaPojoName() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public com.selberix.objects.reflect.CacheIndexInfo[] getIndexInfo() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getIndexInfo() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

	public com.selberix.objects.reflect.CacheForeignKeyInfo[] getForeignKeyInfo() throws com.selberix.objects.CacheException {
		throw new java.lang.UnsupportedOperationException("Method getForeignKeyInfo() is not implemented in class com.selberix.cache.metadata.MetaMetaClass");
	}

}
