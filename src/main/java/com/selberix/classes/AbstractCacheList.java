package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheCollectionException;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.ObjectClosedException;
import com.selberix.objects.SList;

import java.util.AbstractList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A server list as a java.util.List. Nothing is kept on the client: elements are read from the
 * server in pages when asked for, and changes run the server list's methods (positions there
 * count from 1): SetAt(element, position), InsertAt(element, position), RemoveAt(position),
 * Clear() and Insert(element), each returning a %Status but RemoveAt. Server errors surface as
 * CacheCollectionException.
 */
public abstract class AbstractCacheList extends AbstractList implements ObjectHandle {

    /** Elements read per server call while iterating. */
    protected static final int PAGE = 100;

    private RegisteredObject mRegistered;

    protected AbstractCacheList(CacheObject proxy) throws CacheException {
        mRegistered = new RegisteredObject(proxy);
    }

    /** A new, empty server list of the class. */
    protected AbstractCacheList(Database db, String cacheClassName) throws CacheException {
        this(((SysDatabase) db).newCacheObject(cacheClassName));
    }

    /**
     * Reads the elements at positions from to to (from 1, to included).
     * @return the list's size on the server, then the elements read
     */
    protected abstract Object[] load(int from, int to) throws CacheException;

    /** Adds the elements at the end of the server list. */
    protected abstract void append(Collection elements) throws CacheException;

    /** The argument that stands for an element in a server call. */
    protected abstract Dataholder argument(Object element);

    public CacheRootObject getRegisteredObject() {
        return mRegistered;
    }

    public int size() {
        try {
            // Positions 1 to 0 are an empty range, so only the size comes back.
            return ((Integer) load(1, 0)[0]).intValue();
        } catch (CacheException e) {
            throw new CacheCollectionException(e);
        }
    }

    public Object get(int index) {
        // Checked here because position 0 or less would be sent to the server.
        if (index < 0)
            throw new IndexOutOfBoundsException("Index: " + index);
        Object[] res;
        try {
            res = load(index + 1, index + 1);
        } catch (CacheException e) {
            throw new CacheCollectionException(e);
        }
        // No element came back: the index is past the end; res[0] is the server's size.
        if (res.length < 2)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + res[0]);
        return res[1];
    }

    /** Reads the elements a page at a time. */
    public Iterator iterator() {
        return new Iterator() {
            private int mNext = 0;
            private int mStart = 0;
            // -1 means the size is not known yet; hasNext then reads the first page, which also
            // gives the size.
            private int mSize = -1;
            // A page holding only a size means nothing is buffered; the first next refills it.
            private Object[] mPage = new Object[] {Integer.valueOf(0)};

            public boolean hasNext() {
                if (mSize < 0)
                    fill();
                return mNext < mSize;
            }

            public Object next() {
                if (!hasNext())
                    throw new NoSuchElementException();
                // The element at index mNext sits at mPage[mNext - mStart + 1]; slot 0 holds the
                // size. With mStart 200 and mNext 250 that is mPage[51]. Past the page's end, the
                // next page is read.
                if (mNext - mStart + 1 >= mPage.length)
                    fill();
                return mPage[mNext++ - mStart + 1];
            }

            public void remove() {
                // Nothing has been returned yet, so there is nothing to remove.
                if (mNext == 0)
                    throw new IllegalStateException();
                // Removes the element last returned; the following elements move down one, so the
                // cursor steps back.
                AbstractCacheList.this.remove(--mNext);
                // The buffered page and size are stale after the removal; both are read again on
                // the next call.
                mSize = -1;
                mPage = new Object[] {Integer.valueOf(0)};
                mStart = mNext;
            }

            private void fill() {
                try {
                    mPage = load(mNext + 1, mNext + PAGE);
                } catch (CacheException e) {
                    throw new CacheCollectionException(e);
                }
                mStart = mNext;
                mSize = ((Integer) mPage[0]).intValue();
            }
        };
    }

    public Object set(int index, Object element) {
        // Reading first returns the old value and throws IndexOutOfBoundsException before SetAt
        // for an index past the end.
        Object old = get(index);
        call("SetAt", new Dataholder[] {argument(element), new Dataholder(index + 1)}, true);
        return old;
    }

    public void add(int index, Object element) {
        // No client-side index check; positions are shifted to count from 1.
        call("InsertAt", new Dataholder[] {argument(element), new Dataholder(index + 1)}, true);
    }

    public boolean add(Object element) {
        // Goes through append like addAll, so it always returns true.
        return addAll(Collections.singletonList(element));
    }

    public boolean addAll(Collection elements) {
        // An empty collection makes no server call and leaves the list unchanged.
        if (elements.isEmpty())
            return false;
        try {
            append(elements);
        } catch (CacheException e) {
            throw new CacheCollectionException(e);
        }
        return true;
    }

    public Object remove(int index) {
        // Reading first returns the old value and throws IndexOutOfBoundsException before RemoveAt
        // is sent.
        Object old = get(index);
        // RemoveAt returns no %Status, so none is parsed.
        call("RemoveAt", new Dataholder[] {new Dataholder(index + 1)}, false);
        return old;
    }

    public void clear() {
        call("Clear", new Dataholder[0], true);
    }

    /** Adds the elements one by one with the server method Insert. */
    protected void insertEach(Collection elements) throws CacheException {
        // One Insert call per element, each status parsed.
        for (Iterator it = elements.iterator(); it.hasNext();)
            getDatabase().parseStatus(getProxy().runInstanceMethod("Insert", new Dataholder[] {argument(it.next())}, 0));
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

    /**
     * The Java type name for the values of a server data type ("%Integer", "%Library.Date", ...);
     * null when the type is not known.
     */
    static String javaType(Object cacheType) {
        // Only a String names a type; null or anything else gives null.
        if (!(cacheType instanceof String))
            return null;
        String t = (String) cacheType;
        // Drops the package and a leading %: "%Library.Date" gives "Date", "%Integer" gives
        // "Integer". Names are matched case-sensitively.
        t = t.substring(t.lastIndexOf('.') + 1);
        if (t.startsWith("%"))
            t = t.substring(1);
        if (t.equals("Integer") || t.equals("SmallInt") || t.equals("TinyInt")) return "java.lang.Integer";
        if (t.equals("BigInt")) return "java.lang.Long";
        if (t.equals("Boolean")) return "java.lang.Boolean";
        if (t.equals("Float") || t.equals("Double")) return "java.lang.Double";
        if (t.equals("Numeric") || t.equals("Currency") || t.equals("Decimal")) return "java.math.BigDecimal";
        if (t.equals("Date")) return "java.sql.Date";
        if (t.equals("Time")) return "java.sql.Time";
        if (t.equals("TimeStamp")) return "java.sql.Timestamp";
        if (t.equals("Binary")) return "byte[]";
        if (t.equals("List")) return SList.class.getName();
        // Any other type name reads as String, so a String type name never gives null.
        return "java.lang.String";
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
