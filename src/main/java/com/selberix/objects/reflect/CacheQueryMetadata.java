package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * A class query as metadata.
 */
public interface CacheQueryMetadata {
    /**
     * Unlike most name getters here, this one can throw CacheException.
     */
    String getName() throws CacheException;
}
