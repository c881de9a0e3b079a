/*
 * Wraps a server-side persistent object for Java callers. Instance calls go through the inherited
 * mInternal handle, while the static methods cast the Database to SysDatabase and open, test,
 * delete or re-index objects by server class name. Server methods are called by name with
 * Dataholder arguments, and the status they return is handed to the database's parseStatus. attach
 * and detach record each Java object against its persistent counterpart in the database's detached
 * objects manager. Methods with an underscore prefix forward to the plain ones or repeat their
 * calls.
 */
package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.quick.QuickPersistentObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.SList;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;

import java.util.Iterator;
import java.util.Map;

public class Persistent extends RegisteredObject {

    /**
     * Server class name used by the static open, %Delete and %BuildIndices calls;
     * getCacheClassName returns it.
     */
    private static String CACHE_CLASS_NAME = "%Library.Persistent";

    public Persistent(CacheObject o) throws CacheException {
        super(o);
    }

    /**
     * Opens the object from the Oid's data and returns the Java instance built by newJavaInstance;
     * dbc must be a SysDatabase or the cast throws ClassCastException.
     */
    public static RegisteredObject _open(Database dbc, Oid oid) throws CacheException {
        return (RegisteredObject) ((SysDatabase) dbc).openCacheObject(CACHE_CLASS_NAME, oid.getData()).newJavaInstance();
    }

    /**
     * The concurrent flag goes to newJavaInstance, not to openCacheObject, so the open itself is
     * the same as the two-argument form.
     */
    public static RegisteredObject _open(Database dbc, Oid oid, boolean concurrent) throws CacheException {
        return (RegisteredObject) ((SysDatabase) dbc).openCacheObject(CACHE_CLASS_NAME, oid.getData()).newJavaInstance(concurrent);
    }

    /**
     * Here the concurrency value goes to openCacheObject instead, and the Java instance is built
     * with no extra argument.
     */
    public static RegisteredObject _open(Database dbc, Oid oid, int concurrency) throws CacheException {
        return (RegisteredObject) ((SysDatabase) dbc).openCacheObject(CACHE_CLASS_NAME, oid.getData(), concurrency).newJavaInstance();
    }

    public Oid getOid() throws CacheException {
        return mInternal.getOid();
    }

    public Oid _oid() throws CacheException {
        return mInternal.getOid();
    }

    public Id getId() throws CacheException {
        return mInternal.getId();
    }

    public Id _id() throws CacheException {
        return mInternal.getId();
    }

    /**
     * Asks the class metadata for a key definition by name, then fills it from this object's
     * current values. A null from createKey means no such key, and is turned into a CacheException
     * that names both the key and the class.
     */
    public CandidateKey getKey(String keyName) throws CacheException {
        final CacheClass cacheClass = getCacheClass();
        CandidateKey key = cacheClass.createKey(keyName);
        if (key == null) {
            throw new CacheException("No key with name " + keyName + " is defined in class " + cacheClass.getName());
        }

        key.setFromObject(this);

        return key;
    }

    /**
     * Unlike getKey, a class with no best candidate key gives null rather than an exception.
     */
    public CandidateKey getBestCandidateKey() throws CacheException {
        CandidateKey key = getCacheClass().createBestCandidateKey();
        if (key == null) {
            return null;
        }

        key.setFromObject(this);

        return key;
    }

    /**
     * Stores only on a full connection: isLightConnection true gives save(false), false gives
     * save(true).
     */
    public int save() throws CacheException {
        return save(!getDatabase().isLightConnection() ? true : false);
    }

    /**
     * The oref is read before and after the save. If it was positive and has changed, the object
     * was closed while saving, and a SystemError shows both values: 5 before and 0 after gives
     * "Object closed before save completed: 5/0". An oref of 0 or less before the save skips the
     * check.
     */
    public int save(boolean store) throws CacheException {
        int oref = getOref();
        int v = mInternal.save(store);

        if (oref > 0 && oref != getOref()) {
            throw new SystemError("Object closed before save completed: " + oref + "/" + getOref());
        }
        return v;
    }

    public int _save() throws CacheException {
        return save();
    }

