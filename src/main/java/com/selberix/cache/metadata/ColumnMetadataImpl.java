/*
 * Holds the SQL metadata of one table column, built once from a JavaColumnDef. Names, numbers, the
 * JDBC code and the resolved type names are copied into fields, and the boolean properties are
 * packed into one bit mask that the is... accessors test. The backing CacheField is found lazily
 * on the first getField call and kept. Each column may name a containing column in the same table;
 * getContainingClass walks that chain upward. Columns compare and sort by column number.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.quick.TableBasedClass;
import com.selberix.classes.Compiler.LG.JavaColumnDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.AbstractTypeInfoImpl;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;
import com.selberix.objects.reflect.TypeModifiers;

abstract class ColumnMetadataImpl extends AbstractTypeInfoImpl
    implements SQLColumn, Comparable
{
  /**
   * Property name of the column; when the definition gives none, the column name is used instead.
   */
  private String mFieldName;
  /**
   * Filled lazily by getField; while the lookup yields null, later calls repeat the lookup.
   */
  private CacheField mField;
  private String mName;
  private String mTypeName;
  /**
   * Falls back to the column name when the definition has no external name.
   */
  private String mExternalName;
  // These next guys should really be part of AbstractTypeInfoImpl
  private String mInvoker; 
  private String mNativeClass; 
  private boolean mIsReference;
  private int mNumber;
  /**
   * Number of the column that contains this one in the same table; -1 means there is none (see
   * getContainingColumn).
   */
  private int mContainingColumn;
  private int mDataTypeColumn;
  /**
   * Bit mask built from the IS_... and TO_BE_... flags below, set in the constructor.
   */
  private int mColumnModifiers;
  private int mJDBCType;
  TableMetadata mTable;
  CacheClassMetadataImpl mClass;

  /**
   * Each flag takes its own bit, so any mix can be tested with a single AND; a hidden row-id
   * column, for example, has the mask 0x0001 | 0x0002 = 0x0003.
   */
  private static final int IS_HIDDEN = 0x0001;
  private static final int IS_ROW_ID_COLUMN = 0x0002;
  private static final int IS_PARENT_ID_COLUMN = 0x0004;
  private static final int IS_X_CLASSNAME = 0x0008;
  private static final int IS_FOR_EMBEDDED_FIELD = 0x0010;
  protected static final int IS_FROM_EMBEDDED_FIELD = 0x0020;
  private static final int IS_DEFINED_IN_SUPER = 0x0040;
  private static final int IS_INSERTABLE = 0x0080;
  private static final int IS_UPDATEABLE = 0x0100;
  private static final int TO_BE_INSTANTIATED_FROM_EMBEDDED = 0x0200;

  /**
   * TypeModifiers bits for collection kind and class kind, filled by constructTypeModifier.
   */
  private int mTypeModifier;

  ColumnMetadataImpl(TableMetadata 	table,
		     CacheClassMetadataImpl deflClass, 
		     CacheClassMetadataImpl typeClass, 
		     JavaColumnDef 	    columnDef
		     )      
	throws CacheException
      {
	mTable = table;

 	mFieldName = columnDef.getpropName();
	mName = columnDef.getname();
	if (mFieldName == null) mFieldName = mName;

	mNumber = columnDef.getcolNumber();

	// mClass must be set before the typeClass fallback just below and before
	// constructTypeModifier, since both resolve names through it.
	mClass = deflClass;

	// Names are looked up in the defining class when no type class is given
	if( typeClass == null ) typeClass = mClass;
	mContainingColumn = columnDef.getcontainingColumn();

	mExternalName = columnDef.getExternalName();
	if ( mExternalName == null ) mExternalName = mName;
	    
	mIsReference = columnDef.getIsReference();

        mDataTypeColumn = columnDef.getDataTypeColumn();
	mJDBCType = columnDef.getJDBCCode();

	mInvoker = typeClass.lookupName(columnDef.getInvoker());
	mNativeClass = typeClass.lookupName(columnDef.getNativeClass());

	// A reference column takes its type name from the referenced class; any other column takes it
	// from its data type.
	if( mIsReference ) {
   	    mTypeName = typeClass.lookupName(columnDef.getReferenceClass()) ;
	} else {
  	    mTypeName = typeClass.lookupName(columnDef.getDataType()) ;
        }
	// Starts from zero, and each true property of the definition then ORs in its own bit.
	mColumnModifiers = 0;
	if( columnDef.getisHidden() ) mColumnModifiers |= IS_HIDDEN;
	if( columnDef.getisRowID() ) mColumnModifiers |= IS_ROW_ID_COLUMN;
	if( columnDef.getisXClassName() ) mColumnModifiers |= IS_X_CLASSNAME;
	if( columnDef.getisEmbedded() ) mColumnModifiers |= IS_FOR_EMBEDDED_FIELD;
	if( columnDef.getisContainedInEmbedded() ) mColumnModifiers |= IS_FROM_EMBEDDED_FIELD;
	if( columnDef.getToBeInstantiatedFromEmbedded() ) mColumnModifiers |= TO_BE_INSTANTIATED_FROM_EMBEDDED; 
	if( columnDef.getisDefinedInSuper() ) mColumnModifiers |= IS_DEFINED_IN_SUPER;
	if( columnDef.getInsertable() ) mColumnModifiers |= IS_INSERTABLE;
	if( columnDef.getUpdateable() ) mColumnModifiers |= IS_UPDATEABLE;
	// Column number 0 always marks the parent id column, whatever the other flags say.
	if( columnDef.getcolNumber() == 0 ) mColumnModifiers |= IS_PARENT_ID_COLUMN;
	
	// Runs last because it resolves the collection type through mClass.
	constructTypeModifier( columnDef );
    }

    public String getFieldName() { 
	return mFieldName; 
    }
    
    // Ok, storage classes may use alternative naming.
    public CacheField getField() throws CacheException {
      	// Table-based classes resolve the field from the column itself; other classes look it up
      	// by field name. With no defining class the method returns null and stores nothing.
      	if (mField == null) {
	    if (mClass != null) {
		if (mClass instanceof TableBasedClass) {
		   mField = ((TableBasedClass) mClass).getColumnBasedField(this);
		} else {
		    if ( mFieldName == null ) {
            	        return null;
		    }
		    mField = mClass.getField(mFieldName);	
		}
	    } else {
	        return null;
	    }
	}
	return mField;
    }

    public boolean isVersionColumn() throws CacheException {
	// A column with no resolvable field is never treated as a version column.
	CacheField f = getField();
	if (f == null) return false;
	return f.isVersionField();
    }	
    
    public TableMetadata getContainingTable() { 
	return mTable; 
    }
    
    public String getName() { 
	return mName; 
    }

    public int getNumber() { 
	return mNumber; 
    }

    /**
     * Boxes the number on each call so compareTo can use Integer ordering.
     */
    public Integer getNumberWrapper() {
	return new Integer(getNumber());
    }

    public boolean isHidden() { 
	return (mColumnModifiers & IS_HIDDEN) != 0; 
    }
    
    public boolean isParentIdColumn() { 
	return (mColumnModifiers & IS_PARENT_ID_COLUMN) != 0; 
    }
    
    public boolean isRowIdColumn() { 
	return (mColumnModifiers & IS_ROW_ID_COLUMN) != 0; 
    }

    public int getContainingColumnNumber() { 
	return mContainingColumn; 
    }
    
    public boolean isDefinedInSuper() {
	return (mColumnModifiers & IS_DEFINED_IN_SUPER) != 0;
    }    
    
    public final boolean isForSerialField() {
	return (mColumnModifiers & IS_FOR_EMBEDDED_FIELD) != 0; 
    }
    
    public final boolean isFromSerialField() {
	return (mColumnModifiers & IS_FROM_EMBEDDED_FIELD) != 0; 
    }

    // the column is topmost embedded column which already contains data
    // entire object will be instantiated and referenced on non-embedded column containing it.
    public final boolean isFromEmbeddedObject() {
	return (mColumnModifiers & TO_BE_INSTANTIATED_FROM_EMBEDDED) != 0; 
    }

    public final boolean isForEmbeddedObject() { return isForSerialField(); }
    
    public SQLColumn getContainingColumn() { 
	// Returns null both when there is no containing column and when the table lookup throws, so
	// callers cannot tell the two cases apart.
	if (getContainingColumnNumber() == -1)
	    return null;
	try { 
	    return mTable.getColumn(getContainingColumnNumber()); 
	} catch( CacheException e ) {
            return null; 
	}
    }

    public CacheClass getContainingClass() throws CacheException {
	// Only columns instantiated from an embedded object look past their defining class.
	if( ! isFromEmbeddedObject()) {
	    return mClass;
	}
	SQLColumn parentCol = null;
	if( (parentCol = getContainingColumn()) != null ) {
	    // Recurses up the chain. If the parent's field exists in the parent's class, that field's
	    // type is returned; otherwise the parent's class is returned. For example, column B inside
	    // embedded column A, where A's field has type Addr, yields Addr.
	    CacheClass pclass = parentCol.getContainingClass();
	    
	    CacheField f = pclass.getField(parentCol.getFieldName());
	    if( f != null) {
		return f.getType();
	    }
	    return pclass;
	}
	// A column flagged as instantiated from embedded data must have a containing column.
	throw new SystemError ("No parent column for column " + 
			       getName() + " in table " +
			       mTable.getName());
    }
    
    public boolean isInsertable() {
	return (mColumnModifiers & IS_INSERTABLE) != 0;
    }
    
    public boolean isUpdateable() {
	return (mColumnModifiers & IS_UPDATEABLE) != 0;
    }
    
    public boolean isXClassName() { 
	return (mColumnModifiers & IS_X_CLASSNAME) != 0; 
    }

    /**
     * Accepts either a bare Integer or another column, so a sorted list of columns can be searched
     * by number. For example, column 3 compared with Integer 5 gives a negative result.
     */
    public int compareTo(Object arg1) {
	if (arg1 instanceof Integer) {
	    return getNumberWrapper().compareTo((Integer) arg1);
	}
	ColumnMetadataImpl c = (ColumnMetadataImpl) arg1;
	return getNumberWrapper().compareTo(c.getNumberWrapper());
    }

    protected void constructTypeModifier( JavaColumnDef columnDef )
    throws CacheException
    {
        // Clearing first means a repeated call rebuilds the mask instead of adding to it.
        clearTypeModifier();
	String collType = mClass.lookupName( columnDef.getCollectionType() );
	if( collType != null ) {
    	    // Only "ARRAY" and "LIST" add a collection bit; any other name adds nothing.
    	    if( collType.equals("ARRAY") ) {
        	addTypeModifier( TypeModifiers.ARRAY );
    	    } else if( collType.equals("LIST") ) {
        	addTypeModifier( TypeModifiers.LIST );
    	    }
	}
	int classType = columnDef.getclassType();
	// Class types 1, 2 and 3 add PERSISTENT, SERIAL and DATATYPE in turn; any other value adds no
	// class-kind bit.
	if( classType == 1 ) {
    	    addTypeModifier( TypeModifiers.PERSISTENT );
	} else if( classType == 2 ) {
    	    addTypeModifier( TypeModifiers.SERIAL );
	} else if( classType == 3 ) {
    	    addTypeModifier( TypeModifiers.DATATYPE );
	}
    }
    
    // Methods to construct/return type modifiers.
    public final void clearTypeModifier( ) { mTypeModifier = 0; }
    /**
     * Removes a single flag from the column mask, unlike clearTypeModifier, which zeroes the whole
     * type mask.
     */
    public final void clearColumnModifier(int flag) { mColumnModifiers &= (~flag); }
    public final void addTypeModifier(int flag) { mTypeModifier |= flag; }
    public int getTypeModifiers() { return mTypeModifier; }

    public String  getExternalName() { return mExternalName; }

    public int getDataTypeColumn() { return mDataTypeColumn; }
    public boolean isReference() { return mIsReference; }
    public String getTypeName() { return mTypeName; }
    public int getJDBCType() { return mJDBCType; }

    /**
     * Two columns are equal when they have the same name, the same number and tables of the same
     * name, even across different SQLColumn implementations.
     */
    public boolean equals(Object o) {
	if (o == null) return false;
	if (!(o instanceof SQLColumn)) return false;
	SQLColumn c = (SQLColumn) o;
	if (!mName.equals(c.getName())) return false;
	if (mNumber != c.getNumber()) return false;
	return (mTable.getName().equals(c.getContainingTable().getName()));
    }
    
    public String getNativeClass() { return mNativeClass; }
    public String getInvoker() { return mInvoker; }
}
