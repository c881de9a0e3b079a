package com.selberix.cache;

import com.selberix.classes.CharacterStream;
import com.selberix.objects.CacheException;

/**
 * Java projection of %Compiler.LG.CodeStream, a character stream holding generated code.
 */
public class CodeStream extends CharacterStream {

    private static String CACHE_CLASS_NAME = "%Compiler.LG.CodeStream";

    public CodeStream(CacheObject internal) throws CacheException {
        super(internal);
    }

    /**
     * Static, so the server class this projection maps to can be read without an instance.
     */
    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }
}
