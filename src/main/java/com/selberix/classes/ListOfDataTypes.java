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
 * Java projection of %Library.ListOfDataTypes (and the %Collection lists of data types). The
 * values are of the Java type of the element type the proxy's user data names ("%Integer",
 * ...), else as they come.
 * <p>
 * Elements are read with message M1 (SysDatabase.getListBuffer: oref, from, to, as for M3);
 * its reply is int size, int n, then n value items (Dataholder encoding). Elements are added with
 * message M5 where the server supports it, else with Insert.
 */
public class ListOfDataTypes extends AbstractCacheList {

    private static String CACHE_CLASS_NAME = "%Library.ListOfDataTypes";

    public ListOfDataTypes(Database db) throws CacheException {
        super(db, CACHE_CLASS_NAME);
    }

    public ListOfDataTypes(CacheObject proxy) throws CacheException {
        super(proxy);
    }

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }

    /**
     * Returns the size first, then the values: for a list of 10, load(2, 4) gives {10, v2, v3,
     * v4}, and with to below from only {size}.
     */
    protected Object[] load(int from, int to) throws CacheException {
        Object buf = ((SysDatabase) getDatabase()).getListBuffer(getOref(), from, to);
        // When the user data names no Java type, values keep the type the Dataholder gives them.
        String type = javaType(getProxy().getUserData());
        try {
            // The reply is read in order, so the size must be read before the count n that sizes
            // the array.
            int size = SysListProxy.getInteger(buf);
            Object[] res = new Object[SysListProxy.getInteger(buf) + 1];
            res[0] = Integer.valueOf(size);
            for (int i = 1; i < res.length; i++) {
                Dataholder dh = new Dataholder(Dataholder.ITEM, SysListProxy.getWrappedItem(buf));
                res[i] = (type == null) ? dh.getObject() : dh.getObject(type);
            }
            return res;
        } catch (SQLException e) {
            // A malformed reply ends the load with a SystemError naming the oref.
            throw new SystemError(e, "Bad list data for oref " + getOref());
        }
    }

    protected void append(Collection elements) throws CacheException {
        Database db = getDatabase();
        // Only a JBindDatabase that reports collection put support gets the one-message path;
        // every other database inserts element by element.
        if (db instanceof JBindDatabase && ((JBindDatabase) db).isCollectionPutSupported())
            ((JBindDatabase) db).putListElements(getOref(), elements);
        else
            insertEach(elements);
    }

    protected Dataholder argument(Object element) {
        return Dataholder.create(element);
    }
}
