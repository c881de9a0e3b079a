/*
 * Maps the rows of SQL tables to proxy objects over one JDBC connection, reached through a
 * DBAdapter, and identifies each row by an SQLRow made of schema, table and id. Instances are kept
 * in a static registry keyed by connection and are reference counted: getDatabase hands back the
 * registered instance, and close shuts it down only when ConnectionUtils agrees. When caching is
 * enabled, every open, query and bulk load first looks in mCache, so a row has at most one proxy,
 * and mPKIdMap remembers the results of candidate-key lookups, including misses. Saves go from the
 * proxies back through create, save, the child-table helpers and the bulk paths, and the bulk
 * paths install LoadInterceptors that serve later loads from a single bulk fetch. Subclasses
 * supply the connection-specific setup, the class metadata and the decoding of result sets through
 * the abstract hooks.
 */
package com.selberix.cache.quick;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.ExternalObjectProvider;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.jdbcutil.ConnectionUtils;
import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.cache.jdbcutil.RDBMSAdapter;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.Persistent;
import com.selberix.classes.RegisteredObject;
import com.selberix.classes.SerialObject;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.ObjectFactory;
import com.selberix.jdbc.QuickStatement;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.CacheOutputStream;
import com.selberix.objects.CacheReader;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.CacheServerSensitive;
import com.selberix.objects.CacheWriter;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.DatabaseExistsException;
import com.selberix.objects.DatabaseUtilities;
import com.selberix.objects.Id;
import com.selberix.objects.InvalidClassException;
import com.selberix.objects.Logger;
import com.selberix.objects.ObjectServerInfo;
import com.selberix.objects.Oid;
import com.selberix.objects.POJOIterator;
import com.selberix.objects.StatusCode;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.runtime.DetachedObjectsManager;

import java.io.InputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

public abstract class LightDatabase extends ExternalObjectProvider implements SysDatabase, Mappings, ObjectFactory {
    /**
     * Marker kept in mPKIdMap for keys known to have no row. It is compared with ==, so only this
     * instance means "missing", never an Id that happens to have the same text.
     */
    protected static final Id UNKNOWN_ID = new Id("UNKNOW_ID");
    // Lock mode passed to adapter operations
    protected int mNoLock = 0;
    /**
     * Shared by every instance and created lazily in initClientDatabase. Entries are removed in
     * close, by the connection they were registered under.
     */
    private static Map databases = null;
    /**
     * Map with  SQLRow -> QuickPersistentObject
     * The EqualsHash of SQLRow is built of Id and table's name.
     * Values are strongly referenced.
     */
    private Map mCache;


    /**
     * False when the database wraps a connection it was given. On the final close the flag goes to
     * the adapter, and while it is false autocommit is switched back on before that.
     */
    protected boolean amIConnectionOwner;
    /**
     * Reached only through myAdapter, which throws once isConnectionOpen is false. Nothing in this
     * class assigns it, so onInitDatabase has to leave it set.
     */
    protected DBAdapter mAdapter;
    /**
     * Holds class name to TableBasedClass. It is filled by registerClass and read by
     * getCacheClassIfLoaded, and getKeyColumn and getCacheClass(String, String) also look
     * child-table names up in it.
     */
    protected Map mClassMap;
    /**
     * Maps table name -> Cache Class
     */
    protected Map mTableToClassMap;
    /**
     * Filled only by addClass and read only by getCacheClassName, mapping a given name to the name
     * of its metadata class.
     */
    private Map mReverseClassMap;
    protected Map mElementKeyMap;
    /**
     * Read from the connection metadata in the constructor and returned by getConnectionString.
     */
    protected String mURL;
    /**
     * While null, getClassLoader falls back to the loader of this object's own class.
     */
    private ClassLoader mClassLoader = null;
    /**
     * getServerInfo hands out clones of this object, not the instance itself.
     */
    protected ObjectServerInfo mInfo;
    // Job id of the server process this database is bound to
    protected String mProcess;
    /**
     * Raised once when the database is registered and once for every reuse in getDatabase, and
     * lowered by every close. ConnectionUtils.processCloseDatabase decides from it whether close
     * really shuts down.
     */
    private int mRefCount = 0;
    /**
     * True from initClientDatabase until the final close. While it is false, myAdapter throws, so
     * almost every operation fails after close.
     */
    private boolean isConnectionOpen = false;
    /**
     * Created lazily by getDetachedObjectsManager. While it is null, the clean-state bookkeeping
     * on open and close is skipped.
     */
    private DetachedObjectsManager mDetachedbjectsManager;
    /**
     * Stays null until allowLazyCollections first reads the fetch-policy properties, then holds
     * the answer for this instance.
     */
    private Boolean mLazyCollections = null;
    /**
     * Chooses between POJO-backed and array-backed QuickPersistentObject instances in
     * newCacheObject and newQuickPersistentObject.
     */
    private boolean mBackWithPOJO = false;
    /** the connection this database is registered under */
    private Connection mKey;

    /**
     * Map CandidateKey -> id
     * UNKNOWN_ID marks keys known not to exist.
     */
    protected Map mPKIdMap;
    /**
     * Null whenever no interceptor is registered. loadObject asks each interceptor before it calls
     * the server, and saveAllObjects, transactionRollback, closeAllObjects and
     * invalidateLoadInterceptors drop them.
     */
    private Set mLoadInterceptors = null;

    /**
     * Leaves every map null and isConnectionOpen false, so nothing here works until
     * initClientDatabase has run.
     */
    protected LightDatabase() {
    }

    /**
     * The database does not own the connection. The URL is read before registration, and a
     * metadata failure surfaces as CacheServerException, so nothing gets registered.
     */
    protected LightDatabase(Connection dbAdapter, Connection key) throws CacheException {
        amIConnectionOwner = false;
        try {
            mURL = dbAdapter.getMetaData().getURL();
        } catch (SQLException e) {
            throw new CacheServerException(e, "Can not determine Connection URL");
        }
        initClientDatabase(dbAdapter, key);
    }

    protected void initClientDatabase(Connection dbAdapter, Connection key) throws CacheException {
        // The shared registry is created on first use as a synchronized map, and its own lock then
        // guards the check-and-put below.
        if (databases == null) {
            databases = Collections.synchronizedMap(new HashMap());
        }
        synchronized (databases) {
            // A second database for the same key is refused. The exception carries the server job
            // id when the connection can report one, and "0" otherwise or when reading it fails.
            if (databases.containsKey(key)) {
                try {
                    String jobNumber = "0";
                    if (dbAdapter instanceof CacheConnection)
                       jobNumber = ((CacheConnection)dbAdapter).getCacheJobID();
                    throw new DatabaseExistsException(jobNumber);
                } catch (SQLException e) {
                    throw new DatabaseExistsException("0");
                }
            }
            // Must be set before onInitDatabase and setAutoCommit, because myConnection goes
            // through myAdapter, which throws while the flag is false.
            isConnectionOpen = true;
            // These maps are in place before the subclass hook runs, and they stay non-null for
            // the life of the instance.
            mClassMap = new HashMap();
            mTableToClassMap = new HashMap();
            mReverseClassMap = new HashMap();
            mElementKeyMap = new HashMap();
            mInfo = new ObjectServerInfo();
            onInitDatabase(dbAdapter);

            try {
                // Every database starts in autocommit mode. transactionStart switches it off, and
                // commit, rollback and close switch it back on.
                myConnection().setAutoCommit(true);
            } catch (SQLException e) {
                throw new SystemError(e, "Failed to set autocommit to true.");
            }

            // A nonzero cache type is the only way mCache and mPKIdMap get created. With both
            // null, getCacheType reports 0 and every cache lookup is skipped.
            if (ConnectionUtils.determineCacheType() != 0) {
                mCache = new HashMap();
                mPKIdMap = new HashMap();
            }
            // mKey lets close remove exactly this entry, and the creator's reference is counted
            // here as the first one.
            databases.put(key, this);
            mKey = key;
            mRefCount++;
        }
    }

    public boolean getDefaultLockMode() {
        return mNoLock > 1;
    }

    public void setDefaultLockMode(boolean noLock) {
        // true stores 1 and false stores 0. This matches the 1 that other calls here use for a
        // no-lock load.
        mNoLock = noLock ? 1 : 0;
    }

    /**
     * Database specific initialization
     */
    protected abstract void onInitDatabase(Connection dbAdapter) throws CacheException;

    /**
     * Locks on the connection object, so two callers for one connection cannot both build a
     * database. A missing or stale entry leads to a fresh database, and a matching one is shared.
     */
    public static LightDatabase getDatabase(Connection dbAdapter) throws CacheException {
        synchronized (dbAdapter) {
            // XXX possibly synchronize databases
            if (databases == null || !databases.containsKey(dbAdapter))
                return createDatabase(dbAdapter);
            else {
                // Reuse path. The registered instance is returned only after its server job is
                // checked against the connection.
                LightDatabase db = (LightDatabase) databases.get(dbAdapter);
                // If the registered database belongs to another server job, for example after the
                // connection was reestablished, a new database is built instead of reusing the old
                // one. The old entry is unregistered first, so building it does not fail in
                // initClientDatabase.
                if (!onTheSameConnection(db, dbAdapter)) {
                    databases.remove(dbAdapter);
                    return createDatabase(dbAdapter);
                }

                // Every reuse raises the count, so each getDatabase call must be matched by one
                // close.
                ++db.mRefCount;
                if (Logger.debugOn())
                    Logger.out.println("Increased ref count for Database " + db.mProcess + " it is now " + db.mRefCount);
                return db;
            }
        }
    }

    /**
     * Returns false only when a CacheConnection reports a job id different from db.mProcess. A
     * connection whose product name matches is first unwrapped to a CacheConnection, other drivers
     * are taken as the same, and a metadata failure becomes a CacheException.
     */
    private static boolean onTheSameConnection(LightDatabase db, Connection dbAdapter) throws CacheException {
        try {
            if (!(dbAdapter instanceof CacheConnection)) {
                if ("Cache".equalsIgnoreCase(dbAdapter.getMetaData().getDatabaseProductName()))
                    dbAdapter = JDBCAdapter.getCacheConnection(dbAdapter);
            }
            if (!(dbAdapter instanceof CacheConnection)) {
                // this must be some third part driver -- we can not compare cJobNumber so assume that it is same connection
                return true;
            }
            if (!((CacheConnection) dbAdapter).getCacheJobID().equals(db.mProcess))
                return false;
            return true;
        } catch (SQLException e) {
            throw new CacheException(e, "Attempt to use closed connection to construct Database");
        }
    }

    /**
     * A CacheConnection is used directly, a connection whose product name matches is unwrapped to
     * one, and any other driver gets a ThirdPartyDatabase. In all three cases the original
     * connection becomes the registry key.
     */
    private static LightDatabase createDatabase(Connection dbAdapter) throws CacheException {
        if (dbAdapter instanceof CacheConnection)
            return new QuickDatabase((CacheConnection) dbAdapter, dbAdapter);

        String type;
        try {
            type = dbAdapter.getMetaData().getDatabaseProductName();
        } catch (SQLException e) {
            throw new CacheException("Can not determine Database Product.");
        }

        if ("Cache".equalsIgnoreCase(type)) {
            CacheConnection jdbcConnection = JDBCAdapter.getCacheConnection(dbAdapter);
            return new QuickDatabase(jdbcConnection, dbAdapter);
        } else {
            return new ThirdPartyDatabase(dbAdapter);
        }
    }

    /* Overriden methods from Database */
    public CacheObject openByKey(String className, CandidateKey key, int timeout) throws CacheException {
        // Tries the key-to-id memo first. A remembered miss fails with code 5809 without a server
        // call, and a remembered id is opened by id, so no lock is taken on that path.
        if (mPKIdMap != null) {
            Object id = mPKIdMap.get(key);
            if (id != null) {
                if (id == UNKNOWN_ID)
                    throw new CacheException("Failed to open object of class " + className + " with primary key " + key.toString(), 5809);
                if (Logger.debugOn())
                    System.out.println("OpenByKey: Using cached id: " + key + " -> " + id);
                return openCacheObject(className, id.toString());
            }
        }

        TableBasedClass cc = (TableBasedClass) getCacheClass(className);
        String schema = cc.getSchemaName();
        String table = cc.getSQLTableName();
        // A positive timeout asks for lock mode 0, and anything else uses 1. For example, the -1
        // passed by the Dataholder variant gives 1.
        int lockMode = timeout > 0 ? 0 : 1;

        if (Logger.debugOn())
            Logger.out.println("Opening by key: " + key);

        // A null result is remembered as UNKNOWN_ID before the error is thrown, so the same key
        // fails from the memo next time.
        Object data = myAdapter().loadByKey(schema, table, key, lockMode, cc);
        if (data == null) {
            if (mPKIdMap != null)
                mPKIdMap.put(key, UNKNOWN_ID);
            throw new CacheException("Failed to open object of class " + cc.getName() + " with primary key " + key.toString(), 5809);
        }

        // The metadata column index counts from 1 and SysListProxy positions count from 0, so an
        // id in column 1 is read at position 0.
        int idCol = cc.getIdField().getColumnIndexForGet();
        // Parse the object and open it
        String id = null;
        try {
            SysListProxy.rewind(data);
            id = SysListProxy.getString(data, idCol - 1);
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to determine id of opened object");
        }

        // If a proxy for this id is already cached, it is returned instead of the freshly loaded
        // data, so opening by key and opening by id give the same instance.
        SQLRow r = new SQLRow(id, cc);
        QuickPersistentObject obj = null;
        if (mCache != null)
            obj = (QuickPersistentObject) mCache.get(r);
        if (obj == null)
            obj = createCacheObject(data, cc, null, cc.getName(), id, lockMode, 7502);
        // Records key to id so the next lookup of this key skips the server.
        if (mPKIdMap != null)
            mPKIdMap.put(key, id);
        return obj;
    }

