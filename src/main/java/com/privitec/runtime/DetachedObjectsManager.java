package com.privitec.runtime;

import com.selberix.cache.DetachedCacheManager;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.quick.TableBasedClass;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import com.privitec.ObjectManagerFactory;

import java.io.Serializable;
import java.sql.SQLException;

/**
 * The per-database registry of detached POJOs and their server proxies, with the object factory
 * that builds the Java side. With the system property com.privitec.profile.cache set to true the
 * registry counts its lookups and prints them when the VM exits.
 */
public class DetachedObjectsManager extends DetachedCacheManager {

    /**
     * Built on the first getObjectFactory call.
     */
    private ObjectFactory mObjectFactory;
    /**
     * Uses the codes listed on getFetchPolicy. 0 is the default.
     */
    private int mFetchPolicy = 0;
    private ObjectManagerFactory mObjectManagerFactory;

    public DetachedObjectsManager(Database db) {
        super(db);
    }

    public static DetachedObjectsManager createDetachedObjectsManager(SysDatabase db) {
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        if (!Boolean.getBoolean("com.privitec.profile.cache"))
            return new DetachedObjectsManager(db);
        ProfilingDetachedObjectManager m = new ProfilingDetachedObjectManager(db);
        // Each profiling manager registers its own hook, which writes to standard output at VM
        // exit.
        Runtime.getRuntime().addShutdownHook(m.createHook(System.out));
        return m;
    }

    /**
     * Synchronized so that concurrent first calls share one factory.
     */
    public synchronized ObjectFactory getObjectFactory() {
        if (mObjectFactory == null)
            mObjectFactory = new ObjectFactory(mDB);
        return mObjectFactory;
    }

    private ClassLoader loader() {
        // This cast assumes the database passed to the constructor is a SysDatabase.
        return ((SysDatabase) mDB).getClassLoader();
    }

    public CacheClass findImplementation(Class clazz) throws ClassNotFoundException, CacheException {
        try {
            return findCacheClassForPOJO(clazz.getName());
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to find the Cache class of " + clazz.getName());
        }
    }

    /**
     * The proxy registered for the POJO. When there is none and loadOnDemand is set, the stored
     * object is opened by the id the POJO holds, or else by its primary key, and registered;
     * null when the POJO is not stored.
     */
    public Persistent findProxy(Object pojo, boolean loadOnDemand) throws Exception {
        Persistent proxy = findProxyInMemory(pojo);
        if (proxy != null || !loadOnDemand)
            return proxy;
        CacheClass cc;
        try {
            cc = findImplementation(pojo.getClass());
        } catch (ClassNotFoundException e) {
            return null;
        }
        JalapenoHelperInterface helper = getObjectFactory().getHelper(cc, loader());
        // Only helpers with an id placeholder can read an id from the POJO. The others fall back
        // to the key lookup.
        Serializable id = helper.hasIdPlaceholder() ? helper.getPojoId(pojo) : null;
        try {
            if (id != null) {
                proxy = (Persistent) cc.openObject(PojoOperations.toId(id));
            } else {
                CandidateKey key = findPojoPrimaryKey(pojo, null);
                if (key == null)
                    return null;
                proxy = (Persistent) cc.openByKey(key);
            }
        } catch (CacheException e) {
            if (e.getCode() == 5809 || e.getCode() == 5770) // no such object, none with that key
                return null;
            // Any other server error reaches the caller.
            throw e;
        }
        // Registering lets the next findProxyInMemory call find the proxy without a server round
        // trip.
        register(proxy, pojo);
        return proxy;
    }

    /**
     * The best candidate key of the POJO's class filled from the POJO: a member value each, the
     * id of a referenced POJO, a member of an embedded POJO. Null when the class has no key other
     * than the id, or a value is missing.
     */
    public CandidateKey findPojoPrimaryKey(Object pojo, TableBasedClass cc) throws Exception {
        CacheClass cls = cc != null ? (CacheClass) cc : findImplementation(pojo.getClass());
        CandidateKeyInfo info = cls.getBestCandidateKey();
        // An id-only key gives nothing beyond the id branch of findProxy.
        if (info == null || info.isIdKey() || info.getColumns() == null)
            return null;
        SQLColumn[] columns = info.getColumns();
        CandidateKey key = new CandidateKey(info);
        for (int i = 0; i < columns.length; i++) {
            Object value = columnValue(pojo, cls, columns[i]);
            if (value == null)
                return null;
            // Every key value is stored as its toString form.
            key.set(i, value.toString());
        }
        return key;
    }

    private Object columnValue(Object pojo, CacheClass cls, SQLColumn column) throws Exception {
        if (column.isFromEmbeddedObject()) {
            // An embedded column is read from the containing value first. Nested embeddings
            // recurse, and a null container yields null.
            pojo = columnValue(pojo, cls, column.getContainingColumn());
            cls = column.getContainingClass();
            if (pojo == null)
                return null;
        }
        Object value = getObjectFactory().getHelper(cls, loader()).get(pojo, column.getField().getII());
        // A reference column holds the id of the referenced object, not the object.
        return (value != null && column.isReference()) ? getId(value) : value;
    }

    /**
     * The id of a stored object: of a proxy, of a registered POJO, or the id a POJO holds
     * itself. An Id is its own id. Null for an object that is not stored or not mapped.
     */
    public Serializable getId(Object pojoOrId) throws Exception {
        if (pojoOrId instanceof Id)
            return (Id) pojoOrId;
        if (pojoOrId instanceof Persistent)
            return ((Persistent) pojoOrId).getId();
        // A registered POJO answers from memory before any helper is asked.
        Id id = findIdInMemory(pojoOrId);
        if (id != null)
            return id;
        CacheClass cc;
        try {
            cc = findImplementation(pojoOrId.getClass());
        } catch (ClassNotFoundException e) {
            return null;
        }
        JalapenoHelperInterface helper = getObjectFactory().getHelper(cc, loader());
        return helper.hasIdPlaceholder() ? helper.getPojoId(pojoOrId) : null;
    }

    /** the fetch policy of collections: 0 default, 1 eager, 2 lazy */
    public int getFetchPolicy() {
        return mFetchPolicy;
    }

    public void setFetchPolicy(int policy) {
        mFetchPolicy = policy;
    }

    /** the factory that built the manager using this registry */
    public void setObjectManagerFactory(ObjectManagerFactory factory) {
        mObjectManagerFactory = factory;
    }
}
