/*
 * Builds column-based field metadata for a class from the database's table or serial-state
 * description and answers field, column-count and table-name queries from it. The main constructor
 * registers with the QuickDatabase and picks either table columns or serial state by the class's
 * persistence type. It merges those columns with declared and inherited fields in one name-keyed
 * map, adding invisible placeholder fields for unmatched columns, and assigns get and set column
 * indices. Fields with no direct column then get slots past the table columns when a child table
 * or relationship backs them. Last come lookup arrays by field index and by declared order, built
 * from the same map; method metadata and many reflection queries throw instead of answering.
 */
package com.selberix.cache.oldmetadata;

import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.cache.jdbcutil.ParseUtils;
import com.selberix.cache.jdbcutil.SQLReservedWords;
import com.selberix.cache.quick.ColumnBasedField;
import com.selberix.cache.quick.QuickDatabase;
import com.selberix.cache.quick.TableBasedClass;
import com.selberix.objects.CacheException;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheForeignKeyInfo;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CacheMethod;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TypeModifierHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/** non-public class, do not use */

class QuickCacheClass extends JDBCCacheClass implements TableBasedClass {

	/**
	 * Declared fields in getFieldsAsVector order, each resolved to the instance held in mFieldMap.
	 */
	private QuickCacheField[] mFields;
	/**
	 * Filled on the first call to getAllSettableFieldsIterator and indexed by set column index.
	 */
	private QuickCacheField[] mAllFields = null;
	/**
	 * Indexed by each field's getII value; slots with no field stay null, and lookups then fall
	 * back to the name map.
	 */
	private QuickCacheField[] mFieldsByIndex;
	/**
	 * TreeMap keyed by field name, so iterating its values visits fields in name order.
	 */
	private Map mFieldMap;
	private JDBCAdapter.TableInfo mFieldIndices;
	private int mNumberOfColumnsForGet;
	/**
	 * Starts as the number of table columns and grows by one for each extra field that
	 * isChildTable reports as not a child table.
	 */
	private int mNumberOfColumnsForSet;
	/**
	 * Starts equal to the table-column count and grows by one for every extra field given a slot
	 * beyond the table columns.
	 */
	private int mNumberOfCachedElements;
	private String mColumnsSQL = null;
	private QuickCacheField mIdField = null;
	private QuickCacheField mParentField = null;
	private QuickCacheField mXClassField = null;
	private boolean mHasSerialStorage = false;
	QuickDatabase mDB;

	/**
	 * Derives the table name from the class name and passes flags 0, so the class is handled as a
	 * top-level, non-list table.
	 */
	QuickCacheClass(QuickDatabase db, String name) throws CacheException {
		this(db, name, className2tableName(name), 0);
	}

