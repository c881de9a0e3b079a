/*
 * QuickCacheField holds the metadata for one field (its name, its type names, three fixed integer
 * indices, column indices, child table and inverse field names, and embedded child fields) and
 * uses it to read and write that field on a proxied object. get and set unwrap an ObjectHandle to
 * its CacheObject. They pass the stored indices, a 0/1 literal-or-object code and the field name
 * to getProperty or setProperty, and convert values through Dataholder. Embedded children go into
 * an array that is sized from the field's type class the first time addChild runs. Element type
 * and the serial flag are worked out on first request and then cached. Many reflection queries
 * throw UnsupportedOperationException.
 */
package com.selberix.cache.oldmetadata;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.quick.ColumnBasedField;
import com.selberix.cache.quick.QuickDatabase;
import com.selberix.classes.ObjectHandle;
import com.selberix.objects.CacheException;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheModifier;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;
import com.selberix.objects.reflect.TypeModifiers;

import java.sql.Date;
import java.util.Vector;

/**
 * Stores metadata for a field.
 */
class QuickCacheField extends GeneralCacheDescription implements ColumnBasedField {

	/**
	 * Set once in the constructor and returned by getII, getJJ and getKK; get passes the first two
	 * to getProperty, and set passes all three to setProperty.
	 */
	private final int firstIndex, secondIndex, thirdIndex;

	/**
	 * The index into the vector of values to fetch the value of this column.
	 */
	private int mColumnIdxForGet;

	/**
	 * The index used when setting the value of this column.
	 */
	private int mColumnIdxForSet;

	/**
	 * True if the field is invisible.
	 */
	private boolean mInvisible;

	/**
	 * Name of the child table of this field, or <code>null</code>.
	 */
	private String mChildTableName;

	/**
	 * Stays null until setInverseFieldName is called; this class only stores the value and hands
	 * it back.
	 */
	private String mInverseFieldName;

	/**
	 * Cached answer of isSerial; null means it has not been computed yet, and once set it is not
	 * recomputed.
	 */
	protected Boolean mSerial = null;

	/**
	 * Once true, getElementType stops calling guessElementType; it is set by the private
	 * setElementType(int), which the string overload also reaches.
	 */
	boolean mElementTypeSet = false;

	/**
	 * If field is embedded object, its properties are embedded, too.
	 */
	private QuickCacheField[] mEmbeddedFields;

	/**
	 * Creates a field.
	 * 
	 * @param DB
	 * @param mName
	 *            The field's name
	 * @param mTypeName
	 *            The field's type. May be <code>null</code> if unspecified.
	 * @param _mElementTypeName
	 *            The collection element type if field is List or Array, may be
	 *            null.
	 * @param mJavaTypeName
	 *            The field's Java type name.
	 * @param firstIndex
	 * @param secondIndex
	 * @param thirdIndex
	 */
	public QuickCacheField(QuickDatabase DB, final String mName, final String mTypeName,
			final String _mElementTypeName, final String mJavaTypeName, final int firstIndex, final int secondIndex,
			final int thirdIndex) {

		this.mDB = DB;
		this.mName = mName;

		// The default value is always the empty string, because the metadata carries none.
		this.mDefaultValue = "";// we do not have defalut value in metadata

		this.mTypeName = mTypeName;
		this.mElementTypeName = _mElementTypeName;
		this.mJavaTypeName = mJavaTypeName;
		// Modifiers start at zero; type modifiers are added later through addTypeModifier by the
		// collection and element type setters.
		this.mModifier = 0;// we do not have modifiers in metadata

		this.firstIndex = firstIndex;
		this.secondIndex = secondIndex;
		this.thirdIndex = thirdIndex;

		// -1 means no column index has been assigned yet; a caller that sets the get index to -10
		// makes isEmbedded return true.
		this.mColumnIdxForGet = -1;
		this.mColumnIdxForSet = -1;
	}

	public int getII() {
		return firstIndex;
	}

	public int getJJ() {
		return secondIndex;
	}

	public int getKK() {
		return thirdIndex;
	}

	/**
	 * Add a child CacheField.
	 * 
	 */
	protected void addChild(QuickCacheField field, CacheField metadata) throws com.selberix.objects.CacheException {
		// A literal field cannot have embedded children, so the attempt raises SystemError instead
		// of a CacheException.
		if (CacheModifier.isLiteral(getModifiers())) {
			throw new SystemError("Can not add child to a literal field: " + getName() + " -> " + field.getName());
		} else {
			// The child array is built on the first call only and is sized from the type class, so
			// every later child must fit an index that class declares.
			if (mEmbeddedFields == null)
				setupChildFieldArray();
			// The slot comes from the metadata argument's getII, not from the field; a child whose
			// index is negative is not stored, and metadata with index 3 fills slot 3.
			int idx = metadata.getII();
			if (idx >= 0)
				mEmbeddedFields[idx] = field;
		}
	}

