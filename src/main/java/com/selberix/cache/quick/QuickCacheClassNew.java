/*
 * Builds the column, serial and child-table metadata for a class in a lightweight database mode,
 * and maps each SQL column of the class's table to a field object. Lookups go by column position,
 * by field name and by member index. Construction registers the class with its database. For
 * persistent classes it then runs setupColumns, then setupChildTables, then resolves the row-id
 * field. Serial classes collect their storage elements by name before their fields are resolved,
 * and that map is dropped afterwards. validateFieldFromSuper replaces inherited fields with the
 * column, serial or child-table versions built here, and method or argument creation always
 * throws.
 */
package com.selberix.cache.quick;

import com.selberix.cache.SysDatabase;
import com.selberix.cache.jdbcutil.SQLReservedWords;
import com.selberix.cache.metadata.AbstractCacheClass;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.classes.Compiler.LG.JavaMtdArgDef;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheMethod;
import com.selberix.objects.reflect.CacheModifier;
import com.selberix.objects.reflect.CacheSerialStorageMetadata;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class QuickCacheClassNew extends AbstractCacheClass implements TableBasedClass {
    
    // column fields plus child table fields
    private List mSQLRepresentedFields; 

    // subset of mFields which are currently stored in dedicated columns. Used for save/load operations
    private ColumnBasedField[] mColumns;

    private LightDatabase mDB;

    // subset of represented fields, all serial fields
    private ColumnBasedField[] mSerialFields;
    private Map mFieldsByName;          // used to map fields from columns to class
    private Map mSerialElementsByName;  // used to map serial elements to fields
    
    // cached native SQL representation of column names, qualified by table name,
    // quoted where reserved and stored in column order, ready to use
    private String mColumnsSQL = null;

    private ColumnBasedField mIdField = null;
    private TableMetadata mTable;

    // maps quick object member index to its field
    private ColumnBasedField[] mFieldsByIndex;

    /**
     * Starts as the column count in setupColumns and grows by one for each child-table field
     * created or cloned, so each column and each child-table field gets its own slot.
     * PojoBackedStorage sizes its set-values array from this number.
     */
    private int mNumberOfCachedElements; //all fields and all subclasses utilized in model, besides
    // dead superclass ones

    //technically just needed for child table out of the box, but since will eventually worry about superclass
    //later, might as well keep the mechanics compatible
    private boolean mFixChildTablesFromSuper = false;
    
    public QuickCacheClassNew(LightDatabase db, JavaClassDef jcd) throws CacheException {
        super(jcd);
        init(db);
    }

    
    /**
     * The read-only database goes to the superclass, while the full database is kept by init for
     * registration and lookups.
     */
    public QuickCacheClassNew(LightDatabase db, String className, boolean bSystemClass,
                       boolean bOKNotFound) throws CacheException {
        super(db.getReadOnlyDatabase(), className, bSystemClass, bOKNotFound);
        init(db);
    }

    /* table metadata must be initialized first */
    protected void initChild(LightDatabase newDB) throws CacheException {
        // preSetupSerialFields must run before setupSerialFields, which reads the name map filled
        // here and then discards it. Table metadata is built in between.
        mDB = newDB;
        if (isSerial()) preSetupSerialFields();
        //this assumes all child kids of serial classes have their own tables.
        //even if there are scenarios other than %%CLASSNAME via weird storage def
        //to have them embedded, probably want to say don't do that.
        initTableMetaData();
        makeFieldsByIndex();
        setupSerialFields();
    }

    private void initTableMetaData() throws CacheException {
        setupColumns();             //sets mFieldsByName
        setupChildTables();
        mTable = getSQLTableMetadata();
        // Runs after setupColumns has filled mColumns, so the row-id column resolves to the object
        // already cached at its position.
        mIdField = fieldByColumn(mTable.getRowIdColumn());
    }

    public QuickCacheClassNew(QuickCacheClassNew jcd) throws CacheException {
        super(jcd);

    }

    /* table metadata must be initialized first */
    private void init(LightDatabase db) throws CacheException {

        mDB = db;
        // Registering this class and mapping its full table name to it lets the database find the
        // class later by table name.
        mDB.registerClass(this);

        if (getSQLTableName() != null) {
            mDB.mTableToClassMap.put(getFullSQLTableName(), this);
        }

        // "%Library.Persistent" is persistent but gets no table metadata, so mColumns and mIdField
        // stay unset for it.
        if (isPersistent() && !"%Library.Persistent".equals(getName())) {
            initTableMetaData();
        }
        if (isSerial()) {
            preSetupSerialFields();
            setupSerialFields();
        }

        // For datatype and collection classes mFieldsByIndex stays null.
        if (!isDatatype() && !isCollection()) {
            makeFieldsByIndex();
        }
    }

    /**
     * The first pass finds the largest index, and the second places each field at its index.
     * Fields with a negative index are left out. For example, indexes 0, 2 and 5 give an array of
     * length 6 with slots 1, 3 and 4 null. The array always has at least one slot, because the
     * maximum starts at 0.
     */
    private void makeFieldsByIndex() throws CacheException {
        List fields = getAllFieldsAsList();
        int mi = 0;
        for (Iterator it = fields.iterator(); it.hasNext();) {
            CacheField cpf = (CacheField) it.next();
            int ii = cpf.getII();
            if (ii > mi) {
                mi = ii;
            }
        }

        mFieldsByIndex = new ColumnBasedField[mi + 1];
        for (Iterator it = fields.iterator(); it.hasNext();) {
            ColumnBasedField cpf = (ColumnBasedField) it.next();
            int ii = cpf.getII();
            if (ii >= 0) {
                mFieldsByIndex[ii] = cpf;
            }
        }
    }

    /**
     * Column numbers map to array positions by subtracting subclassMod: 1 for ordinary classes and
     * 0 for child classes. Column 3 therefore reads mColumns[2] in an ordinary class and
     * mColumns[3] in a child class. A field already cached at that position is returned directly,
     * so mColumns must be allocated before the first call.
     */
    private ColumnBasedField fieldByColumn(SQLColumn col) throws CacheException {
        int subclassMod = 1;
        if (isChild()) {
            subclassMod--;
        }
        int which = col.getNumber() - subclassMod;
        if (mColumns[which] != null) {
            return mColumns[which];
        }
        String fieldName = col.getFieldName();
        if (col.isFromEmbeddedObject()) {
            QuickCacheField cf = (QuickCacheField) col.getContainingClass().getField(fieldName);
            if (cf == null) {
                // A column whose field isn't found gets a placeholder ColumnOnlyField. Nothing is
                // cached here; setupColumns stores the result.
                return new ColumnOnlyField(mDB, col, subclassMod);      //hope will wake up for superclass, can't assume
                //can cast this object to field for super to finish                
            }

            // The field of the embedded class is cloned for this column. The containing column is
            // then resolved recursively, which walks outward until a non-embedded column is
            // reached, and the clone is attached as a child of that enclosing field.
            QuickCacheField cfClone = (QuickCacheField) cf.cloneForColumn(col, this);
            ColumnBasedField embeddedObjTop = fieldByColumn(col.getContainingColumn());
            ((FieldForEmeddedObj) embeddedObjTop).addChild(cfClone);
            return cfClone;

        } else if (col.isXClassName()) {
            return new ColumnOnlyField(mDB, col, subclassMod);
        } else if (col.isRowIdColumn()) {
            return new ColumnOnlyField(mDB, col, subclassMod);
        } else {
            QuickCacheField cf = (QuickCacheField) getField(fieldName);
            if (cf == null) {
                return new ColumnOnlyField(mDB, col, subclassMod);//see above comment
            } else if (col.equals(cf.getSQLColumn())) {
                return cf;
            }
            return (ColumnBasedField) cf.cloneForColumn(col, this);
        }
    }

    private void preSetupSerialFields() {
        CacheSerialStorageMetadata.SerialStorageElement[] serialFields = getSerialStateInfo().getStorageElements();
        // With no storage elements, no map is built, so getSerialElementByName returns null.
        if (serialFields == null) return;

        mSerialElementsByName = new HashMap();
        for (int i = 0; i < serialFields.length; i++) {
            mSerialElementsByName.put(serialFields[i].getFieldName(), serialFields[i]);
        }
    }
    
    private void setupSerialFields() throws CacheException {
        CacheSerialStorageMetadata.SerialStorageElement[] serialFields = getSerialStateInfo().getStorageElements();
        if (serialFields == null) return;

        mSerialFields = new ColumnBasedField[serialFields.length];
        for(int i = 0; i < mSerialFields.length; i++) {
            mSerialFields[i] = (ColumnBasedField) getField(serialFields[i].getFieldName());
        }
        // Dropping the map also changes validateFieldFromSuper: it then stops cloning serial
        // elements and may clone child tables instead.
        mSerialElementsByName.clear();
        mSerialElementsByName = null;
    }

    protected CacheSerialStorageMetadata.SerialStorageElement getSerialElementByName(String name) {
        // NOTE: quick-specific method
        if (mSerialElementsByName == null) return null;
        return (CacheSerialStorageMetadata.SerialStorageElement) mSerialElementsByName.get(name);
    }

    private void setupChildTables() throws CacheException {
        // Column fields come first, in column order, followed by every child-table field. This
        // needs mColumns filled, so it runs after setupColumns.
        mSQLRepresentedFields = new ArrayList(Arrays.asList(mColumns));
        List fields = getAllFieldsAsList();
        for (Iterator it = fields.iterator(); it.hasNext();) {
            ColumnBasedField cpf = (ColumnBasedField) it.next();
            if (cpf.isChildTable()) {
                mSQLRepresentedFields.add(cpf);
            }
        }
    }

    private void setupColumns() throws CacheException {
        mColumnsSQL = null;
        // Each column is qualified by the quoted table name, and reserved column names are
        // double-quoted. For example, table Sales.Item with column Code gives Sales.Item.Code, and
        // a reserved name R gives Sales.Item."R". Entries are joined by commas.
        String fullTableName = getFullSQLTableNameQuoted();
        SQLColumn[] scols = getSQLTableMetadata().getColumns();
        mColumns = new ColumnBasedField[scols.length];
        mNumberOfCachedElements = mColumns.length;
        mFieldsByName = new HashMap(mColumns.length);
        for (int i = 0; i < scols.length; i++) {
            String nm = scols[i].getName();
            String fullNm = SQLReservedWords.isReserved(nm)
                            ? fullTableName + '.' + '"' + nm + '"' // NOI18N
                            : fullTableName + '.' + nm;
            if (mColumnsSQL == null) {
                mColumnsSQL = fullNm;
            } else {
                mColumnsSQL += ',' + fullNm;
            }
            mColumns[i] = fieldByColumn(scols[i]);
            // Maps each field name to its column position for validateFieldFromSuper. If two
            // columns share a field name, the later one wins.
            mFieldsByName.put(mColumns[i].getName(), new Integer(i));
        }
        mFields = null; //so calls to get embedded fields will be repopulated to include the cloned objects
        // From here on, validateFieldFromSuper clones inherited child-table fields into fresh
        // cached-element slots, unless a serial name map is present.
        mFixChildTablesFromSuper = true;
        checkFields();
    }

    @Override
    public String getFullSQLTableNameQuoted() {
        // Schema and table are quoted separately, each only if reserved.
        String schemaName = getSchemaName();
        if (SQLReservedWords.isReserved(schemaName)) {
            schemaName = '"' + schemaName + '"';  // NOI18N
        }
        String tableName = getSQLTableName();
        if (SQLReservedWords.isReserved(tableName)) {
            tableName = '"' + tableName + '"';  // NOI18N
        }
        return schemaName + '.' + tableName;
    }

    public int getNumberOfCachedElements() {
        return mNumberOfCachedElements;
    }

    public int getNumberOfSerialElements() {
        return mSerialFields != null ? mSerialFields.length : 0;
    }

    public int getKeyColumn() throws CacheException {
        throw new SystemError("Method getKeyColumn() should never be called in class com.selberix.cache.quick.QuickCacheClassNew"); // NOI18N
    }

    public int getNumberOfColumnsForGet() {
        return mColumns.length;
    }

    public int getNumberOfColumnsForSet() {
        return mColumns.length;
    }

    public String getColumnsSQL() {
        return mColumnsSQL;
    }

    public void close() {
        mDeclaredFields = null;
        mFields = null;

        mDB.removeClassFromMap(getName());
    }

    // NOTE: the next 3 functions are Quick-specific (not from CacheClass)

    public ColumnBasedField getField(String name, int ii, int nter) throws CacheException {
        //the ii version should only be called for fields in the actual object,
        //not the XClassName
        if(ii < 0 || ii >= mFieldsByIndex.length) return (QuickCacheField) getField(name);
        // An index outside the array, or an empty slot, falls back to lookup by name.
        ColumnBasedField ret = mFieldsByIndex[ii];
        if(ret == null) return (QuickCacheField) getField(name);
        else return ret;
    }

    public ColumnBasedField getColumnBasedField(String columnName) throws CacheException {
        TableMetadata tmd = getSQLTableMetadata();
        // Without table metadata there is no column to resolve, so null is returned.
        if(tmd != null) {
            SQLColumn col = tmd.getColumn(columnName);
            return fieldByColumn(col);
        } else return null;
    }

    public ColumnBasedField getColumnBasedField(SQLColumn column) throws CacheException {
        return fieldByColumn(column);
    }

    public ColumnBasedField getIdField() {
        return mIdField;
    }

    public boolean hasSerialStorage() {
        return isSerial();
    }

    public int getXClassNameColumn() throws CacheException {
        // Child classes add one, matching fieldByColumn, where child positions sit one higher than
        // in ordinary classes. For example, column number 4 becomes 5.
        int ret = mTable.getXClassNameColumnNumber();
        if(isChild()) {
            ret = ret+1;
        }
        return ret;
    }


    public void setupEmbeddedField(ColumnBasedField cpf) throws CacheException {
        //should never be called for light object
        throw new SystemError("Method setupEmbeddedField() should never be called in class com.selberix.cache.quick.QuickCacheClassNew"); // NOI18N
    }

    protected boolean isCalculatedPropertyGetter(String name) throws CacheException {
        // For example, "TotalGet" checks property "Total", and the result is true only if that
        // field exists and is read-only.
        if (!name.endsWith("Get")) {
            return false;
        }
        String propName = name.substring(0, name.length() - 3);
        CacheField cpf = getField(propName);
        return cpf == null ? false : CacheModifier.isReadOnly(cpf.getModifiers());
    }
    
    public Iterator getAllSettableFieldsIterator() {
        // Persistent classes give column fields plus child-table fields; non-persistent serial
        // classes give their serial fields; anything else gives null.
        if(isPersistent()) return mSQLRepresentedFields.iterator();
        else if(mSerialFields != null) return Arrays.asList(mSerialFields).iterator();
        return null;
    }

    protected List getAllFieldsAsList() throws CacheException {
        return Arrays.asList(getFields());
    }

    protected CacheField validateFieldFromSuper(CacheField cf) throws CacheException {

        // handle column-stored fields
        if (mFieldsByName != null) {
            // A field backed by a column takes priority and returns the field already built for
            // that column.
            Integer nn = (Integer) mFieldsByName.get(cf.getName());
            if (nn != null) {
                return mColumns[nn.intValue()];
            }
        }

        // handle serial storage fields
        if (mSerialElementsByName != null) {
            CacheSerialStorageMetadata.SerialStorageElement sse = (CacheSerialStorageMetadata.SerialStorageElement) mSerialElementsByName.get(cf.getName());
            if (sse != null) {
                // A serial element with the same name yields a clone bound to that element.
                cf = ((QuickCacheField) cf).cloneForSerialElement(sse, this);
            }
        } else if (mFixChildTablesFromSuper && cf.isChildTable()) {
            // Because of the post-increment, the clone takes the current count as its slot. With
            // 10 columns, the first child-table clone gets slot 10 and the count becomes 11. This
            // branch is skipped whenever a serial name map exists, even if no element matched.
            cf = ((QuickCacheField) cf).cloneForChildTable(this, mNumberOfCachedElements++);
        }

        return cf;
    }
        
    public static String tableName2className(String tableName) {
        // Only the package part has underscores turned into dots, so "My_App.Order" becomes
        // "My.App.Order". A name without a dot is returned unchanged.
        int dot = tableName.lastIndexOf('.');
        if (dot < 0) {
            return tableName;
        }
        String obj = tableName.substring(dot + 1);
        String pkg = tableName.substring(0, dot).replace('_', '.');
        return pkg + '.' + obj;
    }

    public SysDatabase getDatabase() {
        return mDB;
    }

    public CacheField isGetterForCalculatedProperty(String name) {
        return null;
    }

    public CacheClass createClass(JavaClassDef data) throws CacheException {
        return new QuickCacheClassNew(mDB, data);
    }

    public CacheClass createClass(String name) throws CacheException {
        return mDB.createQuickCacheClass(name, false);
    }

    public CacheField createField(JavaPropDef data) throws CacheException {
        boolean hasTable = getSQLTableName() != null;
        ColumnBasedField cpf = null;
        // The SimpleField probe only classifies the property. Child-table and one-to-many
        // properties both become a ChildTableField with a new cached-element slot. Embedded fields
        // need a table and serial fields need no table, and anything else returns the probe
        // itself.
        ColumnBasedField cpfTest = new SimpleField(this, data, !hasTable);
        if (cpfTest.isChildTable()) {
            cpf = createChildTableField(data);
        } else if (cpfTest.isOneToManyRelationship()) {
            cpf = createChildTableField(data);
        } else if (hasTable && cpfTest.isEmbedded()) {
            cpf = new FieldForEmeddedObj(this, data, false);
        } else if (!hasTable && cpfTest.isSerial()) {
            cpf = new FieldForEmeddedObj(this, data, true);
        } else {
            cpf = cpfTest;
        }
        return cpf;
    }

    private ColumnBasedField createChildTableField(JavaPropDef data) throws CacheException {
        return new ChildTableField(this, data, mNumberOfCachedElements++);
    }

    protected CacheMethod createMethod(CacheClassMetadata owner, JavaMethodDef data) throws CacheException {
        throw new UnsupportedOperationException("Methods are not supported in Light mode");
    }

    protected CacheArgument createArgument(JavaMtdArgDef data) throws CacheException {
        throw new UnsupportedOperationException("Methods are not supported in Light mode");
    }
}
