/*
 * Exposes a single SQL column as a CacheField, taking its name, type, client type id, JDBC type
 * and updateability from the SQLColumn. The constructor derives a read index and a set index from
 * the column number. get and set work only on ObjectHandle instances whose proxy is a
 * QuickPersistentObject, and they convert values through Dataholder. A column that is not
 * updateable counts as SQL computed and calculated and reports no setter. Embedded and child-table
 * queries return null or false, while the indexed get and set, getII, getJJ, getKK and a few
 * others throw UnsupportedOperationException.
 */
package com.selberix.cache.quick;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.ObjectHandle;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.AbstractElementInfoImpl;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheModifier;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;
import com.selberix.objects.reflect.TypeModifierHelper;

import java.sql.Date;

public class ColumnOnlyField extends AbstractElementInfoImpl implements ColumnBasedField {

	/**
	 * Source of almost every answer this class gives; within this class it is assigned only in the
	 * constructor.
	 */
	SQLColumn mColumn;
	/**
	 * Both indexes stay -1 only until init runs from the constructor.
	 */
	private int mColumnIdxForGet = -1;
	private int mColumnIdxForSet = -1;
	private SysDatabase mDB;
	private int mModifier = 0;
	
	
  public ColumnOnlyField(SysDatabase db, SQLColumn cd, int baseCd) {
	  mColumn = cd;
	  mDB = db;
	  init(baseCd);
  }
  
 
  

	private void init(int base)
	{
	    // The read index counts from 1 at the base column, and the set index is one less. With
	    // base 3, column number 5 gives read index 3 and set index 2, which is the slot
	    // ArrayBackedStorage uses in its zero-based array.
	    mColumnIdxForGet = mColumn.getNumber() - base + 1;  
	    mColumnIdxForSet = mColumnIdxForGet - 1;
	    
	    // Element datatype columns get the LITERAL modifier bit, which getModifiers then reports.
	    if(mColumn.isElementDatatype())
	    	addModifier(CacheModifier.LITERAL);
	}
	
	
  /**
   * ORs the bit in, so adding the same modifier twice has no further effect.
   */
  protected final void addModifier(int value) {
	  mModifier |= value;
  }    

	public ColumnBasedField getChildField(String propName, int cacheType, int col) {
		return null;
	}

	public int getColumnIndexForGet() {
		return mColumnIdxForGet;
	}

	public int getColumnIndexForSet() {
		return mColumnIdxForSet;
	}

	public String columnNameForEmbProp(String propname) throws CacheException {
		return null;
	}

	public boolean isEmbeddedSetUp() {
		return false;
	}

	public boolean isEmbedded()
	{
		return mColumn.isForEmbeddedObject();
	}

	public int getSerialStorageIndex() {
		return -1;
	}

	public int getTypeModifiers() {
		return mColumn.getTypeModifiers();
	}

	public String getName() {
		return mColumn.getFieldName();
	}

	public String getDefaultValueString() {
		return null;
	}

	public Object getDefaultValue() {
		return null;
	}

	/**
	 * Returns null when there is no database or no type name; otherwise the database lookup
	 * decides the result, including any CacheException it throws.
	 */
	public CacheClass getType() throws CacheException
	{
	    if( mDB == null ) return null;
	    CacheClass out = null;
	    String c = getTypeName();
	    if( c != null){
	      out = mDB.getCacheClass(c);
	    }
	    return out;
	}

	public String getTypeName() {
		return mColumn.getTypeName();
	}

	public String getElementTypeName() {
		return null;
	}

	/**
	 * An unknown type and a failed lookup both give null, so callers cannot tell the two apart
	 * from the result.
	 */
	public String getJavaTypeName() {
		String result = null;
		try {
			CacheClass type = getType();
			if(type == null) return null;
			result = type.getJavaClassName();
		} catch (CacheException err) {
			// an unresolvable type yields no Java type name
		}
		return result;
	}

	public int getModifiers() {
		return mModifier;
	}

	public String getJavaName() {
		return getName();
	}

	public int getClientTypeId() {
		return mColumn.getDataTypeColumn();
	}

	/**
	 * Decided by the column's client type id alone, through TypeModifierHelper, not by the
	 * modifier bits set in init.
	 */
	public boolean isLiteral(boolean derived)
	{
		return TypeModifierHelper.
				isPrimitive(getClientTypeId(), derived);
	}

	public String getAccessorName() {
		return null;
	}

	public int getJDBCType() {
		return mColumn.getJDBCType();
	}

	public String getRealClass() {
		throw new UnsupportedOperationException("Method getRealClass() is " +
				"not implemented in class " +
				"com.selberix.cache.quick.ColumnOnlyField");
	}

	/**
	 * A null object fails the instanceof test and then throws NullPointerException at getClass in
	 * the else branch, rather than a CacheException.
	 */
	public Object get(Object object) throws CacheException {
	    Object out = null;
	    if (object instanceof ObjectHandle)
	    {
	    	QuickPersistentObject cobj = 
	    			(QuickPersistentObject) 
	    			((ObjectHandle) object).getProxy();
	    	
	    	// Literal values are converted to the Java type named by getJavaTypeName. Other values
	    	// are taken as a CacheObject and turned into a new Java instance, or null when the
	    	// holder has none.
	    	boolean wasLiteralToInit = isLiteral();
	    	
	    	Dataholder dh = cobj.getProperty(this);
    		if(wasLiteralToInit)
    		{
    			out = dh.getObject(getJavaTypeName());
    		}
    		else
    		{
    			CacheObject c = dh.getCacheObject();
    			out = (c == null ? null : c.
    					newJavaInstance(true));
    		}
	    }
	    else
	    	throw new CacheException("Can not get field value on object of type " +
	    			object.getClass().getName());
	    return out;
	}

