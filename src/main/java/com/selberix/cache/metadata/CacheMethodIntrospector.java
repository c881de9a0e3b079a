/*
 * Method metadata that only carries what the superclass builds from the method definition and
 * cannot run the method itself.
 */
package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClassMetadata;

public class CacheMethodIntrospector extends CacheMethodMetadataImpl {

    /**
     * Passes all three arguments straight to CacheMethodMetadataImpl and does no checks of its
     * own.
     */
    public CacheMethodIntrospector(CacheClassMetadata classMetadata,
                                   CacheClassMetadata returnMetadata,
                                   JavaMethodDef jmethod)
            throws CacheException {
        super(classMetadata, returnMetadata, jmethod);
    }

    /**
     * Both invoke overloads throw UnsupportedOperationException for any target object, id or
     * arguments, so this class serves only to describe methods.
     */
    public Object invoke(RegisteredObject obj,
                         Object[] args)
            throws CacheException, IllegalArgumentException {
        throw new UnsupportedOperationException("Method invoke() is not implemented in class com.selberix.cache.metadata.CacheMethodIntrospector");
    }

    public Object invoke(int oid,
                         Object[] args)
            throws CacheException, IllegalArgumentException {
        throw new UnsupportedOperationException("Method invoke() is not implemented in class com.selberix.cache.metadata.CacheMethodIntrospector");
    }
   
}
