/*
 * Builds and caches reflection metadata for one persistent property from its compiled Java
 * property definition: names, accessors, SQL column, child table and key membership. The
 * constructor copies names and type names and packs the definition's boolean flags into one bit
 * mask that the is/has getters test. Most other values are read lazily on first request and
 * cached, with -1 or null meaning not yet computed. Two classes are kept: the class the field is
 * reported against and the class whose dictionary created it, which stay equal until cloneFor
 * rebinds a copy to another class. Subclasses supply createColumn, which checkColumns uses to
 * build sorted child table columns.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.SysDatabase;
import com.selberix.classes.Compiler.LG.JavaColumnDef;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.classes.Dictionary.CompiledProperty;
import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.selberix.objects.SList;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheModifier;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;
import com.selberix.objects.reflect.TypeModifierHelper;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Equality goes by property name, type name and declaring class name, and ordering by name alone,
 * so same-named fields of different classes are unequal but sort together.
 */
abstract class CacheFieldMetadataImpl extends CacheElementMetadataImpl implements Comparable, CacheField {

    private JavaPropDef mJavaPropDef = null;
    /**
     * Class the field is reported against; name lookups, table mapping, version checks and
     * best-key checks all go through it.
     */
    private CacheClassMetadataImpl mClass;
    /**
     * Class whose createField built the original field; clones keep it so they can be rebuilt from
     * the same definition.
     */
    private CacheClassMetadataImpl mCreatorClass;
    private TableMetadata mTableMetadata = null;
    /**
     * Set once createTableMetadata has run, so a null mTableMetadata can mean that there is no
     * child table rather than that nothing has been built yet.
     */
    private boolean mTableMetadataInit = false;

    private int mII, mJJ, mKK;
    private String mChildTableName = null;
    private SQLColumn mSQLColumn = null;
    /**
     * -1 until getSQLColumn has searched; then 0 for no column, or 1 when mSQLColumn holds the
     * match.
     */
    private int mHasSQLColumn = -1;
    private String mInverseFieldName = null;
    private String[] mValueList = null;
    private String[] mDisplayList = null;
    private String mGetAccessorName = null;
    private String mDeclaredType = null;
    private String mGetter = null;

    /**
     * Null until first computed, then cached for later calls.
     */
    private Boolean mIsRequired = null;
    private Boolean mIsIncludedInBestKey = null;

    /**
     * Bit set of the flags below, filled once in the constructor; each flag is a distinct power of
     * two, so each can be tested on its own.
     */
    private int mFieldModifiers;
    private static final int IS_CHILD_TABLE = 0x00000001;
    private static final int IS_CALCULATED = 0x00000002;
    private static final int IS_SQL_COMPUTED = 0x00000004;
    private static final int HAS_GET = 0x00000008;
    private static final int HAS_SET = 0x00000010;
    private static final int HAS_GET_AS_METHOD = 0x00000020;
    private static final int HAS_SET_AS_METHOD = 0x00000040;
    private static final int DEFINED_GET = 0x00000080;
    private static final int DEFINED_SET = 0x00000100;
    private static final int IS_TRANSIENT = 0x00000200;

    /**
     * -1 means not yet resolved; getFetchPolicy stores 0, 1 or 2 here.
     */
    private int mAccessPolicy = -1;

    /**
     * Builds one column of this field's child table from a column definition; checkColumns calls
     * it once per definition.
     */
    protected abstract SQLColumn createColumn(CacheFieldMetadataImpl field, 
                                              JavaColumnDef colDef) 
            throws CacheException;