    /**
     * Returns the id for the key, or null when there is no row. Both answers come from the memo
     * when it has them.
     */
    public Object existsByKey(TableBasedClass cc, CandidateKey key, boolean check) throws CacheException {

        if (mPKIdMap != null) {
            Object id = mPKIdMap.get(key);
            if (id != null) {
                if (id == UNKNOWN_ID)
                    return null;
                return id;
            }
        }

        // With check false, the answer comes from the memo alone, and a key not yet looked up
        // yields null without any server call.
        if (!check)
            return null;


        String schema = cc.getSchemaName();
        String table = cc.getSQLTableName();
        if (Logger.debugOn())
            Logger.out.println("Exists for key: " + key);

        // XXX possibly speed up exixstance check
        Object id = myAdapter().existsForKey(schema, table, key);
        // Misses are stored as UNKNOWN_ID, so a later existsByKey or openByKey for the same key
        // answers without the server.
        if (mPKIdMap != null) {
            if (id == null)
                mPKIdMap.put(key, UNKNOWN_ID);
            else
                mPKIdMap.put(key, id);
        }
        return id;
    }

    /**
     * Answers a generated Exists method with a pair: a found flag and the id. A hit gives {true,
     * id}, and a miss gives {false, null}.
     */
    private Dataholder[] existsByKey(String className, String callName, Dataholder[] args) throws CacheException {
        TableBasedClass cc = (TableBasedClass) getCacheClass(className);
        CandidateKey key = keyFromMethod(callName, "Exists", cc, args);
        Object id = existsByKey(cc, key, true);
        return new Dataholder[]{new Dataholder(id != null), Dataholder.create(id)};
    }

    /**
     * Opens through openByKey with timeout -1, so the load takes no lock.
     */
    private Dataholder[] openByKey(String className, String callName, Dataholder[] args) throws CacheException {
        CacheClass cc = getCacheClass(className);
        CandidateKey key = keyFromMethod(callName, "Open", (TableBasedClass) cc, args);
        CacheObject obj = openByKey(className, key, -1);
        return new Dataholder[]{new Dataholder(obj)};

    }

    /**
     * Drops the memo entry for the key before the row is deleted, so a later lookup asks the
     * server again.
     */
    private Dataholder[] deleteByKey(String className, String callName, Dataholder[] args) throws CacheException {
        TableBasedClass cc = (TableBasedClass) getCacheClass(className);
        CandidateKey key = keyFromMethod(callName, "Delete", cc, args);
        String schema = cc.getSchemaName();
        String table = cc.getSQLTableName();
        if (Logger.debugOn())
            Logger.out.println("Delete for key: " + key);
        checkPkMappingOnDelete(key);
        myAdapter().deleteByKey(schema, table, key, mNoLock, cc);
        return new Dataholder[]{new Dataholder(1)};
    }

    /**
     * Strips the method suffix to get the key name. For example, callName "NameIdxExists" with
     * type "Exists" gives "NameIdx", and the arguments then fill the key positions in order.
     */
    private static CandidateKey keyFromMethod(String callName, String type, TableBasedClass cc, Dataholder[] args) throws CacheException {
        String pkName = callName.substring(0, callName.lastIndexOf(type));
        CandidateKey key = cc.createKey(pkName);
        int n = key.getLength();
        for (int i = 0; i < args.length; i++) {
            // Arguments beyond the key length are ignored, and key positions with no argument are
            // left as createKey made them.
            if (i < n)
                key.set(i, args[i].getString());
        }
        return key;
    }

    /**
     * The timeout is fixed at 0, so the lock mode is always 1. Only the memo entry is cleared, and
     * a cached proxy for the same row is left as it is.
     */
    public boolean deleteObject(String className, CandidateKey key) throws CacheException {
        int timeout = 0;
        TableBasedClass cc = (TableBasedClass) getCacheClass(className);
        String schema = cc.getSchemaName();
        String table = cc.getSQLTableName();
        int lockMode = timeout > 0 ? 0 : 1;

        checkPkMappingOnDelete(key);
        return myAdapter().deleteByKey(schema, table, key, lockMode, cc);
    }

    public DetachedObjectsManager getDetachedObjectsManager() {
        // Once the manager exists, checkObjectCleanState and closeObject(Object, QuickCacheObject)
        // start using it.
        if (mDetachedbjectsManager == null)
            mDetachedbjectsManager = DetachedObjectsManager.createDetachedObjectsManager(this);
        return mDetachedbjectsManager;
    }

    protected DetachedObjectsManager getDetachedObjectsManagerIfExists() {
        return mDetachedbjectsManager;
    }

    public CacheObject openCacheObject(String className, byte[] oid, int mode, int timeout) throws CacheException {
        // Timeouts of zero or less fall through to the three-argument open, and a positive one is
        // rejected.
        if (timeout <= 0)
            return openCacheObject(className, oid, mode);
        throw new CacheException("Timeout is not supported in this implementation of Database interface.");
    }

    public CacheObject openCacheObject(String className, byte[] oid) throws CacheException {
        // Mode -1 means no lock.
        return openCacheObject(className, oid, -1);
    }


    public CacheObject openCacheObject(Oid oid, int mode, int timeout) throws CacheException {
        // The class comes from the Oid, so no class name is passed on.
        if (timeout > 0)
            throw new CacheException("Timeout is not supported in this implementation of Database interface.");
        // the class name is taken from the row
        return openObjectByRow(new SQLRow(this, oid), mode, null);
    }

    public CacheObject openCacheObject(String className, String id) throws CacheException {
        // no timeout no lock
        return openObjectByRow(new SQLRow(this, id, className), -1, className);
    }

    public CacheObject openCacheObject(String className, String id, int mode) throws CacheException {
        // no timeout
        return openObjectByRow(new SQLRow(this, id, className), mode, className);
    }

    public CacheObject openCacheObject(String className, String id, int mode, int timeout) throws CacheException {
        // The row is built before the timeout check, so an unknown class fails with
        // InvalidClassException even when the timeout is positive.
        SQLRow row = new SQLRow(this, id, className);

        if (timeout > 0)
            throw new CacheException("Timeout is not supported in this implementation of Database interface.");
        return openObjectByRow(row, mode, className);
    }

    /**
     * Opens an object of class className. It returns the same instance of the object
     * if it is already opened.
     * <p/>
     * Serial classes are deserialized from the given data.
     *
     * @param className class of the object
     * @param oid       OID of the object
     * @param mode      Lock mode
     * @return instance of the object
     * @throws CacheException in case of any error
     */
    public CacheObject openCacheObject(String className, byte[] oid, int mode) throws CacheException {
        // A serial class has no row: the bytes are treated as the object's serialized state, and
        // the result is neither looked up in nor added to the cache.
        TableBasedClass cc = (TableBasedClass) getCacheClass(className);
        if (cc.isSerial())
            return deserializeObject(className, oid);
        SQLRow row;
        // The row is decoded from the OID bytes, and SQLRow prefers the class stored in the OID
        // over cc2.
        if (className != null) {
            CacheClass cc2 = getCacheClass(className);
            if (cc2 == null)
                throw new InvalidClassException("Cacahe class " + className + " does not exist");
            row = new SQLRow(oid, cc2, this);
        } else {
            row = new SQLRow(oid, null, this);
        }
        return openObjectByRow(row, mode, className);
    }

    /**
     * Returns the cached proxy if there is one. Otherwise it loads the row and builds a proxy,
     * with mode 0 or less meaning no lock (adapter mode 1).
     */
    private CacheObject openObjectByRow(SQLRow row, int mode, String className) throws CacheException {
        QuickPersistentObject res = null;
        if (mCache != null)
            res = (QuickPersistentObject) mCache.get(row);
        if (res != null)
            return res;

        // A missing class name, or one starting with "%" when the row knows its class, is replaced
        // by the row's class. For example, "%Library.Persistent" becomes the class decoded from
        // the OID.
        if (className == null || className.startsWith("%") && row.getClassName() != null)
            className = row.getClassName();

        boolean noLock = mode <= 0;
        TableBasedClass cc = (TableBasedClass) getCacheClass(className);
        Object data = loadObject(row, noLock ? 1 : 0, cc, false);
        return createCacheObject(data, cc, row, className, null, noLock ? 1 : 0, 7502);
    }

    /**
     * Synchronized so that the cache check and addToMap happen together for callers of this
     * method. The subclass check below can lead to a second load.
     */
    private synchronized QuickPersistentObject createCacheObject(Object data, TableBasedClass cc, SQLRow row, String className, String id, int lockMode, int state) throws CacheException {
        if (Logger.getDebugCache()) {
            Logger.out.println("Recieved data for object: " + data);
        }

        /*
        * If the loaded record belongs to a subclass of className,
        * the object is reloaded using the real class.
        */
        String testClass = parseClassName(cc, data);

        QuickPersistentObject res = null;
        if (mCache != null) {
            // Without a row, the cache key is rebuilt from the id and the class name.
            res = (QuickPersistentObject) mCache.get(row != null ? row : new SQLRow(this, id, className));
            if (res != null)
                return res;
        }
        // The stored class differs from the requested one, so the row is rebuilt for the subclass,
        // checked in the cache again, and reloaded with the same lock mode.
        if (testClass != null && !testClass.equals(className)) {  // we need to reaload object
            if (id == null)
                id = row.getId();
            row = new SQLRow(this, id, testClass);
            if (Logger.debugOn())
                System.out.println("Reloading object because it is instance of subclass: " + testClass + ", ID = " + id);
            if (mCache != null)
                res = (QuickPersistentObject) mCache.get(row);
            if (res != null) {
                if (Logger.debugOn())
                    System.out.println("Using Cached instance");
                return res;
            }

            cc = (TableBasedClass) getCacheClass(testClass);
            data = loadObject(row, lockMode, cc, false);
        }
        // Built with the final class and data, registered under the original row key, and its read
        // state cleared if the detached manager marked it clean.
        res = newQuickPersistentObject(cc, data, state);
        addToMap(res, row, className, id);
        checkObjectCleanState(res);
        return res;
    }

    /**
     * Turns data the caller has already fetched into a proxy. Unlike createCacheObject, it does no
     * subclass check and no reload, and it reuses a cached proxy for the id.
     */
    protected QuickPersistentObject processOpenedObject(String className, Object data) throws CacheException {
        if (Logger.getDebugCache()) {
            Logger.out.println("Recieved data for object: [" + className + "] " + data);
        }

        TableBasedClass cc = (TableBasedClass) getCacheClass(className);

        int idCol = cc.getIdField().getColumnIndexForGet();
        // Parse the object and open it

        String id = null;
        try {
            id = SysListProxy.getString(data, idCol - 1);
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to determine id of opened object");
        }

        SQLRow row = new SQLRow(id, cc);
        QuickPersistentObject res = null;
        if (mCache != null)
            res = (QuickPersistentObject) mCache.get(row);
        if (res != null)
            return res;
        res = newQuickPersistentObject(cc, data, 7502);
        addToMap(res, row, className, id);
        checkObjectCleanState(res);
        return res;
    }

    /**
     * Proxies closed while read-only have their Oid saved by closeObject(Object,
     * QuickCacheObject), and reopening such an Oid clears the new proxy's read state.
     */
    private void checkObjectCleanState(CacheObject res) throws CacheException {
        if (mDetachedbjectsManager != null) {
            Oid oid = res.getOid();
            if (mDetachedbjectsManager.isCleanState(oid)) {
                res.clearReadState();
            }
        }
    }

    /**
     * Keeps at most one proxy per row. Putting the same proxy again is harmless, but a different
     * one already under the key throws IllegalStateException.
     */
    protected void addToMap(QuickPersistentObject res, SQLRow row, String className, String id) throws CacheException {
        if (mCache == null) // out of transaction mode
            return;
        if (row == null)
            row = new SQLRow(this, id, className);
        Object o = mCache.put(row, res); // res <-> cache reference
        if (o != null && o != res)
            throw new IllegalStateException("Replacing an object in Cache!");
    }

    /**
     * Does nothing when caching is off, and otherwise forgets the proxy for class and id.
     */
    protected void removeFromMap(String className, String id) throws CacheException {
        if (mCache == null) // out of transaction mode
            return;
        SQLRow row = new SQLRow(this, id, className);
        mCache.remove(row);
    }

