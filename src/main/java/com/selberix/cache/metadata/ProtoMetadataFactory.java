package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.objects.CacheException;

/**
 * Source of class definitions that are stored away from a Cache server.
 */
public interface ProtoMetadataFactory {

    JavaClassDef getJavaClassDef(String className) throws CacheException;

    /**
     * Finds the definition by its SQL table name, not by class name.
     */
    JavaClassDef getJavaClassDefByTable(String tableName) throws CacheException;
}