	QuickCacheClass(QuickDatabase db, String name, String tableName, int flags) throws CacheException {
		super(name, db.getAdapter(), db);
		// Any positive flags value marks a child table, whose column names are cut after their
		// last underscore and whose get indices are lowered by one.
		boolean isChild = flags > 0;
		mDB = db;
		mDB.registerClass(this);
		String persistenceType = mDB.getClassType(tableName2className(name));
		String sqlTableName = tableName;
		// A missing type, a child table or "persistent" all read table columns; only a non-child
		// class with a known type is marked persistent.
		if ((persistenceType == null || isChild || persistenceType.equals("persistent"))) {
			mFieldIndices = mDB.getTableColumnNumbers(sqlTableName, !isChild);
			if (persistenceType != null && !isChild) {
				mPersistent = Boolean.TRUE;
			}
		} else if (persistenceType.equals("serial")) {
			mFieldIndices = mDB.getSerialState(tableName2className(name));
			if (mFieldIndices != null) {
				mSerial = Boolean.TRUE;
				mHasSerialStorage = true;
			}
		}
		// An empty description lets the loops and counts below run with zero columns.
		if (mFieldIndices == null) {
			mFieldIndices = QuickDatabase.getEmptyTableInfo();
		}

		mColumnsSQL = mFieldIndices.getSQL();
		mNumberOfColumnsForGet = mFieldIndices.getColumnCount();
		mFieldMap = new TreeMap();

		Vector allFields = getAllFieldsAsVector();

		// Seeding the map with declared and inherited fields first lets the column loop attach
		// indices to those same objects.
		for (Iterator it = allFields.iterator(); it.hasNext();) {
			QuickCacheField fi = (QuickCacheField) it.next();
			String fname = fi.getName();
			mFieldMap.put(fname, fi);
		}

		for (Iterator it = mFieldIndices.entrySet().iterator(); it.hasNext();) {
			Map.Entry me = (Map.Entry) it.next();
			String fieldName = (String) me.getKey();
			if (isChild) {
				// Keeps only the text after the last underscore; for example "Parent_Name" becomes
				// "Name", and a name without an underscore is unchanged.
				int i = fieldName.lastIndexOf('_');
				if (i >= 0) {
					fieldName = fieldName.substring(i + 1);
				}
			}
			JDBCAdapter.TableColumnInfo tci = (JDBCAdapter.TableColumnInfo) me.getValue();
			QuickCacheField fi = (QuickCacheField) mFieldMap.get(fieldName);
			// A column with no matching field gets an invisible placeholder, so every column still
			// has a field in the map.
			if (fi == null) {
				fi = new QuickCacheField(
					mDB,
					fieldName,
					null, // typeName
					null, // jtypeName
					null, // jinit
					0, // ii
					0, // piece number
					0); // piece count
				fi.setInvisible(true);
				mFieldMap.put(fieldName, fi);
			}
			// column numbers are shifted for child tables and list collections
			int colIndex = tci.columnForGet;
			// For example, a child-table column with columnForGet 3 becomes 2, and 1 if flags also
			// mark a list.
			if (isChild) {
				colIndex--;
			}
			if (TypeModifierHelper.isList(flags)) {
				colIndex--;
			}
			// The field that ends up at get column 1 is kept as the parent field; getParentField
			// returns it only when isChild is true.
			if (colIndex == 1) {
				mParentField = fi;
			}
			fi.setColumnIndexForGet(colIndex);
			fi.setColumnIndexForSet(tci.columnForSet);
			fi.setCollectionType(tci.collectionType);
			if (tci.referenceClass != null && tci.elementType == null)
				fi.setElementTypeObject();
			fi.setElementType(tci.elementType);
			// The first column named ID in any letter case becomes the id field, which isChild
			// later checks.
			if (mIdField == null && fieldName.equalsIgnoreCase("ID")) {
				mIdField = fi;
			}
			if (mXClassField == null && fieldName.equalsIgnoreCase("x__classname")) {
				mXClassField = fi;
			}
			String ftype = fi.getTypeName();
			// Stream-typed fields that have no collection type yet get one from the stream kind;
			// any other stream type name raises a SystemError.
			if (ftype != null && fi.getCollectionType() == 0 && ftype.indexOf("Stream") >= 0) {
				if (ftype.indexOf("BinaryStream") >= 0) {
					fi.setCollectionType(32); // binary stream
				} else if (ftype.indexOf("CharacterStream") >= 0) {
					fi.setCollectionType(64); // character stream
				} else {
					throw new SystemError("Unknown Stream Type: " + ftype);
				}
			}
		}

		// The map size of the table info, meaning its column count, is the starting point for both
		// counts.
		mNumberOfColumnsForSet = mFieldIndices.size();
		mNumberOfCachedElements = mNumberOfColumnsForSet;

		// Second pass over all fields: those with no set column yet are probed for a child table
		// named from the class table and the field name.
		for (Iterator it = allFields.iterator(); it.hasNext();) {
			QuickCacheField fi = (QuickCacheField) it.next();
			String fieldName = fi.getName();
			// Already bound to a table column in the loop above.
			if (fi.getColumnIndexForSet() >= 0) {
				continue;
			}
			String tn = className2tableName(mTypeName) + '_' + fieldName;

			// When no such child table exists, only relationship fields go on, switching to the
			// related class's own table; every other field is skipped and keeps no set column.
			if (mDB.getTableColumnNumbers(tn, false).size() == 0) {
				String ftype = fi.getTypeName();
				if ("%Collection.RelationshipObject".equals(ftype) || "%Library.RelationshipObject".equals(ftype)) {
					String oname = fi.getElementTypeName();
					if (oname == null) {
						throw new CacheException("Element type is not available for Relationship field " + getName() + "." + fi.getName());
					} else {
						tn = className2tableName(oname);
						JDBCAdapter.TableInfo childTI = mDB.getTableColumnNumbers(tn, true);
						// A relationship whose related table has no columns cannot be mapped, so
						// construction stops here.
						if (childTI.size() == 0) {
							throw new CacheException("Child table info is not available for Relationship field " + tn);
						}
						// A related table that is itself a child gives one-to-many; otherwise the
						// relationship is many-to-many and needs its inverse property name from
						// the database.
						if (childTI.isChild()) {
							fi.setCollectionType(19); // one to many
						} else {
							fi.setCollectionType(21); // many to many
							String invRef = mDB.getInverseRelated(getName(), fieldName);
							if (invRef == null || invRef.length() == 0) {
								throw new CacheException("Can not determine Inverse  for relationship " + fieldName + " in class " + getName());
							}
							fi.setInverseFieldName(invRef);
						}
					}
				} else {
					continue;
				}
			}

			// Extra fields take consecutive slots after the table columns; with 5 columns, the
			// first two such fields get set indices 5 and 6, and the cached count becomes 7.
			fi.setChildTableName(tn);
			fi.setColumnIndexForSet(mNumberOfCachedElements);
			// Fields still without a collection type are classed by their type name, with "Array"
			// checked before "List".
			if (fi.getCollectionType() == 0) {
				String ftype = fi.getTypeName();
				if (ftype != null && ftype.indexOf("Array") >= 0) {
					fi.setCollectionType(1); // array
				} else {
					if (ftype != null && ftype.indexOf("List") >= 0) {
						fi.setCollectionType(8); // list
					}
				}
			}

			mNumberOfCachedElements++;
			// A child-table field takes a cached slot but does not add to the set-column count.
			if (!fi.isChildTable()) {
				mNumberOfColumnsForSet++;
			}
		}

		// The array is sized by the largest getII over all fields, so every non-negative index has
		// a slot; fields with a negative index are left out.
		int maxIndex = 0;
		int allFieldsCount = allFields.size();
		for (int i = 0; i < allFieldsCount; i++) {
			int ii = ((CacheField) allFields.get(i)).getII();
			if (ii > maxIndex) {
				maxIndex = ii;
			}
		}

		mFieldsByIndex = new QuickCacheField[maxIndex + 1];
		for (int i = 0; i < allFieldsCount; i++) {
			QuickCacheField fi = (QuickCacheField) allFields.get(i);
			int ii = fi.getII();
			if (ii >= 0) {
				mFieldsByIndex[ii] = fi;
			}
		}

		// Declared fields are looked up again through mFieldMap so that mFields holds the same
		// objects that received column indices.
		Vector fieldVector = getFieldsAsVector();
		mFields = new QuickCacheField[fieldVector.size()];

		for (int i = 0; i < mFields.length; i++) {
			String fname = ((CacheField) fieldVector.get(i)).getName();
			QuickCacheField fi = (QuickCacheField) mFieldMap.get(fname);
			mFields[i] = fi;
		}
	}