    /**
     * Subclass hook for the column list used by openByQuery(className, ...). The default takes it
     * from class metadata.
     */
    protected String getColumnSQL(TableBasedClass cc) throws CacheException {
        return cc.getColumnsSQL();
    }

    /**
     * The filter is inserted as-is after "where", and a null or blank filter selects all rows. For
     * example, filter "Age > 30" gives "select <columns> from <table> where Age > 30".
     */
    public Iterator openByQuery(String className, String filter) throws CacheException {
        TableBasedClass cc = (TableBasedClass) getCacheClass(className);
        String table = cc.getFullSQLTableNameQuoted();

        String sql = "select " + getColumnSQL(cc) + " from " + table;
        if (filter != null && filter.trim().length() > 0)
            sql += " where " + filter;
        return openByQuery(sql, cc, null);
    }

    /**
     * Like the two-argument form, but args are bound in order to the ? markers in the filter.
     */
    public Iterator openByQuery(String className, String filter, Object[] args) throws CacheException {
        TableBasedClass cc = (TableBasedClass) getCacheClass(className);
        String table = cc.getFullSQLTableNameQuoted();

        String sql = "select " + getColumnSQL(cc) + " from " + table;
        if (filter != null && filter.trim().length() > 0)
            sql += " where " + filter;
        return openByQuery(sql, cc, args);
    }

    /**
     * Counts rows through the adapter with the same raw filter text, and no proxies are built.
     */
    protected int countObjects(String className, String filter) throws CacheException {
        TableBasedClass cc = (TableBasedClass) getCacheClass(className);
        String table = cc.getFullSQLTableNameQuoted();
        return myAdapter().countElements(table, filter);
    }

    /**
     * Executes a query in SQL and produces Iterator used in Collection and Iterator implementation for the queryc
     *
     * @param query query string
     * @return instance of Iterator
     * @throws CacheException in case of an error
     */
    public Iterator openByQuery(String query) throws CacheException {
        // SQLParser.forBulkLoad gets the query as a buffer it may rewrite, and it returns the
        // class the rows belong to. The buffer's final text is what gets executed.
        StringBuffer sql = new StringBuffer(query);
        TableBasedClass cc = (TableBasedClass) SQLParser.forBulkLoad(sql, this, null);
        return openByQuery(sql.toString(), cc, null);
    }

    public Iterator openByQuery(String query, Object[] args) throws CacheException {
        StringBuffer sql = new StringBuffer(query);
        TableBasedClass cc = (TableBasedClass) SQLParser.forBulkLoad(sql, this, null);
        return openByQuery(sql.toString(), cc, args);
    }

    /**
     * Shared by every query path. adjustSQL may change the text, and idCol becomes a 0-based
     * position inside each row's data.
     */
    private Iterator openByQuery(String sql, TableBasedClass row, Object[] args) throws CacheException {
        sql = adjustSQL(row, sql);

        int idCol = row.getIdField().getColumnIndexForGet() - 1;
        if (Logger.getDebugCache()) {
            Logger.out.println("Opening by query: " + sql);
        }
        // Prepare the statement, bind the arguments and execute it
        try {
            PreparedStatement p = getStatementForOpen(sql);
            if (args != null) {
                // JDBC parameters count from 1, so args[0] binds to the first marker, and a null
                // argument is bound as a VARCHAR null.
                for (int i = 0; i < args.length; i++) {
                    if (args[i] == null)
                        p.setNull(i + 1, Types.VARCHAR);
                    else
                        p.setObject(i + 1, args[i]);
                }
            }

            // The statement is not closed here. ResultSetIterator.closeStatement closes it
            // together with the result set.
            ResultSet r = myAdapter().executeQuery(p);

            return getResultSetIterator(r, row, idCol);
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to open objects of class " + row.getName() + " by query: " + sql);
        }
    }

    /**
     * Returns the cached proxy of the object with the given id, or null if it is not cached.
     */
    public CacheObject getProxyFromCache(CacheClass cc, String id) {
        if (mCache == null)
            return null;
        SQLRow r = new SQLRow(id, cc);
        return (CacheObject) mCache.get(r);
    }

    /**
     * Default hook that returns the query unchanged.
     */
    protected String adjustSQL(TableBasedClass row, String sql) throws CacheException {
        return sql;
    }

    protected abstract Iterator getResultSetIterator(ResultSet r, TableBasedClass row, int idCol) throws CacheException;

    /**
     * A new statement is prepared on every call, and none is cached.
     */
    private PreparedStatement getStatementForOpen(String sql) throws SQLException {
        return myConnection().prepareStatement(sql);
    }

    /**
     * Result order is not the order of oids: proxies already cached are added first, then the
     * loaded ones in the order the server returns them.
     */
    public Collection openObjects(String className, Collection oids, int mode) throws CacheException {
        ArrayList list = null;
        list = new ArrayList(oids.size());
        Object ids = SysListProxy.createSysList(getConnectionInfo());
        try {
            ids = prepareForBulkLoad(list, ids, className, oids);
            // Null means every requested object was already cached, so no server call is made.
            if (ids == null)
                return list;
            // Mode 0 or less becomes adapter mode 1, which is no lock, for both the load and the
            // new proxies.
            boolean noLock = mode <= 0;
            Object data = bulkLoad(className, ids, noLock ? 1 : 0);
            postBulkLoad(list, ids, data, className, noLock ? 1 : 0);
        } catch (SQLException e) {
            throw new CacheException(e, "Error opening a set of object of class " + className);
        }

        return list;
    }

    /**
     * Adds already cached objects to the list and returns the ids still to be loaded,
     * prefixed by their count, or null if there is nothing left to load.
     */
    private Object prepareForBulkLoad(List list, Object ids, String className, Collection oids) throws CacheException, SQLException {
        // Example with caching on: oids {"1","2","3"} where "2" is cached adds 2's Java instance
        // to list and returns [2, "1", "3"], a count followed by the missing ids.
        int n = 0;
        if (mCache != null) {
            for (Object aOids : oids) {
                String id = !(aOids instanceof String) ? aOids.toString() : (String) aOids;
                SQLRow r = new SQLRow(this, id, className);
                Object obj = mCache.get(r);
                if (obj != null)
                    list.add(((CacheObject) obj).newJavaInstance());
                else {
                    SysListProxy.setString(ids, id);
                    ++n;
                }
            }
            // Nothing left to load, so the caller returns early.
            if (n == 0)
                return null;
            Object ids2 = SysListProxy.createSysList(getConnectionInfo());
            SysListProxy.setInteger(ids2, n);
            SysListProxy.concatenate(ids2, ids);
            ids = ids2;
        } else {
            // With caching off, every oid is sent after the total count.
            SysListProxy.setInteger(ids, oids.size());
            for (Object aOids : oids) {
                SysListProxy.setObject(ids, aOids);
            }
        }
        return ids;
    }

    private void postBulkLoad(List list, Object ids, Object data, String className, int mode) throws CacheException, SQLException {

        // Reads the count back from the head of ids, and each getString(ids) in the loop then
        // takes the next id in order.
        SysListProxy.rewind(ids);
        int total = SysListProxy.getInteger(ids);
        int n = 0;
        int width = ((TableBasedClass) getCacheClass(className)).getNumberOfColumnsForGet();
        while (!SysListProxy.atEnd(data)) {
            // Each object's data is a sublist of one item per column. The server must return rows
            // in request order, since ids are paired with rows by position.
            Object r = SysListProxy.getSubList(data, width);

            QuickCacheObject obj = createCacheObject(r, (TableBasedClass) getCacheClass(className), null, className, SysListProxy.getString(ids), mode, 7502);
            list.add(obj.newJavaInstance());
            ++n;
        }
        // Fewer or more rows than ids requested is treated as a system error and not as a partial
        // result.
        if (n != total)
            throw new SystemError("Only " + n + " out of " + total + " objects were opened.");
    }

    /**
     * Reads the stored class column and returns the text between its last two '~' characters. For
     * example, "~Sample.Employee~" gives "Sample.Employee", and a null column gives null, meaning
     * no subclass check.
     */
    private static String parseClassName(TableBasedClass cc, Object data) throws CacheException {
        // Prepare for parsing className
        int xClassCol = cc.getXClassNameColumn();
        String package_class;
        try {
            SysListProxy.rewind(data);
            package_class = SysListProxy.getString(data, xClassCol - 1);

        } catch (SQLException e) {
            throw new CacheException(e, "Failed to determine real class of opened object");
        }
        if (package_class == null)
            return null;
        else {
            int part = package_class.lastIndexOf('~');
            String schema = package_class.substring(0, part);
            int part2 = schema.lastIndexOf('~') + 1;
            schema = schema.substring(part2, part);
            return schema;
        }
    }

    /**
     * Asks each interceptor first, then the server with lock mode 1. The interceptors are skipped
     * on that call because they were already asked.
     */
    protected Object loadObject(String id, TableBasedClass cc) throws CacheException {
        if (mLoadInterceptors != null) {
            for (Iterator iterator = mLoadInterceptors.iterator(); iterator.hasNext();) {
                LoadInterceptor interceptor = (LoadInterceptor) iterator.next();
                Object res = interceptor.process(cc, id);
                if (res != null)
                    return res;
            }
        }
        return loadObject(new SQLRow(id, cc), 1, cc, true);
    }

    /**
     * @param row                   row to load
     * @param mode                  lock mode
     * @param cc                    class of the object
     * @param skipLoadInterceptors  The parameter is here because this method is used to optimally load
     *                              trivial super classes. In this case there is no need opening objects of subclasses
     * @return loaded data
     * @throws CacheException if the object could not be loaded
     */
    private Object loadObject(SQLRow row, int mode, TableBasedClass cc, boolean skipLoadInterceptors) throws CacheException {
        // Interceptors are skipped when the caller asks, and when none are registered.
        if (!skipLoadInterceptors && mLoadInterceptors != null) {
            for (Iterator iterator = mLoadInterceptors.iterator(); iterator.hasNext();) {
                LoadInterceptor interceptor = (LoadInterceptor) iterator.next();
                Object res = interceptor.process(cc, row.getId());
                if (res != null)
                    return res;
            }
        }

        // A null result means the row does not exist, and it is reported with code 5809.
        Object data = myAdapter().load(row.schema, row.table, row.getId(), mode, cc);

        if (data == null) {
            throw new CacheException("Failed to open object of class " + row.getClassName() + " with id " + row.getId(), 5809);
        }
        return data;

    }

    /**
     * ids must already be a count-prefixed id list, as built by prepareForBulkLoad.
     */
    private Object bulkLoad(String className, Object ids, int mode) throws CacheException {
        CacheClass cc = getCacheClass(className);
        if (cc == null)
            throw new CacheException("Cache class " + className + " does not exist");
        SQLRow row = new SQLRow(cc);
        Object data = myAdapter().bulkLoad(row.schema, row.table, ids, mode);
        if (data == null)
            throw new CacheException("Failed to open set of objects of class " + row.getClassName(), 5809);
        return data;
    }


    /**
     * This method creates a new, not yet saved instance of the given class.
     *
     * @param className name of class
     * @return instance of Proxy
     * @throws CacheException in case of any error
     */
    public CacheObject newCacheObject(String className) throws CacheException {
        // Verification runs once per class, under the class object's lock, before the first
        // instance is made.
        CacheClass cc = getCacheClass(className);
        TableBasedClass tbc = (TableBasedClass) cc;
        synchronized (tbc) {
            if (!tbc.isVerified())
                tbc.verifyClass();
        }

        // Persistent classes get POJO- or array-backed proxies depending on mBackWithPOJO, and
        // other classes get embedded objects, with serial storage when the class has it.
        if (tbc.isPersistent()) {
            if (mBackWithPOJO)
                return QuickPersistentObject.createPojoBackedObject(tbc, null);
            else
                return QuickPersistentObject.createArrayBackedObject(tbc);
        } else {
            if (tbc.hasSerialStorage()) {
                SerialStorage storage = new SerialStorage(tbc, null);
                return new QuickEmbeddedObject(storage);
            } else
                return new QuickEmbeddedObject(tbc);
        }
    }


    private QuickPersistentObject newQuickPersistentObject(TableBasedClass cc, Object data, int state) throws CacheException {
        // Same POJO-or-array choice as newCacheObject, but filled from loaded data and given a
        // state.
        if (mBackWithPOJO)
            return QuickPersistentObject.createPojoBackedObject(cc, data, state);
        else
            return QuickPersistentObject.createArrayBackedObject(cc, data, state);
    }

    public CacheObject deserializeObject(String className, byte[] data) throws CacheException {
        // Wraps the raw bytes as a list and decodes it like any other serial state.
        Object sysList = SysListProxy.createSysList(data, getConnectionInfo());
        return deserializeObject(className, sysList);
    }

    public CacheObject deserializeObject(String className, Object state) throws CacheException {
        // The result is an embedded object and never enters mCache.
        SerialStorage serialStorage = new SerialStorage(this, className, state);
        return new QuickEmbeddedObject(serialStorage);
    }

