package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.SList;

/**
 * Base of the projections of the %Compiler.LG serial classes (the format is described on
 * {@link JavaClassDef}). A property is read by its slot and its name: an object record of a
 * read-only database keeps it under the slot, a serial image finds it by name. Each projection
 * keeps the slot of property P in its static int field ii_P, which CacheGeneric sets from the
 * getLGMeta list.
 */
abstract class LGObject extends SerialObject {

    /**
     * Subclasses need this obj-taking constructor. Each getter reads through mInternal, which
     * SerialObject sets up from obj.
     */
    LGObject(CacheObject obj) throws CacheException {
        super(obj);
    }

    /** mode 0 reads a literal, 1 an object or a collection */
    private Dataholder value(int ii, String name, int mode) throws CacheException {
        // The second slot argument is always 0 here; the Dictionary wrappers pass a jj slot in its
        // place.
        return mInternal.getProperty(ii, 0, mode, name);
    }

    String string(int ii, String name) throws CacheException {
        return value(ii, name, 0).getString();
    }

    /** null when the value is not set */
    Integer integer(int ii, String name) throws CacheException {
        return value(ii, name, 0).getInteger();
    }

    /** throws CacheNullValueException when the value is not set */
    int number(int ii, String name) throws CacheException {
        return value(ii, name, 0).getIntValue();
    }

    boolean flag(int ii, String name) throws CacheException {
        // Any nonzero value reads true. An unset value throws from number and never reads false.
        return number(ii, name) != 0;
    }

    byte[] binary(int ii, String name) throws CacheException {
        return value(ii, name, 0).getBinary();
    }

    /** a %List value, or null */
    SList slist(int ii, String name) throws CacheException {
        // Read as a literal in mode 0. Null when the list is not set; a non-list value fails the
        // SList cast.
        return (SList) value(ii, name, 0).getObject(Dataholder.LIST);
    }

    /** the projection of an object value, or null */
    Object object(int ii, String name) throws CacheException {
        CacheObject o = value(ii, name, 1).getCacheObject();
        // Null passes through without creating a projection. Otherwise the object's class decides
        // the projection type, which callers cast.
        return o == null ? null : o.newJavaInstance();
    }

    /** a list or array value: the projection of a collection object, or a List or Map */
    Object collection(int ii, String name) throws CacheException {
        // Uses mode 1 like object. Callers cast the result to List or Map and get
        // ClassCastException on a mismatch.
        return value(ii, name, 1).getCollection();
    }
}
