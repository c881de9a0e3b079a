package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

import java.util.List;

/**
 * Projection of %Compiler.LG.JavaTableDef, the keys of the table of a class. The format is
 * described on {@link JavaClassDef}.
 */
public class JavaTableDef extends LGObject {

    private static int ii_HasPrimaryKey, ii_PrimaryKey, ii_Constraints;

    public JavaTableDef(CacheObject obj) throws CacheException {
        super(obj);
    }

    /**
     * Throws when unset rather than reading false.
     */
    public boolean getHasPrimaryKey() throws CacheException {
        return flag(ii_HasPrimaryKey, "HasPrimaryKey");
    }

    /**
     * Null when no primary key object is set; another projection type throws ClassCastException
     * here.
     */
    public JavaConstraintDef getPrimaryKey() throws CacheException {
        return (JavaConstraintDef) object(ii_PrimaryKey, "PrimaryKey");
    }

    /**
     * A raw List; the cast fails if the value comes back as a Map.
     */
    public List getConstraints() throws CacheException {
        return (List) collection(ii_Constraints, "Constraints");
    }
}