    /**
     * Gives null when the class defines no version property. Otherwise it reads that field by
     * reflection: a Long or null is returned as is, and any other Number goes through intValue, so
     * an Integer 7 becomes Long 7. A non-Number value throws ClassCastException.
     */
    public Long get__Version() throws CacheException {
        final CacheClass cacheClass = getCacheClass();
        final String versionFieldName = cacheClass.getVersionPropertyName();
        if (versionFieldName == null) {
            return null;
        }
        final Object v = cacheClass.getField(versionFieldName).get(this);

        if (v instanceof Long || v == null) {
            return (Long) v;
        } else {
            return new Long(((Number) v).intValue());
        }
    }

    public static Boolean _exists(Database db, Oid oid) throws CacheException {
        return new Boolean(exists(db, oid));
    }

    public static boolean exists(Database db, Oid oid) throws CacheException {
        return ((SysDatabase) db).existsObject(oid);
    }

    /**
     * An Oid with a null or empty class name is rebuilt from its id plus cacheClassName before the
     * existence check, so an id-only Oid can be tested against a known class. An Oid that already
     * names a class is checked unchanged.
     */
    protected static boolean exists(Database db, Oid oid, String cacheClassName) throws CacheException {
        final String cName = oid.getClassName();
        if (cName == null || cName.equals("")) {
            final Oid constructedOid = new Oid(oid.getId(), cacheClassName);
            return ((SysDatabase) db).existsObject(constructedOid);
        } else {
            return ((SysDatabase) db).existsObject(oid);
        }
    }

    public static void _delete(Database db, Oid oid) throws CacheException {
        delete(db, oid);
    }

    public static void delete(Database db, Oid oid) throws CacheException {
        ((SysDatabase) db).deleteObject(oid);
    }

    /**
     * persistent instance delete  method
     * @throws CacheException
     */
    public void delete() throws CacheException {
        mInternal.delete();
    }

    /**
     * Runs the server class method %Delete with the Oid and the concurrency value, and hands the
     * returned status to parseStatus instead of returning it.
     */
    public static void _delete(Database db, Oid oid, Integer concurrency) throws CacheException {
        final Dataholder[] params = new Dataholder[]{new Dataholder(oid), new Dataholder(concurrency)};
        Dataholder result = ((SysDatabase) db).runClassMethod(CACHE_CLASS_NAME, "%Delete", params, 0);
        db.parseStatus(result);
    }

    /**
     * The Integer and int overloads build the same single-argument call to %DowngradeConcurrency.
     */
    public void _downgradeConcurrency(Integer mode) throws CacheException {
        final Dataholder[] inargs = new Dataholder[]{new Dataholder(mode)};
        Dataholder result =  mInternal.runInstanceMethod("%DowngradeConcurrency", inargs, 0);
        getDatabase().parseStatus(result);
    }

    public void _downgradeConcurrency(int mode) throws CacheException {
        final Dataholder[] inargs = new Dataholder[]{new Dataholder(mode)};
        Dataholder result =  mInternal.runInstanceMethod("%DowngradeConcurrency", inargs, 0);
        getDatabase().parseStatus(result);
    }

    public void _upgradeConcurrency(Integer mode) throws CacheException {
        final Dataholder[] inargs = new Dataholder[]{new Dataholder(mode)};
        Dataholder result =  mInternal.runInstanceMethod("%UpgradeConcurrency", inargs, 0);
        getDatabase().parseStatus(result);
    }

    public void _upgradeConcurrency(int mode) throws CacheException {
        final Dataholder[] inargs = new Dataholder[]{new Dataholder(mode)};
        Dataholder result =  mInternal.runInstanceMethod("%UpgradeConcurrency", inargs, 0);
        getDatabase().parseStatus(result);
    }

    /**
     * A light connection has no server round trip. It casts mInternal to QuickPersistentObject and
     * calls invalidate(false), and that cast requires the light connection's object to be of that
     * type. A full connection runs %Reload with no arguments and checks its status.
     */
    public void _reload() throws CacheException {
        if(getDatabase().isLightConnection()) {
            ((QuickPersistentObject) mInternal).invalidate(false);
        }
        else {
            Dataholder[] inargs = new Dataholder[] {};
            Dataholder result = mInternal.runInstanceMethod("%Reload", inargs, 0);
            getDatabase().parseStatus(result);
        }
    }

