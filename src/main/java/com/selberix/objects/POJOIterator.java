package com.selberix.objects;

import com.selberix.cache.quick.LightDatabase;
import com.selberix.classes.CacheRootObject;

import java.sql.SQLException;
import java.util.Iterator;

/**
 * Iterates over the objects of another iterator and hands out their POJOs (detached copies,
 * or lazily loading proxies when allowed); other elements pass unchanged.
 */
public class POJOIterator implements Iterator {
    private final Iterator mObjects;
    private final boolean mAllowProxy;

    public POJOIterator(Iterator objects, boolean allowProxy) {
        mObjects = objects;
        mAllowProxy = allowProxy;
    }

    public boolean hasNext() {
        return mObjects.hasNext();
    }

    public Object next() {
        Object o = mObjects.next();
        // Only CacheRootObjects are detached; nulls and other values pass as they are.
        if (!(o instanceof CacheRootObject))
            return o;
        try {
            return ((CacheRootObject) o).detach(mAllowProxy);
        } catch (Exception e) {
            // Iterator.next can not declare checked exceptions, so the failure goes out wrapped in
            // CacheCollectionException.
            throw new CacheCollectionException(e);
        }
    }

    public void remove() {
        mObjects.remove();
    }

    /**
     * Closes the statement behind the objects, if there is one.
     */
    public void closeStatement() throws SQLException {
        // Given the underlying iterator, since that is what holds the statement.
        LightDatabase.closeStatement(mObjects);
    }
}
