package com.selberix.cache.quick;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Id;
import com.selberix.objects.ObjectClosedException;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.SQLColumn;

import com.selberix.objects.reflect.TypeModifiers;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A row object of the light layer. Its property values are cached in a LocalStorage: an array of
 * Dataholders, or the fields of a POJO. The lists it reads and writes are the spec of the QUICK
 * messages:
 * <ul>
 * <li>a row read (QL, QM, Q7, QQ) has one item per column of the table, in column order;</li>
 * <li>a row written (the values of QC, QS, QN, QO, QW and of child rows QX) is the column count n
 * and then n items, item i for the column at position i. An undefined item leaves the column as
 * it is (a new row: its default); the empty string stands for SQL NULL, and an empty string
 * value is sent as the character 0. The row id column is always left undefined.</li>
 * <li>values in items: numbers as numbers, booleans 1 or 0, strings, dates "yyyy-mm-dd", times
 * "hh:mm:ss", timestamps "yyyy-mm-dd hh:mm:ss[.f]"; a reference is the referenced row's id; a
 * stream the id the stream got when it was uploaded; a serial object [state, class name], where
 * state is its storage values in storage order (see SerialStorage); a collection kept in one
 * column a nested list of its elements (an array: key, element, key, element...).</li>
 * </ul>
 * Collections in child tables are read when first used and written after the row.
 */
public class QuickPersistentObject extends LightPersistentObjectNew {

    /** where an object's values are kept */
    public interface LocalStorage {

        Dataholder getCachedId() throws CacheException;

        void setCachedId(Dataholder id) throws CacheException;

        /** whether initCachedValues can start the values afresh */
        boolean isReusable();

        boolean cachedValuesNotNull();

        Object getInternalCachedValue(ColumnBasedField field) throws CacheException;

        void setInternalCachedValue(ColumnBasedField field, Object value) throws CacheException;

        void initCachedValues() throws CacheException;

        void cleanupCachedValues();

        /** a new object of the class with the same kind of storage, from a row read */
        QuickPersistentObject instantiate(TableBasedClass cls, Object data, int state) throws CacheException;
    }

    /** state of a new object: valid (0xff00), changed (0x10), to be copied to its POJO (0x2) */
    private static final int NEW_STATE = 0xff12;

    /** set while the object is being saved, so that saves going round a cycle stop */
    public boolean inSave = false;

    private LocalStorage mStorage;
    private Object mPojo;
    /** slots changed since the last save */
    private final BitSet mChanged = new BitSet();
    /** the values were dropped: they are read again on next use */
    private boolean mStale = false;

    protected QuickPersistentObject(TableBasedClass cls, int state) {
        super(cls);
        mState = state;
    }

    /** a new object held in an array */
    public static QuickPersistentObject createArrayBackedObject(TableBasedClass cls) throws CacheException {
        QuickPersistentObject o = new QuickPersistentObject(cls, NEW_STATE);
        o.mStorage = new ArrayBackedStorage(o);
        o.mStorage.initCachedValues();
        return o;
    }

    /** an object held in an array, from a row read; state says how it was read */
    public static QuickPersistentObject createArrayBackedObject(TableBasedClass cls, Object data, int state) throws CacheException {
        QuickPersistentObject o = new QuickPersistentObject(cls, state);
        o.mStorage = new ArrayBackedStorage(o);
        o.mStorage.initCachedValues();
        o.load(data);
        return o;
    }

    /** an object held in the given POJO, or in a new POJO when it is null */
    public static QuickPersistentObject createPojoBackedObject(TableBasedClass cls, Object pojo) throws CacheException {
        QuickPersistentObject o = new QuickPersistentObject(cls, NEW_STATE);
        if (pojo == null) {
            o.mStorage = new PojoBackedStorage(o);
            o.mStorage.initCachedValues();
        } else {
            o.mStorage = new PojoBackedStorage(o, pojo);
            o.mPojo = pojo;
        }
        return o;
    }

    /** an object held in the POJO whose id is known: null for an object not stored yet */
    public static QuickPersistentObject createPojoBackedObject(TableBasedClass cls, Object pojo, Object id) throws CacheException {
        QuickPersistentObject o = createPojoBackedObject(cls, pojo);
        o.mStorage.setCachedId(Dataholder.create(id));
        return o;
    }

