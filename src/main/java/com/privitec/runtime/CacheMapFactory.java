/*
 * Builds Map views over persistent classes for the CacheObjectManager it is given. The class to
 * wrap is found in one of three ways: from a Java class through the manager's findImplementation,
 * from a persistent class name through the manager's database, or from an SQL table name, which
 * works only on a light connection. Each path hands the resulting CacheClass, together with the
 * same manager, to a new ObjectBackedMap. The one-argument getters pass on the flag stored at
 * construction, and every variant throws UnsupportedOperationException when that flag is true, so
 * a factory built with true fails on all of them.
 */
package com.privitec.runtime;

import com.selberix.cache.quick.LightDatabase;
import com.selberix.objects.Database;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.MapFactory;

import java.util.Map;

public class CacheMapFactory implements MapFactory {
    private CacheObjectManager mObjectManager;
    /**
     * Default passed on by the one-argument getters; false unless the two-argument constructor
     * sets it.
     */
    private boolean mAllowUndeclaredKeys;

    public CacheMapFactory(CacheObjectManager objectManager) {
        mObjectManager = objectManager;
        mAllowUndeclaredKeys = false;
    }

    public CacheMapFactory(CacheObjectManager objectManager, boolean allowUndeclaredKeys) {
        mObjectManager = objectManager;
        mAllowUndeclaredKeys = allowUndeclaredKeys;
    }

    public Map getMap(Class clazz) throws Exception {
        return getMap(clazz, mAllowUndeclaredKeys);
    }

    public Map getMap(String presistentClassName) throws Exception {
        return getMap(presistentClassName, mAllowUndeclaredKeys);

    }

    public Map getMapForTable(String sqlTableName) throws Exception {
        return getMapForTable(sqlTableName, mAllowUndeclaredKeys);
    }

    /**
     * The flag is checked before any lookup, so a true value fails fast without touching the
     * database.
     */
    public Map getMap(Class clazz, boolean allowUndeclaredKeys) throws Exception {
        if (allowUndeclaredKeys) {
            throw new UnsupportedOperationException("Flexible mape are not yet implemented");
        }
        CacheClass cc = mObjectManager.findImplementation(clazz);
        return new ObjectBackedMap(mObjectManager, cc);
    }

    public Map getMap(String presistentClassName, boolean allowUndeclaredKeys) throws Exception {
        if (allowUndeclaredKeys) {
            throw new UnsupportedOperationException("Flexible mape are not yet implemented");
        }
        // Looks the class up by name directly on the manager's database instead of through
        // findImplementation, so the argument must be the database-side persistent class name.
        CacheClass cc = mObjectManager.mDB.getCacheClass(presistentClassName);
        return new ObjectBackedMap(mObjectManager, cc);
    }

    public Map getMapForTable(String sqlTableName, boolean allowUndeclaredKeys) throws Exception {
        if (allowUndeclaredKeys) {
            throw new UnsupportedOperationException("Flexible mape are not yet implemented");
        }
        Database db = mObjectManager.mDB;
        // Table-name lookup exists only on LightDatabase, so this check guards the cast below and
        // turns a full connection into an IllegalStateException instead of a ClassCastException.
        if (!db.isLightConnection()) {
            throw new IllegalStateException("This method allowed only fro light connection");
        }

        CacheClass cc = ((LightDatabase) db).getCacheClassByTableName(sqlTableName);
        return new ObjectBackedMap(mObjectManager, cc);

    }

    /**
     * Only false is accepted; the stored flag is not written, and returning this lets calls be
     * chained.
     */
    public MapFactory setAllowUndecalredKeys(boolean allowIt) {
        if (allowIt) {
            throw new UnsupportedOperationException("Flexible mape are not yet implemented");
        }
        return this;
    }

    public boolean isAllowUndecalredKeys() {
        return mAllowUndeclaredKeys;
    }
}