	/**
	 * This method returns the number of data elements to be cached.
	 *
	 * @return total number of cached data elements.
	 */

	public int getNumberOfCachedElements() {
		return mNumberOfCachedElements;
	}

	public int getNumberOfColumnsForGet() {
		return mNumberOfColumnsForGet;
	}

	public int getNumberOfColumnsForSet() {
		return mNumberOfColumnsForSet;
	}

	public String getColumnsSQL() {
		return mColumnsSQL;
	}

	/**
	 * Drops the field references and removes the class, by name, from the database's class map.
	 */
	public void close() {
		mFields = null;
		mFieldMap = null;
		mDB.removeClassFromMap(getName());
	}

	/**
	 * Returns the fields of this class.
	 */
	public CacheField[] getFields() {
		return mFields;
	}

	/**
	 * Returns the field with the specified name.
	 */
	public CacheField getField(String name) throws CacheException {
		return (CacheField) mFieldMap.get(name);
	}

	/**
	 * Tries the index array first and falls back to a name lookup when ii is out of range or its
	 * slot is empty.
	 */
	public ColumnBasedField getField(String name, int ii, int flags) throws CacheException {
		if (ii < 0 || ii >= mFieldsByIndex.length) {
			return (QuickCacheField) getField(name);
		}
		QuickCacheField fi = mFieldsByIndex[ii];
		return fi == null ? (QuickCacheField) getField(name) : fi;
	}