    /** an object held in a new POJO, from a row read */
    public static QuickPersistentObject createPojoBackedObject(TableBasedClass cls, Object data, int state) throws CacheException {
        QuickPersistentObject o = new QuickPersistentObject(cls, state);
        o.mStorage = new PojoBackedStorage(o);
        o.mStorage.initCachedValues();
        o.load(data);
        return o;
    }

    private LightDatabase ldb() {
        return (LightDatabase) getDatabase();
    }

    private void checkOpen() throws CacheException {
        if (isClosed())
            throw new ObjectClosedException(this, "Object " + getZRef() + " is closed");
    }

    /* ---------------------------------  reading  --------------------------------- */

    /** the items of a list, each in a list of its own */
    static List items(Object list) throws CacheException {
        List items = new ArrayList();
        try {
            SysListProxy.rewind(list);
            while (!SysListProxy.atEnd(list))
                items.add(SysListProxy.getWrappedItem(list));
        } catch (SQLException e) {
            throw new CacheException(e, "Corrupted list");
        }
        return items;
    }

    /** takes the column values of a row read from the server */
    private void load(Object row) throws CacheException {
        List items = items(row);
        for (Iterator it = mClass.getAllSettableFieldsIterator(); it.hasNext();) {
            ColumnBasedField f = (ColumnBasedField) it.next();
            int get = f.getColumnIndexForGet();
            if (get < 1 || get > items.size() || f.isEmbedded())
                continue;
            Dataholder v = fromItem(ldb(), f, items.get(get - 1));
            if (f == mClass.getIdField())
                mStorage.setCachedId(v);
            else
                mStorage.setInternalCachedValue(f, v);
        }
        mChanged.clear();
        mStale = false;
    }

    /**
     * The value of an item as it is cached: a reference as its id (type ID, opened when read), a
     * stream, serial object or collection as its object.
     */
    static Dataholder fromItem(LightDatabase db, ColumnBasedField f, Object item) throws CacheException {
        try {
            SysListProxy.rewind(item);
            if (SysListProxy.isUndefined(item))
                return Dataholder.create(null);
            int coll = f.getCollectionType();
            if (coll == 32 || coll == 64) {
                TableBasedClass streamClass = (TableBasedClass) db.getCacheClass(f.getTypeName());
                String id = SysListProxy.getString(item);
                return new Dataholder(coll == 32 ? (CacheObject) new QuickStreamObject(streamClass, id)
                                                 : new QuickReaderObject(streamClass, id));
            }
            if (f.isCollection()) {
                Object nested = SysListProxy.getSysList(item);
                Object c;
                if (f.isArray()) {
                    Map m = new HashMap();
                    while (!SysListProxy.atEnd(nested)) {
                        Object key = SysListProxy.getObject(nested);
                        m.put(key, element(db, f, nested));
                    }
                    c = m;
                } else {
                    List l = new ArrayList();
                    while (!SysListProxy.atEnd(nested))
                        l.add(element(db, f, nested));
                    c = l;
                }
                return new Dataholder(new QuickCollectionObject((TableBasedClass) f.getType(), c));
            }
            if (f.isSerial())
                return new Dataholder(db.deserializeObject(f.getTypeName(), SysListProxy.getSysList(item)));
            if (!f.isLiteral())
                return new Dataholder(Dataholder.ID, SysListProxy.getString(item));
            return Dataholder.create(SysListProxy.getObject(item));
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to read property " + f.getName());
        }
    }

    /** the next element of a collection's list, as the Java value the collection holds */
    private static Object element(LightDatabase db, ColumnBasedField f, Object list) throws SQLException, CacheException {
        if (f.isElementSerial())
            return db.deserializeObject(f.getElementTypeName(), SysListProxy.getSysList(list)).newJavaInstance();
        Object v = SysListProxy.getObject(list);
        if (v != null && f.isElementPersistent())
            return db.openCacheObject(f.getElementTypeName(), v.toString()).newJavaInstance();
        return v;
    }

    /** reads the values again if they were dropped */
    private void refresh() throws CacheException {
        if (!mStale)
            return;
        mStale = false;
        Id id = getId();
        if (id == null)
            return;
        Object data = ldb().loadObject(id.toString(), mClass);
        if (mStorage.isReusable())
            mStorage.initCachedValues();
        load(data);
    }