	/**
	 * Returns null before any child has been added; after that, the lookup uses only idx, and the
	 * slot is null if no child was stored there.
	 */
	public ColumnBasedField getChildField(String name, int idx, int embIdx) {
		if (mEmbeddedFields == null)
			return null;
		return mEmbeddedFields[idx];
	}

	private void setupChildFieldArray() throws CacheException {
		// Looks up the class named by this field's type name and treats it as a QuickCacheClass,
		// because its full field list is needed.
		QuickCacheClass cc = (QuickCacheClass) mDB.getCacheClass(mTypeName);

		Vector embed = cc.getAllFieldsAsVector();
		int size = embed.size();
		// maxIdx starts at 0, so the array always has at least one slot; for fields with indices
		// 0, 2 and 5 the array length is 6.
		int maxIdx = 0;
		for (int i = 0; i < size; ++i) {
			int idx = ((CacheField) embed.get(i)).getII();
			if (idx > maxIdx)
				maxIdx = idx;
		}
		mEmbeddedFields = new QuickCacheField[maxIdx + 1];
	}

	/**
	 * Sets the type name, java type name and element type name for this field.
	 */
	protected void setTypes(String typeName, String javaTypeName, String elementTypeName) {
		this.mTypeName = typeName;
		this.mJavaTypeName = javaTypeName;
		this.mElementTypeName = elementTypeName;
	}

	/*
	 * Helper methods
	 */
	public int getElementType() throws CacheException {
		// The element type is guessed from the element class on the first call, unless
		// setElementType has already fixed it.
		if (!mElementTypeSet)
			guessElementType();
		return super.getElementType();
	}

	public void setElementType(String type) throws CacheException {
		if (type == null)
			return;
		// Only these three strings are recognised; any other value is ignored, which leaves the
		// element type unset so that getElementType will guess it later.
		if ("TYPE_PERSISTENT".equals(type)) {
			setElementType(TypeModifiers.PERSISTENT);
		} else if ("DATATYPE".equals(type)) {
			setElementType(TypeModifiers.DATATYPE);
		} else if ("TYPE_SERIAL".equals(type)) {
			setElementType(TypeModifiers.SERIAL);
		}
	}

	public java.lang.String getChildTableName() {
		return mChildTableName;
	}

	protected void setChildTableName(String name) {
		mChildTableName = name;
	}

	public boolean isInvisible() {
		return mInvisible;
	}

	public boolean isSerial() throws CacheException {
		// A field with no type name counts as non-serial; otherwise the answer comes from the type
		// class, and the result is cached in mSerial.
		if (mSerial == null)
			if (getTypeName() == null)
				mSerial = Boolean.FALSE;
			else
				mSerial = new Boolean(((QuickCacheClass) getType()).isSerial());
		return mSerial.booleanValue();
	}

	protected void setInvisible(boolean invisible) {
		mInvisible = invisible;
	}

	/**
	 * The int overload adds the modifier as given, without checking it against LIST or ARRAY.
	 */
	protected void setCollectionType(int type) {
		addTypeModifier(type);
	}

	/**
	 * A null type is skipped, "LIST" and "ARRAY" map to their modifiers, and any other string
	 * raises SystemError.
	 */
	protected void setCollectionType(String type) throws CacheException {
		if (type == null)
			return; // with assumed types could happen

		if (type.equals("LIST"))
			addTypeModifier(TypeModifiers.LIST);
		else if (type.equals("ARRAY"))
			addTypeModifier(TypeModifiers.ARRAY);
		else
			throw new SystemError("Unknown Collection type: " + type);
	}

	public int getColumnIndexForGet() {
		return mColumnIdxForGet;
	}

	public int getColumnIndexForSet() {
		return mColumnIdxForSet;
	}

	public boolean isEmbedded() {
		// -10 marks an embedded object column
		return mColumnIdxForGet == -10;
	}

	/**
	 * Serial values are stored at the same index that is used for setting the column.
	 */
	public int getSerialStorageIndex() {
		return getColumnIndexForSet();
	}

	protected void setColumnIndexForGet(int idx) {
		mColumnIdxForGet = idx;
	}

	protected void setColumnIndexForSet(int idx) {
		mColumnIdxForSet = idx;
	}

	public String getInverseFieldName() {
		return mInverseFieldName;
	}