    public CacheFieldMetadataImpl(CacheClassMetadataImpl classMetadata, 
                                  JavaPropDef javaPropDef) throws CacheException {
        super(classMetadata, javaPropDef.getjprop(), javaPropDef.getprop());
        mTableMetadataInit = false;
        mClass = classMetadata;
        mCreatorClass = mClass;
        mJavaPropDef = javaPropDef;

        // mElemDef and mJElemDef come from the super call, so names can only be read after it; a
        // missing Java name falls back to the property name.
        mName = mElemDef.getname();
        mJavaName = mJElemDef.getname();
        if (mJavaName == null)
            mJavaName = mName;
        mDeclaredType = classMetadata.lookupName(mJavaPropDef.getDeclaredType());
        mII = mJavaPropDef.getii();
        mJJ = mJavaPropDef.getjj();
        mKK = mJavaPropDef.getmodFlag();
        // mJavaPropDef is assigned above because both helpers read it.
        constructModifiers();
        constructTypeModifiers();
        // The element type is resolved through the class only for collections that declare one;
        // otherwise it is left as the superclass set it.
        if (isCollection() && mElemDef.getcolnElemType() != null)
            mElementTypeName = classMetadata.lookupName(mElemDef.getcolnElemType());

        mFieldModifiers = 0;
        // calculated, definedGet and definedSet arrive as ints and count as set when nonzero; the
        // other flags are booleans.
        if (mJavaPropDef.getprojectsAsChildTable())
            mFieldModifiers |= IS_CHILD_TABLE;
        if (mJavaPropDef.getcalculated() != 0)
            mFieldModifiers |= IS_CALCULATED;
        if (mJavaPropDef.getsqlComputed())
            mFieldModifiers |= IS_SQL_COMPUTED;
        if (mJavaPropDef.gethasGet())
            mFieldModifiers |= HAS_GET;
        if (mJavaPropDef.gethasSet())
            mFieldModifiers |= HAS_SET;
        if (mJavaPropDef.gethasGetAsMtd())
            mFieldModifiers |= HAS_GET_AS_METHOD;
        if (mJavaPropDef.gethasSetAsMtd())
            mFieldModifiers |= HAS_SET_AS_METHOD;
        if (mJavaPropDef.getdefinedGet() != 0)
            mFieldModifiers |= DEFINED_GET;
        if (mJavaPropDef.getdefinedSet() != 0)
            mFieldModifiers |= DEFINED_SET;
        if (mJavaPropDef.getisTransient())
            mFieldModifiers |= IS_TRANSIENT;
    }

    /**
     * The clone's column is preset and marked as found, so its getSQLColumn returns col without
     * scanning any table metadata.
     */
    public CacheField cloneForColumn(SQLColumn col, 
                                     CacheClassMetadataImpl cls) throws CacheException {
        CacheFieldMetadataImpl field = cloneFor(cls);
        field.mSQLColumn = col;
        field.mHasSQLColumn = 1;
        return field;
    }

    // Replaces the Java name with the client name of the compiled property, if one is set.
    public void checkForClientName(SysDatabase sysdb) throws CacheException {
        // The compiled property is opened by an id made of class name, "||" and property name; for
        // class Sample.Person and property Name the id is Sample.Person||Name.
        StringBuilder sb = new StringBuilder();
        sb.append(getDeclaringCacheClass().getName());
        sb.append("||");
        sb.append(getName());

        Id oid = new Id(sb.toString());

        String clientName = ((CompiledProperty) CompiledProperty._open(sysdb, oid)).getClientName();
        
        // A null or empty client name keeps the current Java name.
        if ((clientName != null) && (clientName.length() > 0))
            mJavaName = clientName;
    }
    
    /**
     * A fresh field is built from the same property definition by the creator class and then
     * pointed at cls; lazily cached values are not carried over and are recomputed against the new
     * class.
     */
    protected CacheFieldMetadataImpl cloneFor(CacheClassMetadataImpl cls) throws CacheException {
        CacheFieldMetadataImpl field = (CacheFieldMetadataImpl) mCreatorClass.createField(mJavaPropDef);
        field.mClass = cls;
        field.mCreatorClass = mCreatorClass;
        return field;
    }

    /**
     * Returns the creating class, which clones keep unchanged, unlike getDeclaringCacheClass.
     */
    protected CacheClassMetadataImpl getDictionaryClass() {
        return mCreatorClass;
    }

    /**
     * The type name is resolved through the current class, not the creating one.
     */
    protected CacheClassMetadata getTypeInternal() throws CacheException {
        return mClass.getAClass(getTypeName());
    }

