/*
 * Projects the server class %Compiler.LG.CodeStreamColn onto ListOfObjects, wrapping a proxy that
 * has already been made and reporting the class name through a static getter.
 */
package com.selberix.cache;

import com.selberix.classes.ListOfObjects;
import com.selberix.objects.CacheException;

/**
 * Java projection of %Compiler.LG.CodeStreamColn, a list of CodeStream objects.
 */
public class CodeStreamColn extends ListOfObjects {

    /**
     * Generated projection classes name their server class in a static field called
     * CACHE_CLASS_NAME.
     */
    private static String CACHE_CLASS_NAME = "%Compiler.LG.CodeStreamColn";

    public CodeStreamColn(CacheObject internal) throws CacheException {
        super(internal);
    }

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }
}
