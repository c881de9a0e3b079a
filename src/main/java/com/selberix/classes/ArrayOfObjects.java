package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.jbind.JBindDatabase;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.StringHolder;
import com.selberix.objects.SystemError;

import java.sql.SQLException;
import java.util.AbstractMap;
import java.util.Map;

/**
 * Java projection of %Library.ArrayOfObjects; its values are the Java instances of the objects.
 * <p>
 * Entries are read with message M4 (SysDatabase.getObjectArrayBuffer: oref, key, from, to; see
 * AbstractCacheArray.load for their meaning). Its reply, after the request prefix handling:
 * <pre>
 * int size          the array's size
 * int n             number of entries that follow
 * n x (str key, str "oref@Class" of the element, "" for none)
 * result section, cache section
 * </pre>
 * Entries are set with message M8 where the server supports it, else with SetAt. The methods
 * with a leading '_' run the server methods Count, Find, Next, Previous, GetAt, GetNext,
 * GetPrevious, IsDefined, RemoveAt, SetAt and Clear.
 */
public class ArrayOfObjects extends AbstractCacheArray {

    /**
     * The server class this projection stands for, and the name the constructor below passes on.
     */
    private static String CACHE_CLASS_NAME = "%Library.ArrayOfObjects";

    public ArrayOfObjects(Database db) throws CacheException {
        super(db, CACHE_CLASS_NAME);
    }

    public ArrayOfObjects(CacheObject proxy) throws CacheException {
        super(proxy);
    }

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }

    /**
     * Returns the size and then one key/element entry per entry of the reply, so the result has n
     * + 1 slots for n entries.
     */
    protected Object[] load(String key, int from, int to) throws CacheException {
        SysDatabase db = (SysDatabase) getDatabase();
        Object buf = db.getObjectArrayBuffer(getOref(), key, from, to);
        Object[] res;
        try {
            // The size comes first and the entry count second; both are read, in this order,
            // before any key or element string.
            int size = SysListProxy.getInteger(buf);
            // One slot for the size plus a key and an element string per entry: n = 3 gives 7
            // slots.
            res = new Object[2 * SysListProxy.getInteger(buf) + 1];
            res[0] = Integer.valueOf(size);
            // Keys land at odd indexes and each element string at the even index right after its
            // key.
            for (int i = 1; i < res.length; i++)
                res[i] = SysListProxy.getString(buf);
        } catch (SQLException e) {
            throw new SystemError(e, "Bad array data for oref " + getOref());
        }
        // The result and cache sections follow the entries, so they are processed only after every
        // string has been read.
        db.processObjectBuffer(null, buf, null);
        // (2n + 1 + 1) / 2 = n + 1: slot 0 keeps the size, then one entry per pair; n = 3 gives 7
        // slots here and 4 entries.
        Object[] entries = new Object[(res.length + 1) / 2];
        entries[0] = res[0];
        for (int i = 1; i < entries.length; i++)
            entries[i] = new AbstractMap.SimpleEntry(toKey((String) res[2 * i - 1]),
                    ListOfObjects.element(db, (String) res[2 * i], false));
        return entries;
    }

    protected void store(Map entries) throws CacheException {
        Database db = getDatabase();
        // M8 sends all entries at once; without a JBind database that reports support, each entry
        // goes through its own SetAt.
        if (db instanceof JBindDatabase && ((JBindDatabase) db).isCollectionPutSupported())
            ((JBindDatabase) db).putObjArrayElements(getOref(), entries);
        else
            setEach(entries);
    }

    protected Dataholder argument(Object element) {
        // A null element still goes out as an OBJECT-typed argument instead of going through
        // Dataholder.create.
        return (element == null) ? new Dataholder(Dataholder.OBJECT, null) : Dataholder.create(element);
    }

    public void _clear() throws CacheException {
        getDatabase().parseStatus(run("Clear", new Dataholder[0], 0));
    }

    public Integer _count() throws CacheException {
        return run("Count", new Dataholder[0], 0).getInteger();
    }

    /** The key of the element, or null when it is not in the array. */
    public Object _find(Object value) throws CacheException {
        return key(run("Find", new Dataholder[] {argument(value)}, 0));
    }

    /** The first key, or null for an empty array. */
    public Object _first() throws CacheException {
        // An empty key asks Next for the first key.
        return _next("");
    }

    public Object _getAt(String key) throws CacheException {
        return instance(run("GetAt", new Dataholder[] {new Dataholder(key)}, 1));
    }

    /** The first element; key is set to its key. */
    public Object _getFirst(StringHolder key) throws CacheException {
        // Starting from the empty key makes GetNext return the first element.
        key.set("");
        return _getNext(key);
    }

    /** The element after key (the first for ""); key is set to its key, "" after the last. */
    public Object _getNext(StringHolder key) throws CacheException {
        return step("GetNext", key);
    }

    public Object _getPrevious(StringHolder key) throws CacheException {
        return step("GetPrevious", key);
    }

    public Boolean _isDefined(Object key) throws CacheException {
        return Boolean.valueOf(run("IsDefined", new Dataholder[] {new Dataholder(String.valueOf(key))}, 0).getBooleanValue());
    }

    /** The key after key (the first for ""), or null after the last. */
    public Object _next(Object key) throws CacheException {
        return key(run("Next", new Dataholder[] {new Dataholder(String.valueOf(key))}, 0));
    }

    public Object _previous(Object key) throws CacheException {
        return key(run("Previous", new Dataholder[] {new Dataholder(String.valueOf(key))}, 0));
    }

    /** Removes the element of the key and returns it. */
    public Object _removeAt(Object key) throws CacheException {
        return instance(run("RemoveAt", new Dataholder[] {new Dataholder(String.valueOf(key))}, 1));
    }

    public void _setAt(Object value, Object key) throws CacheException {
        getDatabase().parseStatus(run("SetAt", new Dataholder[] {argument(value), new Dataholder(String.valueOf(key))}, 0));
    }

    /**
     * returnMode 1 is passed by the methods that return an element (GetAt, RemoveAt), 0 by the
     * rest.
     */
    private Dataholder run(String method, Dataholder[] args, int returnMode) throws CacheException {
        return getProxy().runInstanceMethod(method, args, returnMode);
    }

    private Object step(String method, StringHolder key) throws CacheException {
        // Argument 1, the key, is passed by reference: res[0] is the returned element and res[1]
        // the key the server moved to.
        Dataholder[] res = getProxy().runInstanceMethod(method, new int[] {1},
                new Dataholder[] {new Dataholder(key.value)}, 1);
        key.set(res[1].getString());
        return instance(res[0]);
    }

    private Object key(Dataholder dh) {
        String s = dh.getString();
        // A null or empty reply means there is no key, which is returned as null.
        return (s == null || s.length() == 0) ? null : toKey(s);
    }

    private static Object instance(Dataholder dh) throws CacheException {
        CacheObject co = dh.getCacheObject();
        // No object in the reply gives null instead of a Java instance.
        return (co == null) ? null : co.newJavaInstance();
    }
}
