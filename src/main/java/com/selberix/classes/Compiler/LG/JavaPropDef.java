/*
 * Exposes one property record of a compiled class definition through read-only getters, each of
 * which reads a single server property through the LGObject helpers, passing its slot field and
 * its name. Getters typed Integer give null for an unset value. The int and boolean getters go
 * through number, so they throw when the value is unset. Object getters build the Java projection
 * of the stored object, and list getters return the collection as the server gives it.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

import java.util.List;

/**
 * Projection of %Compiler.LG.JavaPropDef, one property of a class. The format is described on
 * {@link JavaClassDef}.
 */
public class JavaPropDef extends LGObject {

    /**
     * Each field must keep the name ii_ plus the exact property name that its getter passes,
     * because the slot is assigned by that name. Until it is assigned, a field holds the Java
     * default of 0.
     */
    private static int ii_jprop, ii_prop, ii_DeclaredType, ii_ii, ii_jj, ii_modFlag,
            ii_projectsAsChildTable, ii_calculated, ii_sqlComputed, ii_hasGet, ii_hasSet,
            ii_hasGetAsMtd, ii_hasSetAsMtd, ii_definedGet, ii_definedSet, ii_isTransient,
            ii_relationshipClassifier, ii_childTableName, ii_Getter, ii_isRequired,
            ii_AccessPolicy, ii_childTableColumns;

    public JavaPropDef(CacheObject obj) throws CacheException {
        super(obj);
    }

    /**
     * Returns null when jprop is unset. The cast holds only while the stored object's class
     * projects to JavaElemDef.
     */
    public JavaElemDef getjprop() throws CacheException {
        return (JavaElemDef) object(ii_jprop, "jprop");
    }

    public MetaElemDef getprop() throws CacheException {
        return (MetaElemDef) object(ii_prop, "prop");
    }

    public Integer getDeclaredType() throws CacheException {
        return integer(ii_DeclaredType, "DeclaredType");
    }

    public int getii() throws CacheException {
        return number(ii_ii, "ii");
    }

    public int getjj() throws CacheException {
        return number(ii_jj, "jj");
    }

    public int getmodFlag() throws CacheException {
        return number(ii_modFlag, "modFlag");
    }

    /**
     * Returns true for any nonzero stored value, such as 1 or -1. An unset value throws instead of
     * giving false.
     */
    public boolean getprojectsAsChildTable() throws CacheException {
        return flag(ii_projectsAsChildTable, "projectsAsChildTable");
    }

    public int getcalculated() throws CacheException {
        return number(ii_calculated, "calculated");
    }

    public boolean getsqlComputed() throws CacheException {
        return flag(ii_sqlComputed, "sqlComputed");
    }

    public boolean gethasGet() throws CacheException {
        return flag(ii_hasGet, "hasGet");
    }

    public boolean gethasSet() throws CacheException {
        return flag(ii_hasSet, "hasSet");
    }

    public boolean gethasGetAsMtd() throws CacheException {
        return flag(ii_hasGetAsMtd, "hasGetAsMtd");
    }

    public boolean gethasSetAsMtd() throws CacheException {
        return flag(ii_hasSetAsMtd, "hasSetAsMtd");
    }

    public int getdefinedGet() throws CacheException {
        return number(ii_definedGet, "definedGet");
    }

    public int getdefinedSet() throws CacheException {
        return number(ii_definedSet, "definedSet");
    }

    public boolean getisTransient() throws CacheException {
        return flag(ii_isTransient, "isTransient");
    }

    public int getrelationshipClassifier() throws CacheException {
        return number(ii_relationshipClassifier, "relationshipClassifier");
    }

    public String getchildTableName() throws CacheException {
        return string(ii_childTableName, "childTableName");
    }

    public String getGetter() throws CacheException {
        return string(ii_Getter, "Getter");
    }

    public boolean getisRequired() throws CacheException {
        return flag(ii_isRequired, "isRequired");
    }

    public Integer getAccessPolicy() throws CacheException {
        return integer(ii_AccessPolicy, "AccessPolicy");
    }

    /**
     * The raw List cast assumes a list value, but collection may also return a Map or a collection
     * projection, and either would fail the cast.
     */
    public List getchildTableColumns() throws CacheException {
        return (List) collection(ii_childTableColumns, "childTableColumns");
    }
}
