/*
 * Describes one argument of a class's method; the class and argument definition go straight to
 * CacheArgumentMetadataImpl, which reads them.
 */
package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaMtdArgDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;

/**
 * One method argument, read from its definition.
 */
public class CacheArgumentIntrospector extends CacheArgumentMetadataImpl {

    public CacheArgumentIntrospector(CacheClass cls, JavaMtdArgDef def) throws CacheException {
        super(cls, def);
    }
}
