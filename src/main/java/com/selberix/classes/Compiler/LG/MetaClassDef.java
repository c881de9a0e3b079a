/*
 * Reads the language-neutral header of a class definition: its name, package, superclass, class
 * type, a set of boolean flags, and the dict and queries lists. Each getter passes its slot field
 * and property name to an LGObject helper. The int and boolean getters throw on an unset value,
 * while the String getters return whatever the server holds.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

import java.util.List;

/**
 * Projection of %Compiler.LG.MetaClassDef, the language-neutral part of a class definition. The
 * format is described on {@link JavaClassDef}.
 */
public class MetaClassDef extends LGObject {

    /**
     * The double underscore in ii__package and ii__super matches the property names _package and
     * _super, which the getters pass as given.
     */
    private static int ii_name, ii__package, ii__super, ii_classType, ii_dict, ii_isAbstract,
            ii_hasDeleteId, ii_hasExistsId, ii_hasOpen, ii_hasOpenId, ii_queries;

    public MetaClassDef(CacheObject obj) throws CacheException {
        super(obj);
    }

    public String getname() throws CacheException {
        return string(ii_name, "name");
    }

    public String get_package() throws CacheException {
        return string(ii__package, "_package");
    }

    public String get_super() throws CacheException {
        return string(ii__super, "_super");
    }

    public int getclassType() throws CacheException {
        return number(ii_classType, "classType");
    }

    public List getdict() throws CacheException {
        return (List) collection(ii_dict, "dict");
    }

    public boolean getisAbstract() throws CacheException {
        return flag(ii_isAbstract, "isAbstract");
    }

    public boolean gethasDeleteId() throws CacheException {
        return flag(ii_hasDeleteId, "hasDeleteId");
    }

    public boolean gethasExistsId() throws CacheException {
        return flag(ii_hasExistsId, "hasExistsId");
    }

    public boolean gethasOpen() throws CacheException {
        return flag(ii_hasOpen, "hasOpen");
    }

    public boolean gethasOpenId() throws CacheException {
        return flag(ii_hasOpenId, "hasOpenId");
    }

    public List getqueries() throws CacheException {
        return (List) collection(ii_queries, "queries");
    }
}
