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
import java.util.AbstractMap;
import java.util.Map;

/**
 * Java projection of %Library.ArrayOfDataTypes (and the %Collection arrays of data types). The
 * values are of the Java type of the element type the proxy's user data names, else as they
 * come.
 * <p>
 * Entries are read with message M2 (SysDatabase.getArrayBuffer: oref, key, from, to, as for
 * M4); the first item of its reply holds a list: int size, int n, then n x (str key, value
 * item). Entries are set with message M6 where the server supports it, else with SetAt.
 */
public class ArrayOfDataTypes extends AbstractCacheArray {

    private static String CACHE_CLASS_NAME = "%Library.ArrayOfDataTypes";

    public ArrayOfDataTypes(Database db) throws CacheException {
        super(db, CACHE_CLASS_NAME);
    }

    public ArrayOfDataTypes(CacheObject proxy) throws CacheException {
        super(proxy);
    }

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }

    protected Object[] load(String key, int from, int to) throws CacheException {
        Object buf = ((SysDatabase) getDatabase()).getArrayBuffer(getOref(), key, from, to);
        // The proxy's user data names the element type; without a known one the values stay as
        // they come.
        String type = AbstractCacheList.javaType(getProxy().getUserData());
        try {
            // The reply's order matters: size first, then n, the number of entries sent.
            int size = SysListProxy.getInteger(buf);
            // Slot 0 holds the size, then one entry per pair: with size 250 and n 100 the result
            // has 101 slots.
            Object[] res = new Object[SysListProxy.getInteger(buf) + 1];
            res[0] = Integer.valueOf(size);
            for (int i = 1; i < res.length; i++) {
                Object k = toKey(SysListProxy.getString(buf));
                // Wrapped as an ITEM so it can be converted to the element type's Java type.
                Dataholder dh = new Dataholder(Dataholder.ITEM, SysListProxy.getWrappedItem(buf));
                res[i] = new AbstractMap.SimpleEntry(k, (type == null) ? dh.getObject() : dh.getObject(type));
            }
            return res;
        } catch (SQLException e) {
            throw new SystemError(e, "Bad array data for oref " + getOref());
        }
    }

    protected void store(Map entries) throws CacheException {
        Database db = getDatabase();
        // Message M6 sets all entries in one call; only a JBindDatabase that supports it is used,
        // else one SetAt per entry.
        if (db instanceof JBindDatabase && ((JBindDatabase) db).isCollectionPutSupported())
            ((JBindDatabase) db).putArrayElements(getOref(), entries);
        else
            setEach(entries);
    }

    protected Dataholder argument(Object element) {
        // Elements are sent as plain data type values.
        return Dataholder.create(element);
    }
}
