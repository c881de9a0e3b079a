package com.selberix.cache.jbind;

import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;

/**
 * A list, array or relationship loaded in read-only mode. Its Java instance is the collection
 * itself (a List, a Map or a RelationshipObject).
 */
class ReadOnlyCollectionObject extends ReadOnlyCacheObject {

    private Object mCollection;
    private String mType;

    /**
     * Passes no database and no reader to the superclass. The type is kept here as well, for
     * toOrefString.
     */
    ReadOnlyCollectionObject(Object listOrMap, String type, int oref) {
        super(null, type, oref, null);
        mCollection = listOrMap;
        mType = type;
    }

    public Object newJavaInstance() {
        return mCollection;
    }

    /**
     * Returns the same stored collection as the no-argument form. loadState has no effect, and
     * every call hands out that one instance.
     */
    public Object newJavaInstance(boolean loadState) {
        return mCollection;
    }

    public CacheClass getCacheClass() throws CacheException {
        throw new CacheException("Collection " + this + " has no class in read-only mode");
    }

    public String toOrefString() {
        return getOref() + "@" + mType;
    }
}