    public Object deserialize(Object state) throws SQLException {
        // A null or exhausted state gives null. A CacheException becomes an SQLException with only
        // its message.
        try {
            if (state == null || SysListProxy.atEnd(state))
                return null;
            CacheObject cc = deserializeObject(null, state);
            return cc.newJavaInstance();
        } catch (CacheException e) {
            throw new SQLException(e.getMessage());
        }
    }


    // create persistent client object
    public CacheObject newClientObject(String className) throws CacheException {
        // Identical to newCacheObject.
        return newCacheObject(className);
    }

    public CacheObject newCacheObject(String className, String arg) throws CacheException {
        // A null or empty argument is accepted and ignored, and anything else is rejected.
        if (arg != null && arg.length() != 0)
            throw new CacheException("Constructor with argument is not  supported in Light mode.");
        return newCacheObject(className);
    }

    protected ArrayList getListOfReferencesAsChildTable(String childTable, Object id, int idType, int refIdx, int mode) throws CacheException {
        // childTable is the full name of a child table, split at its last dot into schema and
        // table.
        SQLRow row = new SQLRow(childTable);

        return myAdapter().getListAsChildTable(row.schema, row.table, id, idType, refIdx, mNoLock, mode);
    }

    protected HashMap getArrayOfReferencesAsChildTable(String childTable, Object id, int idType, int refIdx, int mode) throws CacheException {
        SQLRow row = new SQLRow(childTable);
        return myAdapter().getArrayAsChildTable(row.schema, row.table, id, idType, refIdx, mNoLock, mode);
    }

    public void createObjects(String className, Collection l) throws CacheException {
        // Bulk create without duplicate checking.
        createObjects(className, l, false);
    }

    public void createObjects(String className, Collection l, boolean checkDup) throws CacheException {
        // Saves each object into a shared value list, creates all rows in one adapter call,
        // assigns the returned ids, and then runs any second saves and afterSave on every object.
        if (!serverSupportsBulk())
            throw new CacheServerException("Server does not support operation. Upgrade to a later version");
        int size = l.size();
        if (Logger.getDebugCache())
            Logger.out.println("Creating " + size + " objects of type " + className);
        Object values = createSysList();
        try {
            SysListProxy.setInteger(values, size);
        } catch (SQLException e) {
            throw new SystemError(e, "Weird error: empty list is corrupted.");
        }
        int n = 0;

        // objects that need a second save
        List second_save = new ArrayList();
        // One buffer is reused for every object and cleared from the second object on, and its
        // contents are appended to values each time.
        Object instv = SysListProxy.createSysList(getConnectionInfo());

        for (Object aL : l) {
            QuickPersistentObject obj;
            if (aL instanceof QuickPersistentObject)
                obj = (QuickPersistentObject) aL;
            else
                obj = (QuickPersistentObject) ((Persistent) aL).getProxy();

            if (n > 0)
                SysListProxy.clearList(instv);
            // batch save does not insert values of ID if present
            int action = obj.save(instv, true, false, checkDup);
            // Codes 0 and 1 need nothing more. Code 2 queues the object for a second save once ids
            // exist, and any other code aborts.
            switch (action) {
            case 0:
            case 1:
                break;
            case 2:
                second_save.add(aL);
                break;
            default:
                throw new SystemError("Unknown code from save.");
            }
            try {
                // values ends up as the count followed by each object's data in iteration order.
                SysListProxy.concatenate(values, instv);
            } catch (SQLException e) {
                throw new SystemError(e, "Data is corrupted.");
            }
            if (Logger.getDebugCache())
                Logger.out.println(n + ": values: " + instv.toString());
            ++n;
        }
        TableBasedClass cc = (TableBasedClass) getCacheClass(className);

        SQLRow table = new SQLRow(cc);
        // The returned ids come back in the order of the values sent, and they are read one at a
        // time below.
        Object ids = myAdapter().bulkCreate(table.schema, table.table, 4, values, mNoLock);

        ColumnBasedField idField = cc.getIdField();
        int real_n = 0;
        // Ids are paired with objects by position, so l must iterate in the same order as in the
        // first loop.
        for (Iterator iterator = l.iterator(); iterator.hasNext();) {
            Object id;
            try {
                id = SysListProxy.getObject(ids);
            } catch (SQLException e) {
                throw new CacheException(e, "Only " + real_n + " objects were created successfully.");
            }

            Object ao = iterator.next();
            QuickPersistentObject obj;
            if (ao instanceof QuickPersistentObject)
                obj = (QuickPersistentObject) ao;
            else
                obj = (QuickPersistentObject) ((Persistent) ao).getProxy();
            // Stores the new id on the proxy, then turns any recorded key miss into this id.
            obj.setProperty(idField, Dataholder.create(id), false, true);
            if (mPKIdMap != null) {
                checkPkMappingOnCreate(cc, obj, id);
            }
            ++real_n;
        }


        if (Logger.getDebugCache())
            Logger.out.println("Scheduling for second save: " + second_save.size() + " objects");

        // Later loads of these n objects of cc are served from one bulk fetch. The second save
        // below goes through saveObjects, which drops interceptors for className first.
        addLoadInterceptor(new LoadInterceptor(cc, n, ids));

        if (!second_save.isEmpty()) {
            // Do another bulk save
            saveObjects(className, second_save);
        }

        // do 2pah save
        for (Iterator iterator = l.iterator(); iterator.hasNext();) {
            // afterSave runs only after every row exists and every second save has finished.
            QuickPersistentObject obj;
            Object ao = iterator.next();
            if (ao instanceof QuickPersistentObject)
                obj = (QuickPersistentObject) ao;
            else
                obj = (QuickPersistentObject) ((Persistent) ao).getProxy();
            obj.afterSave(null, true);
        }
    }


    /**
     * Updates many existing objects in one adapter call, then runs any second saves and afterSave
     * only for objects that had something saved.
     */
    public void saveObjects(String className, Collection l) throws CacheException {
        if (!serverSupportsBulk())
            throw new CacheServerException("Server does not support operation. Upgrade to a later version");
        // Interceptors for this class hold values loaded earlier, which this save makes stale, so
        // they are dropped first.
        invalidateLoadInterceptors(className);

        int size = l.size();
        if (Logger.getDebugCache())
            Logger.out.println("Saving " + size + " objects of type " + className);

        Object values = createSysList();
        try {
            SysListProxy.setInteger(values, size);
        } catch (SQLException e) {
            throw new SystemError(e, "Weird error: empty list is corrupted.");
        }
        int n = 0;

        // objects that need a second save
        List second_save = new ArrayList();
        Object instv = SysListProxy.createSysList(getConnectionInfo());
        // Marks, by position in l, the objects that need afterSave.
        boolean[] ids = new boolean[size];
        Object iids = SysListProxy.createSysList(getConnectionInfo());

        for (Object aL : l) {
            QuickPersistentObject obj;
            if (aL instanceof QuickPersistentObject)
                obj = (QuickPersistentObject) aL;
            else
                obj = (QuickPersistentObject) ((Persistent) aL).getProxy();

            if (n > 0)
                SysListProxy.clearList(instv);
            // Each object's values start with its id, and iids collects the same ids for the
            // interceptor added after the store.
            try {
                String id = obj.getId().toString();
                SysListProxy.setString(instv, id);
                SysListProxy.setString(iids, id);
            } catch (SQLException e) {
                throw new SystemError(e, "List is corrupted.");
            }
            // batch save does not insert values of ID if present
            int action = obj.save(instv, true, false, false);
            // Code 2 falls through to 1, so it is both queued and marked. Code 0 means nothing to
            // save and gets no afterSave.
            switch (action) {
            case 2:
                second_save.add(aL);
                ids[n] = true;
                //Fall through
            case 1:
                ids[n] = true;
                break;
            case 0:
                ids[n] = false;
                break;
            default:
                throw new SystemError("Unknown code from save.");
            }
            try {
                SysListProxy.concatenate(values, instv);
            } catch (SQLException e) {
                throw new SystemError(e, "List is corrupted.");
            }
            if (Logger.getDebugCache())
                Logger.out.println(n + ": values: " + instv.toString());
            ++n;
        }
        TableBasedClass cc = (TableBasedClass) getCacheClass(className);
        if (cc == null)
            throw new CacheException("Cache class " + className + " does not exist");
        SQLRow table = new SQLRow(cc);

        // All rows are written together, and the count at the head of values must match the number
        // of objects.
        myAdapter().bulkStore(table.schema, table.table, values, mNoLock);

        if (Logger.getDebugCache())
            Logger.out.println("Scheduling for second save: " + second_save.size() + " objects");

        // Second saves run one at a time with save(false) after the bulk store.
        for (Iterator iterator = second_save.iterator(); iterator.hasNext();) {
            QuickPersistentObject obj;
            Object aL = iterator.next();
            if (aL instanceof QuickPersistentObject)
                obj = (QuickPersistentObject) aL;
            else
                obj = (QuickPersistentObject) ((Persistent) aL).getProxy();
            obj.save(false);
        }

        // Later loads of these objects of cc come from a single bulk fetch of iids.
        addLoadInterceptor(new LoadInterceptor(cc, size, iids));

        n = 0;
        // do 2pah save
        for (Iterator iterator = l.iterator(); iterator.hasNext();) {
            QuickPersistentObject obj;
            Object ao = iterator.next();
            if (ao instanceof QuickPersistentObject)
                obj = (QuickPersistentObject) ao;
            else
                obj = (QuickPersistentObject) ((Persistent) ao).getProxy();

            // Only objects whose save returned 1 or 2 get afterSave.
            if (ids[n])
                obj.afterSave(null, true);
            ++n;
        }
    }


    /**
     * Saves all modified objects held in the cache.
     * This method may be called by transaction commit
     * request or by Persistent.SaveAll method.
     *
     * @throws CacheException in case of any error
     */
    public synchronized void saveAllObjects() throws CacheException {
        // Does nothing when caching is off, because only cached proxies are visited.
        if (mCache == null)
            return;

        if (Logger.getDebugCache()) {
            Logger.out.println(">>> Saving all modified objects.");
        }
        // Dropped so that loads after the saves go to the server.
        mLoadInterceptors = null;

        for (Iterator iterator = mCache.values().iterator(); iterator.hasNext();) {
            QuickPersistentObject obj = (QuickPersistentObject) iterator.next();
            // Only proxies whose state has every bit of 0xff10 set are saved.
            if ((obj.getState() & 0xff10) == 0xff10) {
                obj.save(true);
            }
        }

        if (Logger.getDebugCache()) {
            Logger.out.println("<<< Finished saving all modified objects.");
        }
    }

    /**
     * The id column's JDBC type goes to the adapter, which inserts the row and returns the new id.
     * A recorded key miss is then updated to that id.
     */
    protected Object create(TableBasedClass cc, Object values, QuickPersistentObject obj) throws CacheException {
        SQLRow r = new SQLRow(cc);
        if (Logger.getDebugCache()) {
            Logger.out.println("Creating object of type " + cc.getName());
            Logger.out.println("Values: " + values.toString());
        }
        int type = cc.getIdField().getJDBCType();
        Object id = myAdapter().create(r.schema, r.table, type, values, mNoLock, cc);
        if (mPKIdMap != null) {
            checkPkMappingOnCreate(cc, obj, id);
        }

        return id;
    }

    /**
     * Skipped when the class has no best candidate key or has an id placeholder.
     */
    private void checkPkMappingOnCreate(TableBasedClass cc, QuickPersistentObject obj, Object id) throws CacheException {
        if (cc.getBestCandidateKey() == null)
            return;
        if (cc.getIdPlaceholder() != null)
            return;

        CandidateKey key = cc.createBestCandidateKey();
        obj.setKeyValues(key);
        // Only a recorded miss is switched to the new id. Keys never looked up stay absent, and
        // known ids are left alone.
        if (mPKIdMap.get(key) == UNKNOWN_ID) {
            mPKIdMap.put(key, id);
        }
    }

    /**
     * Builds the best candidate key from the object's current values and removes its memo entry,
     * or does nothing when the class has none.
     */
    private void checkPkMappingOnDelete(TableBasedClass cc, QuickPersistentObject obj) throws CacheException {
        if (cc.getBestCandidateKey() == null)
            return;

        CandidateKey key = cc.createBestCandidateKey();
        obj.setKeyValues(key);
        checkPkMappingOnDelete(key);
    }

    private void checkPkMappingOnDelete(CandidateKey key) throws CacheException {
        // No memo when caching is off.
        if (mPKIdMap != null)
            mPKIdMap.remove(key);
    }

    protected String createChild(CacheClass cc, Object id, Object values, QuickPersistentObject obj) throws CacheException {
        // Inserts the row under the parent id with type argument 12, and the adapter's result is
        // cast to String as the row id.
        String rowId = (String) saveChildRow(new SQLRow(cc), id, 12, values);
        if (mPKIdMap != null) {
            checkPkMappingOnCreate((TableBasedClass) cc, obj, rowId);
        }
        return rowId;
    }

