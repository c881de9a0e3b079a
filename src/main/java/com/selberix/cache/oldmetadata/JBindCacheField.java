package com.selberix.cache.oldmetadata;

import com.selberix.cache.Dataholder;
import com.selberix.cache.jbind.JBindDatabase;
import com.selberix.classes.ObjectHandle;
import com.selberix.objects.CacheException;

/**
 * A field of a class of the old metadata on a live database: it is read like a read-only field
 * and written to the server object.
 */
public class JBindCacheField extends ReadOnlyCacheField {

    /**
     * The values as FieldIterator reads them: name, type, element type, Java type, ii, jj, kk.
     */
    public JBindCacheField(JBindDatabase db, String name, String type, String elementType,
                           String javaType, int ii, int jj, int kk) {
        super(db, name, type, elementType, javaType, ii, jj, kk);
    }

    /**
     * Sets the property of obj, an ObjectHandle; an ObjectHandle value is set as an object.
     */
    public void set(Object obj, Object value) throws CacheException {
        if (!(obj instanceof ObjectHandle))
            throw new CacheException("Can not set field value on object of type " + obj.getClass().getName());
        // Mode 1 sends the value as an object, 0 as a literal. A null value is sent with mode 0.
        int mode = value instanceof ObjectHandle ? 1 : 0;
        ((ObjectHandle) obj).getProxy().setProperty(getII(), getJJ(), getKK(), mode, getName(), Dataholder.create(value));
    }
}
