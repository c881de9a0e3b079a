package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.jbind.JBindDatabase;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.SystemError;

import java.sql.SQLException;
import java.util.Collection;

/**
 * Java projection of %Library.ListOfObjects; its elements are the Java instances of the objects
 * (null for an empty slot).
 * <p>
 * Elements are read with message M3 (SysDatabase.getObjectListBuffer: oref, from, to; positions
 * from 1, to included, to below from for none). Its reply, after the request prefix handling:
 * <pre>
 * int size          the list's size
 * int n             number of elements that follow (positions from, from + 1, ...)
 * n x str           "oref@Class" of each element, "" for none
 * result section, cache section (as for every call with a request prefix)
 * </pre>
 * Listing an element adds no server reference; the client counts one for each element proxy it
 * makes. Elements are added with message M7 where the server supports it, else with Insert.
 */
public class ListOfObjects extends AbstractCacheList {

    private static String CACHE_CLASS_NAME = "%Library.ListOfObjects";

    /**
     * Off by default, so element is called with load false.
     */
    private boolean mAutoLoad = false;

    public ListOfObjects(Database db) throws CacheException {
        super(db, CACHE_CLASS_NAME);
    }

    public ListOfObjects(CacheObject proxy) throws CacheException {
        super(proxy);
    }

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }

    /** With auto load set, an element's data is read as soon as the element is. */
    public void setAutoLoad(boolean autoLoad) {
        mAutoLoad = autoLoad;
    }

    protected Object[] load(int from, int to) throws CacheException {
        SysDatabase db = (SysDatabase) getDatabase();
        Object buf = db.getObjectListBuffer(getOref(), from, to);
        Object[] res;
        try {
            int size = SysListProxy.getInteger(buf);
            res = new Object[SysListProxy.getInteger(buf) + 1];
            res[0] = Integer.valueOf(size);
            for (int i = 1; i < res.length; i++)
                res[i] = SysListProxy.getString(buf);
        } catch (SQLException e) {
            throw new SystemError(e, "Bad list data for oref " + getOref());
        }
        // Runs only after every string has been read, because the result and cache sections follow
        // the strings in the reply. It also runs before any proxy is made from those strings.
        db.processObjectBuffer(null, buf, null);
        for (int i = 1; i < res.length; i++)
            res[i] = element(db, (String) res[i], mAutoLoad);
        return res;
    }

    protected void append(Collection elements) throws CacheException {
        Database db = getDatabase();
        if (db instanceof JBindDatabase && ((JBindDatabase) db).isCollectionPutSupported())
            ((JBindDatabase) db).putObjListElements(getOref(), elements);
        else
            insertEach(elements);
    }

    protected Dataholder argument(Object element) {
        // A null element is sent as a null typed as OBJECT instead of going through
        // Dataholder.create.
        return (element == null) ? new Dataholder(Dataholder.OBJECT, null) : Dataholder.create(element);
    }

    /** The Java instance for an "oref@Class" string; null for an empty one. */
    static Object element(SysDatabase db, String ref, boolean load) throws CacheException {
        int at = (ref == null) ? -1 : ref.indexOf('@');
        if (at <= 0)
            return null;
        String cls = ref.substring(at + 1);
        // A non-numeric part before '@' throws NumberFormatException.
        CacheObject co = db.getCacheObjectUnsafe(cls, Integer.parseInt(ref.substring(0, at)));
        // The class is set on the proxy before newJavaInstance is called.
        co.setCacheClass(db.getCacheClass(cls));
        return co.newJavaInstance(load);
    }
}