	public Object get(int i) throws CacheException {
		throw new UnsupportedOperationException("Method get(int) " +
				"is not supported in Light mode.");
	}

	public void set(int i, Object value) throws CacheException {
		throw new UnsupportedOperationException("Method set(int) " +
				"is not supported in Light mode.");
	}

	/**
	 * Like get, this accepts only ObjectHandle targets; a null target throws NullPointerException
	 * in the else branch.
	 */
	public void set(Object object, Object value) throws CacheException {
		   if (object instanceof ObjectHandle)
		    {
			    QuickPersistentObject cobj = 
		    			(QuickPersistentObject) 
	    				((ObjectHandle) object).getProxy();
			    
			    Dataholder dat = null;   
			    // Literal fields and plain Java values are wrapped by Dataholder.create. Only a
			    // non-literal field given an ObjectHandle stores a reference to that handle's
			    // proxy.
			    if(isLiteral() || !(value instanceof ObjectHandle)) 
			    {
			    	String javaTypeName = getJavaTypeName();
			    	// The test is a suffix match on the full name of java.sql.Date, so a Java type
			    	// name of "Date", "sql.Date" or "java.sql.Date" all take this branch. The
			    	// value is first parsed by Dataholder.create, and its date is then stored with
			    	// the DATE tag.
			    	if( javaTypeName != null && Date.class.getName().endsWith(javaTypeName))
			    	{
			    		//passed as string, but cache needs it actually as a date
			    		Dataholder care = Dataholder.create(value);
			    		dat = new Dataholder(Dataholder.DATE, care.getDate());
			    	}
			    	else
			    		dat = Dataholder.create(value);
			    }
			    else
			    {
			    	//now this can be an object proxy, and thus an actual reference
			        if ((value instanceof ObjectHandle))
			        {
			          ObjectHandle cref = (ObjectHandle) value;
			          dat = new Dataholder(Dataholder.OBJECT, 
			                               cref.getProxy());
			        }
			    }
			    // dat is always assigned by this point, because reaching the else branch means
			    // value is an ObjectHandle.
			    cobj.setProperty(this, dat, true, true);
		    }
		    else
		    	throw new CacheException("Can not set field value on object of type " +
		    			object.getClass().getName());
	  }

	public int getII() {
		throw new UnsupportedOperationException("Method getII() is not " +
				"implemented in class " +
				"com.selberix.cache.quick.ColumnOnlyField");
	}

	public int getJJ() {
		throw new UnsupportedOperationException("Method getJJ() is not " +
				"implemented in class " +
				"com.selberix.cache.quick.ColumnOnlyField");
	}

	public int getKK() {
		throw new UnsupportedOperationException("Method getKK() is not " +
				"implemented in class " +
				"com.selberix.cache.quick.ColumnOnlyField");
	}

	public boolean isChildTable() {
		return false;
	}

	public String getChildTableName() {
		return null;
	}

	public SQLColumn getSQLColumn() {
		return mColumn;
	}

	public String getInverseFieldName() {
		return null;
	}

	/**
	 * Delegates to isElementSerial from the base class.
	 */
	public boolean isSerial() throws CacheException {
		return isElementSerial();
	}

	public String[] getDisplayList() {
		return null;
	}

	public String[] getValueList() {
		return null;
	}

	/**
	 * Calculated and SQL computed mean the same thing here: the column is not updateable.
	 */
	public boolean isCalculated() {
		return isSQLComputed();
	}

	public boolean isSQLComputed() {
		return !(mColumn.isUpdateable());
	}

	public boolean hasGet() {
		return true;
	}

	/**
	 * The reverse of isSQLComputed, so a computed column has a getter but no setter.
	 */
	public boolean hasSet() {
		return mColumn.isUpdateable();
	}

	public boolean hasGetAsMethod() {
		return false;
	}

	public boolean hasSetAsMethod() {
		return false;
	}

	public boolean definedGet() {
		return false;
	}

	public boolean definedSet() {
		return false;
	}

	public String getGetAccessorName() {
		return null;
	}

	public String getDeclaredType() {
		throw new UnsupportedOperationException("Method getDeclaredType() is not " +
				"implemented in class " +
				"com.selberix.cache.quick.ColumnOnlyField");
	}

	public String getGetter() {
		throw new UnsupportedOperationException("Method getGetter() is " +
				"not implemented in class " +
				"com.selberix.cache.quick.ColumnOnlyField");
	}

	public boolean isTransient() {
		throw new UnsupportedOperationException("Method isTransient() is " +
				"not implemented in class " +
				"class com.selberix.cache.quick.ColumnOnlyField");
	}

	public boolean isVersionField() throws CacheException {
		return false;
	}

	public TableMetadata getChildTableMetadata() {
		return null;
	}

	public int getFetchPolicy() throws CacheException {
		return 0;
	}

	/**
	 * Taken from the column, not looked up in the database.
	 */
	public CacheClass getDeclaringCacheClass() throws CacheException {
		return mColumn.getContainingClass();
	}

	public boolean isRequired() throws CacheException {
		return false;
	}

	public boolean isIncludedInBestKey() throws CacheException {
		return false;
	}

}