    protected void save(Oid oid, Object values) throws CacheException {
        // Interceptors for the class are dropped before the update so they cannot later serve the
        // old values.
        invalidateLoadInterceptors(oid.getClassName());
        SQLRow r = new SQLRow(this, oid);
        if (Logger.getDebugCache()) {
            Logger.out.print("Updating object of type " + r.getClassName());
            Logger.out.println("; id: " + r.getId());
            Logger.out.println("Values: " + values.toString());
        }
        myAdapter().store(r.schema, r.table, r.getId(), values, mNoLock, (TableBasedClass) getCacheClass(r.getClassName()));
    }


    protected void saveChildList(String className, String id, List list, boolean primList) throws CacheException {
        // Replaces the whole child list: all rows of the parent are deleted, then reinserted with
        // keys 1, 2, 3 and so on. A three-item list gives keys 1 to 3.
        SQLRow r = new SQLRow(className);
        myAdapter().childTableRowRemove(r.schema, r.table, id, mNoLock);

        int idx = getKeyColumn(className);
        int n = 0;
        for (Iterator iterator = list.iterator(); iterator.hasNext();) {
            Object value = iterator.next();
            saveValueAsChild(r, id, 4, idx, new Integer(++n), value, primList, true);
        }
    }

    public boolean isLightConnection() {
        // Always true in this implementation.
        return true;
    }

    protected void saveChildArray(String className, String id, Map array, boolean primArray) throws CacheException {
        // Same remove-then-insert as saveChildList, but the map keys become the row keys and the
        // type argument is 12.
        SQLRow r = new SQLRow(className);
        myAdapter().childTableRowRemove(r.schema, r.table, id, mNoLock);
        int idx = getKeyColumn(className);
        for (Iterator iterator = array.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            saveValueAsChild(r, id, 12, idx, entry.getKey(), entry.getValue(), primArray, false);
        }
    }


    protected int getKeyColumn(String className) throws CacheException {
        // Unregistered names give -1, which the savers treat as "not 0", putting the value before
        // the key.
        TableBasedClass cc = (TableBasedClass) mClassMap.get(className);
        if (cc == null)
            return -1;
        return cc.getKeyColumn();
    }

    private void saveValueAsChild(SQLRow r, Object id, int idType, int idCol, Object key, Object value, boolean primKind, boolean list) throws CacheException {
        // Persistent values are checked first, then RegisteredObject, and anything else is stored
        // as a plain value. SQLException becomes SystemError.
        try {
            if (value instanceof Persistent) {
                savePersistentAsChild(r, id, idType, idCol, key, (Persistent) value, primKind);
            } else if (value instanceof RegisteredObject) {
                saveSerialAsChild(r, id, idType, idCol, key, (RegisteredObject) value, primKind, list);
            } else {
                saveDatatypeAsChild(r, id, idType, idCol, key, value);
            }
        } catch (SQLException e) {
            throw new SystemError(e, "Failed to stuff values to SysList");
        }
    }

    private void saveSerialAsChild(SQLRow r, Object id, int idType, int idCol, Object key, RegisteredObject value, boolean primKind, boolean list) throws CacheException, SQLException {
        // Metadata is looked up by the child table name, not by the value's class.
        TableBasedClass cc = getCacheClass(value.getCacheClass().getName(), r.toString()); // cache class index. It is needed to find properties

        // The first two columns are left out of the count, so columns start at slot 0 after
        // subtracting 2.
        int element_o = 2;
        int n = cc.getNumberOfCachedElements() - element_o; // 2 cols reserved for ID and key
        Vector<Object> data = new Vector<Object>(n);

        data.setSize(n);
        // Every slot except 0 starts as UNCHANGED, and slot 0 is filled by the key branch below.
        for (int i = 1; i < n; i++)
            data.set(i, QuickStatement.UNCHANGED_OBJECT);

        try {
            // The key goes into slot 0 when the key column is 0, and into slot 1 otherwise, with
            // the other slot left UNCHANGED.
            if (idCol == 0) {
                data.set(0, key);
                data.set(1, QuickStatement.UNCHANGED_OBJECT);
            } else {
                data.set(0, QuickStatement.UNCHANGED_OBJECT);
                data.set(1, key);
            }
        } catch (Exception e) {
            throw new SystemError(e, "Failed to save child object of class " + cc.getName() + " with key " + key + " row " + r.toString() + " (key type: " + idType + " key column: " + idCol + " n = " + n + ")");
        }
        // Only embedded and persistent proxies can give their properties, and anything else is
        // rejected.
        QuickCacheObject obj = (QuickCacheObject) value.getProxy();
        Iterator values;
        if (obj instanceof QuickEmbeddedObject) {
            values = ((QuickEmbeddedObject) obj).getAllProperties();
        } else if (obj instanceof QuickPersistentObject) {
            values = ((QuickPersistentObject) obj).getAllProperties();
        } else {
            throw new CacheException("Unsupported type for serial object in child table " + r.schema + "." + r.table + ": " + obj.getClass().getName());
        }
        // we take into account that order of field in Vector same as order of assignment for cols.
        while (values.hasNext()) {
            Map.Entry entry = (Map.Entry) values.next();
            ColumnBasedField fld = (ColumnBasedField) cc.getField((String) entry.getKey());
            if (fld == null)
                continue;
            // The slot is the set column index minus 2, so column 5 goes to slot 3. Lists skip
            // slots 0 and 1 so the key is not overwritten.
            int idx = fld.getColumnIndexForSet() - element_o;
            if (list && idx < 2)
                continue;
            Object v = obj.valueToSave(fld, entry.getValue(), primKind);

            // A Dataholder around null counts as null, so the slot stays UNCHANGED.
            if (v instanceof Dataholder && ((Dataholder) v).getObject() == null)
                v = null;

            if (v != null)
                data.set(idx, v);
        }

        // Sends a count, then each slot either as undefined for UNCHANGED or as its value.
        Object vals = SysListProxy.createSysList(getConnectionInfo());
        SysListProxy.setInteger(vals, n);
        for (int i = 0; i < n; i++) {
            if (data.get(i).equals(QuickStatement.UNCHANGED_OBJECT))
                SysListProxy.setUndefined(vals);
            else
                SysListProxy.setObject(vals, data.get(i));
        }
        saveChildRow(r, id, idType, vals);
    }


    protected TableBasedClass getCacheClass(String className, String childTableName) throws CacheException {
        // Lookup is by child table name only, and className appears only in the error text.
        TableBasedClass tbc = (TableBasedClass) mClassMap.get(childTableName);
        if (tbc == null)
            throw new SystemError("Metadata for class " + className + " and child table " + childTableName + " was not registered.");
        return tbc;
    }

    protected boolean isClassRegistered(String className) {
        // Checks only mClassMap, without loading metadata.
        return mClassMap.get(className) != null;
    }

    private void savePersistentAsChild(SQLRow cc, Object id, int idType, int idCol, Object key, Persistent value, boolean primsKind) throws CacheException, SQLException {
        // Saves the referenced object when it has no id yet, or when primsKind asks for it even if
        // it has one, so its id can be stored in the child row.
        Id objId = value.getId();
        if (objId == null) {
            value.save(primsKind);  // XXX This is not true. If we save Record in -> Array we should always send primary
            // bulk save will do it
            objId = value.getId();
        } else if (primsKind)
            value.save(primsKind);

        Object vals = SysListProxy.createSysList(getConnectionInfo());
        // Two values: key then id when the key column is 0, otherwise id then key.
        SysListProxy.setInteger(vals, 2); // XXX make symbol
        if (idCol == 0) {
            SysListProxy.setObject(vals, key);
            SysListProxy.setString(vals, objId.toString());
        } else {
            SysListProxy.setString(vals, objId.toString());
            SysListProxy.setObject(vals, key);
        }
        saveChildRow(cc, id, idType, vals);
    }


    private Object saveChildRow(SQLRow r, Object id, int idType, Object values) throws CacheException {
        if (Logger.getDebugCache()) {
            Logger.out.print("Updating child object of type " + r.getClassName());
            Logger.out.println("; parent id: " + id);
            Logger.out.println("values: " + values.toString());
        }
        // The adapter's result is returned, and createChild uses it as the new row id.
        return myAdapter().childTableRowInsert(r.schema, r.table, idType, id, values, mNoLock);
    }

    private void saveDatatypeAsChild(SQLRow r, Object id, int idType, int idCol, Object key, Object value) throws CacheException, SQLException {
        // Same two-value layout as savePersistentAsChild, with the raw value in place of an id.
        Object vals = SysListProxy.createSysList(getConnectionInfo());
        SysListProxy.setInteger(vals, 2); // XXX make symbol
        if (idCol == 0) {
            SysListProxy.setObject(vals, key);
            SysListProxy.setObject(vals, value);
        } else {
            SysListProxy.setObject(vals, value);
            SysListProxy.setObject(vals, key);
        }
        saveChildRow(r, id, idType, vals);
    }


    protected Object wrapRefList(List list, boolean keepValues) throws CacheException {
        // Null entries stay null. Every other entry must belong to a database with an equal
        // adapter, and it is saved when keepValues is set or it has no id yet.
        List<String> out = new ArrayList<String>(list.size());
        for (Object aList : list) {
            Persistent p = (Persistent) aList;
            if (p == null) // Only Persistent is allowed here
                out.add(null);
            else {
                if (!equals(p.getDatabase()))
                    throw new CacheException("Attempt to save persistent " + p + " object from another database: " + p.getDatabase() + " in " + toString());
                Id id = p.getId();
                if (keepValues || id == null) {
                    p.save();
                    id = p.getId();
                }
                out.add(id.toString());
            }
        }
        try {
            return SysListProxy.wrapListOfReferences(out, getConnectionInfo());
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to wrap list of references");
        }
    }

    protected Object wrapSerialList(List list) throws CacheException {
        // Each element is serialized and the list is wrapped as plain data.
        List<Object> out = new ArrayList<Object>(list.size());
        for (Object aList : list) {
            SerialObject so = (SerialObject) aList;
            out.add(so.serialize());
        }
        try {
            return SysListProxy.wrapListOfDatatypes(out, getConnectionInfo());
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to wrap list of serial objects");
        }
    }


    protected Object wrapPrimList(List list) throws CacheException {
        // The list is passed unchanged to the wrapper.
        try {
            return SysListProxy.wrapListOfDatatypes(list, getConnectionInfo());
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to wrap list of references");
        }
    }

    protected Object wrapRefArray(Map aMap, boolean keepValues) throws CacheException {
        // Same as wrapRefList but keyed, and the map keys are kept as they are.
        Map<Object, String> out = new HashMap<Object, String>(aMap.size());
        for (Iterator iterator = aMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Persistent obj = (Persistent) entry.getValue();
            if (!equals(obj.getDatabase()))
                throw new CacheException("Attempt to save persistent " + obj + " object from another database: " + obj.getDatabase() + " in " + toString());

            Id id = obj.getId();
            if (keepValues || id == null) {
                obj.save();
                id = obj.getId();
            }
            out.put(entry.getKey(), id.toString());
        }
        try {
            return SysListProxy.wrapMapOfReferences(out, getConnectionInfo());
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to wrap array of references");
        }
    }


    protected Object wrapPrimArray(Map aMap) throws CacheException {

        try {
            return SysListProxy.wrapMapOfDatatypes(aMap, getConnectionInfo());
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to wrap list of references");
        }
    }

    protected Object wrapSerialArray(Map aMap) throws CacheException {

        // Values are serialized, and keys are kept.
        Map<Object, Object> out = new HashMap<Object, Object>(aMap.size());
        for (Iterator iterator = aMap.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            SerialObject obj = (SerialObject) entry.getValue();
            out.put(entry.getKey(), obj.serialize());
        }
        try {
            return SysListProxy.wrapMapOfDatatypes(out, getConnectionInfo());
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to wrap list of references");
        }
    }


    protected Object wrapBinaryStream(InputStream in, QuickCacheObject obj) throws CacheException {
        // Both stream wrappers delegate to the adapter, with the owning proxy.
        return myAdapter().wrapBinaryStream(in, obj);
    }

    protected Object wrapCharacterStream(Reader r, QuickCacheObject obj) throws CacheException {
        return myAdapter().wrapCharacterStream(r, obj);
    }

    protected InputStream getJDBCBinaryStream(Object proxy) throws SQLException {
        // Readers for stored streams come from the adapter as well.
        return myAdapter().getBinaryStream(proxy);
    }

    protected Reader getJDBCCharacterStream(Object proxy) throws SQLException {
        return myAdapter().getReader(proxy);
    }


    /* Database Interface implementation */

    /**
     * @param oid Oid of object to be deleted
     */
    public void deleteObject(Oid oid) throws CacheException {
        // -1 means no lock.
        deleteObject(oid, -1);
    }

    /**
     * @param oid Oid of object to be deleted
     */
    public void deleteObject(Oid oid, int timeout) throws CacheException {
        // The class name is taken from the Oid.
        deleteObject(new SQLRow(this, oid), timeout, oid.getClassName());
    }

    public void deleteObject(String className, Id id) throws CacheException {
        // -1 means no lock.
        deleteObject(className, id, -1);

    }

