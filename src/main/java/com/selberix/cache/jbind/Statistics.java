package com.selberix.cache.jbind;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Call statistics of a database, one StatisticObject per oref.
 */
class Statistics {

    /**
     * Integer keys in a TreeMap make print list orefs in ascending numeric order.
     */
    private final Map mObjects = new TreeMap();

    /** The statistics of the oref, made (with an unknown class) on first use. */
    synchronized StatisticObject getObject(int oref) {
        StatisticObject obj = (StatisticObject) mObjects.get(Integer.valueOf(oref));
        // An oref first seen here gets an empty class name. A later insertObject replaces the
        // entry and drops its counts.
        if (obj == null)
            obj = insertObject(oref, "");
        return obj;
    }

    synchronized StatisticObject insertObject(int oref, String className) {
        StatisticObject obj = new StatisticObject(className);
        mObjects.put(Integer.valueOf(oref), obj);
        return obj;
    }

    /**
     * Not synchronized itself; the lock is taken by print(PrintStream).
     */
    void print() {
        print(System.out);
    }

    /** One line per oref, then the totals. */
    synchronized void print(PrintStream out) {
        int cache = 0, java = 0;
        out.println("oref\tclass\tserver calls\tclient calls");
        for (Iterator it = mObjects.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            StatisticObject obj = (StatisticObject) e.getValue();
            out.println(e.getKey() + "\t" + obj.getClassName() + "\t" + obj.getCacheCalls() + "\t" + obj.getJavaCalls());
            cache += obj.getCacheCalls();
            java += obj.getJavaCalls();
        }
        out.println("total\t\t" + cache + "\t" + java);
    }
}
