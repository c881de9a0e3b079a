package com.selberix.cache.metadata;

import com.selberix.cache.SysDatabase;
import com.selberix.cache.serial.SerialObjectFactory;
import com.selberix.objects.CacheException;

import java.util.List;

/**
 * Turns the name ids of a class definition into names. An id n above 0 is entry n (from 1) of
 * the class's own list, MetaClassDef.dict; an id -n is entry n of the static dictionary, which
 * only a database read through SerialObjectFactory has (the CACHE_SYS.LG_CLASSES row
 * "%Compiler.LG.StaticDictionary", a $LIST of strings). A null or 0 id has no name.
 */
class Dictionary {

    private List mDict;
    private SysDatabase mDB;
    private List mStatic;

    Dictionary(List dict, SysDatabase db) {
        mDict = dict;
        mDB = db;
    }

    String lookup(Integer id) {
        if (id == null || id.intValue() == 0)
            return null;
        int n = id.intValue();
        // The static dictionary is fetched only when a negative id is looked up.
        List names = n > 0 ? mDict : getStatic();
        n = Math.abs(n);
        if (names == null || n > names.size())
            throw new IllegalStateException("Name id " + id + " is not in the dictionary.");
        // Ids count from 1: id 3 reads index 2 of the class list, and id -3 reads index 2 of the
        // static one.
        Object name = names.get(n - 1);
        return name == null ? null : name.toString();
    }

    private List getStatic() {
        // Only a successful fetch is kept; after a failure the next lookup asks the database
        // again.
        if (mStatic == null) {
            if (!(mDB instanceof SerialObjectFactory))
                throw new IllegalStateException("No static dictionary is available here.");
            try {
                mStatic = ((SerialObjectFactory) mDB).getStaticDictionary();
            } catch (CacheException e) {
                // Rethrown unchecked so lookup needs no throws clause; only the message survives,
                // not the cause.
                throw new IllegalStateException(e.getMessage());
            }
        }
        return mStatic;
    }
}
