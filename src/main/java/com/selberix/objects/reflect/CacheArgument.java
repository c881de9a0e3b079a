package com.selberix.objects.reflect;

/**
 * A formal argument of a method.
 */
public interface CacheArgument extends CacheArgumentInfo, ElementInfoHelperMethods {
    /**
     * The position among the method's by-reference arguments, from 0.
     */
    int getRefOrdinal();
}
