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
 * Java wrapper for %Dictionary.PropertyDefinition, a property definition, opened with the id
 * "Class||Property". The slots of its properties are kept in the static fields ii_<property>
 * and jj_<property>, which CacheGeneric sets.
 */
public class PropertyDefinition extends Persistent {

    private static String CACHE_CLASS_NAME = "%Dictionary.PropertyDefinition";

    private static int ii_Parameters, jj_Parameters;

    public PropertyDefinition(CacheObject obj) throws CacheException {
        super(obj);
    }

    public static RegisteredObject _open(Database db, Id id) throws CacheException {
        // db must be a SysDatabase or the cast throws. The id string is "Class||Property", for
        // example "Sample.Person||Name".
        return (RegisteredObject) ((SysDatabase) db).openCacheObject(CACHE_CLASS_NAME, id.toString()).newJavaInstance();
    }

    /**
     * The class parameters, by name.
     */
    public Map getParameters() throws CacheException {
        // Parameters of this property definition, by name. Mode 1 through both slots; the cast
        // fails if the collection is not a Map.
        return (Map) mInternal.getProperty(ii_Parameters, jj_Parameters, 1, "Parameters").getCollection();
    }
}
