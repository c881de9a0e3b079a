package com.selberix.cache.jbind;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.StreamAccessHelper;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.metadata.AbstractCacheField;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.classes.ObjectHandle;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;

import java.io.OutputStream;
import java.io.Writer;

/**
 * A property of a class under the new metadata; values are read and written through the
 * object's proxy at the property's node (getII, getJJ).
 */
public class JBindCacheField extends AbstractCacheField {

    private SysDatabase mDB;

    public JBindCacheField(SysDatabase db, CacheClass cls, JavaPropDef def) throws CacheException {
        super(cls, def);
        mDB = db;
    }

    public Object get(Object obj) throws CacheException {
        return JBindFieldHelper.get(this, mDB, obj);
    }

    /** Reads the property of the object with the given oref. */
    public Object get(int oref) throws CacheException {
        return JBindFieldHelper.getRO(this, mDB, oref);
    }

    /**
     * The proxy is looked up by the declaring class name and the oref, then set in the same way as
     * the object form.
     */
    public void set(int oref, Object value) throws CacheException {
        set(mDB.getCacheObjectUnsafe(getDeclaringCacheClass().getName(), oref), value);
    }

    /**
     * A stream takes a Reader, InputStream, String, byte[], char[] or Serializable; an object
     * property an ObjectHandle, a CacheObject or null; a collection property also a Collection or
     * a Map, whose elements replace the collection's.
     */
    public void set(Object obj, Object value) throws CacheException {
        CacheObject co = JBindFieldHelper.proxyOf(obj);
        if (isStream()) {
            StreamAccessHelper.setStreamValue(this, value, co);
        } else if (isLiteral()) {
            Dataholder dh = Dataholder.create(value);
            // The holder is rebuilt as the property's own Java type only when that type maps to a
            // positive type code. A null value keeps the holder from create.
            if (value != null && Dataholder.toIntType(getJavaTypeName()) > 0)
                dh = new Dataholder(Dataholder.toIntType(getJavaTypeName()), dh.getObject(getJavaTypeName()));
            // Literals pass 0 as the by-oref flag. Object and collection values pass 1.
            co.setProperty(getII(), getJJ(), getKK(), 0, getName(), dh);
        } else if (value == null || value instanceof ObjectHandle || value instanceof CacheObject) {
            // A null becomes an empty OBJECT holder. On a JBindCacheObject, that empty holder
            // clears a collection property instead of writing it.
            co.setProperty(getII(), getJJ(), getKK(), 1, getName(),
                    value == null ? new Dataholder(Dataholder.OBJECT, null) : Dataholder.create(value));
        } else {
            // Any other value is sent as a COLLECTION holder, which JBindCacheObject.setProperty
            // routes to setCollection.
            co.setProperty(getII(), getJJ(), getKK(), 1, getName(), new Dataholder(Dataholder.COLLECTION, value));
        }
    }

    public Writer getWriter(CacheObject obj) throws CacheException {
        // The writer belongs to the property's stream object, not to the owner. A property without
        // a stream object throws.
        return mDB.getWriter(stream(obj));
    }

    public OutputStream getBStream(CacheObject obj) throws CacheException {
        return mDB.getOutputStream(stream(obj));
    }

    /** The stream object of the property. */
    private CacheObject stream(CacheObject obj) throws CacheException {
        // The stream is read as an object property, with the by-oref flag set to 1.
        CacheObject s = obj.getProperty(getII(), getJJ(), 1, getName()).getCacheObject();
        if (s == null)
            throw new CacheException("Stream property " + getName() + " has no stream object");
        return s;
    }
}
