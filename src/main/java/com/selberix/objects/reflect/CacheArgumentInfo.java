package com.selberix.objects.reflect;

/**
 * A formal argument of a method or query.
 */
public interface CacheArgumentInfo extends CacheElementInfo {
}
