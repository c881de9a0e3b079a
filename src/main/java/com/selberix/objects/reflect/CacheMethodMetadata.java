package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * A method of a server class as metadata.
 */
public interface CacheMethodMetadata {
    /**
     * Overloads share this name; getSignature tells them apart.
     */
    String getName();

    /**
     * CacheModifier bits: 1 class method, 8 returns a value, 16 literal return.
     */
    int getModifiers();

    /**
     * The name with the argument types, which identifies the method among its overloads.
     */
    String getSignature() throws CacheException;
}
