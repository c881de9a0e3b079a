/*
 * A QuickCacheField for a property stored in a child table: it has no read column and no embedded
 * children, and it records the child table name only for one-to-many relations.
 */
package com.selberix.cache.quick;

import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.objects.CacheException;

class ChildTableField extends QuickCacheField {

	ChildTableField(QuickCacheClassNew quickCacheClassNew, JavaPropDef propDef,
			int columnIndex) throws CacheException {
		super(quickCacheClassNew, propDef, false);
		initChildTable(columnIndex);
	}




	/**
	 * The set index always comes from the argument; the child table is the full SQL table name of
	 * the class named by the element type.
	 */
	private void initChildTable(int columnIndex) throws CacheException {
		mColumnIdxForSet = columnIndex;
		if(isOneToManyRelationship()) {
			String childClassName =  getElementTypeName();
			setChildTable(mDB.getCacheClass(childClassName).getFullSQLTableName());
		}
	}




	/**
	 * -1 marks that no result column is read for this field.
	 */
	public int getColumnIndexForGet() throws CacheException {
		return -1;
	}




	public ColumnBasedField getChildField(String name, int type, int collection) {
		return null;
	}




	public String columnNameForEmbProp(String propname) throws CacheException {
		return null;
	}




	public boolean isEmbeddedSetUp() {
		return false;
	}

}