	protected void setInverseFieldName(String inverseFieldName) {
		mInverseFieldName = inverseFieldName;
	}

	/**
	 * For a field named "addr" and a property "city", the result is "addr_city".
	 */
	public String columnNameForEmbProp(String name) {
		return getName() + '_' + name;
	}

	/**
	 * Becomes true once addChild has built the child array.
	 */
	public boolean isEmbeddedSetUp() {
		return mEmbeddedFields != null;
	}

	/*
	 * getter implementation
	 */

	public Object get(int idx) throws CacheException {
		// Access by index is not offered here; callers must use the overload that takes the
		// object.
		throw new CacheException("Not supported in this implementation.");
	}

	public Object get(final Object obj) throws CacheException {
		final Dataholder dh;
		if (obj instanceof ObjectHandle) {
			final CacheObject cobj = ((ObjectHandle) obj).getProxy();
			// get actual type: 0 for literals, 1 for objects
			final int type;
			// The literal flag decides both the type code sent to getProperty (0 for literal, 1
			// for object) and how the returned Dataholder is unwrapped.
			boolean literal = CacheModifier.isLiteral(getModifiers());
			if (literal)
				type = 0;
			else
				type = 1;

			dh = cobj.getProperty(firstIndex, secondIndex, type, mName);

			if (literal)
				return dh.getObject(mJavaTypeName);
			else {
				final CacheObject ret = dh.getCacheObject();
				// A missing referenced object gives null; otherwise the referenced CacheObject is
				// turned into a new Java instance.
				if (ret == null)
					return null;
				return ret.newJavaInstance(true);
			}

		} else
			throw new CacheException("Can not get field value on object of type " + obj.getClass().getName());
	}

	/*
	 * setter implementation
	 */

	public void set(int arg0, Object arg1) throws CacheException {
		throw new CacheException("Not supported in this implementation.");
	}

	public void set(Object cobj, Object pojo) throws CacheException {
		Dataholder dh = null;
		if (cobj instanceof ObjectHandle) {
			final CacheObject targetcobj = ((ObjectHandle) cobj).getProxy();
			// 0 for literals, 1 for objects
			final int type = CacheModifier.isLiteral(getModifiers()) ? 0 : 1;
			// When an object-typed field receives another ObjectHandle, its proxy is stored by
			// reference; any other value is converted by Dataholder.create.
			if (type == 1 && pojo instanceof ObjectHandle) {
				// update from POJO by-reference components
				final ObjectHandle obj = (ObjectHandle) pojo;
				dh = new Dataholder(Dataholder.OBJECT, obj.getProxy());
			} else {
				// When the Java type name is a suffix of java.sql.Date's class name, for example
				// "Date", the value is first converted and then rewrapped as a DATE holder.
				if (Date.class.getName().endsWith(mJavaTypeName)) {
					final Dataholder tmp = Dataholder.create(pojo);
					dh = new Dataholder(Dataholder.DATE, tmp.getDate());
				} else {
					dh = Dataholder.create(pojo);
				}
			}

			// Unlike get, the write passes all three indices to the proxy.
			targetcobj.setProperty(firstIndex, secondIndex, thirdIndex, type, mName, dh);
		} else
			throw new CacheException("Can not set field value on object of type " + cobj.getClass().getName());
	}

	/**
	 * Two fields are equal when their names match and their type names are either both null or
	 * equal; other metadata such as indices is ignored.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof QuickCacheField))
			return false;
		QuickCacheField qcf = (QuickCacheField) other;
		return mName.equals(qcf.mName)
				&& ((mTypeName == null && qcf.mTypeName == null) || (mTypeName != null && mTypeName.equals(qcf.mTypeName)));
	}

	/**
	 * A field counts as a child table exactly when a child table name has been set.
	 */
	public boolean isChildTable() {
		return mChildTableName != null;
	}

	/**
	 * Throws <code>UnsupportedOperationException</code>.
	 */
	public SQLColumn getSQLColumn() {
		throw new UnsupportedOperationException("Method getSQLColumn() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheField");
	}

	/**
	 * Throws <code>UnsupportedOperationException</code>.
	 */
	public String[] getDisplayList() {
		throw new UnsupportedOperationException("Method getDisplayList() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheField");
	}

	/**
	 * Throws <code>UnsupportedOperationException</code>.
	 */
	public String[] getValueList() {
		throw new UnsupportedOperationException("Method getValueList() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheField");
	}

	/**
	 * Throws <code>UnsupportedOperationException</code>.
	 */
	public boolean isCalculated() {
		throw new UnsupportedOperationException("Method isCalculated() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheField");
	}