    private void constructModifiers() throws CacheException {
        boolean isReadOnly = !mJavaPropDef.gethasSet();
        getII();
        if (isReadOnly)
            addModifier(CacheModifier.READ_ONLY);
    }

    /**
     * A relationship classifier of 1 or 2 ORs its own fixed mask into mTypeModifier; any other
     * value leaves the type modifier as the superclass set it.
     */
    private void constructTypeModifiers() throws CacheException {
        int type = mJavaPropDef.getrelationshipClassifier();
        if (type == 1) {
            mTypeModifier |= 0x13;
        } else if (type == 2) {
            mTypeModifier |= 0x15;
        }
    }

    public final int getII() {
        return mII;
    }

    public final int getJJ() {
        return mJJ;
    }

    public final int getKK() {
        return mKK;
    }

    public boolean isChildTable() {
        return ((mFieldModifiers & IS_CHILD_TABLE) != 0);
    }

    /**
     * Cached only once non-null, so a definition with no child table name is asked again on every
     * call.
     */
    public String getChildTableName() throws CacheException {
        if (mChildTableName == null)
            mChildTableName = mJavaPropDef.getchildTableName();
        return mChildTableName;
    }

    /**
     * A non-null name also sets the child-table flag; null clears the name but leaves the flag as
     * it was.
     */
    protected void setChildTable(String value) {
        mChildTableName = value;
        if (value != null) {
            mFieldModifiers |= IS_CHILD_TABLE;
        }
    }

    public boolean isMappedToTable() {
        return mClass.isMappedToTable();
    }

    /**
     * Finds this field's column by matching each column's field name against getName() in the
     * class's SQL table metadata, and caches the outcome in mHasSQLColumn.
     */
    public SQLColumn getSQLColumn() {
        if (mHasSQLColumn == 0) {
            return null;
        } else if (mHasSQLColumn == 1) {
            return mSQLColumn;
        } else {
            // see if we have a SQLColumn
            // first of all, we must have the column information for this class
            if (!mClass.isMappedToTable()) {
                mHasSQLColumn = 0;
                return null;
            }

            try {
                // Marked absent before the scan, so a search with no match is cached too and not
                // repeated.
                mHasSQLColumn = 0;

                SQLColumn[] cols = mClass.getSQLTableMetadata().getColumns();
                for (int i = 0; i < cols.length; ++i) {
                    SQLColumn aCol = cols[i];
                    if (aCol.getFieldName().equals(getName())) {
                        mHasSQLColumn = 1;
                        mSQLColumn = aCol;
                        return aCol;
                    }
                }
            } catch (CacheException ex) {
                // column information not available; just fail gracefully
                mHasSQLColumn = 0;
                return null;
            }
            return null;
        }
    }

    public String getInverseFieldName() throws CacheException {
        if (mInverseFieldName == null)
            mInverseFieldName = mElemDef.getcolnElemInverse();
        return mInverseFieldName;
    }

    public boolean isSerial() {
        return TypeModifierHelper.isSerial(mTypeModifier);
    }

    /**
     * Null entries become empty strings and a missing list gives an empty array; the same cached
     * array is returned on every call, so all callers share it.
     */
    public String[] getDisplayList() throws CacheException {
        if (mDisplayList == null) {
            Object[] temp = null;
            SList sl = mElemDef.getdisplayList();
            if (sl != null) {
                temp = sl.toArray();
                mDisplayList = new String[temp.length];
                for (int i = 0; i < temp.length; ++i) {
                    if (temp[i] == null) {
                        mDisplayList[i] = "";
                    } else {
                        mDisplayList[i] = (String) temp[i];
                    }
                }
            } else
                mDisplayList = new String[0];
        }
        return mDisplayList;
    }

    /**
     * Built the same way as getDisplayList, from the definition's value list.
     */
    public String[] getValueList() throws CacheException {
        if (mValueList == null) {
            Object[] temp = null;
            SList sl = mElemDef.getvalueList();
            if (sl != null) {
                temp = sl.toArray();
                mValueList = new String[temp.length];
                for (int i = 0; i < temp.length; ++i) {
                    if (temp[i] == null) {
                        mValueList[i] = "";
                    } else {
                        mValueList[i] = (String) temp[i];
                    }
                }
            } else
                mValueList = new String[0];
        }
        return mValueList;
    }

