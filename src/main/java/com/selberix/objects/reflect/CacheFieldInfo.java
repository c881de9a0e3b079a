package com.selberix.objects.reflect;

/**
 * A property of a server class.
 */
public interface CacheFieldInfo extends CacheElementInfo {
}
