package com.selberix.cache.jbind;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.ObjectHandle;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheField;

/**
 * Reads a property through the object's proxy: a literal as the field's Java type, any other
 * property as the Java instance of the object it refers to (null for none).
 */
public class JBindFieldHelper {

    private JBindFieldHelper() {
    }

    /**
     * The db argument is not used here. Literals are read in collection mode 0, and references in
     * mode 1.
     */
    public static Object get(CacheField field, SysDatabase db, Object obj) throws CacheException {
        CacheObject co = proxyOf(obj);
        if (field.isLiteral()) {
            Dataholder dh = co.getProperty(field.getII(), field.getJJ(), 0, field.getName());
            return (dh == null) ? null : dh.getObject(field.getJavaTypeName());
        }
        Dataholder dh = co.getProperty(field.getII(), field.getJJ(), 1, field.getName());
        CacheObject ref = (dh == null) ? null : dh.getCacheObject();
        // The referenced object's Java instance is built with its state loaded.
        return (ref == null) ? null : ref.newJavaInstance(true);
    }

    /** Reads the property of the object with the given oref. */
    public static Object getRO(CacheField field, SysDatabase db, int oref) throws CacheException {
        // The oref is looked up under the name of the class that declares the field, not under a
        // subclass name.
        return get(field, db, db.getCacheObjectUnsafe(field.getDeclaringCacheClass().getName(), oref));
    }

    /** The proxy of a Java instance (ObjectHandle) or the proxy itself. */
    static CacheObject proxyOf(Object obj) throws CacheException {
        if (obj instanceof ObjectHandle)
            return ((ObjectHandle) obj).getProxy();
        if (obj instanceof CacheObject)
            return (CacheObject) obj;
        // Null and any type other than the two above throw rather than return null.
        throw new CacheException("Can not access field on object of type "
                + (obj == null ? "null" : obj.getClass().getName()));
    }
}
