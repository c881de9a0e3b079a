/*
 * Reads the Java-side description of one property, argument or return value. JavaPropDef,
 * JavaMtdArgDef and JavaMethodDef pair it with a MetaElemDef for the server side.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

/**
 * Projection of %Compiler.LG.JavaElemDef, the Java side of a property, argument or return value.
 * The format is described on {@link JavaClassDef}.
 */
public class JavaElemDef extends LGObject {

    private static int ii_name, ii_cacheType, ii_type, ii_AccessorName, ii_JDBCType, ii_RealClass;

    public JavaElemDef(CacheObject obj) throws CacheException {
        super(obj);
    }

    public String getname() throws CacheException {
        return string(ii_name, "name");
    }

    /**
     * The pointer holds either the full definition of the type's class or only the dictionary id
     * of its name. When its getJavaClassDef is null, fall back to its getName.
     */
    public JavaClassDefPointer getcacheType() throws CacheException {
        return (JavaClassDefPointer) object(ii_cacheType, "cacheType");
    }

    public Integer gettype() throws CacheException {
        return integer(ii_type, "type");
    }

    public Integer getAccessorName() throws CacheException {
        return integer(ii_AccessorName, "AccessorName");
    }

    public int getJDBCType() throws CacheException {
        return number(ii_JDBCType, "JDBCType");
    }

    public Integer getRealClass() throws CacheException {
        return integer(ii_RealClass, "RealClass");
    }
}
