/*
 * Reads one method record of a class, one element of the list returned by JavaClassDef.getmethods,
 * through the slot-based accessors of LGObject. The return value is described twice: get_res gives
 * the server side and getjres gives the Java side. Each argument is a JavaMtdArgDef that pairs the
 * same two views.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

import java.util.List;

/**
 * Projection of %Compiler.LG.JavaMethodDef, one method of a class. The format is described on
 * {@link JavaClassDef}.
 */
public class JavaMethodDef extends LGObject {

    private static int ii_methodName, ii_jmethodName, ii_sqlName, ii_firstDefaultArg,
            ii_isDefinedInClass, ii_isSQLProc, ii_conflictingSignature, ii_isClassMtd,
            ii_isJavaMethod, ii_isSpecialMethod, ii_jres, ii__res, ii_jargs;

    public JavaMethodDef(CacheObject obj) throws CacheException {
        super(obj);
    }

    /**
     * methodName, jmethodName and sqlName are three separate properties, each read from its own
     * slot.
     */
    public String getmethodName() throws CacheException {
        return string(ii_methodName, "methodName");
    }

    public String getjmethodName() throws CacheException {
        return string(ii_jmethodName, "jmethodName");
    }

    public String getsqlName() throws CacheException {
        return string(ii_sqlName, "sqlName");
    }

    public int getfirstDefaultArg() throws CacheException {
        return number(ii_firstDefaultArg, "firstDefaultArg");
    }

    public boolean getisDefinedInClass() throws CacheException {
        return flag(ii_isDefinedInClass, "isDefinedInClass");
    }

    public boolean getisSQLProc() throws CacheException {
        return flag(ii_isSQLProc, "isSQLProc");
    }

    public boolean getconflictingSignature() throws CacheException {
        return flag(ii_conflictingSignature, "conflictingSignature");
    }

    public boolean getisClassMtd() throws CacheException {
        return flag(ii_isClassMtd, "isClassMtd");
    }

    public boolean getisJavaMethod() throws CacheException {
        return flag(ii_isJavaMethod, "isJavaMethod");
    }

    public boolean getisSpecialMethod() throws CacheException {
        return flag(ii_isSpecialMethod, "isSpecialMethod");
    }

    public JavaElemDef getjres() throws CacheException {
        return (JavaElemDef) object(ii_jres, "jres");
    }

    public MetaElemDef get_res() throws CacheException {
        return (MetaElemDef) object(ii__res, "_res");
    }

    /**
     * The elements are JavaMtdArgDef records, returned in a raw List, so callers cast each
     * element.
     */
    public List getjargs() throws CacheException {
        return (List) collection(ii_jargs, "jargs");
    }
}