    public Dataholder getProperty(ColumnBasedField f) throws CacheException {
        checkOpen();
        refresh();
        if (f == mClass.getIdField()) {
            Dataholder id = mStorage.getCachedId();
            return id == null ? Dataholder.create(null) : id;
        }
        if (f.isEmbedded())
            return new Dataholder(embedded(f));
        Object v = mStorage.getInternalCachedValue(f);
        if (v == null && f.getChildTableName() != null && getId() != null) {
            v = new Dataholder(loadChildTable(f));
            mStorage.setInternalCachedValue(f, v);
        }
        int coll = f.getCollectionType();
        if (coll == 32 || coll == 64) {
            // a stream may be written through the value read: it is uploaded at the next save
            if (v == null) {
                TableBasedClass streamClass = (TableBasedClass) ldb().getCacheClass(f.getTypeName());
                v = new Dataholder(coll == 32 ? (CacheObject) new QuickStreamObject(streamClass, null)
                                              : new QuickReaderObject(streamClass, null));
                mStorage.setInternalCachedValue(f, v);
            }
            mChanged.set(f.getColumnIndexForSet());
        } else if (f.isCollection() && f.getChildTableName() == null) {
            // so is a collection kept in a column (its elements are set through the object read);
            // a missing one reads as empty
            CacheObject c = v == null ? null : Dataholder.create(v).getCacheObject();
            if (!(c instanceof QuickCollectionObject) || ((QuickCollectionObject) c).getCollection() == null) {
                c = new QuickCollectionObject((TableBasedClass) f.getType(), f.isArray() ? (Object) new HashMap() : new ArrayList());
                v = new Dataholder(c);
                mStorage.setInternalCachedValue(f, v);
            }
            mChanged.set(f.getColumnIndexForSet());
        }
        Dataholder dh = Dataholder.create(v);
        if (dh.getType() == Dataholder.ID && dh.getString() != null)
            return new Dataholder(ldb().openCacheObject(f.getTypeName(), dh.getString()));
        return dh;
    }

    /**
     * The elements of a collection in a child table: its rows (a relationship: the rows of the
     * element class whose inverse property is this object).
     */
    private CacheObject loadChildTable(ColumnBasedField f) throws CacheException {
        LightDatabase db = ldb();
        String id = getId().toString();
        if (f.isRelationship()) {
            TableBasedClass element = (TableBasedClass) db.getCacheClass(f.getElementTypeName());
            ColumnBasedField inverse = (ColumnBasedField) element.getField(f.getInverseFieldName());
            List l = new ArrayList();
            Iterator it = db.openByQuery(element.getName(), element.getFullSQLTableNameQuoted() + "."
                                         + inverse.getSQLColumn().getName() + " = ?", new Object[] {id});
            while (it.hasNext())
                l.add(it.next());
            return new QuickRelationshipObject(element, l);
        }
        String table = f.getChildTableName();
        if (!db.isClassRegistered(table))
            db.createQuickCacheClass(f);
        int kind = f.isElementSerial() ? TypeModifiers.SERIAL : f.isElementPersistent() ? TypeModifiers.PERSISTENT : TypeModifiers.DATATYPE;
        Object c;
        if (f.isArray()) {
            Map m = db.getArrayOfReferencesAsChildTable(table, id, 0, 0, kind);
            for (Iterator it = m.entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                e.setValue(childElement(db, f, e.getValue()));
            }
            c = m;
        } else {
            List l = db.getListOfReferencesAsChildTable(table, id, 0, 0, kind);
            for (int i = 0; i < l.size(); i++)
                l.set(i, childElement(db, f, l.get(i)));
            c = l;
        }
        return new QuickCollectionObject((TableBasedClass) f.getType(), c);
    }

    private static Object childElement(LightDatabase db, ColumnBasedField f, Object v) throws CacheException {
        if (v == null)
            return null;
        if (f.isElementSerial())
            return db.deserializeObject(f.getElementTypeName(), v).newJavaInstance();
        if (f.isElementPersistent())
            return db.openCacheObject(f.getElementTypeName(), v.toString()).newJavaInstance();
        return v;
    }

    /** a serial property stored in the columns of its own properties */
    private QuickEmbeddedObject embedded(ColumnBasedField f) throws CacheException {
        TableBasedClass serial = (TableBasedClass) ldb().getCacheClass(f.getTypeName());
        QuickEmbeddedObject e = new QuickEmbeddedObject(serial);
        com.selberix.objects.reflect.CacheField[] fields = serial.getFields();
        for (int i = 0; i < fields.length; i++) {
            ColumnBasedField child = f.getChildField(fields[i].getName(), fields[i].getII(), fields[i].getJJ());
            if (child != null)
                e.put(fields[i].getName(), getProperty(child));
        }
        e.bind(this, f);
        return e;
    }

