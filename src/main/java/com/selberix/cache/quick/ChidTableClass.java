package com.selberix.cache.quick;

import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.TableMetadata;

/**
 * The class of a child table, which stores the elements of a collection property: the fields of
 * the element class over the columns of the child table. A row of it holds the row id, the
 * parent's id, the element key (the position in a list, the key in an array) and the element.
 */
class ChidTableClass extends QuickCacheClassNew {

    private final int mCollectionType;

    /**
     * @param elementClass   the class of the collection's elements
     * @param collectionType 1 array, 8 list
     */
    public ChidTableClass(LightDatabase db, QuickCacheClassNew elementClass, TableMetadata childTable,
                          int collectionType) throws CacheException {
        super(elementClass);
        mCollectionType = collectionType;
        setSQLTableMetadata(childTable);
        // initChild runs last, after the collection type and the table metadata are in place.
        initChild(db);
    }

    public boolean isArray() {
        // Any code other than 1 or 8 makes both isArray and isList false.
        return mCollectionType == 1;
    }

    public boolean isList() {
        return mCollectionType == 8;
    }

    /** the element key's position among the row's values, after the row id and the parent */
    public int getKeyColumn() throws CacheException {
        // For example, element_key at column 5 gives key position 5 - 3 = 2.
        return getSQLTableMetadata().getColumn("element_key").getNumber() - 3;
    }
}