    public boolean isCalculated() {
        return ((mFieldModifiers & IS_CALCULATED) != 0);
    }

    public boolean isSQLComputed() {
        return ((mFieldModifiers & IS_SQL_COMPUTED) != 0);
    }

    public boolean hasGet() {
        return ((mFieldModifiers & HAS_GET) != 0);
    }

    public boolean hasSet() {
        return ((mFieldModifiers & HAS_SET) != 0);
    }

    public boolean hasGetAsMethod() {
        return ((mFieldModifiers & HAS_GET_AS_METHOD) != 0);
    }

    public boolean hasSetAsMethod() {
        return ((mFieldModifiers & HAS_SET_AS_METHOD) != 0);
    }

    public boolean definedGet() {
        return ((mFieldModifiers & DEFINED_GET) != 0);
    }

    public boolean definedSet() {
        return ((mFieldModifiers & DEFINED_SET) != 0);
    }

    /**
     * A String argument is compared directly with this field's name, so a field can be ordered
     * against a plain name; any other argument must be a CacheFieldMetadataImpl or the cast throws
     * ClassCastException.
     */
    public int compareTo(Object other) {
        if (other instanceof String) {
            return getName().compareTo((String) other);
        }
        CacheFieldMetadataImpl f = (CacheFieldMetadataImpl) other;
        // simply compare names
        return getName().compareTo(f.getName());
    }

    public String getGetAccessorName() throws CacheException {
        if (mGetAccessorName == null)
            mGetAccessorName = mClass.lookupName(mJElemDef.getAccessorName());
        return mGetAccessorName;
    }

    public String getDeclaredType() {
        return mDeclaredType;
    }

    public String getGetter() throws CacheException {
        if (mGetter == null)
            mGetter = mJavaPropDef.getGetter();
        return mGetter;
    }

    /**
     * Computed once; the server's reflection version decides whether the definition's required
     * flag is used at all.
     */
    public boolean isRequired() throws CacheException {

        if (mIsRequired == null) {
            if (serverSupportsIsRequired()) {
                mIsRequired = new Boolean(mJavaPropDef.getisRequired());
            } else {
                // without server support, literal fields count as required
                mIsRequired = new Boolean(isLiteral());
            }
        }
        return mIsRequired;
    }

    /**
     * Scans the best candidate key's columns using equals, so a column matches when its field has
     * the same name, type name and declaring class name; with no best key the result is false.
     */
    public boolean isIncludedInBestKey() throws CacheException {
        if (mIsIncludedInBestKey == null) {
            boolean isIncluded = false;
            CandidateKeyInfo bestKey = mClass.getBestCandidateKey();
            if (bestKey != null) {
                for (int i = 0; i < bestKey.getColumns().length; i++) {
                    if (this.equals(bestKey.getColumns()[i].getField())) {
                        isIncluded = true;
                        break;
                    }
                }
            }

            mIsIncludedInBestKey = Boolean.valueOf(isIncluded);
        }
        return mIsIncludedInBestKey.booleanValue();
    }

    /**
     * Only reflection versions above 11 report the required flag.
     */
    private final boolean serverSupportsIsRequired() throws CacheException {
        return mClass.getDatabase().getReflectionVersion() > 11;
    }

    public CacheClass getDeclaringCacheClass() {
        return mClass;
    }

    public boolean isTransient() {
        boolean hasIsTransient = ((mFieldModifiers & IS_TRANSIENT) != 0);
        if (hasIsTransient) {
            if (mName.equals("%Version")) {
                // the version property is transient only when version control is disabled
                try {
                    return !mClass.isVersionControlEnabled();
                } catch (CacheException e) {
                    // isTransient declares no checked exception, so a failure to read the version
                    // control setting is rethrown unchecked with the class name and the cause's
                    // message.
                    throw new IllegalStateException("Failed to determine if version checking is enabled " + 
                                                    "for class " + mClass.getName() + ". Caused by: " + 
                                                    e.getMessage());
                }
            } else {
                // it's any other field, so just return that it has a transient modifier
                return hasIsTransient;
            }
        } else {
            // If a field doesn't have a transient modifier, we already know
            // it's not transient.
            return hasIsTransient;
        }
    }