	public ColumnBasedField getIdField() {
		return mIdField;
	}

	public CacheField getParentField() {
		return isChild() ? mParentField : null;
	}

	/**
	 * The class counts as a child whenever its ID field's get column is anything other than 1.
	 */
	public boolean isChild() {
		return mIdField.getColumnIndexForGet() != 1;
	}

	public boolean hasSerialStorage() {
		return mHasSerialStorage;
	}

	/**
	 * Returns the get column of the x__classname field found during construction.
	 */
	public int getXClassNameColumn() throws CacheException {
		return mXClassField.getColumnIndexForGet();
	}

	public Iterator getFieldNames() throws CacheException {
		return new FieldNameIterator(mFields);
	}

	private static class FieldNameIterator extends ArrayIterator {
		FieldNameIterator(CacheField[] cfa) {
			super(cfa);
		}

		public Object next() {
			return ((CacheField) super.next()).getName();
		}
	}

	/**
	 * For each field of the embedded type, finds this class's column field through
	 * columnNameForEmbProp, copies the type names onto it and attaches it as a child of the
	 * embedded field.
	 */
	public void setupEmbeddedField(ColumnBasedField field) throws CacheException {
		QuickCacheClass ctype = (QuickCacheClass) field.getType();
		CacheField[] fa = ctype.getFields();

		for (int i = 0; i < fa.length; i++) {
			CacheField cf = fa[i];
			QuickCacheField fi = (QuickCacheField) getField(field.columnNameForEmbProp(cf.getName()));
			fi.setTypes(cf.getTypeName(), cf.getJavaTypeName(), cf.getElementTypeName());
			((QuickCacheField) field).addChild(fi, cf);
		}
	}

	private Iterator getAllFieldsIterator() {
		return mFieldMap.values().iterator();
	}

	/**
	 * The array is built once and reused; positions come from set column indices, so any position
	 * that no field claims holds null.
	 */
	public Iterator getAllSettableFieldsIterator() {
		if (mAllFields == null) {
			mAllFields = new QuickCacheField[mFieldMap.size()];
			for (Iterator it = getAllFieldsIterator(); it.hasNext();) {
				QuickCacheField fi = (QuickCacheField) it.next();
				int ii = fi.getColumnIndexForSet();
				if (ii >= 0) {
					mAllFields[ii] = fi;
				}
			}
		}
		return Arrays.asList(mAllFields).iterator();
	}

	public Iterator getMethodSignatures() throws CacheException {
		throw new CacheException("Methods are not supported in Quick implementation.");
	}

	public CacheMethod[] getMethods() throws CacheException {
		throw new CacheException("Methods are not supported in Quick implementation.");
	}

	public CacheMethod getMethod(String name) throws CacheException {
		throw new CacheException("Methods are not supported in Quick implementation.");
	}

	public int getModifiers() {
		return 0;
	}

	/**
	 * Declared fields come first, then each superclass's fields, including their own inherited
	 * ones, in superclass order; the first field seen for a name wins, so a subclass field hides
	 * an inherited one with the same name.
	 */
	protected Vector getAllFieldsAsVector() throws CacheException {
		Vector allFields = getFieldsAsVector();
		Set fieldNames = new HashSet();
		for (Iterator it = allFields.iterator(); it.hasNext();) {
			CacheField fi = (CacheField) it.next();
			fieldNames.add(fi.getName());
		}

		CacheClass[] supers = getCacheSuperclasses();
		for (int i = 0; i < supers.length; i++) {
			Vector superFields = ((QuickCacheClass) supers[i]).getAllFieldsAsVector();
			for (Iterator it = superFields.iterator(); it.hasNext();) {
				CacheField fi = (CacheField) it.next();
				if (fieldNames.contains(fi.getName())) {
					continue;
				}
				allFields.add(fi);
				fieldNames.add(fi.getName());
			}
		}

		return allFields;
	}