    public void deleteObject(String className, Id id, int timeout) throws CacheException {
        // An unknown class fails in the SQLRow constructor before anything is deleted.
        deleteObject(new SQLRow(this, id.toString(), className), timeout, className);
    }

    /**
     * Deletes object from the database. First if it is present in the cache it is marked as deleted.
     *
     * @param row   Row object
     * @param lock  timeout; a positive value requests a lock
     * @param cname class name of the object
     * @throws CacheException if Oid has invalid class name
     */
    private synchronized void deleteObject(SQLRow row, int lock, String cname) throws CacheException {
        // invalidate the CacheObject
        QuickPersistentObject obj = null;
        // A cached proxy is marked deleted and its key memo entry removed, but it stays in mCache.
        // The row is then deleted, with a timeout of 0 or less meaning adapter mode 1.
        if (mCache != null)
            obj = (QuickPersistentObject) mCache.get(row);
        if (obj != null) {
            obj.objectDeleted();
            checkPkMappingOnDelete((TableBasedClass) getCacheClass(cname), obj);
        }

        boolean noLock = lock <= 0;

        int mode = noLock ? 1 : 0;

        myAdapter().remove(row.schema, row.table, row.getId(), mode);
    }


    /**
     * This is not implemented method.
     */
    public CacheObject getCacheObjectUnsafe(String className, int id) throws CacheException {
        // The three int-id methods below are not supported here and always throw SystemError.
        throw new SystemError("This method never should have been called  in this implementation of Database");
    }

    /**
     * This is not implemented method.
     */
    public boolean ensureInMap(int id, String className) throws CacheException {
        throw new SystemError("This method never should have been called  in this implementation of Database");

    }

    /**
     * This is not implemented method.
     */
    public void releaseFromMap(int id) throws CacheException {
        throw new SystemError("This method never should have been called  in this implementation of Database");
    }


    public int getCacheType() throws CacheException {
        // Reports 1 exactly when mCache exists, which is decided once in initClientDatabase.
        if (mCache == null)
            return 0;

        return 1;
    }

    /**
     * This method supports long Load, Exists, Delete ClassMethods
     */
    public Dataholder[] runClassMethod(String className, String method, int[] args_types, Dataholder[] args, int timeout) throws CacheException {
        // Dispatches on the method suffix, in the order Exists, Open, Delete. For example,
        // "PKOpen" opens by the key named "PK".
        if (method.endsWith("Exists"))
            return existsByKey(className, method, args);
        else if (method.endsWith("Open"))
            return openByKey(className, method, args);
        else if (method.endsWith("Delete"))
            return deleteByKey(className, method, args);
        else
            throw new CacheException("Not supported feature. Use full Database implementation.");
    }

    /**
     * This method supports short Load, Exists, Delete ClassMethods
     */
    public Dataholder runClassMethod(String className, String method, Dataholder[] args, int timeout) throws CacheException {
        // Returns only the first element: the found flag for Exists, the object for Open, and 1
        // for Delete.
        if (method.endsWith("Exists"))
            return existsByKey(className, method, args)[0];
        else if (method.endsWith("Open"))
            return openByKey(className, method, args)[0];
        else if (method.endsWith("Delete"))
            return deleteByKey(className, method, args)[0];
        else
            throw new CacheException("Not supported feature. Use full Database implementation.");
    }

    /**
     * No-op, because proxies here have no int ids.
     */
    public void closeObject(int id) throws CacheException {
    }

    /**
     * Invalidates the cached object referenced by o. The object stays in the cache.
     *
     * @param o Oid or ZRef of the object
     * @throws CacheException if the reference type is unknown
     */
    public void releaseObject(Object o) throws CacheException {
        // Does nothing when caching is off, when the reference has no id, or when the proxy is
        // missing or closed.
        SQLRow r = rowByZRef(o);
        if (r == null)
            return;

        QuickPersistentObject obj = (QuickPersistentObject) mCache.get(r);
        if (obj == null || obj.isClosed())
            return;

        obj.invalidate(null, true, true);
    }


    /**
     * Removes object from the cache. After this object becomes invalid.
     */

    public void closeObject(Object o) throws CacheException {
        // The proxy is removed first and then cleaned up, so it cannot be found while it is being
        // torn down.
        SQLRow r = rowByZRef(o);
        if (r == null)
            return;
        Object removed = mCache.remove(r);
        if (removed != null && removed instanceof QuickPersistentObject) {
            ((QuickPersistentObject) removed).cleanup();
        }
    }

    protected void closeObject(Object o, QuickCacheObject proxy) throws CacheException {
        // A proxy with no bits set in its low four state bits has its Oid remembered as clean,
        // even when it is not cached.
        if (mDetachedbjectsManager != null) {
            boolean readOnly = (proxy.getState() & 0xf) == 0;
            if (readOnly)
                mDetachedbjectsManager.saveCleanState(proxy.getOid());
        }


        SQLRow r = rowByZRef(o);
        if (r == null)
            return;
        Object obj = mCache.get(r);
        if (obj == null)
            return;
        // The proxy is cleaned up before the identity check. If another proxy is mapped to the
        // row, the exception leaves that entry in place.
        proxy.cleanup();
        if (proxy != obj)
            throw new IllegalStateException("Object was replaced");
        mCache.remove(r);
    }

    public Object isInCache(Object zref) throws CacheException {
        // With caching off, the reference itself comes back. Otherwise the cached proxy comes
        // back, or null if the row is not cached.
        SQLRow r = rowByZRef(zref);
        if (r == null)
            return zref;
        return mCache.get(r);
    }

    public synchronized void setCacheObjectReadDirty(Oid oid) throws CacheException {
        // Marks only a cached proxy, and does nothing when caching is off or the proxy is not
        // cached.
        if (mCache == null)
            return;
        SQLRow r = new SQLRow(this, oid);
        CacheObject obj = (CacheObject) mCache.get(r);
        if (obj == null)
            return;
        obj.setStateReadDirty();
    }

    private SQLRow rowByZRef(Object proxy) throws CacheException {
        // Null means "nothing to look up": either caching is off or a ZRef has no id yet. Any
        // other reference type is rejected.
        if (mCache == null)
            return null;
        SQLRow r;
        if (proxy instanceof Oid)
            r = new SQLRow(this, (Oid) proxy);
        else if (proxy instanceof QuickCacheObject.ZRef) {
            QuickCacheObject.ZRef ref = (QuickCacheObject.ZRef) proxy;
            String id = ref.getIdString();
            if (id == null)
                return null;
            String className = ref.getClassName();
            r = new SQLRow(this, id, className);
        } else
            throw new CacheException("Unknown type of Internal Object reference: " + proxy.getClass().getName());
        return r;
    }

    // No longer supported
    public CacheInputStream getInputStream(int id) throws CacheException {
        // The int-id stream accessors below always throw.
        throw new CacheException("Not yet implemented feature.");
    }

    public CacheReader getReader(int id) throws CacheException {
        throw new CacheException("Not yet implemented feature.");
    }

    public CacheOutputStream getOutputStream(int id) throws CacheException {
        throw new CacheException("Not yet implemented feature.");
    }

    public CacheWriter getWriter(int id) throws CacheException {
        throw new CacheException("Not yet implemented feature.");
    }

    // And this method still present
    public CacheInputStream getInputStream(CacheObject stream) throws CacheException {
        // Stream access works only on the proxy types named in each cast.
        return ((QuickStreamObject) stream).getIn();
    }

    public CacheReader getReader(CacheObject stream) throws CacheException {
        return ((QuickReaderObject) stream).getIn();
    }

    public CacheOutputStream getOutputStream(CacheObject stream) throws CacheException {
        return ((QuickStreamObject) stream).getOut();
    }

    public CacheWriter getWriter(CacheObject stream) throws CacheException {
        return ((QuickReaderObject) stream).getOut();
    }

    /**
     * Returns the result set referenced by the given string; only supported with a JDBCAdapter.
     *
     * @param sql result set reference
     * @throws CacheException if not supported in this mode
     */
    public java.sql.ResultSet getCacheResultSet(String sql) throws CacheException {
        ResultSet result = null;
        // Only a JDBCAdapter can resolve the reference, and other adapters get a CacheException.
        if (myAdapter() instanceof JDBCAdapter)
            result = ((JDBCAdapter) myAdapter()).getCacheResultSet(sql);
        else
            throw new CacheException("Getting ResultSet by oref is not supported in this mode.");
        return result;
    }

    /**
     * Checks if the object with this oid exists in the database
     *
     * @param oid Object id
     * @return true if this object exists
     * @throws CacheException if class is unknown or error checking object
     */
    public boolean existsObject(Oid oid) throws CacheException {
        // Counts the row instead of loading it.
        return existsObject(new SQLRow(this, oid));
    }

    /**
     * Checks if the object with this oid exists in the database.
     *
     * @param id        ID of object
     * @param className Name of object class
     * @return true if this object exists
     * @throws CacheException if class is unknown or error checking object
     */
    public boolean existsObject(String className, Id id) throws CacheException {
        return existsObject(new SQLRow(this, id.toString(), className));
    }

    /**
     * Single quotes are doubled so the id stays one SQL literal, so O'Neil becomes O''Neil. A
     * count of 1 means it exists, 0 means it does not, and anything else is a system error.
     */
    private boolean existsObject(SQLRow row) throws CacheException {
        try {
            String fullTableName = row.schema + '.' + row.table;
            String id = row.getId();
            // escape quotes so the id stays a single SQL literal
            String quotedId = id == null ? null : id.replace("'", "''");
            int n = myAdapter().countElements(fullTableName, "ID='" + quotedId + "'");
            if (n == 1)
                return true;
            if (n == 0)
                return false;
            throw new SystemError("Unknown error checking object existence");
        } catch (CacheServerException e) {
            throw new CacheException(e,"Failed to check for object existence: table: " + row.schema + '.' + row.table + "; id: " + row.getId());
        }
    }

    // Implementation of Query methods

    public Statement createStatement() throws CacheException {
        try {
            // Plain JDBC statement on the underlying connection, not tracked here.
            return myConnection().createStatement();
        } catch (SQLException e) {
            throw new CacheServerException(e,"Failed to create SQL statement.");

        }
    }

    public PreparedStatement prepareStatement(String s) throws CacheException {
        try {
            // Each call prepares a new statement, which the caller owns.
            return myConnection().prepareStatement(s);
        } catch (SQLException e) {
            throw new CacheServerException(e,"Failed to prepare SQL statement: " + s);
        }
    }

    public CallableStatement prepareCall(String s) throws CacheException {
        // Delegates to RDBMSAdapter so call syntax can be handled in one place.
        return RDBMSAdapter.prepareCall(myConnection(), s);
    }


    public boolean isLowLevelConnectionClosed() throws CacheException {
        try {
            // Reads mAdapter directly rather than through myAdapter, so it still answers after
            // close.
            return mAdapter == null || mAdapter.getConnection() == null || mAdapter.getConnection().isClosed();
        } catch (SQLException e) {
            throw new CacheException(e,"Failed to check whether connection is closed.");
        }
    }

    public boolean isOpen() {
        // Any failure while checking counts as closed.
        try {
            return isConnectionOpen && !isLowLevelConnectionClosed();
        } catch (CacheException e) {
            return false;
        }
    }

    public Object getListBuffer(int type, int id, int idType) throws CacheException {
        // The buffer accessors below always throw.
        throw new CacheException("Not yet implemented feature.");
    }

    public Object getArrayBuffer(int type, String memberName, int id, int idType) throws CacheException {
        throw new CacheException("Not yet implemented feature.");
    }

    public Object getObjectListBuffer(int type, int id, int idType) throws CacheException {
        throw new CacheException("Not yet implemented feature.");
    }

    public Object getObjectArrayBuffer(int type, String memberName, int id, int idType) throws CacheException {
        throw new CacheException("Not yet implemented feature.");
    }

    // ServerSensitive stubs
    public void registerSensitiveObject(CacheServerSensitive obj) {
        // This overload throws an unchecked exception, and the others throw CacheException.
        throw new UnsupportedOperationException("Not supported feature. Use full Database implementation.");
    }

    public void registerSensitiveObject(CacheServerSensitive obj, Set classNames) throws CacheException {
        throw new CacheException("Not supported feature. Use full Database implementation.");
    }

    public void registerSensitiveObject(CacheServerSensitive obj, ObjectHandle handle) throws CacheException {
        throw new CacheException("Not supported feature. Use full Database implementation.");
    }

    public void registerSensitiveObject(CacheServerSensitive obj, int listNumber) throws CacheException {
        throw new CacheException("Not supported feature. Use full Database implementation.");
    }

    public boolean unRegisterSensitiveObject(CacheServerSensitive obj) throws CacheException {
        throw new CacheException("Not supported feature. Use full Database implementation.");

    }

    public void processObjectBuffer(Object data, Object refs, CacheServerSensitive callback) throws CacheException {
        throw new CacheException("Not supported feature. Use full Database implementation.");
    }

    public void decreaseServerReferenceCount(int id, int idType) throws CacheException {
        throw new CacheException("Not supported feature. Use full Database implementation.");
    }