    /**
     * With no arguments %BuildIndices covers every index; the overload below passes an SList of
     * index names.
     */
    public static void _buildIndices(Database db) throws CacheException {
        final Dataholder[] params = new Dataholder[]{};
        Dataholder result = ((SysDatabase) db).runClassMethod(CACHE_CLASS_NAME, "%BuildIndices", params, 0);
        db.parseStatus(result);
    }

    public static void _buildIndices(Database db, SList indicesList) throws CacheException {
        final Dataholder[] params = new Dataholder[]{new Dataholder(indicesList)};
        Dataholder result = ((SysDatabase) db).runClassMethod(CACHE_CLASS_NAME, "%BuildIndices", params, 0);
        db.parseStatus(result);
    }

    /**
     * Returns the server method's integer result directly; unlike the concurrency calls, no
     * parseStatus check is made.
     */
    public Integer JournalObject(Integer flag) throws CacheException {
        final Dataholder[] params = new Dataholder[]{new Dataholder(flag)};
        Dataholder result = mInternal.runInstanceMethod("JournalObject", params, 0);
        return result.getInteger();
    }

    public Integer JournalObject(Integer flag, Integer oref) throws CacheException {
        final Dataholder[] params = new Dataholder[]{new Dataholder(flag), new Dataholder(oref)};
        Dataholder result = mInternal.runInstanceMethod("JournalObject", params, 0);
        return result.getInteger();
    }

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }

    /**
     * Attaches a java object to this persistent object.
     * @param javaObject - JAVA POJO object
     * @param writeback - passed on to the inherited attach
     * @return Map of returned result
     * @throws Exception
     */
    public Map attach(Object javaObject, boolean writeback) throws Exception {
       // Attaches all properties, because requiredPropertiesOnly defaults to false.
       return attach(javaObject, writeback, false);
    }

    /**
     * Attaches a java object to this persistent object.
     * @param javaObject - JAVA POJO object
     * @param writeback - passed on to the inherited attach
     * @param requiredPropertiesOnly If true, only required properties (from system point of view) will be attached
     * @return Map of returned result
     * @throws Exception
     */
    public Map attach(Object javaObject, boolean writeback, boolean requiredPropertiesOnly) throws Exception
    {
       // Makes sure the POJO is registered exactly once, either before the attach or after it.
       boolean isRegistered =  false;

        // an object with a defined Oid is registered before attaching, otherwise afterwards
        final Oid oid = getOid();
        if (oid != null && !oid.undefined())
        {
          registerPojo(javaObject);
          isRegistered = true;
        }

       final Map attachedResult;
       // When requiredPropertiesOnly is true the writeback flag is not used, because
       // attachRequiredProperties takes only the object.
       if (requiredPropertiesOnly) {
           attachedResult = super.attachRequiredProperties(javaObject);
       } else {
           attachedResult = super.attach(javaObject, writeback);
       }

       // An object without a defined Oid is registered only now, after the attach has run.
       if (!isRegistered) {
         registerPojo(javaObject);
       }

       final SysDatabase sysDB = (SysDatabase) getDatabase();
       // Entries in the attach result map Java objects to the objects they were attached to. Only
       // entries whose value is a Persistent are registered with the detached objects manager, so
       // nested persistent objects are tracked as well; all other entries are skipped.
       for (Iterator i = attachedResult.entrySet().iterator(); i.hasNext(); ) {
         Map.Entry me = (Map.Entry) i.next();
         if(!(me.getValue() instanceof Persistent)) {
           continue;
         }
         final Object _javaObject = me.getKey();
         final Persistent _regObject = (Persistent) me.getValue();
         sysDB.getDetachedObjectsManager().register(_regObject, _javaObject);
       }

       return attachedResult;
    }

    /**
     * The POJO built by the inherited detach is registered against this object before it is
     * returned, so a later attach of the same POJO finds the pair already recorded.
     */
    public Object detach(boolean read) throws Exception
    {
       Object pojo = super.detach(read);
       registerPojo(pojo);
       return pojo;
    }

    private final void registerPojo(Object pojo) throws CacheException
    {
       SysDatabase sysDB = (SysDatabase) getDatabase();
       sysDB.getDetachedObjectsManager().register(this, pojo);
    }
}
