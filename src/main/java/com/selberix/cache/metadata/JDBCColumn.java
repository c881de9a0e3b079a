package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaColumnDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.TableMetadata;

/**
 * Column of the table of a class that opens objects.
 */
public class JDBCColumn extends ColumnMetadataImpl {

    public JDBCColumn(TableMetadata table, AbstractCacheClass cls, JavaColumnDef def) throws CacheException {
        super(table, cls, null, def);
    }
}