    /**
     * Sets the count to zero before close, which lowers it again before ConnectionUtils decides.
     * Any error is handed to ConnectionUtils rather than thrown.
     */
    public void onConnectionClosed() {
        if (Logger.debugOn())
            Logger.out.println(mProcess + ": " + this.toString() + ": Connection closed event received.");
        try {
            mRefCount = 0;
            close();
        } catch (Exception e) {
            ConnectionUtils.processErrorOnConnectionClose(e, this, mProcess);
        }

    }

    public Map getCache() {
        // Returns a copy ordered by SQLRow.compareTo, so by class name, then id.
        return new TreeMap(mCache);
    }

    public void setConnectionOwner(boolean amIConnectionOwner) {
        this.amIConnectionOwner = amIConnectionOwner;
    }


    public Map close() throws CacheException {
        // Every close lowers the count. ConnectionUtils decides whether this is the final close,
        // and only the final one fails on an already closed database.
        --mRefCount;
        if (!ConnectionUtils.processCloseDatabase(this, mRefCount, mProcess)) {
            // Not the final close: returns a snapshot of the cache, or an empty map when caching
            // is off, and changes nothing.
            return mCache == null ? new TreeMap() : new TreeMap(mCache);
        } else if (!isConnectionOpen) {
            throw new CacheException("Attempt to close already closed Database " + toString());
        }
        // Order of shutdown: detached state, then proxies, then the subclass hook, then
        // autocommit, the adapter and the registry entry.
        if (mDetachedbjectsManager != null)
            mDetachedbjectsManager.close();
        closeAllObjects(false);
        onClose();

        // we can not close low level connection here because it may be used by third parties
        if (!amIConnectionOwner) {
            // but at least we should be able to set autocommit to true
            try {
                // The connection may outlive this database, so it is handed back in autocommit
                // mode.
                myConnection().setAutoCommit(true); // we expect that autocommit was true when we started
            } catch (SQLException e) {
                throw new CacheException(e,"Could not reset autocommit");
            }
        }
        isConnectionOpen = false;
        // The adapter closes the connection only when this database owns it, and the registry
        // entry goes last.
        mAdapter.close(amIConnectionOwner);
        databases.remove(mKey);
        // closeAllObjects cleared this same map, so an empty map comes back, or null when caching
        // is off.
        return mCache;
    }

    protected abstract void onClose();

    /**
     * While cleanup runs, mCache and mPKIdMap are null, so any method here that checks them
     * behaves as if caching were off.
     */
    public synchronized void closeAllObjects(boolean saveFlag) {
        if (mDetachedbjectsManager != null)
            mDetachedbjectsManager.clear();
        if (mCache == null)
            return;
        Map cache = mCache;
        mCache = null;

        Map pkIdMap = mPKIdMap;
        mPKIdMap = null;

        for (Iterator iterator = cache.values().iterator(); iterator.hasNext();) {
            Object sysExternal = iterator.next();
            if (sysExternal != null && sysExternal instanceof QuickPersistentObject) {
                QuickPersistentObject obj = (QuickPersistentObject) sysExternal;
                obj.cleanup();
            }
        }
        // The same map instances are put back empty, so caching stays enabled afterwards.
        cache.clear();
        mCache = cache;
        mPKIdMap = pkIdMap;
        if (mPKIdMap != null)
            mPKIdMap.clear();
        // Interceptors are dropped along with the proxies they would have served.
        if (mLoadInterceptors != null) {
            mLoadInterceptors.clear();
            mLoadInterceptors = null;
        }
    }

    public void closeAllObjects() throws CacheException {
        closeAllObjects(false);
    }

    public void flush() {
    // do nothing in light mode
    }

    public void setProfileOn(int pofileResources) {
        // The three profiling calls only delegate to the adapter.
        myAdapter().setProfileOn(pofileResources);
    }

    public void resetProfile(int pofileResources) throws CacheException {
        myAdapter().resetProfile(pofileResources);
    }

    public void setProfileOff(int pofileResources) {
        myAdapter().setProfileOff(pofileResources);
    }

    public int getNumberOfOpenObjects() {
        // Counts cached proxies, and is 0 when caching is off.
        if (mCache != null)
            return mCache.size();
        return 0;
    }

    public long getServerTime() {
        // The server time and call counters below come from the adapter.
        return myAdapter().getServerTime();
    }

    public int getNumberOfServerCalls() {
        return myAdapter().getNumberServerCalls();
    }

    public long getServerTime(int id) {
        return myAdapter().getServerTime(id);
    }

    public int getNumberOfServerCalls(int id) {
        return myAdapter().getNumberServerCalls(id);
    }

    public Map getSentMessages(int id) {
        // Always throws.
        throw new UnsupportedOperationException("Method getSentMessages() is not implemented in class com.selberix.cache.quick.LightDatabase");
    }

    public void printStatistics(PrintStream out) {
        System.out.println("Not yet implemented feature.");
    }

    public void printStatistics() {
        printStatistics(System.out);
    }

