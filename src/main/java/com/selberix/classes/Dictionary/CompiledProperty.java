package com.selberix.classes.Dictionary;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Persistent;
import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;

/**
 * Java wrapper for %Dictionary.CompiledProperty, a compiled property, opened with the id
 * "Class||Property". The slots of its properties are kept in the static fields ii_<property>
 * and jj_<property>, which CacheGeneric sets.
 */
public class CompiledProperty extends Persistent {

    private static String CACHE_CLASS_NAME = "%Dictionary.CompiledProperty";

    private static int ii_ClientName, jj_ClientName;

    public CompiledProperty(CacheObject obj) throws CacheException {
        super(obj);
    }

    public static RegisteredObject _open(Database db, Id id) throws CacheException {
        // db must be a SysDatabase or the cast throws. The id string has the form
        // "Sample.Person||Name", class then property.
        return (RegisteredObject) ((SysDatabase) db).openCacheObject(CACHE_CLASS_NAME, id.toString()).newJavaInstance();
    }

    public String getClientName() throws CacheException {
        // A literal read in mode 0 through both slots ii and jj.
        return mInternal.getProperty(ii_ClientName, jj_ClientName, 0, "ClientName").getString();
    }
}
