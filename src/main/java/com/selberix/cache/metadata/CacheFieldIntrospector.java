package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaColumnDef;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;

/**
 * Metadata-only implementation of a Cache field; value access is not supported.
 */
public class CacheFieldIntrospector
        extends CacheFieldMetadataImpl
        implements CacheField {

    /**
     * Cache field
     *
     * @param cc      field declaring class
     * @param mpropdef property definition as JavaPropDef
     * @throws com.selberix.objects.CacheException Cache Error
     */
    public CacheFieldIntrospector(CacheClass cc,
                                  JavaPropDef mpropdef)
            throws CacheException {
        // cc must be a CacheClassMetadataImpl or the cast throws ClassCastException.
        super((CacheClassMetadataImpl) cc, mpropdef);
    }

    /**
     * Create SQL column
     *
     * @param col field providing declaring class and dictionary class
     * @param cdef column definition
     * @throws CacheException error
     */
    protected SQLColumn createColumn(CacheFieldMetadataImpl col,
                                      JavaColumnDef cdef)
            throws CacheException {
        // Field columns belong to the field's child table, not to the declaring class's table. The
        // declaring class and dictionary class are taken from col, not from this field.
        TableMetadata tmc = getChildTableMetadata();
        return new ColumnIntrospector(tmc,
                (CacheClassMetadataImpl) col.getDeclaringCacheClass(),
                col.getDictionaryClass(),
                cdef
        );
    }

    /**
     * @throws UnsupportedOperationException always
     */
    public Object get(Object dh) throws CacheException {
        // Value access always throws, because this introspector holds metadata only and has no
        // object to read from.
        throw new UnsupportedOperationException(
                "Method get() is not implemented in class " +
                        "com.selberix.cache.metadata.CacheFieldIntrospector");
    }

    /**
     * @throws UnsupportedOperationException always
     */
    public Object get(int newtype) throws CacheException {
        throw new UnsupportedOperationException(
                "Method get() is not implemented in class " +
                        "com.selberix.cache.metadata.CacheFieldIntrospector");
    }

    /**
     * @throws UnsupportedOperationException
     */
    public void set(int arg1, Object arg2) throws CacheException {
        throw new UnsupportedOperationException(
                "Method set() is not implemented in class " +
                        "com.selberix.cache.metadata.CacheFieldIntrospector");
    }

    /**
     * @throws UnsupportedOperationException
     */
    public void set(Object arg1, Object arg2) throws CacheException {
        throw new UnsupportedOperationException(
                "Method set() is not implemented in class " +
                        "com.selberix.cache.metadata.CacheFieldIntrospector");
    }


}
