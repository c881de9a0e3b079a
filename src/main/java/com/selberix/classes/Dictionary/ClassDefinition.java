package com.selberix.classes.Dictionary;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Persistent;
import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;

import java.util.Map;

/**
 * Java wrapper for %Dictionary.ClassDefinition, a class definition, opened with the class name
 * as id. The slots of its properties are kept in the static fields ii_<property> and
 * jj_<property>, which CacheGeneric sets.
 */
public class ClassDefinition extends Persistent {

    /**
     * The class under which the system database opens the object.
     */
    private static String CACHE_CLASS_NAME = "%Dictionary.ClassDefinition";

    private static int ii_Parameters, jj_Parameters;

    public ClassDefinition(CacheObject obj) throws CacheException {
        super(obj);
    }

    public static RegisteredObject _open(Database db, Id id) throws CacheException {
        // db must be a SysDatabase, or this cast throws ClassCastException. id.toString() is the
        // class name.
        return (RegisteredObject) ((SysDatabase) db).openCacheObject(CACHE_CLASS_NAME, id.toString()).newJavaInstance();
    }

    /**
     * The class parameters, by name.
     */
    public Map getParameters() throws CacheException {
        // Reads in mode 1 with both slots ii and jj. The cast throws ClassCastException if the
        // collection is not a Map.
        return (Map) mInternal.getProperty(ii_Parameters, jj_Parameters, 1, "Parameters").getCollection();
    }
}
