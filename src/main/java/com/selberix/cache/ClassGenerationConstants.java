package com.selberix.cache;

import com.selberix.classes.CacheRootObject;

/**
 * Constants shared by the tools that generate and recognise projection classes.
 */
public interface ClassGenerationConstants {

    /**
     * Root of every generated projection class; each one names its server class in a static
     * CACHE_CLASS_NAME field.
     */
    Class BASE_CACHE_CLASS = CacheRootObject.class;
}
