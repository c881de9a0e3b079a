package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaColumnDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.TableMetadata;

/**
 * Metadata-only column of a class or child table.
 */
public class ColumnIntrospector extends ColumnMetadataImpl {

    /**
     * @param dictionaryClass the class whose dictionary resolves the names, null for definingClass
     */
    public ColumnIntrospector(TableMetadata table, CacheClassMetadataImpl definingClass,
                              CacheClassMetadataImpl dictionaryClass, JavaColumnDef def) throws CacheException {
        // dictionaryClass becomes the type class; a null one is replaced by definingClass in
        // ColumnMetadataImpl.
        super(table, definingClass, dictionaryClass, def);
    }
}
