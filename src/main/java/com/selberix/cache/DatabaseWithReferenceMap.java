/*
 * Keeps the client-side registry of server objects for one database connection, keyed by the
 * integer oref the server assigns. Live objects sit in a strong map, and a discarded object moves
 * to a map of weak references; collected entries are purged through a reference queue, and
 * reinstating an object moves it back to the strong map. Lookups try the strong map first, then
 * the discarded map. Getting an object either reuses the instance found or asks the concrete
 * subclass to create one, then locks it and counts a reference. Class descriptors are cached by
 * name, SQL table name and Java class name, and delete and exists checks run server class methods.
 */
package com.selberix.cache;

import com.selberix.cache.jbind.JBindCacheObject;
import com.selberix.classes.AbstractCacheArray;
import com.selberix.classes.AbstractCacheList;
import com.selberix.classes.BinaryStream;
import com.selberix.classes.CacheRootObject;
import com.selberix.classes.CharacterStream;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.CacheOutputStream;
import com.selberix.objects.CacheReader;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.CacheServerSensitive;
import com.selberix.objects.CacheWriter;
import com.selberix.objects.DatabaseUtilities;
import com.selberix.objects.Id;
import com.selberix.objects.Logger;
import com.selberix.objects.ObjectClosedException;
import com.selberix.objects.ObjectServerInfo;
import com.selberix.objects.Oid;
import com.selberix.objects.ReferenceCountingException;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.runtime.DetachedObjectsManager;
import com.privitec.runtime.ObjectFactory;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