	public static String className2tableName(String className) {
		return ParseUtils.className2tableName(className);
	}

	public static String tableName2className(String tableName) {
		return ParseUtils.tableName2className(tableName);
	}

	/**
	 * For example "a.b.C" gives "a.b", and a name with no dot gives "".
	 */
	public String getPackageName() {
		String className = getName();
		int i = className.lastIndexOf('.');
		if (i >= 0) {
			return className.substring(0, i);
		}
		return "";
	}

	public String getFullSQLTableName() {
		return className2tableName(getName());
	}

	public String getSQLTableName() {
		return null;
	}

	/**
	 * Splits at the first dot and quotes only the parts that are SQL reserved words, so
	 * "schema.table" may come back with either part, both parts or neither part quoted.
	 */
	public String getFullSQLTableNameQuoted() {
		String tableName = getFullSQLTableName();
		int i = tableName.indexOf('.');
		if (i < 0) {
			String unqualified = tableName;
			if (SQLReservedWords.isReserved(unqualified)) {
				unqualified = '\"' + unqualified + '\"';
			}
			return unqualified;
		} else {
			String schema = tableName.substring(0, i);
			if (SQLReservedWords.isReserved(schema)) {
				schema = '\"' + schema + '\"';
			}
			String table = tableName.substring(i + 1);
			if (SQLReservedWords.isReserved(table)) {
				table = '\"' + table + '\"';
			}
			return schema + '.' + table;
		}
	}

	public ColumnBasedField getColumnBasedField(SQLColumn column) throws CacheException {
		throw new UnsupportedOperationException("Method getColumnBasedField() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheClass");
	}


	public String getIdPlaceholder() {
		throw new UnsupportedOperationException("Method getIdPlaceholder() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheClass");
	}

	/**
	 * Returns the first read-only field, in name order, whose name is a prefix of the method name;
	 * a match without a set column raises an exception instead.
	 */
	public CacheField isGetterForCalculatedProperty(String methodName) throws CacheException {
		Iterator it = getAllFieldsIterator();
		while (it.hasNext()) {
			ColumnBasedField cb = (ColumnBasedField) it.next();
			if (cb.isReadOnly() && methodName.startsWith(cb.getName())) {
				if (cb.getColumnIndexForSet() < 0) {
					throw new CacheException("Calculated property " + cb.getName() + " must be also SQLComputed to be " + "accessible from Light Java Binding");
				}
				return cb;
			}
		}
		return null;
	}

	/**
	 * Serial elements are counted the same way as cached elements.
	 */
	public int getNumberOfSerialElements() {
		return getNumberOfCachedElements();
	}

	/**
	 * -1 is returned because no key column is used.
	 */
	public int getKeyColumn() throws CacheException {
		return -1;
	}

	public ColumnBasedField getColumnBasedField(String colName) throws CacheException {
		return (ColumnBasedField) getField(colName);
	}

	public boolean isDatatype() {
		throw new UnsupportedOperationException("Method isDatatype() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheClass");
	}

	public boolean isAbstract() {
		throw new UnsupportedOperationException("Method isAbstract() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheClass");
	}

	public CacheField[] getDeclaredFields() throws CacheException {
		throw new UnsupportedOperationException("Method getDeclaredFields() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheClass");
	}

	public SQLColumn[] getSQLColumns() throws CacheException {
		throw new UnsupportedOperationException("Method getSQLColumns() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheClass");
	}

	public String getJavaImplements() {
		throw new UnsupportedOperationException("Method getJavaImpelements() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheClass");
	}

	public String getJavaInterfaceName() throws CacheException {
		throw new UnsupportedOperationException("Method getJavaInterfaceName() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheClass");
	}

	public String getJavaPojoName() throws CacheException {
		throw new UnsupportedOperationException("Method getJavaPojoName() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheClass");
	}

	public CacheIndexInfo[] getIndexInfo() throws CacheException {
		throw new UnsupportedOperationException("Method getIndexInfo() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheClass");
	}

	public CacheForeignKeyInfo[] getForeignKeyInfo() throws CacheException {
		throw new UnsupportedOperationException("Method getForeignKeyInfo() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheClass");
	}

}
