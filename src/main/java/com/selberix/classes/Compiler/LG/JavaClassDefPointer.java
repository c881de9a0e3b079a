package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

/**
 * Projection of %Compiler.LG.JavaClassDefPointer, a reference to a class: its definition, or the
 * dictionary id of its name. The format is described on {@link JavaClassDef}.
 */
public class JavaClassDefPointer extends LGObject {

    /**
     * Slots set by CacheGeneric from the getLGMeta list; they hold 0 until then, and each
     * projection keeps its own.
     */
    private static int ii_JavaClassDef, ii_Name;

    public JavaClassDefPointer(CacheObject obj) throws CacheException {
        super(obj);
    }

    public Object getJavaClassDef() throws CacheException {
        // Null when nothing is set; otherwise whatever projection the object's class creates, so
        // the return type stays Object.
        return object(ii_JavaClassDef, "JavaClassDef");
    }

    public Integer getName() throws CacheException {
        return integer(ii_Name, "Name");
    }
}
