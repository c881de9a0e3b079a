/*
 * ReadOnlyCacheClass describes a class from JDBC-loaded metadata for read-only use. It answers
 * field lookups and field names from the properties that checkProperties loads, and builds SQL
 * table and package names from the class name. Any method reflection raises CacheException, and
 * many other queries throw UnsupportedOperationException. loadAll reads the properties, every
 * superclass (recursively) and the Java package into memory, so the object can still answer these
 * queries after its connections are closed.
 */
package com.selberix.cache.oldmetadata;

import com.selberix.cache.SysDatabase;
import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.cache.jdbcutil.ParseUtils;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheForeignKeyInfo;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CacheMethod;
import com.selberix.objects.reflect.SQLColumn;

import java.util.Iterator;

/**
 * An implementation of CacheClass used in Read Only mode.
 * 
 */
public class ReadOnlyCacheClass extends JDBCCacheClass {

	/**
	 * Cached result of the superclass's getJavaPackage, filled by getJavaPackage or loadAll; null
	 * means it has not been fetched yet.
	 */
	private String mJavaPackage;

	public ReadOnlyCacheClass(String name, JDBCAdapter adapter, SysDatabase cacheDatabase) {
		super(name, adapter, cacheDatabase);
	}

	/**
	 * Throws an <code>UnsupportedOperationException</code>
	 * 
	 * @throws UnsupportedOperationException
	 */
	public boolean isDatatype() {
		throw new UnsupportedOperationException("Method isDatatype() is not implemented in class com.selberix.cache.oldmetadata.ReadOnlyCacheClass");
	}

	/**
	 * Always returns 0.
	 */
	public int getModifiers() {
		return 0;// we do not have modifiers in metadata
	}

	/**
	 * Throws an <code>UnsupportedOperationException</code>
	 * 
	 * @throws UnsupportedOperationException
	 */
	public boolean isAbstract() {
		throw new UnsupportedOperationException("Method isAbstract() is not implemented in class com.selberix.cache.oldmetadata.ReadOnlyCacheClass");
	}

	/**
	 * Throws an <code>UnsupportedOperationException</code>
	 * 
	 * @throws UnsupportedOperationException
	 */
	public CacheField[] getDeclaredFields() throws com.selberix.objects.CacheException {
		throw new UnsupportedOperationException("Method getDeclaredFields() is not implemented in class com.selberix.cache.oldmetadata.ReadOnlyCacheClass");
	}

	/**
	 * Method queries raise the checked CacheException rather than UnsupportedOperationException,
	 * so callers can handle them.
	 */
	public CacheMethod[] getMethods() throws com.selberix.objects.CacheException {
		throw new CacheException("Methods are not supported in Read Only mode");
	}

	public CacheMethod getMethod(String name) throws com.selberix.objects.CacheException {
		throw new CacheException("Methods are not supported in Read Only mode.");
	}

	/**
	 * Returns the field named <b>name</b> on this class, or null if not found
	 */
	public CacheField getField(String name) throws com.selberix.objects.CacheException {
		// The properties must be loaded before they are iterated.
		checkProperties();
		Iterator fields = new FieldIterator(getDatabase(), mProperties);
		while (fields.hasNext()) {
			CacheField field = (CacheField) fields.next();
			// Declared fields are searched before superclasses, so a field declared here hides a
			// superclass field with the same name.
			if (name.equals(field.getName()))
				return field;
		}

		// Look in superclasses too
		CacheClass[] supers = getCacheSuperclasses();
		// Superclasses are searched in array order, and each one recursively searches its own
		// superclasses; the first match wins.
		for (int i = 0; i < supers.length; i++) {
			CacheField nextField = supers[i].getField(name);
			if (nextField != null)
				return nextField;
		}

		return null;
	}

	public Iterator getFieldNames() throws com.selberix.objects.CacheException {
		// The iterator runs over the same loaded properties that getField searches, so superclass
		// fields are not included.
		checkProperties();
		return new FieldNameIterator(mProperties, getDatabase());
	}

	public Iterator getMethodSignatures() throws com.selberix.objects.CacheException {
		throw new CacheException("Methods are not supported in Read Only mode.");
	}

	public String getFullSQLTableName() {
		// The conversion from class name to table name is left entirely to ParseUtils.
		return ParseUtils.className2tableName(getName());

	}

	public String getSQLTableName() {
		String fullName = getFullSQLTableName();
		int pkg = fullName.lastIndexOf('.');
		// Keeps the text after the last dot; a full name such as "Sample.Person" gives "Person".
		// The test is pkg > 0, so a name whose only dot is at position 0 is returned unchanged.
		if (pkg > 0)
			return fullName.substring(pkg + 1);
		else
			return fullName;
	}