    /** the values set, by property name */
    public Iterator getAllProperties() throws CacheException {
        refresh();
        Map m = new LinkedHashMap();
        for (Iterator it = mClass.getAllSettableFieldsIterator(); it.hasNext();) {
            ColumnBasedField f = (ColumnBasedField) it.next();
            Object v = (f == mClass.getIdField()) ? mStorage.getCachedId() : mStorage.getInternalCachedValue(f);
            if (v != null)
                m.put(f.getName(), v);
        }
        return m.entrySet().iterator();
    }

    /* ---------------------------------  writing  --------------------------------- */

    public void setProperty(ColumnBasedField f, Dataholder value, boolean modified, boolean internal) throws CacheException {
        checkOpen();
        refresh();
        if (!internal && f.isCalculated())
            throw new CacheException("Calculated property " + f.getName() + " can not be set");
        if (f == mClass.getIdField()) {
            mStorage.setCachedId(value);
            return;
        }
        if (f.isEmbedded()) {
            CacheObject o = value == null ? null : value.getCacheObject();
            if (!(o instanceof QuickEmbeddedObject))
                return;
            for (Iterator it = ((QuickEmbeddedObject) o).getAllProperties(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                CacheClass serial = o.getCacheClass();
                com.selberix.objects.reflect.CacheField sf = serial.getField((String) e.getKey());
                ColumnBasedField child = f.getChildField(sf.getName(), sf.getII(), sf.getJJ());
                if (child != null)
                    setProperty(child, (Dataholder) e.getValue(), modified, internal);
            }
            return;
        }
        mStorage.setInternalCachedValue(f, value);
        if (modified) {
            mChanged.set(f.getColumnIndexForSet());
            mState |= NEW_STATE;
        }
    }

    public int save(boolean recursive) throws CacheException {
        return save(recursive, false);
    }

    /**
     * Inserts or updates the row, then the child tables. Returns 0 when there was nothing to
     * write, 1 otherwise.
     */
    public int save(boolean recursive, boolean requiredOnly) throws CacheException {
        checkOpen();
        if (inSave)
            return 0;
        inSave = true;
        try {
            LightDatabase db = ldb();
            Object values = db.createSysList();
            int action = save(values, false, recursive, requiredOnly);
            Id id = getId();
            if (id == null) {
                Object newId = mClass.isChild()
                               ? db.createChild(mClass, parentId(), values, this)
                               : db.create(mClass, values, this);
                setProperty(mClass.getIdField(), Dataholder.create(newId), false, true);
                if (action == 2)
                    saveChildTables(recursive);
            } else if (action == 0) {
                return 0;
            } else {
                db.save(getOid(), values);
            }
            afterSave(null, true);
            return 1;
        } finally {
            inSave = false;
        }
    }

    /** the id of the parent of a child object */
    private String parentId() throws CacheException {
        ColumnBasedField parent = (ColumnBasedField) mClass.getParentField();
        CacheObject p = getProperty(parent).getCacheObject();
        if (p == null || p.getId() == null)
            throw new CacheException("Parent of child object of class " + mClass.getName() + " is not saved");
        return p.getId().toString();
    }

    private void saveChildTables(boolean recursive) throws CacheException {
        for (Iterator it = mClass.getAllSettableFieldsIterator(); it.hasNext();) {
            ColumnBasedField f = (ColumnBasedField) it.next();
            Object v = mStorage.getInternalCachedValue(f);
            if (f.getChildTableName() != null && v != null)
                valueToSave(f, v, recursive);
        }
    }

    /**
     * Appends the row values to write (the column count, then an item per column) to the list.
     * Child tables are written as well when the object has an id. With required only, only
     * required properties are written. Returns 0 when no value was written, 1 when some were, 2
     * when child tables wait for the row to get its id (save again once it has).
     *
     * @param batch the values are sent by the caller (in a batch)
     */
    public int save(Object values, boolean batch, boolean recursive, boolean requiredOnly) throws CacheException {
        checkOpen();
        refresh();
        boolean all = !mStorage.isReusable() || getId() == null;
        int n = mClass.getNumberOfColumnsForSet();
        Object[] row = new Object[n];
        int action = 0;
        for (Iterator it = mClass.getAllSettableFieldsIterator(); it.hasNext();) {
            ColumnBasedField f = (ColumnBasedField) it.next();
            int slot = f.getColumnIndexForSet();
            if (slot < 0 || f == mClass.getIdField() || f.isEmbedded() || (requiredOnly && !f.isRequired()))
                continue;
            if (!all && !mChanged.get(slot))
                continue;
            Object v = mStorage.getInternalCachedValue(f);
            if (v == null)
                continue;
            Object w = valueToSave(f, v, recursive);
            if (w == UNCHANGED) {
                action = 2;
            } else if (w != null && slot < n) {
                row[slot] = w;
                if (action == 0)
                    action = 1;
            }
        }
        try {
            SysListProxy.setInteger(values, n);
            for (int i = 0; i < n; i++)
                writeItem(values, row[i]);
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to write values of " + getZRef());
        }
        return action;
    }

    /** one value of a row written: see the class comment */
    static void writeItem(Object list, Object v) throws SQLException {
        if (v instanceof Dataholder)
            v = ((Dataholder) v).getObject() == null ? "" : ((Dataholder) v).getObject();
        else if ("".equals(v))
            v = "\u0000";
        if (v instanceof java.util.Date && !(v instanceof java.sql.Date || v instanceof java.sql.Time))
            v = new java.sql.Timestamp(((java.util.Date) v).getTime());
        SysListProxy.setObject(list, v);
    }

    /**
     * Marks a save done: the values given (a row read) are taken, and with clean the changes
     * forgotten. An object new to the database's cache (just created, also in a batch) enters it,
     * so that the row opens as this object.
     */
    public void afterSave(Object data, boolean clean) throws CacheException {
        Id id = getId();
        if (id != null && ldb().getProxyFromCache(mClass, id.toString()) == null)
            ldb().addToMap(this, null, mClass.getName(), id.toString());
        if (data != null)
            load(data);
        if (clean) {
            mChanged.clear();
            mState &= ~0x10;
        }
    }

    /** fills the key from this object's values */
    public void setKeyValues(CandidateKey key) throws CacheException {
        SQLColumn[] columns = key.getMetadata().getColumns();
        for (int i = 0; i < columns.length; i++) {
            Dataholder v = getProperty(mClass.getColumnBasedField(columns[i]));
            CacheObject ref = v.getCacheObject();
            key.set(i, ref != null ? String.valueOf(ref.getId()) : v.getString());
        }
    }

    public void setCachedIdToNull() throws CacheException {
        mStorage.setCachedId(Dataholder.create(null));
    }

    /* ---------------------------------  state  --------------------------------- */

    public Id getId() throws CacheException {
        Dataholder id = mStorage == null ? null : mStorage.getCachedId();
        String s = id == null ? null : id.getString();
        return s == null ? null : new Id(s);
    }

    public Oid getOid() throws CacheException {
        Id id = getId();
        return id == null ? null : new Oid(id, mClass.getName());
    }

    public boolean isInSave() {
        return inSave;
    }

    /** drops the values, to be read again from the server: now, or on next use */
    public void invalidate(boolean now) throws CacheException {
        invalidate(null, true, !now);
    }

    /**
     * Takes the row data given, or drops the values to read them again (now, or lazily on next
     * use); either way the values are to be copied to the object's POJO again. Without
     * dropChanges an object with unsaved changes is left as it is.
     */
    public void invalidate(Object data, boolean dropChanges, boolean lazy) throws CacheException {
        if (!dropChanges && !mChanged.isEmpty())
            return;
        setStateReadDirty();
        if (data != null) {
            load(data);
            return;
        }
        mStale = true;
        if (!lazy)
            refresh();
    }

    /**
     * The row was deleted: the object leaves the database's cache, so the id opens no object any
     * more; its values stay readable (the database reads its key afterwards).
     */
    public void objectDeleted() throws CacheException {
        ldb().removeFromMap(mClass.getName(), getId().toString());
    }

    public Object getPojo() {
        return mPojo;
    }

    /** the object is held in the POJO from now on */
    public void setPojo(Object pojo) throws CacheException {
        Dataholder id = mStorage.getCachedId();
        mStorage = new PojoBackedStorage(this, pojo);
        mPojo = pojo;
        if (id != null)
            mStorage.setCachedId(id);
    }

    public String toString() {
        return getZRef().toString();
    }
}