abstract public class DatabaseWithReferenceMap extends ExternalObjectProvider
        implements SysDatabase, CacheServerSensitive
{
    /**
     * Server class used for %Delete and for %Exists when the oid carries no class name of its own.
     */
    private static final String SYSTEM_CLASS = "%Library.Persistent";

    protected static final int TRANSACTION_START = 1;
    protected static final int TRANSACTION_COMMIT = 2;
    protected static final int TRANSACTION_ROLLBACK = 3;
    protected static final int TRANSACTION_QUERY = 4;

    /** map from oref to object **/
    private Map mObjectMap;

    /** map from oref to weak references to discarded objects **/
    private Map mDiscardedMap;

    /** map from classname to class descriptor **/
    private Map mClassMap;
    /**
     * Full SQL table name to class descriptor. addClass fills it only when the descriptor reports
     * a non-null table name.
     */
    private Map mTableToClassMap;
    /**
     * Java class name to server class name. addClass fills it only when a Java name is given.
     */
    private Map mReverseClassMap;

    /** queue of references to objects that are discarded but not deleted **/
    private ReferenceQueue mDiscardedQueue;

    /**
     * Set by close(boolean) when closing objects raises a ReferenceCountingException, so that
     * close can still finish. checkDelayedException rethrows it later.
     */
    Exception mDelayedException = null;

    /**
     * While null, getClassLoader falls back to the loader that loaded this class.
     */
    private ClassLoader mClassLoader = null;
    protected ObjectServerInfo mInfo;
    protected String mProcess;
    /**
     * Created lazily by getDetachedObjectsManager. While it is null, onServerCall does nothing and
     * both close paths skip it.
     */
    private DetachedObjectsManager mDetachedbjectsManager;
    /**
     * While true, onServerCall returns at once without touching any object.
     */
    private boolean mInAttachMode = false;
    /**
     * True from construction until the end of close(boolean). isOpen also requires the low-level
     * connection to be open.
     */
    private boolean mIsOpen;

    protected DatabaseWithReferenceMap ()
    {
        // Keys are Integer orefs. The wrappers make each single map call atomic, and compound
        // steps are guarded by the synchronized methods of this class.
        mObjectMap = Collections.synchronizedMap(new HashMap());
        mDiscardedMap = Collections.synchronizedMap(new TreeMap());
        mClassMap = Collections.synchronizedMap(new TreeMap());
        mTableToClassMap = Collections.synchronizedMap(new TreeMap());
        mReverseClassMap = Collections.synchronizedMap(new TreeMap());
        mInfo = new ObjectServerInfo();

        // Weak references made in objectDiscarded register here, so checkQueue can drop map
        // entries whose object has been garbage collected.
        mDiscardedQueue = new ReferenceQueue();
        mIsOpen = true;
    }


    //******************************************************
    // SysDatabase
    //******************************************************

    public CacheObject openCacheObject(String cls, byte[] oid)
            throws CacheException
    {
        // -1 for both concurrency and timeout is passed through unchanged; openObjectByOID decides
        // what it means.
        return openCacheObject (cls, oid, -1, -1);
    }

    public CacheObject openCacheObject(String cls, byte[] oid, int concurrency)
            throws CacheException {
        return openCacheObject (cls, oid, concurrency, -1);
    }

    public CacheObject openCacheObject(String cls, byte[] oid, int concurrency, int timeout)
            throws CacheException
    {
        // A serial class's object is rebuilt from the bytes by deserializeObject instead of being
        // opened by oid.
        if (getCacheClass(cls).isSerial()) return deserializeObject(cls, oid);
        Oid ref = new Oid(oid);
        // When the oid bytes name no class, the Oid is rebuilt from its id plus cls. For example,
        // an Oid with an empty class name and id "5" becomes new Oid("5", cls).
        if (ref.getClassName().length() == 0) {
            String id = ref.getId().toString();
            ref = new Oid(id, cls);
        }
        return openCacheObject(ref, concurrency, timeout);
    }

    public CacheObject openCacheObject (Oid oid, int concurrency, int timeout)
        throws CacheException
    {
        return openObjectByOID(oid, concurrency, timeout);
    }

    public CacheObject openCacheObject(String cls, String id)
        throws CacheException
    {
        return openCacheObject(cls, id, -1, -1);
    }

    public CacheObject openCacheObject(String cls, String id, int concurrency)
        throws CacheException
    {
        return openCacheObject(cls, id, concurrency, -1);
    }

    public CacheObject openCacheObject(String cls, String id, int concurrency, int timeout)
        throws CacheException
    {
        return openObjectByID(cls, id, concurrency, timeout);
    }

    /**
     * Unlike onGetFromServer, this counts a reference only when the object is newly created, and
     * it never sets a class descriptor. An object that is found is just locked.
     */
    public synchronized CacheObject getCacheObjectUnsafe (String cls, int oref)
            throws CacheException
    {

        // findInMap also searches the discarded map, and locks the weak reference of any entry it
        // finds there.
        CacheObject obj = findInMap(oref);

        if (obj == null) {
            obj = createCacheObjectByOref(cls, oref);
            obj.increaseReferenceCount();
        } else {
            if (Logger.getDebugReferenceCountLevel() > 1)
                Logger.out.println(mProcess + ": Oref "
                    + oref + " was found in map");
        }

        ((AbstractCacheObject)obj).lock();
        return obj;
    }


    public Dataholder runClassMethod (String cls,
                                      String method, Dataholder args[], int concurrency) throws CacheException
    {
        // Delegates to the array-returning overload with an empty int array and returns its first
        // element.
        return runClassMethod(cls, method, new int[0], args, concurrency)[0];
    }


    // recovery methods
    public synchronized void setCacheObjectReadDirty ( Oid oid) throws CacheException
    {
        // A null result means nothing was opened, so nothing is marked read-dirty.
        Persistent  persistent = (Persistent) Persistent._open(this, oid);
        if (persistent != null)
        {
            persistent.getProxy().setStateReadDirty();
        }
    }

    public CacheInputStream getInputStream (int oref) throws CacheException
    {
        // Oref 0 stands for no stream, so no proxy is created.
        if (oref == 0) {
            return null;
        }

        // getCacheObjectUnsafe finds or creates the proxy and locks it before its Java instance is
        // wrapped.
        BinaryStream strm = (BinaryStream)getCacheObjectUnsafe(BinaryStream.getCacheClassName(), oref).newJavaInstance();
        return new CacheInputStream(strm);
    }

    public CacheInputStream getInputStream (CacheObject obj) throws CacheException
    {
        if (obj == null) {
            return null;
        }
        BinaryStream strm = (BinaryStream)obj.newJavaInstance();
        return new CacheInputStream(strm);
    }


    public CacheReader getReader (int oref) throws CacheException
    {
        if (oref == 0) return null;
        // Same pattern as getInputStream, but for a character stream wrapped for reading.
        CharacterStream reader = (CharacterStream) getCacheObjectUnsafe(CharacterStream.getCacheClassName(),
                                                                        oref).newJavaInstance();
        return new CacheReader(reader);
    }

    public CacheReader getReader (CacheObject obj) throws CacheException
    {
        if (obj == null) return null;

        CharacterStream reader = (CharacterStream)obj.newJavaInstance();
        return new CacheReader(reader);
    }


    public CacheOutputStream getOutputStream (int oref) throws CacheException
    {
        if (oref == 0) {
            return null;
        }
        // The proxy is obtained exactly as in getInputStream; only the wrapper differs.
        BinaryStream strm = (BinaryStream)
                            getCacheObjectUnsafe(BinaryStream.getCacheClassName(), oref).newJavaInstance();
        return new CacheOutputStream(strm);
    }

    public CacheOutputStream getOutputStream (CacheObject obj) throws CacheException
    {
        if (obj == null) {
            return null;
        }
        BinaryStream strm = (BinaryStream)obj.newJavaInstance();
        return new CacheOutputStream(strm);
    }

    public CacheWriter getWriter (int oref) throws CacheException
    {
        if (oref == 0) return null;

        // Character-stream counterpart of getOutputStream.
        CharacterStream writer = (CharacterStream)getCacheObjectUnsafe(CharacterStream.getCacheClassName(), oref).newJavaInstance();
        return new CacheWriter(writer);
    }

    public CacheWriter getWriter (CacheObject obj) throws CacheException
    {
        if (obj == null) return null;

        CharacterStream writer = (CharacterStream)obj.newJavaInstance();
        return new CacheWriter(writer);
    }

    public DetachedObjectsManager getDetachedObjectsManager()
    {
        // The manager is created and this database registered as a server-sensitive object only on
        // the first call, while the field is still null, so later calls reuse the same instance.
        if (mDetachedbjectsManager == null) {
            mDetachedbjectsManager = DetachedObjectsManager.createDetachedObjectsManager(this);
            registerSensitiveObject(this);
        }
        return mDetachedbjectsManager;
    }


    //******************************************************
    // Other public methods
    //******************************************************

    // Closes discarded objects. Unless ignoreLocks is set, locked references and
    // locked objects are skipped and stay in the discarded map.
    protected synchronized void closeDiscardedObjects (boolean ignoreLocks) throws CacheException
    {
        if (Logger.getDebugReferenceCountLevel() > 0) {
            Logger.out.println(mProcess + ": Clearing weak references.");
        }
        // Draining the queue first removes entries for collected objects before the loop walks the
        // map.
        checkQueue();

        Iterator it = mDiscardedMap.values().iterator();

        while (it.hasNext()) {
            WeakReferenceToOref weak = (WeakReferenceToOref) it.next();
            // Weak references locked by a lookup or by objectDiscarded stay registered unless
            // every lock is being ignored.
            if (ignoreLocks == false && weak.isLocked()) continue;  // don't close all locked, skip otherwise

            Object obj = weak.get();
            // A collected referent has nothing to close. When ignoreLocks is false its entry
            // stays, because remove is never reached.
            if (obj == null) continue;

            AbstractCacheObject cacheObj = (AbstractCacheObject)obj;
            if (ignoreLocks == false && cacheObj.isLocked()) continue;   // don't close all locked, skip otherwise

            // Locking the object keeps a concurrent user from seeing it half-closed. The isClosed
            // check stops a second close when the object was closed elsewhere.
            synchronized (cacheObj) {
                if (! cacheObj.isClosed()) {
                    cacheObj.close();
                    cacheObj.setOrefClosed();
                }
            }
            // Clearing drops the reference before the entry leaves the map, so the object can no
            // longer be reached through it.
            weak.clear();
            // Entries are removed one by one only in the selective pass. In the full pass every
            // entry is visited and the map is emptied once after the loop.
            if (ignoreLocks == false) {
                it.remove();
            }
        }
        if (ignoreLocks == true) {
            mDiscardedMap.clear();
        }
    }

    public synchronized void closeAllObjects() throws CacheException
    {
        // Detached objects are cleared before their backing proxies are closed.
        if (mDetachedbjectsManager != null) mDetachedbjectsManager.clear();
        if (Logger.getDebugReferenceCountLevel() > 0)
        {
            Logger.out.println(mProcess + ": Clearing strong references.");
        }

        // The loop, and the clear after it, run while holding this database's lock.
        for (Iterator i = mObjectMap.values().iterator(); i.hasNext();) {
            //note: values are AbstractCacheObject
            AbstractCacheObject obj = (AbstractCacheObject) i.next();
            synchronized(obj) {
                if (! obj.isClosed()) {
                    obj.close();
                    // Only strong-map objects get the CLOSED event; discarded objects are closed
                    // without one.
                    obj.sendEvent(CacheEvent.CLOSED);
                    obj.setOrefClosed();
                }
            }
        }
        mObjectMap.clear();
        // Discarded objects are closed regardless of their locks, and then the discarded map is
        // emptied.
        closeDiscardedObjects(true);
        if (Logger.getDebugReferenceCountLevel() > 0)
        {
            Logger.out.println(mProcess + ": Done clearing references.");
        }
    }


    public boolean isOpen()
    {
        try {
            // An exception from the connection check is treated as closed.
            return (mIsOpen == true && isLowLevelConnectionClosed() == false);
        } catch (CacheException e) {
            return false;
        }
    }


    //******************************************************
    // Utility methods
    //******************************************************

    public boolean equals(Object o)
    {
        if (o == null) return false;
        // Equal only for the same concrete class with the same process number and the same
        // connection string.
        if (!(this.getClass().equals(o.getClass()))) return false;
        try {
            return mProcess.equals(((SysDatabase)o).getProcessNumber()) &&
                    getConnectionString().equals(((SysDatabase)o).getConnectionString());
        } catch (ClassCastException cce) {
            return false;
        }
    }


    //******************************************************
    // Referenced counting
    //
    // There are two maps - strong references for objects map
    // and weak references for discarded and not yet deleted objects
    //******************************************************

    public synchronized void closeObject (int oref) throws CacheException
    {
        // Closes the object whatever its reference count, looking in both the strong and the
        // discarded maps.
        findInMap(oref).forceClose();
    }


    /** Explicit reference counting method that is to be called when
     *  an object is no longer used.
     *  This method removes one reference from the counter of
     *  the object in the map (if there is N references to the object
     *  in the map, then it will have N-1 references after the call.)
     *  @param obj Object that is no longer used.
     */
    public synchronized void releaseObject(Object obj) throws CacheException
    {
        // Each wrapper type releases through the object it is registered under. For example, an
        // object held three times is held twice after one call.
        if (obj instanceof CacheRootObject) {
            ((CacheRootObject)obj).release();
        } else if (obj instanceof AbstractCacheList) {
            ((AbstractCacheList)obj).getRegisteredObject().release();
        } else if (obj instanceof AbstractCacheArray) {
            ((AbstractCacheArray)obj).getRegisteredObject().release();
        } else if (obj instanceof ObjectHandle) {
            CacheObject coh = ((ObjectHandle)obj).getProxy();
            // A handle with no proxy has already been released, which is reported as an error. A
            // proxy that is closed is ignored.
            if (coh == null) throw new ObjectClosedException(null, "Object has been already released");
            if (coh.isClosed()) return;
            ((AbstractCacheObject)coh).decreaseCount();
        } else if (!(obj instanceof Oid)) {             // for Oid this is fine
            throw new CacheException("Release is not defined for " + obj.getClass().getName());
        }
    }

    /** Closes all active objects in the system. Unless forceClose is set,
     *  fails if there are still active objects in the map.
     *  @return Map returned by forceClose().
     */
    public Map close(boolean forceClose)
            throws CacheException
    {
        // Without forceClose, any object still in the strong map stops the close before anything
        // is touched.
        if (isEmpty() == false && forceClose == false)
            throw new CacheServerException("Objects still active: " + mapSize());

        // The detached-object manager is closed before the objects are closed.
        if (mDetachedbjectsManager != null) mDetachedbjectsManager.close();

        try {
            // A reference-count error is stored rather than thrown, so forceClose still runs and
            // the database is still marked closed.
            closeAllObjects(false);
        } catch (ReferenceCountingException e) {
            mDelayedException = e;
        }

        Map res = forceClose();
        // Marked closed only after forceClose returns. If forceClose throws, isOpen can still
        // report true.
        mIsOpen = false;
        return res;
    }

    public Map close() throws CacheException
    {
        return close(true);
    }

    public void checkDelayedException() throws Exception
    {
        if (mDelayedException != null) {
            throw mDelayedException;
        }
    }


    public int getNumberOfOpenObjects ()
    {
        return mObjectMap.size();
    }

    public ObjectServerInfo getServerInfo()
    {
        try {
            // Returns a clone rather than the stored instance. The clone failure that cannot be
            // expected is turned into IllegalStateException below.
            return (ObjectServerInfo)mInfo.clone();
        } catch (CloneNotSupportedException cnse) {
        }
        throw new IllegalStateException("Unexpected error");
    }

    public boolean isInMap(int oref) {
        Integer key = new Integer(oref);
        // True for a discarded oref too, even one whose object was collected but whose entry
        // checkQueue has not yet purged.
        return (mObjectMap.containsKey(key) || mDiscardedMap.containsKey(key));
    }

    public boolean isObjectAlive(int oref)
    {
        Integer key = new Integer(oref);
        // Only strong-map entries count as alive; discarded ones do not.
        return mObjectMap.containsKey(key);
    }


    public boolean ensureInMap (int oref, String cacheClassName) throws CacheException
    {
        // the following method counts reference automatically
        AbstractCacheObject obj = (AbstractCacheObject)onGetFromServer(oref, cacheClassName).getMe();
        if (obj == null) {
            return false;
        }

        obj.increaseCount();
        if (Logger.getDebugReferenceCountLevel() > 1) {
            Logger.out.println(mProcess + ": Oref " + oref + " was locked in map");
            // At higher debug levels this also asserts the object is not closed. The flag differs
            // from the one releaseEnsuredFromMap passes.
            obj.assertNotClosed(true);
        }
        return true;
    }

    public void releaseEnsuredFromMap(int oref) throws CacheException
    {
        if (Logger.getDebugReferenceCountLevel() > 1) {
            Logger.out.println(mProcess + ": Oref "
                               + oref + " was unlocked in map");
            AbstractCacheObject obj = findInMap(oref);
            if (obj != null) {
                obj.assertNotClosed(false);
            } else {
                Logger.out.println(mProcess + ": Attempt to release non-existing "
                    + " object (probably forcibly closed) " + oref);
            }
        }
        releaseFromMap(oref);
    }

    public void releaseFromMap(int oref) throws CacheException
    {
        // An oref in neither map, for example one already force-closed, is ignored and only
        // logged.
        AbstractCacheObject obj = findInMap(oref);
        if (obj == null)
        {
            if (Logger.getDebugReferenceCountLevel() > 0) {
                Logger.out.println(mProcess + ": Attempt to release non-existing "
                    + " object (probably forcibly closed) " + oref);
            }
            return;
        }
        obj.decreaseCount();
        if (Logger.getDebugReferenceCountLevel() > 1) {
            Logger.out.println(mProcess + ": Oref "
                               + oref + " was released from map");
        }
    }

    public void addClass (com.selberix.objects.reflect.CacheClass ccls, String javaClsName)
            throws CacheException {
        // A later call with the same name, table or Java name replaces the earlier entry.
        // removeClass and closeAllClasses touch only this name map.
        mClassMap.put(ccls.getName(), ccls);
        String tableName = ccls.getFullSQLTableName();
        if (tableName != null) {
            mTableToClassMap.put(tableName, ccls);
        }
        if (javaClsName != null) {
            mReverseClassMap.put(javaClsName, ccls.getName());
        }
    }

    public void removeClass (com.selberix.objects.reflect.CacheClass ccls) {
        mClassMap.remove(ccls.getName());
    }

    public void removeClass (String name) {
        mClassMap.remove(name);
    }

    public void closeAllClasses() {
        mClassMap.clear();
    }

    public com.selberix.objects.reflect.CacheClass getCacheClassIfLoaded (String name)
            throws CacheException {
        // Returning early matters because the TreeMap would throw on a null key.
        if (name == null) return null;
        return (com.selberix.objects.reflect.CacheClass)mClassMap.get(name);
    }

    public com.selberix.objects.reflect.CacheClass getCacheClassIfLoadedByTable (String name)
            throws CacheException {
        if (name == null) return null;
        return (com.selberix.objects.reflect.CacheClass)mTableToClassMap.get(name);
    }

    /**
     * Returns null when no class was registered under that Java name.
     */
    public String getCacheClassName (String name) throws CacheException
    {
        return (String)mReverseClassMap.get(name);
    }


    public ClassLoader getClassLoader()
    {
        if (mClassLoader != null) return mClassLoader;
        return getClass().getClassLoader();
    }

    public void setClassLoader(ClassLoader loader)
    {
        // The class cache is dropped only when the loader really changes and the thread's context
        // loader differs from the current one. For example: current null, context L1, new L2
        // clears it; current L1, context L1, new L2 keeps it.
        if (Thread.currentThread().getContextClassLoader() != mClassLoader && mClassLoader != loader)
        {
            mClassMap.clear();
        }
        mClassLoader = loader;
    }

    public DatabaseUtilities utilities() {
        return new DatabaseUtilities(this);
    }

    //**************************************
    // Delete object methods
    //**************************************

    public void deleteObject(Oid oid) throws CacheException {
        // A timeout of -1 is passed as-is, as the open overloads do. parseStatus interprets the
        // status the server returns.
        parseStatus(deleteObjectByOID(oid.getData(), -1));
    }

    public void deleteObject(Oid oid, int timeout) throws CacheException {
        parseStatus(deleteObjectByOID(oid.getData(), timeout));
    }

    public void deleteObject(String cacheName, Id id) throws CacheException {
        // Deleting by id runs %DeleteId on the named class, with the id in string form.
        parseStatus(runClassMethod(
                cacheName, "%DeleteId", new Dataholder[] {new Dataholder(id.toString())}, 0));
    }

    public void deleteObject(String cacheName, Id id, int timeout) throws CacheException {
        parseStatus(runClassMethod(
                cacheName, "%DeleteId", new Dataholder[] {new Dataholder(id.toString()),
                                                          new Dataholder(timeout)}, 0));
    }

    public boolean existsObject(Oid oid) throws CacheException {
        Dataholder[] args = new Dataholder[]{new Dataholder(oid)};
        String cacheClassName = oid.getClassName();
        // An empty or null class name falls back to the generic persistent class, so %Exists still
        // has a class to run on.
        if (cacheClassName == null || cacheClassName.length() == 0) {
            cacheClassName = SYSTEM_CLASS;
        }
        return runClassMethod(cacheClassName, "%Exists", args, 0).getBooleanValue();
    }

    public boolean existsObject(String cacheName, Id id) throws CacheException {
        return runClassMethod(cacheName, "%ExistsId", new Dataholder[] {new Dataholder(id.toString())},
                0).getBooleanValue();
    }

    public String getProcessNumber()
    {
        return mProcess;
    }

    protected synchronized void addObjectToMap(int oref, CacheObject obj)
            throws ReferenceCountingException
    {
        Integer key = new Integer(oref);
        // A duplicate oref is rejected rather than overwritten, so one oref never maps to two
        // proxies.
        if (mObjectMap.containsKey(key) == true) {
            String msg = "Attempt to add to object map already counted object <" + oref
                    + "><" + obj + ">";
            if (Logger.getDebugReferenceCountLevel() > 0) {
                Logger.out.println(mProcess + ": ERROR: " + msg);
            }
            throw new ReferenceCountingException(msg);
        }
        mObjectMap.put(key, obj);

        if (Logger.getDebugReferenceCountLevel() > 0) {
            Logger.out.println(mProcess + ": Added to map: oref = " + oref);
        }
    }

    /** Finds the object in the map or creates a new one for the oref;
     *  the returned object is locked and has its reference count increased.
     */
    protected synchronized CacheObject onGetFromServer (int oref, String cacheClassName)
            throws CacheException
    {
        // Unlike getCacheObjectUnsafe, this counts a reference for found and new objects alike,
        // after locking them.
        CacheObject obj = findInMap(oref);

            if (obj == null) {
            obj = createCacheObjectByOref(cacheClassName, oref);
            // a newly created object gets its class descriptor when the class name is known
            if (cacheClassName != null && cacheClassName.length() != 0)
            {
                obj.setCacheClass(getCacheClass(cacheClassName));

            }
        } else if (Logger.getDebugReferenceCountLevel() > 1) {
            Logger.out.println(mProcess + ": Oref "
                               + oref + " was found in map");
        }

        ((AbstractCacheObject)obj).lock();

        obj.increaseReferenceCount();

        return obj;
    }

    /* Looks the oref up in the strong map first, then among the discarded objects */
    protected AbstractCacheObject findInMap(int oref)
            throws SystemError
    {
        Integer key = new Integer(oref);
        // Strong entries win. The discarded map is consulted only when the oref is not alive.
        Object obj = mObjectMap.get(key);

        if (obj == null) {
            obj = getFromDiscarded(key);
        }
        AbstractCacheObject res;
        try {
            // Returns null when the oref is in neither map or its discarded object was collected.
            // Any other type is reported as SystemError.
            res = (AbstractCacheObject) obj;
        } catch (ClassCastException cce) {
            throw new SystemError(cce, "Wrong type of object in map");
        }
        return res;
    }

    private synchronized Object getFromDiscarded(Integer key)
            throws SystemError
    {
        Object obj = null;
        WeakReferenceToOref oref = (WeakReferenceToOref)mDiscardedMap.get(key);
        if (oref != null) {
            // The stored key must equal the oref it is filed under. A mismatch means the map is
            // corrupt.
            if (oref.key != key.intValue()) {
                String msg = "Inconsistent key in discarded map";
                if (Logger.getDebugReferenceCountLevel() > 0) {
                    Logger.out.println(mProcess + ": ERROR: " + msg);
                }
                throw new SystemError(msg);
            }
            obj = oref.get();
            if (obj == null && Logger.getDebugReferenceCountLevel() > 0) {
                Logger.out.println(mProcess + ": WARN: Discarded object for " + key + " is set to null");
            }
            // Every lookup of a discarded entry locks it, even when the referent is gone. That
            // lock is what objectReinstated later requires, and it makes
            // closeDiscardedObjects(false) skip the entry.
            oref.lock();
        }
        return obj;
    }

    protected synchronized Object removeObjectFromMap(int oref) throws SystemError
    {
        // The subclass cache is updated before the strong entry is removed, so it runs even when
        // the oref turns out to be missing.
        removeFromCache(oref);

        Integer key = new Integer(oref);
        Object obj = mObjectMap.remove(key);
        if (obj == null) {
            throw new SystemError("Attempt to remove non-existing object with oref " + oref);
        }
        if (Logger.getDebugReferenceCountLevel() > 0) {
            Logger.out.print(mProcess + ": Removed from map: oref = " + oref);
            if (Logger.getDebugReferenceCountLevel() > 2) {
                Logger.out.println(": " + obj.toString());
            } else {
                Logger.out.println();
            }
        }
        return obj;
    }

    protected boolean isEmpty()
    {
        return mObjectMap.isEmpty();
    }

    public int mapSize()
    {
        return mObjectMap.size();
    }

    /** Callback for implementaton of discarded object facility,
     *  in case the object becomes no longer referenced we remove
     *  it from map and set appropriate weak reference to the discarded map
     */
    synchronized void objectDiscarded(int oref) throws CacheException
    {
        // this is to take care of deleted objects in a timely manner
        checkQueue();

        // The object leaves the strong map first. If the duplicate check below fails, it is in
        // neither map.
        AbstractCacheObject obj = (AbstractCacheObject)removeObjectFromMap(oref);
        if (Logger.getDebugReferenceCountLevel() > 1) {
            String str = "";
            if (Logger.getDebugReferenceCountLevel() > 2) {
                str = ": " + obj.toString();
            }
            Logger.out.println(mProcess + ": Object " + oref + str + " is being discarded");
        }
        // Registering on the queue lets checkQueue purge this entry once the object is collected.
        WeakReferenceToOref ref = new WeakReferenceToOref(obj, mDiscardedQueue);
        synchronized(obj) {
            // An object still locked gets a locked weak reference, so the selective close of
            // discarded objects leaves it alone.
            if (obj.isLocked()) {
                // keep registered as long as we have locks on this object...
                ref.lock();
            }
        }
        Integer key = new Integer(oref);
        // The queue is drained again just before the duplicate check, so a stale collected entry
        // for the same oref does not count as a duplicate.
        checkQueue();

        // The lookup also locks any existing entry. A live duplicate aborts the discard, and the
        // new reference is not stored.
        if (getFromDiscarded(key) != null) {
            String msg = "Object " + oref + " was already discarded";
            if (Logger.getDebugReferenceCountLevel() > 0) {
                Logger.out.println(mProcess + ": ERROR: " + msg);
            }
            throw new SystemError(msg);
        }
        mDiscardedMap.put(key, ref);
        if (Logger.getDebugReferenceCountLevel() > 2) {
            Logger.out.println(mProcess + ": Reference to " + oref + ": " + ref.get().toString());
        }
    }

    synchronized void objectReinstated(int oref, CacheObject obj) throws CacheException
    {
        checkQueue();
        Object deleted = null;
        Integer key = new Integer(oref);
        // The weak entry is removed whatever happens next; the object is always re-added to the
        // strong map at the end.
        WeakReference ref = (WeakReference)mDiscardedMap.remove(key);
        if (ref == null) {
            if (Logger.getDebugReferenceCountLevel() > 0) {
                Logger.out.println(mProcess + ": WARN: Discarded object " + oref + " was not found");
            }
        } else {
            // A discarded entry reaches here locked only through a lookup or an earlier lock, so
            // an unlocked one means it was never looked up.
            if (! ((WeakReferenceToOref)ref).isLocked()) {
                throw new SystemError("Reinstated weak ref is not locked: " + ref);
            }
            Object fromRef = ref.get();
            deleted = fromRef;

            ref.clear();
        }
        // A missing entry or a collected referent only warns, and the given object is still added.
        if (deleted == null) {
            if (Logger.getDebugReferenceCountLevel() > 0) {
                Logger.out.println(mProcess + ": WARN: Discarded object " + oref + " was deleted");
            }
        } else if (deleted != obj) {
            throw new SystemError("Discarded object " + oref + deleted.toString() + " is not the same"
                                  + " as the one being resinstated " + obj.toString());
        }
        if (Logger.getDebugReferenceCountLevel() > 0) {
            Logger.out.println(mProcess + ": Object " + oref + " reinstated");
        }
        addObjectToMap(oref, obj);
    }

    private void checkQueue() throws SystemError
    {
        if (Logger.getDebugReferenceCountLevel() > 1) {
            StringBuffer sb = new StringBuffer();
            Reference ref;
            while ((ref = mDiscardedQueue.poll()) != null) {
                WeakReferenceToOref oref = (WeakReferenceToOref)ref;
                sb.append(oref.key + ",");
                Integer key = new Integer(oref.key);
                WeakReference fromMap = (WeakReference)mDiscardedMap.get(key);
                // WeakReference equality is identity. An entry is removed only when the map still
                // holds that exact reference, so a newer entry filed under the same oref survives.
                if (oref.equals(fromMap) == false) {
                    String msg = "Enqueued object " + key
                            + " differs from one in discarded map: " + oref  + " -> " + fromMap;
                    Logger.out.println(mProcess + ": " + msg);
                } else {
                    mDiscardedMap.remove(key);
                }
            }
            if (sb.length() > 0) {
                Logger.out.println(mProcess + ": Deleted discarded objects: " + sb.toString());
            }
        } else {
            Reference ref;
            while ((ref = mDiscardedQueue.poll()) != null) {
                WeakReferenceToOref oref = (WeakReferenceToOref)ref;
                Integer key = new Integer(oref.key);
                WeakReference fromMap = (WeakReference)mDiscardedMap.get(key);
                // Same purge as the debug branch, but without collecting the keys for logging.
                if (oref.equals(fromMap) == false) {
                    String msg = "Enqueued object " + key
                            + " differs from one in discarded map: " + oref  + " -> " + fromMap;
                    if (Logger.getDebugReferenceCountLevel() > 0) {
                        Logger.out.println(mProcess + ": " + msg);
                    }
                } else {
                    mDiscardedMap.remove(key);
                }
            }
        }
    }

    protected Dataholder deleteObjectByOID(byte[] oid, int timeout) throws CacheException
    {
        // Always runs %Delete on the generic persistent class, passing the raw oid bytes and the
        // timeout.
        return runClassMethod(SYSTEM_CLASS, "%Delete", new Dataholder[]{new Dataholder(oid),
                                                                        new Dataholder(timeout)}, 0);
    }

    protected Map getCopyOfMap()
    {
        // A TreeMap copy, ordered by oref, that can be walked without holding the live map.
        return new TreeMap(mObjectMap);
    }

    protected abstract CacheObject createCacheObjectByOref (String cacheClassName, int oref) throws CacheException;

    protected abstract CacheObject openObjectByOID (Oid oid, int concurrency, int timeout) throws CacheException;
    protected abstract CacheObject openObjectByID (String cacheClassName, String name, int concurrency, int timeout)
            throws CacheException;

    /**
     * Its result is what close returns to the caller.
     */
    protected abstract Map forceClose() throws CacheException;

    /**
     * Called by removeObjectFromMap before the strong entry is removed.
     */
    protected abstract void removeFromCache(int oref) throws SystemError;

    public synchronized boolean onServerCall(Set args) throws CacheException
    {
    // While attaching, server calls leave proxies and detached objects untouched.
    if (mInAttachMode) return true;
        if (mDetachedbjectsManager != null) {
            Iterator iter = args.iterator();
            CacheObject obj;
            Oid oid;
            while (iter.hasNext()) {
                // Each element is an Integer oref. Orefs not in either map are skipped.
                Integer arg = (Integer)iter.next();
                obj = findInMap(arg.intValue());
                if (obj != null) {
                    // Every object found is marked read-dirty, so it is reloaded from the server.
                    obj.setStateReadDirty();
                    if (obj.getCacheClass().isPersistent()) {
                        if (obj instanceof JBindCacheObject) {
                            // An undefined or null oid has no detached counterpart to unswizzle,
                            // so that object is skipped.
                            oid = ((JBindCacheObject)obj).getOidWithoutCall();
                            if (oid == null || oid.undefined()) continue;
                        } else oid = obj.getOid();
                        // The oid looks up the detached POJO, which is then unswizzled.
                        ObjectFactory.unswizzle(mDetachedbjectsManager.findPOJO(oid, true));
                    }
                }
            }
        }
        // Always true, whether or not anything was processed.
        return true;
    }

    public void onDatabaseDestroy() throws CacheException
    {
    }

    public void setInAttachMode(boolean attachMode)
    {
        mInAttachMode = attachMode;
    }

    /**
     * Stores the oref at construction, so checkQueue can still find the map key after the referent
     * has been collected.
     */
    private static class WeakReferenceToOref extends WeakReference
    {
        int key;

        /**
         * Once set there is no way back, because the class offers no unlock.
         */
        private boolean locked;

        WeakReferenceToOref(Object obj) throws CacheException
        {
            super(obj);
            key = ((CacheObject)obj).getOref();
            locked = false;
        }

        WeakReferenceToOref(Object obj, ReferenceQueue referenceQueue) throws CacheException
        {
            super(obj, referenceQueue);
            key = ((CacheObject)obj).getOref();
            locked = false;
        }

        protected void  lock()
        {
            locked = true;
        }

        protected boolean isLocked()
        {
            return locked;
        }

        public String toString()
        {
            // get() may return null here once the object has been collected.
            return super.toString() + '[' + key + ',' + get() + ']';
        }
    }

}