	/**
	 * Throws <code>UnsupportedOperationException</code>.
	 */
	public boolean isSQLComputed() {
		throw new UnsupportedOperationException("Method isSQLComputed() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheField");
	}

	/**
	 * Throws <code>UnsupportedOperationException</code>.
	 */
	public boolean hasGet() {
		throw new UnsupportedOperationException("Method hasGet() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheField");
	}

	/**
	 * Throws <code>UnsupportedOperationException</code>.
	 */
	public boolean hasSet() {
		throw new UnsupportedOperationException("Method hasSet() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheField");
	}

	/**
	 * Throws <code>UnsupportedOperationException</code>.
	 */
	public boolean hasGetAsMethod() {
		throw new UnsupportedOperationException("Method hasGetAsMethod() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheField");
	}

	/**
	 * Throws <code>UnsupportedOperationException</code>.
	 */
	public boolean hasSetAsMethod() {
		throw new UnsupportedOperationException("Method hasSetAsMethod() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheField");
	}

	/**
	 * Throws <code>UnsupportedOperationException</code>.
	 */
	public boolean definedGet() {
		throw new UnsupportedOperationException("Method definedGet() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheField");
	}

	/**
	 * Throws <code>UnsupportedOperationException</code>.
	 */
	public boolean definedSet() {
		throw new UnsupportedOperationException("Method definedSet() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheField");
	}

	/**
	 * Throws <code>UnsupportedOperationException</code>.
	 */
	public String getGetAccessorName() {
		throw new UnsupportedOperationException("Method getGetAccessorName() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheField");
	}

	/**
	 * Throws <code>UnsupportedOperationException</code>.
	 */
	public String getDeclaredType() {
		throw new UnsupportedOperationException("Method getDeclaredType() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheField");
	}

	/**
	 * Throws <code>UnsupportedOperationException</code>.
	 */
	public SQLColumn[] getChildTableColumns() throws com.selberix.objects.CacheException {
		throw new UnsupportedOperationException("Method getChildTableColumns() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheField");
	}

	/**
	 * Throws <code>UnsupportedOperationException</code>.
	 */
	public CacheClassMetadata getParentClassMetadata() {
		throw new UnsupportedOperationException("Method getParentClassMetadata() { is not implemented in class com.selberix.cache.oldmetadata.QuickCacheField");
	}

	/**
	 * Throws <code>UnsupportedOperationException</code>.
	 */
	public TableMetadata getChildTableMetadata() {
		throw new UnsupportedOperationException("Method getChildTableMetadata() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheField");
	}

	/**
	 * Always returns 0.
	 */
	public int getFetchPolicy() throws CacheException {
		return 0;
	}

	/**
	 * Throws <code>UnsupportedOperationException</code>.
	 */
	public String getGetter() {
		throw new UnsupportedOperationException("Method getGetter() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheField");
	}

	/*
	 * Transience
	 */
	public boolean isTransient() {
		return false;
	}

	public boolean isVersionField() throws CacheException {
		return false;
	}

	/**
	 * Analyzes this element, sets the element type to be persistent if the type
	 * name points to a persistent class, serial if it points to a serial class.
	 * Otherwise it is a literal.
	 * 
	 */
	private void guessElementType() throws com.selberix.objects.CacheException {
		if (mElementTypeSet)
			return;

		String elName = getElementTypeName();
		// The element class is found by the element type name; persistence is tested before
		// seriality, so a class that reports both becomes PERSISTENT.
		CacheClass elClass = mDB.getCacheClass(elName);

		if (elClass.isPersistent())
			setElementType(TypeModifiers.PERSISTENT);
		else if (elClass.isSerial()) {
			setElementType(TypeModifiers.SERIAL);
		} else
			setElementType(TypeModifiers.DATATYPE);
	}

	/**
	 * Sets the element type and makes sure it is not overridde on further
	 * analysis.
	 * 
	 * @param type
	 */
	private void setElementType(int type) {
		addTypeModifier(type);
		// Setting the flag stops later getElementType calls from guessing again and replacing the
		// modifier.
		mElementTypeSet = true;
	}

	/**
	 * Throws <code>UnsupportedOperationException</code>.
	 */
	public com.selberix.objects.reflect.CacheClass getDeclaringCacheClass() {
		throw new UnsupportedOperationException("Method getDeclaringCacheClass() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheField");
	}

	public boolean isRequired() throws CacheException {
		throw new UnsupportedOperationException("Method isRequired() is not implemented in class com.selberix.cache.oldmetadata.QuickCacheField");
	}

	/**
	 * This field never counts as part of the best key.
	 */
	public boolean isIncludedInBestKey() throws CacheException {
		return false;
	}
}
