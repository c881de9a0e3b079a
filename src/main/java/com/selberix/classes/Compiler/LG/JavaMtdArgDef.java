/*
 * Reads one argument record of a method, one element of JavaMethodDef.getjargs. It pairs the
 * server-side MetaElemDef from getarg with the Java-side JavaElemDef from getjarg, through the
 * slot-based accessors of LGObject.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

/**
 * Projection of %Compiler.LG.JavaMtdArgDef, one argument of a method. The format is described on
 * {@link JavaClassDef}.
 */
public class JavaMtdArgDef extends LGObject {

    private static int ii_jarg, ii_arg, ii_defaultVal, ii_isByRef, ii_isDefault;

    public JavaMtdArgDef(CacheObject obj) throws CacheException {
        super(obj);
    }

    public JavaElemDef getjarg() throws CacheException {
        return (JavaElemDef) object(ii_jarg, "jarg");
    }

    public MetaElemDef getarg() throws CacheException {
        return (MetaElemDef) object(ii_arg, "arg");
    }

    /**
     * The default comes back as text whatever the argument's type, so convert it using the type
     * given by getarg or getjarg.
     */
    public String getdefaultVal() throws CacheException {
        return string(ii_defaultVal, "defaultVal");
    }

    public boolean getisByRef() throws CacheException {
        return flag(ii_isByRef, "isByRef");
    }

    public boolean getisDefault() throws CacheException {
        return flag(ii_isDefault, "isDefault");
    }
}
