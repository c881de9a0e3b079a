/*
 * Represents a property that holds an embedded object, keeping an array of the embedded class's
 * fields indexed by each field's getII value. The constructor sizes the array from the embedded
 * type's fields. addChild then fills the slots, and getChildField and columnNameForEmbProp read
 * them.
 */
package com.selberix.cache.quick;

import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheField;

import java.util.List;

class FieldForEmeddedObj extends QuickCacheField {
	/**
	 * Length is the largest getII among the embedded class's fields plus one; slots stay null
	 * until addChild fills them.
	 */
	private QuickCacheField[] mEmbeddedFields;
	
	FieldForEmeddedObj(QuickCacheClassNew quickCacheClassNew, JavaPropDef propDef,
			boolean colFetched) throws CacheException {
		super(quickCacheClassNew, propDef, colFetched);
		initEmb();
	}


	private void initEmb() throws CacheException {
		setupChildFieldArray();
	}

    /**
     * Children with a negative getII are skipped; a getII past the end of the array throws
     * ArrayIndexOutOfBoundsException.
     */
    protected void addChild(QuickCacheField child) throws CacheException {
      int ii = child.getII();
      if (ii >= 0) {
        mEmbeddedFields[ii] = child;
      }
    }	

	/**
	 * Looks up by the second argument alone; the name and the third argument are ignored.
	 */
	public ColumnBasedField  getChildField(String  name, int addr, int addr2)
	{
  	if( mEmbeddedFields == null ) return null;
	  if( addr < 0)
	  	return null;	
	    return mEmbeddedFields[addr];
	}

	private void setupChildFieldArray() throws CacheException {
		 // The embedded type must resolve to a QuickCacheClassNew, otherwise the cast throws
		 // ClassCastException.
		 QuickCacheClassNew cl = 
				 (QuickCacheClassNew) 
				 mDB.getCacheClass(mTypeName);
		 List children = cl.getAllFieldsAsList();
		 // Starting at 0 gives at least one slot even when the class has no fields. For example,
		 // getII values 0, 2 and 5 give an array of length 6.
		 int maxAddr = 0;
		 for( int i = 0; i < children.size(); i++ )
		 {
			 CacheField cf = (CacheField) children.get( i );
		    int ii = cf.getII();
		    if (ii > maxAddr) {
		        maxAddr = ii;
		      }
		 }
		 mEmbeddedFields = new QuickCacheField[maxAddr + 1];		
	}

	/**
	 * Scans every slot and returns the SQL column name of the first child whose name matches, or
	 * null when none matches.
	 */
	public String columnNameForEmbProp(String propname) throws CacheException {
	    if (!getSQLColumn().isForEmbeddedObject()) {
	        throw new CacheException("Field " + getName() + " in class " +
	                getDeclaringCacheClass().getName() +
	          " is not for an embedded object");
	      }
	      if (mEmbeddedFields == null) {
	        return null;
	      }
	      for (int i = 0; i < mEmbeddedFields.length; i++)
	      {
	      	QuickCacheField f = mEmbeddedFields[i];
	        if ((f != null) && (propname.equals(f.getName())))
	        {
	          return f.getSQLColumn().getName();
	        }
	      }
	      return null;		
	}

	public boolean isEmbeddedSetUp() {
		return mEmbeddedFields != null;
	}

}