	/**
	 * Throws an <code>UnsupportedOperationException</code>
	 * 
	 * @throws UnsupportedOperationException
	 */
	public String getIdPlaceholder() {
		throw new UnsupportedOperationException("Method getIdPlaceholder() is not implemented in class com.selberix.cache.oldmetadata.ReadOnlyCacheClass");
	}

	public SQLColumn[] getSQLColumns() throws com.selberix.objects.CacheException {
		throw new UnsupportedOperationException("Method getSQLColumns() is not implemented in class com.selberix.cache.oldmetadata.ReadOnlyCacheClass");
	}

	public String getJavaImplements() {
		throw new UnsupportedOperationException("Method getJavaImplements() is not implemented in class com.selberix.cache.oldmetadata.ReadOnlyCacheClass");
	}

	/**
	 * Returns the package portion of a cache class name.
	 */
	public String getPackageName() {
		String name = getName();
		int dot = name.lastIndexOf('.');
		// For "User.Sample.Person" this returns "User.Sample"; a name with no dot gives "", and a
		// name starting with its only dot also gives "".
		if (dot >= 0)
			return name.substring(0, dot);
		else
			return "";
	}

	public String getJavaPackage() throws com.selberix.objects.CacheException {
		// The package is fetched only once and then served from mJavaPackage.
		if (mJavaPackage == null) {
			mJavaPackage = super.getJavaPackage();
		}

		return mJavaPackage;
	}

	/**
	 * Reads all data required for reflection into memory. This is useful to
	 * ensure connections can be closed when this object is still used for
	 * code-generation and reflection tasks.
	 */
	public void loadAll() throws com.selberix.objects.CacheException {
		// The steps run in this order: own properties first, then the superclass chain, then the
		// Java package, so everything later reflection needs is already held in memory.
		checkProperties();
		loadSupers();
		if (mJavaPackage == null) {
			mJavaPackage = super.getJavaPackage();
		}
	}

	/**
	 * Load all super-classes
	 * 
	 */
	protected void loadSupers() throws com.selberix.objects.CacheException {
		// Each superclass is cast to ReadOnlyCacheClass and fully loaded, and because loadAll
		// calls loadSupers again, the whole ancestor chain is loaded.
		CacheClass[] sups = getCacheSuperclasses();
		for (int i = 0; i < sups.length; i++)
			((ReadOnlyCacheClass) sups[i]).loadAll();
	}

	public void setAdapter(JDBCAdapter adapter) {
		super.setAdapter(adapter);
	}

	/**
	 * Throws an <code>UnsupportedOperationException</code>
	 * 
	 * @throws UnsupportedOperationException
	 */
	public CacheField getParentField() throws com.selberix.objects.CacheException {
		throw new UnsupportedOperationException("Method getParentField() is not implemented in class com.selberix.cache.oldmetadata.ReadOnlyCacheClass");
	}

	/**
	 * Throws an <code>UnsupportedOperationException</code>
	 * 
	 * @throws com.selberix.objects.CacheException
	 * @throws UnsupportedOperationException
	 */
	public String getJavaInterfaceName() throws com.selberix.objects.CacheException {
		throw new UnsupportedOperationException("Method getJavaInterfaceName() is not implemented in class com.selberix.cache.oldmetadata.ReadOnlyCacheClass");
	}

	/**
	 * Throws an <code>UnsupportedOperationException</code>
	 * 
	 * @throws com.selberix.objects.CacheException
	 * @throws UnsupportedOperationException
	 */
	public String getJavaPojoName() throws com.selberix.objects.CacheException {
		throw new UnsupportedOperationException("Method getJavaPojoName() is not implemented in class com.selberix.cache.oldmetadata.ReadOnlyCacheClass");
	}

	/**
	 * Throws an <code>UnsupportedOperationException</code>
	 * 
	 * @throws com.selberix.objects.CacheException
	 * @throws UnsupportedOperationException
	 */
	public CacheIndexInfo[] getIndexInfo() throws com.selberix.objects.CacheException {
		throw new UnsupportedOperationException("Method getIndexInfo() is not implemented in class com.selberix.cache.oldmetadata.ReadOnlyCacheClass");
	}

	/**
	 * Throws an <code>UnsupportedOperationException</code>
	 * 
	 * @throws com.selberix.objects.CacheException
	 * @throws UnsupportedOperationException
	 */
	public CacheForeignKeyInfo[] getForeignKeyInfo() throws com.selberix.objects.CacheException {
		throw new UnsupportedOperationException("Method getForeignKeyInfo() is not implemented in class com.selberix.cache.oldmetadata.ReadOnlyCacheClass");
	}

	/**
	 * Does nothing.
	 */
	public void close() {
	}
}
