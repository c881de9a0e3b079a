package com.selberix.objects.reflect;

/**
 * The metadata of a server class, without the operations on its objects.
 */
public interface CacheClassMetadata extends CacheClassInfo {
}
