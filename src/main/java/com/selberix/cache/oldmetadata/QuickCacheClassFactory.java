package com.selberix.cache.oldmetadata;

import com.selberix.cache.jdbcutil.ParseUtils;
import com.selberix.cache.quick.QuickDatabase;
import com.selberix.cache.quick.TableBasedClass;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheField;

/**
 * Makes the classes and fields of the light binding for servers with the old metadata.
 */
public class QuickCacheClassFactory {

    /**
     * Holds only static factory methods, so no instances are made.
     */
    private QuickCacheClassFactory() {
    }

    public static TableBasedClass createQuickCacheClass(QuickDatabase db, String className) throws CacheException {
        return new QuickCacheClass(db, className);
    }

    /**
     * The class of the child table holding a collection of elementType.
     */
    public static TableBasedClass createQuickCacheClass(QuickDatabase db, String elementType,
                                                        String childTable, int collectionType) throws CacheException {
        return new QuickCacheClass(db, elementType, childTable, collectionType);
    }

    public static TableBasedClass createQuickCacheClassByTable(QuickDatabase db, String tableName) throws CacheException {
        // The class name is derived from the table name, and the table itself goes in the
        // child-table argument with collection type 0.
        return new QuickCacheClass(db, ParseUtils.tableName2className(tableName), tableName, 0);
    }

    /**
     * The values as FieldIterator reads them: name, type, element type, Java type, ii, jj, kk.
     */
    public static CacheField createCacheField(QuickDatabase db, String name, String type, String elementType,
                                              String javaType, int ii, int jj, int kk) {
        // Arguments are passed through in the same order, with no checks here.
        return new QuickCacheField(db, name, type, elementType, javaType, ii, jj, kk);
    }
}
