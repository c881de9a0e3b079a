package com.privitec.runtime;

import com.selberix.cache.DatabaseWithReferenceMap;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Logger;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.ExtentManager;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Maps detached POJOs/entities to persistent proxies over one connection; attach, refresh, key
 * parsing and deletion all go through the detached objects manager taken from mDB.
 */
public class ProxyManager {
    static boolean ENABLE_CACHE_ASSERTIONS = false;

    protected Database mDB;
    protected Database mFullDB;
    private CachePOJOExtentManager mExtentManager;

    /**
     * An argument that is already a Persistent is returned as its own proxy, so callers may pass
     * proxies and POJOs alike.
     */
    protected Persistent findProxy(Object o, boolean createIfNecessary) throws Exception {


        if (o instanceof Persistent) {
            return (Persistent) o;
        }

        return manager().findProxy(o, createIfNecessary);
    }


	public Collection attachAll() throws Exception{
		return attachAll(manager().currentCache());
	}


    /**
     * This method will loop through all of the entities in the runtime entity cache (typically loaded from a query)
	 * and attach/sync off any changes to the database.
     */
    protected Collection attachAll(Collection entities) throws Exception {
        // Filled by each attach with every object copied so far; an entity that an earlier deep
        // attach already reached is skipped, so each is copied at most once.
        Map newlyCopiedCache = new HashMap();
        Iterator it = entities.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (!newlyCopiedCache.containsKey(obj)) {
                attachInternal(obj, true, newlyCopiedCache, true, false);
            }

        }
        // Holds the copied objects, not the input entities, so the result may contain objects
        // reached by reference that were not in the cache.
        return newlyCopiedCache.values();
    }

    /**
     * Reloads every cached POJO from the database and copies the fresh state back into it. Objects
     * deleted from the database are dropped from the cache instead of failing the whole refresh.
     */
    protected void refreshAll(boolean createIfNecessary) throws Exception {
        Collection pojos = manager().currentCache();
        Map newlyCopiedCache = new HashMap();
        Iterator it = pojos.iterator();
        while (it.hasNext()) {
            Object obj = it.next();
            if (!newlyCopiedCache.containsKey(obj)) {
                try {
                    // A proxy is always requested here, while createIfNecessary only governs the
                    // copy into the POJO.
                    Persistent o = findProxy(obj, true);
                    if (o == null) {
                        continue;
                    }
                    o._reload();
                    o.copyTo(obj, newlyCopiedCache, createIfNecessary);
                } catch (CacheException e) {
                    // 5809: the object no longer exists in the database
                    if (e.getCode() == 5809) {
                        // The POJO is no longer registered (the iteration runs over a copy).
                        manager().purge(obj);

                    } else {
                        throw e;
                    }
                }
            }
        }
    }


    /**
     * Looks up the proxy already registered for the POJO/Entity and, if
     * necessary, creates a new one. Unless the POJO/Entity is an unswizzled
     * shadow, its state is then copied into the proxy.
     * @param pojo The POJO/Entity that you wish to attach.
     * @param deep Whether referenced objects are attached as well.
     * @param createIfNeccessary Indicates whether or not to create a proxy if
     *        the entity does NOT have an associated persistent proxy. If set to
     *        false, a null will be returned when this proxy does not exist.
     * @return Returns the single object that represents this pojo, or null if it still does not exist.
     */
    protected Persistent attachInternal(Object pojo, boolean deep, boolean createIfNeccessary) throws Exception {
        return attachInternal(pojo, deep, null, createIfNeccessary, false);
    }

    /**
     * Holds the lock on mDB for the whole lookup and copy, so attaches on one connection never
     * interleave with each other's attach mode.
     */
    protected Persistent attachInternal(Object pojo, boolean deep, Map newlyCopiedCache, boolean createIfNeccessary, boolean changesOnly) throws Exception {

        Persistent returnedObj = null;
        synchronized (mDB) {
            // Attach mode is switched on before any lookup and always switched off in the finally
            // block, including on the early null return and on exceptions.
            if (mDB instanceof DatabaseWithReferenceMap) {
                ((DatabaseWithReferenceMap) mDB).setInAttachMode(true);
            }

            try {
            	
            	// See if an associated object exists.
                returnedObj = findProxy(pojo, false);

                if (returnedObj == null) {
                    if (!createIfNeccessary) {
                        return null;
                    }
                    CacheClass cc = findImplementation(pojo.getClass());
                    // A new proxy has no id yet; a failure on the copy below would report the id
                    // from this object as it stands.
                    Persistent p = (Persistent) cc.newInstance((String) null);
                    returnedObj = p;
                } 
                
            	// Checked after the proxy is found or created, so a shadow still gets a proxy and
            	// only the state copy is skipped.
            	if (ObjectFactory.isUnswizzledShadow(pojo)) {
            		// Unswizzled shadows are not copied into the proxy
            		return returnedObj;
            	}

                try {
                    Map newlyCopiedCacheCheck = returnedObj.attach(pojo, deep, changesOnly);
                    if (newlyCopiedCache != null) {
                        newlyCopiedCache.putAll(newlyCopiedCacheCheck);
                    }
                } catch (CacheException e) {
                    // CacheExceptions pass through unchanged; any other failure is wrapped with
                    // the class name and id for context.
                    throw e;
                } catch (Exception e) {
                    if (Logger.debugOn()) {
                        e.printStackTrace(Logger.out);
                    }
                    throw new CacheException(e, "Failed to copy from instance of "
                            + pojo.getClass().getName() + " with id " + returnedObj.getId());
                }

            } finally {
                if (mDB instanceof DatabaseWithReferenceMap) {
                    ((DatabaseWithReferenceMap) mDB).setInAttachMode(false);
                }
            }
        }
        return returnedObj;
    }

    public CacheClass findImplementation(Class clazz) throws ClassNotFoundException, CacheException {
        // Resolves the class the POJO was generated from, so a subclass produced by the object
        // factory maps to the same database class.
        Class originalClass = ObjectFactory.getOriginalClass(clazz);
        return manager().findImplementation(originalClass);
    }

    protected String findImplementationName(Class clazz) throws ClassNotFoundException,
                                                                 CacheException, SQLException {
        return findImplementationName(ObjectFactory.getOriginalClass(clazz).getName());
    }

    protected String findImplementationName(String implName) throws ClassNotFoundException,
                                                                      CacheException, SQLException {
        return manager().findCacheClassNameForPOJO(implName);
    }

    /**
     * A string with a colon and both braces is read as "Class:KeyName{...[value]...}". The class
     * part must match cc, and the value is taken between the first '[' and the first ']'. Anything
     * else is a bare value for the best candidate key. For example, "Person:NameIdx{[Smith]}"
     * gives key NameIdx with value "Smith".
     */
    protected static CandidateKey parseKeyString(CacheClass cc, String keyStr) throws CacheException {
        int colon = keyStr.indexOf(':');
        if (colon < 0) {
            //No key at all, assume this is only a keystring
            return createCandidateKey(cc, keyStr);
        }

        int openBrace = keyStr.indexOf('{');
        if (openBrace < 0) {
            //Again, only a keystring
            return createCandidateKey(cc, keyStr);
        }
        int closeBrace = keyStr.indexOf('}');
        if (closeBrace < 0) {
            //Again, only a keystring
            return createCandidateKey(cc, keyStr);
        }

        String className = keyStr.substring(0, colon).trim();
        if (!cc.getName().equals(className)) {
            throw new CacheException("Given key value is for class " + className +
                                     ". Must be for class " + cc.getName());
        }

        String keyName = keyStr.substring(colon + 1, openBrace).trim();
        int openSq = keyStr.indexOf('[');
        int closeSq = keyStr.indexOf(']');
        // Once the string has the class/key form, a missing bracket is an error rather than a
        // fallback to a bare value.
        if (openSq < 0 || closeSq < 0) {
            throw new CacheException("Key string: " + keyStr + " contains no value");
        }
        String keyVal = keyStr.substring(openSq + 1, closeSq);

        return cc.createKey(keyName, keyVal);
    }

    protected static CandidateKey createCandidateKey(CacheClass cc, String keyStr) throws CacheException {   
        CandidateKey ck = cc.createBestCandidateKey();
        ck.set(keyStr);
        return ck;
    }


    /**
     * Get the detached objects manager, which handles object instance caching and references between objects.
     *
     * @return  - detached objects manager
     */
    protected DetachedObjectsManager manager() {

        DetachedObjectsManager rc = ((SysDatabase) mDB).getDetachedObjectsManager();

        // Re-applied on every lookup, so a change to the static flag takes effect on the next
        // call.
        rc.enableAsertions(ENABLE_CACHE_ASSERTIONS);

        return rc;
    }

    protected CacheClass findCacheClassForPOJO(String pojoClassImpName) throws Exception {

        return manager().findCacheClassForPOJO(pojoClassImpName);
    }


    /**
     * Array ids are joined with commas before parsing. For example, {1, "A"} gives "1,A". An empty
     * array throws when element 0 is read.
     */
    protected static CandidateKey findPrimaryKey(Object id, CacheClass cc) throws CacheException {
        if (id instanceof CandidateKey) {
            return (CandidateKey) id;
        }

        if (id.getClass().isArray()) {
            int length = Array.getLength(id);
            String idString = Array.get(id, 0).toString();
            for (int i = 1; i < length; i++) {
                idString += "," + Array.get(id, i).toString();
            }
            return parseKeyString(cc, idString);
        }
        return parseKeyString(cc, id.toString());
    }

    public Database getFullDatabase() throws Exception {
        // Built once and then reused. Over a light connection, a full database is opened on the
        // same JDBC connection.
        if (mFullDB == null) {
            mFullDB = mDB;
            if (mFullDB.isLightConnection()) {
                mFullDB = CacheDatabase.getDatabase(mFullDB.createStatement().getConnection());
                // If the light connection is inside a transaction and the full one is not, one is
                // started, so work done through the full database joins the open transaction.
                if (((mDB.transactionLevel(false)) > 0) && mFullDB.transactionLevel(true) <= 0) {
                    mFullDB.transactionStart();
                }
            }

        }

        return mFullDB;
    }


    protected void deleteClassDefinition(String pojoImp) throws Exception {
        // Removed from the manager's cache first, so no cached mapping outlives the deleted class
        // definition.
        manager().removeClass(pojoImp);            
        getFullDatabase().utilities().deleteClassDefintion(pojoImp);
    }

    public ExtentManager extentManager() {
        if (mExtentManager == null) {
            mExtentManager = new CachePOJOExtentManager(this);
        }
        return mExtentManager;
    }

    public void purgeEverything() throws Exception {
        if (mDB == null) {
            throw new IllegalStateException("Object/Entity Manager is Closed.");
        }

        manager().clear();
        // Cached POJOs are cleared before the database's open objects are closed.
        mDB.closeAllObjects();
    }


    public Serializable getId(Object pojoOrId) throws Exception {
        if (pojoOrId == null)
            return null;
        return manager().getId(pojoOrId);
    }


    public void purgeFromMemory(Object pojoOrId) throws Exception {
        manager().purge(pojoOrId);
    }

    public void removeFromDatabase(Class pojoClass, Object id) throws Exception {
        if (mDB == null) {
            throw new IllegalStateException("Object Manager is Closed.");
        }
        findImplementation(pojoClass).deleteObject(PojoOperations.toId(id));

    }

    protected ClassLoader getClassLoader() {
        return ((SysDatabase) mDB).getClassLoader();
    }    


}