    public ObjectServerInfo getServerInfo() {
        // Clones the stored info, and returns null if cloning is refused.
        try {
            return (ObjectServerInfo) mInfo.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public int parseStatus(StatusCode code) throws CacheException {
        // A non-error code is returned as it is, and an error gives 0 instead of an exception.
        if (!code.isError())
            return code.getCode(); // Ok! value greater zero we do allow
        else
            // Error! value less zero
            return 0; // This was trivial parseStatus
    }

    public int parseStatus(Dataholder holder) throws CacheException {
        // Unlike the StatusCode overload, an error here throws with the code and text.
        StatusCode code = holder.getStatusCode();
        if (!code.isError())
            return code.getCode(); // Ok! value greater zero we do allow
        else
            // Error! value less zero
            throw new CacheException("Code: " + code.getCode() + "; Text: " + code.getText(), code.getCode());
    }

    public DatabaseUtilities utilities() {
        // A new utilities object is created on every call.
        return new DatabaseUtilities(this);
    }

    public void transactionStart() throws CacheException {
        // Turning autocommit off starts the transaction.
        try {
            myConnection().setAutoCommit(false);
        } catch (SQLException e) {
            throw new SystemError(e, "Failed to set autocommit to false.");
        }

    }

    public void transactionCommit() throws CacheException {
        // Commits and returns to autocommit mode.
        try {
            myConnection().commit();
            myConnection().setAutoCommit(true); // we expect that autocommit was true when we started

        } catch (SQLException e) {
            throw new CacheException(e,"Failed to commit transaction.");
        }
    }

    public void transactionRollback() throws CacheException {
        // Drops interceptors so that no value loaded before the rollback is served afterwards,
        // then rolls back and returns to autocommit mode.
        mLoadInterceptors = null;
        try {
            myConnection().rollback();
            myConnection().setAutoCommit(true); // we expect that autocommit was true when we started

        } catch (SQLException e) {
            throw new CacheException(e,"Failed to commit transaction.");
        }
    }

    public void transactionCommitAndRestart() throws CacheException {
        // Commits but stays out of autocommit, so the next statement is part of a new transaction.
        try {
            myConnection().commit();
        } catch (SQLException e) {
            throw new CacheException(e,"Failed to commit transaction.");
        }
    }

    public void transactionRollbackAndRestart() throws CacheException {
        // Rolls back but stays out of autocommit, and interceptors are left in place.
        try {
            myConnection().rollback();
        } catch (SQLException e) {
            throw new CacheException(e,"Failed to commit transaction.");
        }
    }


    /**
     * Returns the class metadata, creating and registering it if it is not loaded yet.
     *
     * @param className name of the class
     * @return class metadata
     * @throws CacheException in case of any error
     */
    public synchronized CacheClass getCacheClass(String className) throws CacheException {
        // Returns loaded metadata or creates and registers it. Synchronized so two callers do not
        // both create the same class.
        TableBasedClass cc = (TableBasedClass)getCacheClassIfLoaded(className);
        if (cc == null)
            cc = createQuickCacheClass(className, true);
        return cc;
    }

    public synchronized CacheClass getCacheClassByTableName(String tableName) throws CacheException {
        // Same as getCacheClass, but looks the class up by table name through mTableToClassMap.
        TableBasedClass cc = (TableBasedClass)getCacheClassIfLoadedByTable(tableName);
        if (cc == null)
            cc = createQuickCacheClassByTable(tableName, true);
        return cc;
    }

    protected abstract TableBasedClass createQuickCacheClass(String className, boolean register) throws CacheException;

    public CacheClass getCacheClassIfLoaded(String className) throws CacheException {
        // Returns null for classes not loaded yet, and never creates any.
        return (CacheClass) mClassMap.get(className);
    }

    public CacheClass getCacheClassIfLoadedByTable(String tableName) throws CacheException {
        return (CacheClass) mTableToClassMap.get(tableName);
    }

    public void addClass(CacheClass cc, String className) throws CacheException {
        // A null name is ignored, and otherwise the name is mapped to cc's name for
        // getCacheClassName.
        if (className != null)
            mReverseClassMap.put(className, cc.getName());
    }

    public void registerClass(CacheClass cc) {
        // Keyed by cc.getName(), and a later registration under the same name replaces the earlier
        // one.
        mClassMap.put(cc.getName(), cc);
    }

    public void removeClass(CacheClass cc) {
        mClassMap.remove(cc.getName());
    }

    public void removeClass(String className) {
        mClassMap.remove(className);
    }

    public String getCacheClassName(String className) throws CacheException {
        return (String) mReverseClassMap.get(className);
    }

    public ClassLoader getClassLoader() {
        // Falls back to the loader of this object's class when none was set.
        if (mClassLoader != null)
            return mClassLoader;
        return getClass().getClassLoader();
    }

    public void setClassLoader(ClassLoader cl) {
        mClassLoader = cl;
    }

    public String getProcessNumber() {
        // The server job id compared in onTheSameConnection.
        return mProcess;
    }


    protected final Object createSysList() {
        // New empty list for this connection.
        return SysListProxy.createSysList(getConnectionInfo());
    }


/* Object Methods implementation */

    /**
     * Two databases are equal if they use equal adapters.
     *
     * @param o object to compare with
     * @return true if o is a LightDatabase with an equal adapter
     */
    public boolean equals(Object o) {
        // Two databases are equal when their adapters are equal. Since this goes through
        // myAdapter, comparing a closed database throws.
        if (o == null)
            return false;
        if (!(o instanceof LightDatabase)) {
            return false;
        }
        LightDatabase other = (LightDatabase) o;
        return myAdapter().equals(other.myAdapter());
    }

    public String getConnectionString() {
        // URL read from the connection metadata at construction.
        return mURL;
    }

    /**
     * @param stream
     * @unimplemented we do not track object allocation
     */
    public void setConsoleOutput(PrintStream stream) {
    }

    /**
     * @param eventListener
     * @return always false
     * @unimplemented we do not track events
     */
    public boolean addListener(EventListener eventListener) {
        // Listeners are neither stored nor called.
        return false;
    }

    public boolean removeListener(EventListener eventListener) {
        return false;
    }

    public SysDatabase getLightDatabase() throws CacheException {
        // A light database is its own light database.
        return this;
    }

    protected final Connection myConnection() {
        // Throws through myAdapter once the database is closed.
        return myAdapter().getConnection();
    }

    protected final DBAdapter myAdapter() {
        // Gatekeeper for every adapter call: once the database is closed, callers get a
        // RuntimeException instead of a stale adapter.
        if (isConnectionOpen)
            return mAdapter;
        else
            throw new RuntimeException("Database connection is not open.");
    }

    /**
     * Works only with a JDBCAdapter, and any other adapter fails the cast.
     */
    public void runDummySP() throws CacheServerException, SystemError {
        ((JDBCAdapter) myAdapter()).getClassType("%Library.Persistent");
    }

    protected abstract boolean serverSupportsBulk();

    public void removeClassFromMap(String packageName) {
        // Same effect as removeClass(String).
        mClassMap.remove(packageName);
    }

    synchronized protected void addLoadInterceptor(LoadInterceptor interceptor) {
        // The set is created lazily, and duplicates collapse by the interceptor's equality.
        if (mLoadInterceptors == null)
            mLoadInterceptors = new HashSet();
        mLoadInterceptors.add(interceptor);
    }

    synchronized protected void invalidateLoadInterceptors(String className) {
        // Removes every interceptor for the class and sets the field back to null when none
        // remain, keeping "null means none" true.
        if (mLoadInterceptors == null)
            return;
        for (Iterator iterator = mLoadInterceptors.iterator(); iterator.hasNext();) {
            LoadInterceptor interceptor = (LoadInterceptor) iterator.next();
            if (interceptor.isForClass(className))
                iterator.remove();
        }
        if (mLoadInterceptors.isEmpty())
            mLoadInterceptors = null;
    }

    protected abstract TableBasedClass createQuickCacheClass(ColumnBasedField fld) throws CacheException;

    protected abstract boolean commaSeparatedCollectionsInRS();

    public abstract TableBasedClass createQuickCacheClassByTable(String tableName, boolean register) throws CacheException;

    // The class is used to identify SQL table
    private static class SQLRow implements Comparable {
        /**
         * Split from the full table name at its last dot, and both are used directly in adapter
         * calls.
         */
        public String schema;
        public String table;

        private String mClassName;
        private String id;
        /**
         * Numeric form of the id, or -1 when it does not parse, used as a quick check in equals
         * and for the hash.
         */
        private int iId = 0;

        /**
         * The hash is computed once on first use, so id and table must not change after a row is
         * used as a map key.
         */
        private Integer hash = null;

        public SQLRow(LightDatabase db, Oid oid) throws CacheException {
            // Class and id both come from the Oid.
            this(db.getCacheClass(oid.getClassName()));
            setupId(oid.getId().toString());
        }

        public SQLRow(byte[] data, CacheClass cc, LightDatabase db) throws CacheException {
            // The OID bytes hold the id at position 0 and the class name at position 1, and a
            // stored name different from cc replaces it.
            try {
                // OID data holds the id followed by the class name
                Object sysList = SysListProxy.createSysList(data, false, db.getConnectionInfo());
                setupId(SysListProxy.getString(sysList, 0));
                String className = SysListProxy.getString(sysList, 1);
                // prefer the class stored in the OID over the given one
                if (className != null && (cc == null || !className.equals(cc.getName())))
                    cc = db.getCacheClass(className);
            } catch (SQLException e) {
            }
            mClassName = cc.getName();
            setupTable(cc.getFullSQLTableName());
        }

        public SQLRow(String name) {
            // this could be either real tabale or child table
            setupTable(name);
        }

        public SQLRow(CacheClass cc) {
            // Key with class and table but no id, used for table-wide adapter calls.
            mClassName = cc.getName();
            setupTable(cc.getFullSQLTableName());
        }

        public SQLRow(LightDatabase db, String id, String className) throws CacheException {
            // An unknown class fails here with InvalidClassException.
            CacheClass cc = db.getCacheClass(className);
            if (cc == null)
                throw new InvalidClassException("Cache class " + className + " does not exist");
            setupTable(cc.getFullSQLTableName());
            setupId(id);
        }


        public SQLRow(String id, CacheClass cc) {
            // No class name is stored, and getClassName derives one when asked.
            setupTable(cc.getFullSQLTableName());
            setupId(id);
        }

        public String getId() {
            return id;
        }

        public String getClassName() {
            // Derived from the table: schema "My_App" with table "Person" gives "My.App.Person".
            if (mClassName == null)
                mClassName = schema.replace('_', '.') + "." + table;
            return mClassName;
        }

        private final void setupId(String id) {
            // For example, "42" gives iId 42, while "A7" or null gives -1.
            this.id = id;
            try {
                iId = Integer.parseInt(this.id);
            } catch (Exception e) {
                iId = -1;
            }
        }

        private final void setupTable(String table) {
            // For example, "Sample.Person" gives schema "Sample" and table "Person", and a name
            // without a dot gives an empty schema.
            int idx = table.lastIndexOf('.');
            if (idx < 0) {
                this.table = table;
                schema = "";
            } else {
                this.table = table.substring(idx + 1);
                this.schema = table.substring(0, idx);
            }
        }

        public String toString() {
            // For example, "Sample.Person[42]", or just "Sample.Person" when there is no id.
            String res = schema + "." + table;
            if (id != null)
                res += "[" + id.toString() + "]";
            return res;
        }


        public boolean equals(Object o) {
            if (!(o instanceof SQLRow))
                return false;
            SQLRow r = (SQLRow) o;
            // Id, table and schema must all match. The numeric check returns early for non-equal
            // numbers, and the string compare then separates "42" from "042".
            if (id == null && r.id != null)
                return false;
            if (iId >= 0 && iId != r.iId)
                return false;
            if (id != null && !id.equals(r.id))
                return false;
            if (table == null && r.table != null)
                return false;
            if (table != null && !table.equals(r.table))
                return false;
            if (schema == null && r.schema != null)
                return false;
            if (schema != null && !schema.equals(r.schema))
                return false;

            return true;
        }

        public int hashCode() {
            if (hash == null) {
                int res = ((table == null ? table : "") + (schema == null ? schema : "")).hashCode();
                if (iId > 0)
                    res += iId;
                else if (id != null)
                    res += id.hashCode();
                hash = new Integer(res);
            }
            return hash.intValue();
        }

        public int compareTo(Object o) {
            // Orders by class name, then by id, with a null id after any non-null one. Non-rows
            // are compared by their strings.
            if (o instanceof SQLRow) {
                SQLRow r = (SQLRow) o;
                int cmp = getClassName().compareTo(r.getClassName());
                if (cmp != 0)
                    return cmp;
                else if (id == null)
                    return r.id == null ? 0 : 1;
                else
                    return id.compareTo(r.id);
            } else
                return toString().compareTo(o.toString());
        }
    }

    protected boolean allowLazyCollections() throws CacheException {
        // Reads the selberix property, falling back to the privitec one. Unset or DEFAULT means
        // lazy, EAGER means eager, LAZY means lazy, and any other value throws.
        if (mLazyCollections == null) {
            String fetchPolicy = System.getProperty("com.selberix.fetch_policy");
            if (fetchPolicy == null)
                fetchPolicy = System.getProperty("com.privitec.fetch_policy");
            if (fetchPolicy == null || "DEFAULT".equalsIgnoreCase(fetchPolicy))
                mLazyCollections = Boolean.TRUE;
            else if ("EAGER".equalsIgnoreCase(fetchPolicy))
                mLazyCollections = Boolean.FALSE;
            else if ("LAZY".equalsIgnoreCase(fetchPolicy))
                mLazyCollections = Boolean.TRUE;
            else
                throw new CacheException("Unknown Fetch Policy: " + fetchPolicy);
        }
        return mLazyCollections.booleanValue();
    }

    /**
     * Walks a result set lazily and turns each row into the Java instance of its proxy. Subclasses
     * decide how a row is read by implementing getWire.
     */
    protected abstract class ResultSetIterator implements Iterator {
        private int mIdcol;
        private TableBasedClass mClass;
        protected ResultSet mRS;
        private Object mCur;
        /**
         * Once true, no more rows are read, and the statement has already been closed.
         */
        boolean atEnd = false;

        public ResultSetIterator(ResultSet r, TableBasedClass row, int idCol) {
            mRS = r;
            mClass = row;
            mIdcol = idCol;
            mCur = null;
        }

        /**
         * Returns <tt>true</tt> if the iteration has more elements. (In other
         * words, returns <tt>true</tt> if <tt>next</tt> would return an element
         * rather than throwing an exception.)
         *
         * @return <tt>true</tt> if the iterator has more elements.
         */
        public boolean hasNext() {
            // Prefetches one element into mCur, so repeated calls do not advance the result set.
            if (mCur != null)
                return true;
            try {
                return nextObject();
            } catch (Exception e) {
                if (Logger.debugOn()) {
                    if (e instanceof CacheException)
                      ((CacheException)e).printFullTrace(Logger.out);
                    else
                        e.printStackTrace(Logger.out);
                }
                // Iterator methods cannot throw checked exceptions, so failures become
                // RuntimeException, with the full trace only when debug is on.
                throw new RuntimeException("Fatal Error: " + e.getMessage());
            }
        }

        /**
         * Returns the next element in the iteration.  Calling this method
         * repeatedly until the {@link #hasNext()} method returns false will
         * return each element in the underlying collection exactly once.
         *
         * @return the next element in the iteration.
         * @throws java.util.NoSuchElementException
         *          iteration has no more elements.
         */
        public Object next() {
            // Fetches when hasNext did not, and throws NoSuchElementException at the end.
            if (mCur == null)
                try {
                    if (nextObject())
                        ;
                    else
                        throw new NoSuchElementException();
                } catch (SQLException e) {
                    if (Logger.debugOn())
                        e.printStackTrace(Logger.out);
                    throw new RuntimeException("Fatal Error: " + e.getMessage());
                } catch (CacheException e) {
                    if (Logger.debugOn())
                        e.printFullTrace(Logger.out);
                    throw new RuntimeException("Fatal Error: " + e.getMessage());

                }
            // Clearing mCur makes the next call fetch a new row.
            Object cur = mCur;
            mCur = null;
            return cur;
        }

        /**
         * Removing is not supported by this iterator.
         *
         * @throws UnsupportedOperationException always
         */
        public void remove() {
            // Always throws.
            throw new UnsupportedOperationException();
        }

        /**
         * Synchronized so two threads cannot advance the result set at the same time. Reaching the
         * end closes the statement at once.
         */
        private synchronized boolean nextObject() throws SQLException, CacheException {
            if (atEnd)
                return false;

            if (!mRS.next()) {
                atEnd = true;
                closeStatement();
                return false;
            }

            Object r = getWire();

            // mIdcol is already 0-based, as passed in by openByQuery.
            String id = SysListProxy.getString(r, mIdcol);
            SQLRow row = new SQLRow(id, mClass);

            mCur = getObjectForIterator(row, r, mClass);
            return true;
        }

        /**
         * Reads the current row of the result set as a list.
         *
         * @return row data
         * @throws SQLException in case of a database error
         */
        protected abstract Object getWire() throws SQLException;


        /**
         * Safe to call more than once, because mRS is nulled after the first close.
         */
        public void closeStatement() throws SQLException {
            if (mRS != null) {
                Statement stmt = mRS.getStatement();
                mRS.close();
                mRS = null;
                if (stmt != null)
                    stmt.close();
            }
        }

        /**
         * Closes the statement when an iterator is collected before reaching the end.
         */
        protected void finalize() throws Throwable {
            closeStatement();
            super.finalize();
        }
    }

    public static boolean closeStatement(Iterator iter) throws SQLException {
        // Returns true when the iterator type is known and was closed, and false for any other
        // iterator.
        if (iter instanceof ResultSetIterator) {
            ((ResultSetIterator) iter).closeStatement();
        } else if (iter instanceof POJOIterator) {
            ((POJOIterator) iter).closeStatement();
        } else {
            return false;
        }
        return true;
    }

    private synchronized Object getObjectForIterator(SQLRow row, Object r, TableBasedClass cc) throws CacheException {
        // Reuses a cached proxy. Otherwise it creates one with lock mode 1 and state 7506, which
        // differs from the 7502 used for direct opens.
        QuickPersistentObject obj = null;
        if (mCache != null)
            obj = (QuickPersistentObject) mCache.get(row);
        if (obj == null)
            obj = createCacheObject(r, cc, row, cc.getName(), row.getId(), 1, 7506);
        else if (Logger.getDebugCache()) {
            Logger.out.println("Skipping object " + row.id);
        }
        return obj.newJavaInstance(true);
    }

    /**
     * Holds the id list of one bulk create or save and, on the first load of a matching class,
     * fetches every row in one call and then serves each id from that data.
     */
    protected class LoadInterceptor {
        private Map mIds;
        private Object mValues;
        private TableBasedClass mClass;
        private int mNumColumns;
        private int mNumObjects;
        private Object mIdList;

        /**
         * Only counts and references are stored, and nothing is fetched until the first process
         * call.
         */
        public LoadInterceptor(TableBasedClass cc, int n, Object list) throws CacheException {
            mClass = cc;
            mNumColumns = mClass.getNumberOfColumnsForGet();
            mNumObjects = n;
            mIdList = list;
        }

        public boolean isForClass(String className) {
            // Matching is by class name, as used by invalidateLoadInterceptors.
            return mClass.getName().equals(className);
        }

        private void init() throws CacheServerException {
            // Prepends the object count to the ids for the bulk load, then rewinds the id list and
            // records each id's position.
            SQLRow r = new SQLRow(mClass);

            // Init IDS and VALUES from id list
            Object list = SysListProxy.createSysList();
            try {
                SysListProxy.setInteger(list, mNumObjects);
                SysListProxy.concatenate(list, mIdList);
                // prepare for sequencing data
                SysListProxy.rewind(mIdList);
                int n = 0;
                mIds = new HashMap();

                // Ids are numbered from 0 in list order, and a duplicate id keeps its last
                // position.
                while (!SysListProxy.atEnd(mIdList)) {
                    String id = SysListProxy.getString(mIdList);
                    mIds.put(id, new Integer(n++));
                }
            } catch (SQLException e) {
                throw new CacheServerException(e);
            }
            // Loaded with lock mode 1, and a null result makes every later process call fail
            // again.
            mValues = myAdapter().bulkLoad(r.schema, r.table, list, 1);
            if (mValues == null)
                throw new CacheServerException("Failed to load instances of class " + r.getClassName());
        }

        public Object process(TableBasedClass cc, String id) throws CacheServerException {
            // Check for classname equals
            if (!mClass.equals(cc))
                return null;
            if (mValues == null)
                init();
            Integer objectNumber = (Integer) mIds.get(id);
            if (objectNumber == null)
                return null;
            // Rows sit one after another, so with 3 columns per row the object at position 2
            // starts at item 6.
            int n = objectNumber.intValue() * mNumColumns;
            try {
                return SysListProxy.getSubList(mValues, mNumColumns, n);
            } catch (SQLException e) {
                throw new CacheServerException(e);
            }
        }

    }

}
