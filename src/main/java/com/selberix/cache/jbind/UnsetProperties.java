package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.SystemError;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Property writes held on the client until the next server call, which carries them at the head
 * of its request ("set list", written by makeSetZList):
 * <pre>
 * int nObjects             number of distinct orefs written to
 * int nSets                number of writes, then for each write, in oref, ii, jj order:
 *   int oref, int ii, int jj, str propertyName, bool isObject, value (Dataholder encoding)
 * </pre>
 * The server applies the writes, in order, before it handles the request. An empty set list is
 * int 0, int 0. The queued reference-count pairs follow it (see JBindDatabase).
 */
class UnsetProperties {

    /** A pending write. */
    private static class Entry {
        int kk;
        boolean isObject;
        String name;
        Dataholder value;
    }

    /** ZObjectValueKey(oref, ii, jj) to Entry. */
    private final Map mSets = new TreeMap();

    /**
     * A write stored with the other isObject flag counts as absent.
     */
    synchronized boolean find(int oref, int ii, int jj, boolean isObject) {
        Entry e = (Entry) mSets.get(new ZObjectValueKey(oref, ii, jj));
        return e != null && e.isObject == isObject;
    }

    synchronized Dataholder getProperty(int oref, int ii, int jj, boolean isObject) throws CacheException {
        Entry e = (Entry) mSets.get(new ZObjectValueKey(oref, ii, jj));
        if (e == null || e.isObject != isObject)
            throw new SystemError("No pending value for " + new ZObjectValueKey(oref, ii, jj));
        return e.value;
    }

    /** A later write of the same property replaces the earlier one. */
    synchronized void setProperty(int oref, int ii, int jj, int kk, boolean isObject, String name, Dataholder value) {
        Entry e = new Entry();
        e.kk = kk;
        e.isObject = isObject;
        e.name = name;
        e.value = value;
        // The key leaves out kk, name and isObject, so any later write to the same oref, ii and jj
        // replaces the earlier one.
        mSets.put(new ZObjectValueKey(oref, ii, jj), e);
    }

    /**
     * Appends the set list to the request and forgets the writes.
     */
    synchronized void makeSetZList(Object reqList, CacheANTBase owner) throws CacheException {
        try {
            // Each oref is counted once. For example, writes (5,1,0), (5,2,0) and (7,1,0) give
            // nObjects 2 and nSets 3.
            Set orefs = new HashSet();
            for (Iterator it = mSets.keySet().iterator(); it.hasNext();)
                orefs.add(Integer.valueOf(((ZObjectValueKey) it.next()).getObjectReference()));
            SysListProxy.setInteger(reqList, orefs.size());
            SysListProxy.setInteger(reqList, mSets.size());
            // The TreeMap iterates in ZObjectValueKey order, and that order is the order in which
            // the server applies the writes.
            for (Iterator it = mSets.entrySet().iterator(); it.hasNext();) {
                Map.Entry me = (Map.Entry) it.next();
                Entry e = (Entry) me.getValue();
                ((ZObjectValueKey) me.getKey()).appendToSysList(reqList);
                SysListProxy.setString(reqList, e.name);
                SysListProxy.setBoolean(reqList, e.isObject);
                e.value.stuff(reqList);
            }
            // Cleared only after every write is appended. If appending fails, the writes stay
            // pending.
            mSets.clear();
        } catch (SQLException e) {
            throw new SystemError(e, "Failed to write pending properties");
        }
    }
}
