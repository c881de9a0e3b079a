package com.selberix.cache.quick;

import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;

/**
 * A row object of a class described by the new (LG) metadata: its properties are reached through
 * the fields of its class, found by property index or name.
 */
public abstract class LightPersistentObjectNew extends QuickCacheObject {

    protected LightPersistentObjectNew(TableBasedClass cls) {
        super(cls);
    }

    public abstract Dataholder getProperty(ColumnBasedField field) throws CacheException;

    /**
     * @param modified whether the value counts as a change to save
     * @param internal whether it may be written even though the property is read-only (ids,
     *                 values set by the layer itself)
     */
    public abstract void setProperty(ColumnBasedField field, Dataholder value, boolean modified, boolean internal) throws CacheException;

    /**
     * The mode argument is not used; the field is found by name together with ii and jj.
     */
    public Dataholder getProperty(int ii, int jj, int mode, String name) throws CacheException {
        return getProperty(field(name, ii, jj));
    }

    /**
     * This always writes as a modified, non-internal value; kk and mode are not used.
     */
    public void setProperty(int ii, int jj, int kk, int mode, String name, Dataholder value) throws CacheException {
        setProperty(field(name, ii, jj), value, true, false);
    }

    /**
     * This never returns null: a failed lookup throws, naming the property and the class.
     */
    private ColumnBasedField field(String name, int ii, int jj) throws CacheException {
        ColumnBasedField f = mClass.getField(name, ii, jj);
        if (f == null)
            throw new CacheException("No property " + name + " in class " + mClass.getName());
        return f;
    }
}
