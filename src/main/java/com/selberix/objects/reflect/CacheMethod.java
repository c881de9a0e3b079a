package com.selberix.objects.reflect;

import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;

import java.util.Iterator;

/**
 * A method of a server class that can be run: a class method with a null object (or oref 0),
 * an instance method on an object. The values of by-reference arguments come back in the
 * argument array.
 */
public interface CacheMethod extends CacheMethodMetadata {
    /**
     * Pass null for a class method. Values of by-reference arguments are written back into args,
     * so the array is changed by the call.
     */
    Object invoke(RegisteredObject obj, Object[] args) throws CacheException, IllegalArgumentException;

    /**
     * An oref of 0 runs a class method.
     */
    Object invoke(int oref, Object[] args) throws CacheException, IllegalArgumentException;

    CacheClass getImplementationClass() throws CacheException;

    CacheClass getDeclaringClass() throws CacheException;

    /**
     * e.g. "STRING hello(STRING name, INTEGER&amp; value)".
     */
    String getDeclaration() throws CacheException;

    Class getJavaReturnType() throws CacheException;

    String getJavaReturnTypeName() throws CacheException;

    CacheArgument[] getArgumentTypes() throws CacheException;

    Iterator getArgumentIterator() throws CacheException;
}
