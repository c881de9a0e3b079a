package com.selberix.cache.quick;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A serial (embedded) object of the light layer: its values by property name. Read from a stored
 * state (SerialStorage), or from the columns of the object it is embedded in; in that case each
 * change is written through to that object.
 */
public class QuickEmbeddedObject extends QuickCacheObject {

    /**
     * Insertion order is kept, so getAllProperties lists values in the order they were put.
     */
    private final Map mValues = new LinkedHashMap();
    private QuickPersistentObject mOwner;
    private ColumnBasedField mOwnerField;

    public QuickEmbeddedObject(TableBasedClass cls) {
        super(cls);
    }

    public QuickEmbeddedObject(SerialStorage storage) throws CacheException {
        super(storage.getCacheClass());
        Iterator it = mClass.getAllSettableFieldsIterator();
        while (it != null && it.hasNext()) {
            ColumnBasedField f = (ColumnBasedField) it.next();
            Dataholder v = storage.getValue(f);
            // Null values are not kept, so they read as empty and are left out of the serial
            // state.
            if (v != null)
                mValues.put(f.getName(), v);
        }
    }

    void put(String name, Dataholder value) {
        mValues.put(name, value);
    }

    /** changes go to the property of the owner this object is embedded in */
    void bind(QuickPersistentObject owner, ColumnBasedField field) {
        mOwner = owner;
        mOwnerField = field;
    }

    /** the values, by property name */
    public Iterator getAllProperties() {
        return mValues.entrySet().iterator();
    }

    public Dataholder getProperty(int ii, int jj, int mode, String name) throws CacheException {
        Dataholder v = (Dataholder) mValues.get(name);
        // A missing property reads as an empty Dataholder, never as null.
        if (v == null)
            return Dataholder.create(null);
        // A reference is cached as its id and opened anew on each read.
        if (v.getType() == Dataholder.ID && v.getString() != null) {
            ColumnBasedField f = mClass.getField(name, ii, jj);
            return new Dataholder(((LightDatabase) getDatabase()).openCacheObject(f.getTypeName(), v.getString()));
        }
        return v;
    }

    public void setProperty(int ii, int jj, int kk, int mode, String name, Dataholder value) throws CacheException {
        mValues.put(name, value);
        // The whole object is handed to the owner, which writes each of its values to the matching
        // child column and marks it changed.
        if (mOwner != null)
            mOwner.setProperty(mOwnerField, new Dataholder(this), true, false);
    }

    /** a serial object is saved with the object holding it */
    public int save(boolean recursive) throws CacheException {
        return 0;
    }

    /** appends [state, class name] (see SerialStorage) to the list given, or to a new one */
    public Object getSerialState(Object list) throws CacheException {
        LightDatabase db = (LightDatabase) getDatabase();
        if (list == null)
            list = db.createSysList();
        Object[] state = new Object[0];
        Iterator it = mClass.getAllSettableFieldsIterator();
        while (it != null && it.hasNext()) {
            ColumnBasedField f = (ColumnBasedField) it.next();
            int i = f.getSerialStorageIndex();
            Object v = mValues.get(f.getName());
            // Properties with no storage index, or with no value, get no slot in the state.
            if (i < 0 || v == null)
                continue;
            // The state grows to the highest storage index plus one; indexes 0 and 3 set give a
            // length of 4, with 1 and 2 left null.
            if (i >= state.length) {
                Object[] grown = new Object[i + 1];
                System.arraycopy(state, 0, grown, 0, state.length);
                state = grown;
            }
            CacheObject o = ((Dataholder) v).getCacheObject();
            // A nested serial object is written as its own [state, class name] list; any other
            // value goes through valueToSave.
            state[i] = (o instanceof QuickEmbeddedObject) ? o.getSerialState(null) : valueToSave(f, v, false);
        }
        try {
            Object s = db.createSysList();
            for (int i = 0; i < state.length; i++)
                QuickPersistentObject.writeItem(s, state[i]);
            SysListProxy.setSysList(list, s);
            SysListProxy.setString(list, mClass.getName());
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to serialize object of class " + mClass.getName());
        }
        return list;
    }
}