    /**
     * Compares names only, against the version property name that the class reports.
     */
    public boolean isVersionField() throws CacheException {
        return getName().equals(mClass.getVersionPropertyName());
    }

    /**
     * Resolves the access policy name once: no policy gives 0, lazy gives 2 and eager gives 1,
     * ignoring case; any other name throws and leaves the cache at -1, so the next call tries
     * again.
     */
    public int getFetchPolicy() throws CacheException {
        if (mAccessPolicy < 0) {
            Integer value = mJavaPropDef.getAccessPolicy();
            if (value == null) {
                mAccessPolicy = 0;
            } else {
                String policy = mClass.lookupName(value);
                if ("lazy".equalsIgnoreCase(policy)) {
                    mAccessPolicy = 2;
                } else if ("eager".equalsIgnoreCase(policy)){
                    mAccessPolicy = 1;
                } else {
                    throw new CacheException("Unknown Value for ACCESS POLICY: " + policy);
                }
            }
        }
        return mAccessPolicy;
    }

    /**
     * Makes one column per child table column definition in list order, then sorts them by the
     * columns' natural order, so SQLColumn must be Comparable; no list gives an empty array.
     */
    protected final SQLColumn[] checkColumns() throws CacheException {

        List cList = mJavaPropDef.getchildTableColumns();
        if (cList != null) {
            SQLColumn[] c = new SQLColumn[cList.size()];
            Iterator it = cList.iterator();
            int i = 0;
            while (it.hasNext()) {
                JavaColumnDef cdef = (JavaColumnDef) it.next();
                c[i++] = createColumn(this, cdef);
            }
            Arrays.sort(c);
            return c;
        } else {
            return new SQLColumn[0];
        }
    }

    /**
     * Synchronized so that concurrent first calls build the table metadata only once.
     */
    public final synchronized TableMetadata getChildTableMetadata() throws CacheException {
        if (mTableMetadataInit == false) {
            createTableMetadata();
        }
        return mTableMetadata;
    }

    private synchronized void createTableMetadata() throws CacheException {

        // The flag is set before any work, so if building throws, later calls return the current
        // mTableMetadata instead of building again.
        mTableMetadataInit = true;
        if (getChildTableName() == null || getChildTableName().length() == 0) {
            mTableMetadata = null;
        } else if (isRelationship()) {
            String childClassName = getElementTypeName();
            mTableMetadata = mClass.getDatabase().getCacheClass(childClassName).getSQLTableMetadata();
        } else {
            // Other child tables are built from this property's definition, and init() runs before
            // the metadata is returned.
            mTableMetadata = new TableMetadataFromPropertyImpl(this, mJavaPropDef);
            TableMetadataFromPropertyImpl tmfpi = (TableMetadataFromPropertyImpl) mTableMetadata;
            tmfpi.init();
        }
    }

    public boolean equals(Object other) {
        if (!(other instanceof CacheFieldMetadataImpl)) {
            return false;
        }
        CacheFieldMetadataImpl otherField = (CacheFieldMetadataImpl) other;
        // Type names match when both are null or both are equal; two separately cloned fields
        // named Name of type String in the same class are therefore equal.
        return ((mName.equals(otherField.mName)) && (((mTypeName == null) && (otherField.mTypeName == null)) || ((mTypeName != null) && (mTypeName.equals(otherField.mTypeName)))) && getDeclaringCacheClass().getName().equals(otherField.getDeclaringCacheClass().getName()));
    }

    /**
     * Leaves out the type name that equals also checks, which still keeps equal fields at equal
     * hashes.
     */
    public int hashCode() {
        return mName.hashCode() + getDeclaringCacheClass().getName().hashCode();
    }
}
