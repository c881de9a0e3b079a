package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheCollectionException;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.ObjectClosedException;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * A server array (keys in the server's key order) as a java.util.Map. Nothing is kept on the
 * client: entries are read from the server when asked for, and changes run the server array's
 * methods SetAt(element, key), RemoveAt(key) and Clear(), SetAt and Clear returning a %Status.
 * Keys are sent as strings and come back as strings, or as Integers when the key type is an
 * integer type. Server errors surface as CacheCollectionException.
 */
public abstract class AbstractCacheArray extends AbstractMap implements ObjectHandle {

    /** Entries read per server call while iterating. */
    protected static final int PAGE = 100;

    private RegisteredObject mRegistered;
    private String mKeyType;

    protected AbstractCacheArray(CacheObject proxy) throws CacheException {
        mRegistered = new RegisteredObject(proxy);
    }

    /** A new, empty server array of the class. */
    protected AbstractCacheArray(Database db, String cacheClassName) throws CacheException {
        this(((SysDatabase) db).newCacheObject(cacheClassName));
    }

    /**
     * Reads entries: with key "" those at positions from to to (from 1, in key order, to
     * included), else only the entry of that key (none when it is not defined).
     * @return the array's size on the server, then a Map.Entry for each entry read
     */
    protected abstract Object[] load(String key, int from, int to) throws CacheException;

    /** Sets the entries of the map in the server array. */
    protected abstract void store(Map entries) throws CacheException;

    /** The argument that stands for an element in a server call. */
    protected abstract Dataholder argument(Object element);

    public CacheRootObject getRegisteredObject() {
        return mRegistered;
    }

    public String getKeyType() {
        return mKeyType;
    }

    public void setKeyType(String keyType) {
        mKeyType = keyType;
    }

    /** A key as the server sent it, turned into a key of the key type. */
    protected Object toKey(String key) {
        String t = AbstractCacheList.javaType(mKeyType);
        // Only Integer and Long key types are converted, and a non-numeric key then throws
        // NumberFormatException; null and "" stay as they are.
        if (key != null && key.length() > 0 && ("java.lang.Integer".equals(t) || "java.lang.Long".equals(t)))
            return "java.lang.Integer".equals(t) ? (Object) Integer.valueOf(key) : Long.valueOf(key);
        return key;
    }

    public int size() {
        // Positions 1 to 0 are an empty range, so only the size comes back.
        return ((Integer) read("", 1, 0)[0]).intValue();
    }

    public Object get(Object key) {
        // A reply of length 1 holds only the size: the key is not defined. A null key is sent as
        // "null".
        Object[] res = read(String.valueOf(key), 0, 0);
        return (res.length < 2) ? null : ((Map.Entry) res[1]).getValue();
    }

    public boolean containsKey(Object key) {
        return read(String.valueOf(key), 0, 0).length > 1;
    }

    public Object put(Object key, Object value) {
        // Read first so the old value can be returned; null when the key was not defined.
        Object old = get(key);
        // SetAt takes the element first, then the key.
        call("SetAt", new Dataholder[] {argument(value), new Dataholder(String.valueOf(key))}, true);
        return old;
    }

    public void putAll(Map entries) {
        // An empty map makes no server call.
        if (entries.isEmpty())
            return;
        try {
            store(entries);
        } catch (CacheException e) {
            throw new CacheCollectionException(e);
        }
    }

    public Object remove(Object key) {
        // A key that is not defined makes no RemoveAt call and gives null.
        Object[] res = read(String.valueOf(key), 0, 0);
        if (res.length < 2)
            return null;
        // RemoveAt returns no %Status, so none is parsed.
        call("RemoveAt", new Dataholder[] {new Dataholder(String.valueOf(key))}, false);
        return ((Map.Entry) res[1]).getValue();
    }

    public void clear() {
        call("Clear", new Dataholder[0], true);
    }

    /** The entries, read a page at a time. */
    public Set entrySet() {
        return new AbstractSet() {
            public int size() {
                return AbstractCacheArray.this.size();
            }

            public Iterator iterator() {
                return new Iterator() {
                    private int mNext = 0;
                    private int mStart = 0;
                    // -1 means the size is not known yet; hasNext then reads the first page, which
                    // also gives the size.
                    private int mSize = -1;
                    // A page holding only a size means nothing is buffered; the first next refills
                    // it.
                    private Object[] mPage = new Object[] {Integer.valueOf(0)};
                    private Object mLastKey;

                    public boolean hasNext() {
                        if (mSize < 0)
                            fill();
                        return mNext < mSize;
                    }

                    public Object next() {
                        if (!hasNext())
                            throw new NoSuchElementException();
                        // The entry at position mNext sits at mPage[mNext - mStart + 1]; slot 0
                        // holds the size. With mStart 100 and mNext 105 that is mPage[6]. Past the
                        // page's end, the next page is read.
                        if (mNext - mStart + 1 >= mPage.length)
                            fill();
                        Map.Entry e = (Map.Entry) mPage[mNext++ - mStart + 1];
                        mLastKey = e.getKey();
                        return e;
                    }

                    public void remove() {
                        // Only one remove per next; the key is cleared below.
                        if (mLastKey == null)
                            throw new IllegalStateException();
                        AbstractCacheArray.this.remove(mLastKey);
                        mLastKey = null;
                        // Entries after the removed one move down a position, so the next one now
                        // sits at mNext - 1.
                        mNext--;
                        // The buffered page and size are stale after the removal; both are read
                        // again on the next call.
                        mSize = -1;
                        mPage = new Object[] {Integer.valueOf(0)};
                        mStart = mNext;
                    }

                    private void fill() {
                        mPage = read("", mNext + 1, mNext + PAGE);
                        mStart = mNext;
                        // Every page refreshes the size, so changes made on the server meanwhile
                        // are seen.
                        mSize = ((Integer) mPage[0]).intValue();
                    }
                };
            }
        };
    }

    /** Sets the entries one by one with SetAt. */
    protected void setEach(Map entries) throws CacheException {
        // One SetAt call per entry, each status parsed.
        for (Iterator it = entries.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            getDatabase().parseStatus(getProxy().runInstanceMethod("SetAt",
                    new Dataholder[] {argument(e.getValue()), new Dataholder(String.valueOf(e.getKey()))}, 0));
        }
    }

    /**
     * Map methods cannot throw CacheException, so it is wrapped in the unchecked
     * CacheCollectionException.
     */
    private Object[] read(String key, int from, int to) {
        try {
            return load(key, from, to);
        } catch (CacheException e) {
            throw new CacheCollectionException(e);
        }
    }

    private void call(String method, Dataholder[] args, boolean status) {
        try {
            Dataholder res = getProxy().runInstanceMethod(method, args, status ? 0 : 3);
            if (status)
                getDatabase().parseStatus(res);
        } catch (CacheException e) {
            throw new CacheCollectionException(e);
        }
    }

    /* ObjectHandle, through the registered object */

    public CacheObject getProxy() {
        return mRegistered.getProxy();
    }

    public int getOref() throws ObjectClosedException {
        return mRegistered.getOref();
    }

    public Object getZRef() throws CacheException {
        return mRegistered.getZRef();
    }

    public Database getDatabase() {
        return mRegistered.getDatabase();
    }

    public void _close() throws CacheException {
        mRegistered._close();
    }

    public String _className() throws CacheException {
        return mRegistered._className();
    }

    public String _className(Boolean quoted) throws CacheException {
        return mRegistered._className(quoted);
    }

    public Integer _isModified() throws CacheException {
        return mRegistered._isModified();
    }

    public void _normalizeObject() throws CacheException {
        mRegistered._normalizeObject();
    }

    public String _packageName() throws CacheException {
        return mRegistered._packageName();
    }

    public void _validateObject() throws CacheException {
        mRegistered._validateObject();
    }

    public void _validateObject(Integer force) throws CacheException {
        mRegistered._validateObject(force);
    }
}
