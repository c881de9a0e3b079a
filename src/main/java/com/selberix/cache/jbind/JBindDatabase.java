package com.selberix.cache.jbind;

import com.selberix.cache.CacheObject;
import com.selberix.cache.DatabaseWithReferenceMap;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.jdbcutil.ConnectionUtils;
import com.selberix.cache.jdbcutil.ParseUtils;
import com.selberix.cache.oldmetadata.JBindCacheClass;
import com.selberix.cache.quick.QuickDatabase;
import com.selberix.cache.serial.CacheMetadataFactory;
import com.selberix.cache.serial.SerialObjectFactory;
import com.selberix.classes.ListOfObjects;
import com.selberix.classes.ObjectHandle;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.ObjectFactory;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheMultiException;
import com.selberix.objects.CacheNullValueException;
import com.selberix.objects.CacheProtocolUpdatedException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.CacheServerSensitive;
import com.selberix.objects.CacheUnsupportedProtocolException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.DatabaseExistsException;
import com.selberix.objects.Id;
import com.selberix.objects.InvalidClassException;
import com.selberix.objects.Logger;
import com.selberix.objects.Oid;
import com.selberix.objects.ReferenceCountingException;
import com.selberix.objects.StatusCode;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

/**
 * This class establishes and maintains the connection to Cache. It provides
 * facilities for transaction processing, creating new Cache objects and opening
 * saved objects. To connect to a Cache server, a url containing the server IP
 * address and the connection port, the server namespace, a Cache username and
 * password must be provided. The code below illustrates how to instantiate a
 * remote Database
 * <p>
 * 
 * <pre>
 *
 * Database db = DriverManager.getDatabase(&quot;jdbc:Cache://localhost:1972/SAMPLES&quot;, &quot;Cache&quot;, &quot;Cache&quot;);
 *
 * </pre>
 * 
 * <p>
 * The same connection can be re-used by client to connect to Cache. Only one
 * Database can be open per connection at a time. Attempting to open more
 * Database instances on the same connection will always return the connection
 * which is opened.
 * <p>
 * This class provides methods which allow to access Object Script services such
 * as calling static methods.
 * <p>
 * To improve performance on large distributed applications Database creates a
 * copy of the task executed on server in the client memory where properties of
 * all objects accessed by the program are cached after each server call.
 * 
 * @see CacheObject
 */
public class JBindDatabase extends DatabaseWithReferenceMap implements ObjectFactory {

    /**
     * Agreed protocol version below which the 5.05 protocol is used.
     */
    private static final double PROTOCOL_505 = 2.12;
    /**
     * This oref is used by Database class to make server calls not related to
     * any particular object.
     */
    private static final int OID_FOR_STATIC_CALLS = -1;
    /**
     * When false, getCacheClass and getCacheClassByTable always build the older JBindCacheClass
     * metadata, whatever reflection version the server reports.
     */
    private static final boolean NEW_METADATA_ALLOWED = true;
    /**
     * Version of the server to which Database is connected and the agreed
     * protocol version.
     */
    private double mServerVersion, mAgreedVersion;
    /**
     * Metadata version
     */
    private int mReflectionVersion;
    /**
     * Statistics collector, or null if statistics are not used.
     */
    private Statistics m_statistics;
    /**
     * Object of class implementing interface Cache which is used to store
     * server data.
     */
    private CacheIface m_cache;
    /**
     * List of registered message listeners. There are some objects in client
     * program which can be activated if certain events happen on server.
     */
    private Set mMessageListeners;
    /**
     * String passed at Database opening.
     */
    private String mConnectionString;
    /**
     * True if connection correspondent to this object is currently opened.
     */
    private boolean isConnectionOpen = false;
    /**
     * True is this Dababase is owner of the connection
     */
    private boolean amIConnectionOwner = true;
    /**
     * Information about connection
     */
    private ConnectionInfo mConnectionInfo;
    /**
     * Object created to communicate with Cache.
     */
    private com.selberix.cache.jbind.DBAdapter mAdapter;
    /**
     * Map which contains objects on client requesting certain callbacks on
     * certain server events
     */
    private Map mSensetiveObjectsSet;
    /**
     * List of orefs and reference counts being closed by user.
     */
    private Object mClosedOrefs;
    /**
     * True is caching on object close should be used
     */
    private boolean cachingOnCloseEnabled = true;
    /**
     * Scrollable Binary list used to communicate with Cache. It reuse the same
     * list to minimize the time spent on creating new and new buffers.
     */
    private Object mSetList;
    /**
     * Object to process the output received from server.
     */
    private ServerOutputProcessor mServerOutputProcessor;
    /**
     * Orefs seen in the local cache while cache debugging is on, so that a later miss on the same
     * oref can be logged as a removal.
     */
    private Set debugCacheSet;

    /**
     * Shared by every instance: maps a Connection to the one Database opened on it. It is created
     * lazily and wrapped with Collections.synchronizedMap, and it also serves as the lock that
     * serializes opens and closes across all instances.
     */
    private static Map databases = null;
    /**
     * Number of getDatabase callers sharing this instance; close() only really closes once
     * ConnectionUtils agrees the count allows it.
     */
    private int mRefCount = 0;
    /**
     * Passed to JBindCacheClassNew; with new metadata it is true only when
     * determineUpdateUserClasses() is not negative.
     */
    private boolean mCheckDeps = true;
    /**
     * Last known nesting level; it is only re-read from the server by transactionLevel(true).
     */
    private int mTransactionLevel = 0;

    /**
     * Establish connection with Cache at given url, namespace, username and
     * password
     * 
     * @param url
     *            url of the Cache server to connect to
     * @param user
     *            username
     * @param password
     *            password
     * @param cacheType
     *            cache type can be one of the values: Cache.NO_CACHE,
     *            Cache.TRADITIONAL_CACHE, Cache-LAZY_CACHE
     * @param useStatistics
     *            Enable statistics collection
     * @throws CacheException
     *             throwed if connection can not be established or user
     *             authentication fails
     */
    public JBindDatabase(String url, String user, String password, int cacheType, boolean useStatistics)
            throws CacheException {
        // The connection must exist before initClientDatabase, which keys the shared map by it.
        Connection conn = initConnection(url, user, password);
        try {
            initClientDatabase(conn, cacheType, useStatistics);
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to initialize connection to Cache.");
        }
    }

    /**
     * Establish connection with Cache at given url, namespace, username and
     * password
     * 
     * @param url
     *            url of the Cache server to connect to
     * @param user
     *            username
     * @param password
     *            password
     * @param cacheType
     *            cache type can be one of the values: Cache.NO_CACHE,
     *            Cache.TRADITIONAL_CACHE, Cache-LAZY_CACHE
     * @throws CacheException
     *             throwed if connection can not be established or user
     *             authentication fails
     * @see #JBindDatabase(String url, String user, String password, int
     *      cacheType, boolean useStatistics)
     */
    public JBindDatabase(String url, String user, String password, int cacheType) throws CacheException {
        // Statistics use comes from ConnectionUtils here, not from the caller.
        this(url, user, password, cacheType, ConnectionUtils.determineStatisticsUsage());
    }

    /**
     * Establish connection with Cache at given url, namespace, username and
     * password
     * 
     * @param url
     *            url of the Cache server to connect to
     * @param user
     *            username
     * @param password
     *            password
     * @throws CacheException
     *             throwed if connection can not be established or user
     *             authentication fails
     * @see #JBindDatabase(String url, String user, String password, int
     *      cacheType, boolean useStatistics)
     */
    public JBindDatabase(String url, String user, String password) throws CacheException {
        // A cache type of -1 makes initClientDatabase ask ConnectionUtils for the cache type.
        this(url, user, password, -1, ConnectionUtils.determineStatisticsUsage());
    }

    /**
     * Wraps a connection the caller already owns, so closing this Database must not close that
     * connection.
     */
    private JBindDatabase(Connection conn) throws CacheException {
        amIConnectionOwner = false;
        if (!(conn instanceof CacheConnection)) {
            // Non-Cache connections are unwrapped so the map key and the casts to CacheConnection
            // below work.
            conn = CustomMsgDBAdapter.getCacheConnection(conn);
        }
        try {
            mConnectionString = conn.getMetaData().getURL();
        } catch (SQLException e) {
            throw new CacheServerException(e, "Can not determine Connection URL");
        }
        try {
            // Cache type -1 lets ConnectionUtils choose the cache type.
            initClientDatabase(conn, -1, ConnectionUtils
                    .determineStatisticsUsage());
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to initialize connection to Cache.");
        }
    }

    /**
     * Is my duty to provide only one Database per Connection. At first call it
     * will create a new Database object and store it in a synchronized HashMap.
     * Next calls with the same Connection will always return the same Database,
     * increasing Database Reference Count. When application will close Database
     * the Database Reference Count will be decremented. When it reach zero
     * Database will be closed
     * 
     * @param conn
     *            Connection object used to connect to server.
     * @return Database object corresponding to the Connection
     */
    public static JBindDatabase getDatabase(Connection conn) throws CacheException {
        // The lock is taken on the connection as passed in, before any unwrapping, so callers must
        // pass the same object to serialize.
        synchronized (conn) {
            if (!(conn instanceof CacheConnection)) {
                conn = CustomMsgDBAdapter.getCacheConnection(conn);
            }
            if (databases == null || !databases.containsKey(conn)) {
                return new JBindDatabase(conn);
            }

            JBindDatabase db = (JBindDatabase) databases.get(conn);

            try {
                // A stored Database is reused only while its process id still equals the
                // connection's current job id.
                if (!((CacheConnection) conn).getCacheJobID().equals(db.mProcess))
                    return new JBindDatabase(conn);
            } catch (SQLException e) {
                throw new CacheException(e, "Attempt to use closed connection to construct Database");
            }

            // Each reuse adds one reference that a matching close() must give back.
            db.mRefCount++;
            if (Logger.debugOn())
                Logger.out.println("Increased ref count for Database " + db.mProcess + " it is now " + db.mRefCount);
            return db;
        }
    }

    /**
     * Returns the current DatabaseFactory object's type. Depends on Database
     * creation function
     * 
     * @return Cache.[H]NO_CACHE, Cache.TRADITIONAL_CACHE, Cache.LAZY_CACHE
     */
    @Override
    public int getCacheType() {
        // Without a local cache the type reported is 0, the same value initClientDatabase uses for
        // "no cache".
        if (m_cache == null)
            return 0;
        return m_cache.getType();
    }

    /**
     * Prints statistics if is used
     */
    @Override
    public void printStatistics() {
        if (m_statistics != null)
            m_statistics.print();
    }

    /**
     * @param out
     *            print stream to use for printing statistics.
     * @see #printStatistics()
     */
    @Override
    public void printStatistics(java.io.PrintStream out) {
        if (m_statistics != null)
            m_statistics.print(out);
    }

    /**
     * Returns CacheClass corresponding to the class name.
     * 
     * @param className
     *            is persistent Cache class name as it is added and compiled in
     *            Cache
     * @exception CacheException
     *                if requested Cache class can not be found .
     * 
     * @see com.selberix.objects.reflect.CacheClass
     */
    @Override
    public synchronized CacheClass getCacheClass(String className) throws CacheException {
        // A null name is rejected before the cache lookup.
        if (className == null)
            throw new InvalidClassException("Class can not be null");
        {
            CacheClass cacheClass = getCacheClassIfLoaded(className);

            // A class loaded for the first time is built here; one already loaded gets one more
            // reference instead.
            if (cacheClass == null) {
                return (useNewMetadata()) ? new JBindCacheClassNew(this, className, mCheckDeps, false)
                        : new JBindCacheClass(this, className);
            }
            if (cacheClass instanceof JBindCacheClass) {
                JBindCacheClass jbcc = (JBindCacheClass) cacheClass;
                jbcc.incrementReferences();
            } else if (cacheClass instanceof JBindCacheClassNew) {
                ((JBindCacheClassNew) cacheClass).mReferences++;
            }
            return cacheClass;
        }
    }

    /**
     * Find CacheClass which corresponds to the given SQL table name or create
     * new if not found.
     * 
     * @param tname
     *            Name of the SQL table.
     * @return Cache class corresponding to given table
     * @exception CacheException
     *                if requested Cache class can not be found .
     */
    public CacheClass getCacheClassByTable(String tname) throws CacheException {
        // The table name goes to the new metadata as is, with the flag true, while the old
        // metadata needs it turned into a class name first.
        if (tname == null)
            throw new InvalidClassException("Class can not be null");
        {
            CacheClass cacheClass = getCacheClassIfLoadedByTable(tname);

            if (cacheClass == null) {
                return (useNewMetadata()) ? new JBindCacheClassNew(this, tname, mCheckDeps, true) : new JBindCacheClass(
                        this, ParseUtils.tableName2className(tname));
            }
            if (cacheClass instanceof JBindCacheClass) {
                JBindCacheClass jbcc = (JBindCacheClass) cacheClass;
                jbcc.incrementReferences();
            } else if (cacheClass instanceof JBindCacheClassNew) {
                ((JBindCacheClassNew) cacheClass).mReferences++;
            }
            return cacheClass;
        }
    }

    @Override
    public ReadOnlyDatabase getReadOnlyDatabase() throws CacheException {
        return getReadOnlyDatabase(false);
    }

    public ReadOnlyDatabase getReadOnlyDatabase(boolean useCache) throws CacheException {
        // The cast assumes the adapter is the CustomMsgDBAdapter that initClientDatabase installs.
        return new ReadOnlyDatabase((com.selberix.cache.jbind.CustomMsgDBAdapter) myAdapter(), this, useCache);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws CacheException {
        return myAdapter().prepareStatement(sql);
    }

    @Override
    public Statement createStatement() throws CacheException {
        return myAdapter().createStatement();
    }

    @Override
    public CallableStatement prepareCall(String sql) throws CacheException {
        return myAdapter().prepareCall(sql);
    }

    @Override
    public Object getListBuffer(int oref, int start, int finish) throws CacheException {
        if (Logger.debugOn())
            Logger.out.println("Getting list buffer for " + oref + " [" + start + ',' + finish + ']');
        return SysListProxy.createSysList(myAdapter().getListElements(oref, start, finish), false, mConnectionInfo);
    }

    public boolean isCollectionPutSupported() {
        // The minimum agreed protocol depends on the server kind: 2.09 for a new server, 2.16
        // otherwise.
        if (myAdapter().isNewServer()) {
            return mAgreedVersion >= 2.09;
        } else {
            return mAgreedVersion >= 2.16;
        }
    }

    public void putListElements(int oref, Collection elements) throws CacheException {
        if (Logger.debugOn())
            Logger.out.println("Adding " + elements.size() + " elements to list " + oref);

        myAdapter().putListElements(oref, elements);
    }

    public void putArrayElements(int oref, Map elements) throws CacheException {
        if (Logger.debugOn())
            Logger.out.println("Putting " + elements.size() + " elements into array " + oref);

        myAdapter().putArrElements(oref, elements);
    }

    public synchronized void putObjListElements(int oref, Collection elements) throws CacheException {
        // Building the input here also flushes pending cache data and queued reference-count
        // decrements in the same request.
        byte[] setInput = beforeServerCall(OID_FOR_STATIC_CALLS);
        if (Logger.debugOn())
            Logger.out.println("Adding " + elements.size() + " object elements to list " + oref);

        try {
            // skipAll moves to the end of the list, so the request is appended after the data
            // beforeServerCall already wrote. Layout: list oref, element count, then one oref per
            // element.
            Object data = SysListProxy.createSysList(setInput, mConnectionInfo);
            SysListProxy.skipAll(data);
            SysListProxy.setInteger(data, oref);
            SysListProxy.setInteger(data, elements.size());
            for (Iterator it = elements.iterator(); it.hasNext();) {
                ObjectHandle handle = (ObjectHandle) it.next();
                SysListProxy.setInteger(data, handle.getOref());
            }

            Object getInput = SysListProxy.createSysList(myAdapter().putObjListElements(data), mConnectionInfo);

            // The reply must start with the integer 1, or it is rejected before any result or
            // cache data is read.
            if (SysListProxy.getInteger(getInput) != 1)
                throw new CacheServerException("Invalid server response");

            mServerOutputProcessor.evalResultList(getInput);

            // Cache data is applied only after the result list has been checked.
            evalCache(getInput, null, false);
        } catch (SQLException x) {
            throw new CacheException("Failed to send objects to server  to add to list " + oref);
        }
    }

    public synchronized void putObjArrayElements(int oref, Map elements) throws CacheException {
        byte[] setInput = beforeServerCall(OID_FOR_STATIC_CALLS);
        if (Logger.debugOn())
            Logger.out.println("Putting " + elements.size() + " object elements into array " + oref);

        try {
            Object data = SysListProxy.createSysList(setInput, mConnectionInfo);
            // skipAll keeps the data from beforeServerCall; for each entry the element oref is
            // written, followed by its key.
            SysListProxy.skipAll(data);
            SysListProxy.setInteger(data, oref);
            SysListProxy.setInteger(data, elements.size());
            Set entries = elements.entrySet();
            for (Iterator it = entries.iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                ObjectHandle handle = (ObjectHandle) e.getValue();
                SysListProxy.setInteger(data, handle.getOref());
                Dataholder.create(e.getKey()).stuff(data); // attach index
            }

            Object getInput = SysListProxy.createSysList(myAdapter().putObjArrElements(data), mConnectionInfo);

            if (SysListProxy.getInteger(getInput) != 1)
                throw new CacheServerException("Invalid server response");

            mServerOutputProcessor.evalResultList(getInput);

            evalCache(getInput, null, false);
        } catch (SQLException x) {
            throw new CacheException("Failed to send objects to server  to add to list " + oref);
        }
    }

    @Override
    public Object getArrayBuffer(int oref, String start, int prevLen, int currLen) throws CacheException {
        if (Logger.debugOn())
            Logger.out.println("Getting array buffer for " + oref + " [" + start + ',' + prevLen + ',' + currLen + ']');

        return SysListProxy.createSysList(myAdapter().getArrayElements(oref, start, prevLen, currLen), false,
                mConnectionInfo);
    }

    @Override
    public synchronized Object getObjectListBuffer(int oref, int start, int finish) throws CacheException {
        // Built through beforeServerCall so cached changes reach the server before it returns the
        // object elements.
        byte[] result = beforeServerCall(OID_FOR_STATIC_CALLS);

        if (Logger.debugOn())
            Logger.out.println("Getting list buffer for " + oref + " [" + start + ',' + finish + ']');

        result = myAdapter().getObjectListElements(result, oref, start, finish);

        return afterGetObjectBuffer(result);
    }

    @Override
    public synchronized Object getObjectArrayBuffer(int oref, String start, int prevLen, int currLen)
            throws CacheException {
        byte[] result = beforeServerCall(OID_FOR_STATIC_CALLS);

        if (Logger.debugOn())
            Logger.out.println("Getting array buffer for " + oref + " [" + start + ',' + prevLen + ',' + currLen + ']');

        result = myAdapter().getObjectArrayElements(result, oref, start, prevLen, currLen);

        return afterGetObjectBuffer(result);
    }

    private Object afterGetObjectBuffer(byte[] result) {
        return SysListProxy.createSysList(result, false, mConnectionInfo);
    }

    /**
     * Register CacheSensitive object. If object implements CacheServerSensitive
     * interface and assumes that it's state depends on server side methods i.e.
     * if it should be updated when server call is made it will be added to
     * internal set.
     * 
     * @param object
     *            Object which is registered
     * @see CacheServerSensitive
     */
    @Override
    public void registerSensitiveObject(CacheServerSensitive object) {
        // Registers with a null oref set.
        registerSensitiveObject(object, (Set) null);
    }

    /**
     * Register CacheSensitive object. Assuming that calling runMethod with oref
     * passed will change some specific part of this object table or it's
     * children
     * 
     * @param object
     *            Object which is registered.
     * @param oref
     *            Oref to be referenced.
     */
    @Override
    public void registerSensitiveObject(CacheServerSensitive object, ObjectHandle oref) {
        Set old = new HashSet();
        old.add(oref);
        registerSensitiveObject(object, old);
    }

    /**
     * Register CacheSensitive object. Assuming that calling runMethod with oref
     * passed will change some specific part of this object table or it's
     * children
     * 
     * @param object
     *            Object which is registered.
     * @param oref
     *            Oref to be referenced.
     */
    @Override
    public void registerSensitiveObject(CacheServerSensitive object, int oref) {
        Set old = new HashSet();
        old.add(new Integer(oref));
        registerSensitiveObject(object, old);
    }

    /**
     * Register CacheSensitive object. Assuming that calling runMethod with oref
     * passed will change some specific part of this object table or it's
     * children
     * 
     * @param object
     *            Object which is registered.
     * @param orefs
     *            Set of orefs corrersponding to registered object
     */
    @Override
    public synchronized void registerSensitiveObject(CacheServerSensitive object, Set orefs) {
        if (mSensetiveObjectsSet == null)
            mSensetiveObjectsSet = new HashMap();
        // Registering the same object again replaces its earlier oref set.
        mSensetiveObjectsSet.put(object, orefs);
    }

    /**
     * Remove object from set of sensitive objects
     * 
     * @return true if object was actually removed.
     */
    @Override
    public synchronized boolean unRegisterSensitiveObject(CacheServerSensitive object) {
        if (mSensetiveObjectsSet == null) {
            return false;
        }
        return mSensetiveObjectsSet.remove(object) != null;
    }

    /**
     * Is called to determine if low level connection maintained by this
     * Database instance is closed.
     */
    @Override
    public boolean isLowLevelConnectionClosed() throws CacheException {
        // Uses the field directly rather than myAdapter(), so it does not throw a RuntimeException
        // after the Database has been closed.
        return mAdapter.isConnectionClosed();
    }

    /**
     * Insert a new object into statistics map
     */
    void insertStatisticObject(int oid, String jclass) {
        if (m_statistics != null) {
            m_statistics.insertObject(oid, jclass);
        }
    }

    /**
     * The most general method to call any object and class method. After call
     * it will fill the cache with new data those contents will be used and
     * updated in future object dataholder calls
     * 
     * @param oref
     *            of the correspondent object(ignored if static method is being
     *            run)
     * @param jclass
     *            a persistent Cache class for dynamic method or class where
     *            method is defined if static method
     * @param methodname
     *            required to be called
     * @param byref
     *            array of arguments to be passed by reference
     * @param args
     *            set of arguments which can be used inside called method
     * @param returnMode
     *            specifies number if return values
     * @exception CacheException
     *                if runtime Cache error(<0) occurs
     */
    public synchronized Dataholder[] runMethod(int oref, String jclass, String methodname, int[] byref,
            Dataholder[] args, int returnMode) throws CacheException {
        // returnMode 1 asks for a single return value; every mode except 3 sets the multiple flag.
        boolean single = (returnMode == 1);
        boolean multiple = (returnMode != 3);

        // Pending cache data and closed orefs travel with this call, so the server sees them
        // before the method runs.
        byte[] setInput = beforeServerCall(oref);

        if (Logger.debugOn()) {
            Logger.out.print(mProcess + ": running method " + jclass + '<' + oref + ">." + methodname + " (");
            for (int i = 0; i < args.length; i++) {
                Logger.out.print("" + args[i]);
                if (i < args.length - 1) {
                    Logger.out.print(", ");
                }
            }
            Logger.out.println(")");
        }
        boolean pr505 = isProtocol505();
        // Object arguments are encoded with 1 element under protocol 5.05 and with 2 elements
        // otherwise.
        int objectArgs = pr505 ? 1 : 2;

        // Every argument is checked before anything is sent, so a bad argument fails the whole
        // call without reaching the server.
        for (int i = 0; i < args.length; i++) {
            // object arguments must be open through this database
            if (Dataholder.OBJECT == args[i].getType() && null != args[i].getObject()
                    && !this.equals(args[i].getCacheObject().getDatabase())) {
                throw new CacheException("Argument #" + (i + 1) + " in call to method " + methodname
                        + " is not open on the server.");
            }
        }
        setInput = myAdapter().runMethod(oref, jclass, methodname, byref, args, multiple, setInput, single,
                objectArgs);

        if (Logger.debugOn())
            Logger.out.println(mProcess + ": Returned from method " + jclass + '<' + oref + ">." + methodname);

        Object getInput = SysListProxy.createSysList(setInput, false, mConnectionInfo);

        Dataholder[] ret;
        String msg = "Error processing return values from method " + jclass + '<' + oref + ">." + methodname;
        // The 5.05 reply starts with a nested return list; it is pulled out before the result list
        // is evaluated and the cache data is applied last.
        if (pr505) {
            Object res;
            try {
                res = SysListProxy.getSysList(getInput);
            } catch (SQLException e) {
                throw new CacheException(e, msg);
            }
            mServerOutputProcessor.evalResultList(getInput);
            ret = mServerOutputProcessor.evalMethodReturn505(res, args, byref, single, msg);
            evalCache(getInput, null, false);
        } else {
            // In the newer layout the reply must start with an empty string; any text there is an
            // error.
            try {
                String s = SysListProxy.getString(getInput);
                if ((s != null) && (s.length() > 0)) {
                    throw new SystemError("Empty string was expected in server output" + s);
                }
            } catch (SQLException e) {
                throw new SystemError("Empty string was expected in server output");
            }
            mServerOutputProcessor.evalResultList(getInput);

            // Cache data is loaded with forTempMap true so the returned objects can be resolved
            // from the temp map; the map is cleared right after, all under one lock.
            synchronized (this) {
                evalCache(getInput, null, true);
                ret = mServerOutputProcessor.evalMethodReturnA(getInput, args, byref, returnMode, msg);
                if (m_cache != null) {
                    m_cache.clearTempMap();
                }
            }
        }

        // The last value is printed apart from the others so the list needs no trailing comma.
        if (ret.length > 0 && Logger.debugOn()) {
            Logger.out.print(mProcess + ": Return values from method " + jclass + '<' + oref + ">." + methodname
                    + ": [");
            for (int i = 0; i < ret.length - 1; i++)
                Logger.out.print(ret[i] + ", ");
            Logger.out.println(ret[ret.length - 1] + "]");
        }

        return ret;
    }

    /**
     * Parse Objects List returned from server and return Dataholder containing
     * CacheObject
     * 
     * @param serverOutput
     *            - output from server
     * @param forceAddingToTempMap
     *            if true adds object to temp map even if not in map on server.
     *            It happens if object is opened for reference counting only.
     */
    protected Dataholder getServerObject(Object serverOutput, boolean forceAddingToTempMap) throws SQLException,
            CacheException {
        // A missing reference or oref 0 gives a holder of type 1026 with a null object, not an
        // exception.
        OrefInfo orefInfo = parseReturnedOref(serverOutput);
        CacheObject ret = null;
        if ((orefInfo != null) && (orefInfo.oref != 0)) {
            ret = onGetFromServer(orefInfo.oref, orefInfo.className);
            if ((forceAddingToTempMap) && (m_cache != null))
                m_cache.checkIfInTempMap((JBindCacheObject) ret);
        }
        return new Dataholder(Dataholder.OBJECT, ret);
    }

    /**
     * The most general method to call class method. After call it will fill the
     * cache with new data those contents will be used and updated in future
     * object dataholder calls
     * 
     * @param jclass
     *            persistent Cache class to call static method
     * @param methodname
     *            required to be called
     * @param byref
     *            array of arguments to be passed by reference
     * @param args
     *            set of arguments which can be used inside called method
     * @param returnMode
     *            specifies number if return values
     * @exception CacheException
     *                if runtime Cache error(<0) occurs
     * @see #runMethod
     */
    @Override
    public Dataholder[] runClassMethod(String jclass, String methodname, int[] byref, Dataholder[] args, int returnMode)
            throws CacheException {
        // Class methods go through runMethod with the oref reserved for static calls.
        return runMethod(OID_FOR_STATIC_CALLS, jclass, methodname, byref, args, returnMode);
    }

    /**
     * Delete object from Cache. Object should be deleted before it was opened
     * i.e. closed. Otherwise the integrity error will be retuened from server.
     * 
     * @param handle
     *            oid for the object to be deleted
     * @exception CacheException
     *                if integrity error occures
     */
    @Override
    protected com.selberix.cache.Dataholder deleteObjectByOID(byte handle[], int concurrency) throws CacheException {
        // A negative concurrency is replaced by 1.
        if (concurrency < 0)
            concurrency = 1;
        if (Logger.debugOn())
            Logger.out.println(mProcess + ": Deleting object with id: " + new String(handle) + ", concurrency = "
                    + concurrency);

        byte[] result = myAdapter().deleteObj(handle, concurrency);

        if (Logger.debugOn())
            Logger.out.println(mProcess + ": Deleting done.");

        Object getInput = SysListProxy.createSysList(result, false, mConnectionInfo);
        mServerOutputProcessor.evalServerErrors(getInput);

        try {

            // The server's reply is wrapped in a type 4096 holder for the caller to interpret.
            return new Dataholder(Dataholder.ITEM, SysListProxy.getWrappedItem(getInput));
        } catch (SQLException x) {
            throw new SystemError(x, "Failed to interpet server return");
        }
    }

    /**
     * Prepares the input of a server call: pending cache data and the list of
     * closed orefs.
     */
    private synchronized byte[] beforeServerCall(int oref) throws CacheException {
        // Statistics registers -1 as "Static" at startup, so getObject(OID_FOR_STATIC_CALLS) finds
        // an entry here.
        if (m_statistics != null) {
            StatisticObject obj = m_statistics.getObject(oref);
            obj.clearLocalCalls();
            obj.incrementCacheCalls();
        }

        // Discarded objects are closed first so their reference-count decrements are queued and
        // sent with this same request.
        closeDiscardedObjects(false);
        try {
            // The list is reused for every call, so it must be cleared first.
            SysListProxy.clearList(mSetList);
            if (m_cache != null) {
                m_cache.putData(mSetList);
                // Closed orefs are only sent when there is a local cache; without a cache
                // cachingOnCloseEnabled is false, so nothing is queued.
                addClosedOrefs();
            }
            return SysListProxy.getBinaryData(mSetList);
        } catch (SQLException x) {
            throw new SystemError(x, "Failed to prepare input for server call");
        }
    }

    /**
     * Writes how many (oref, count) pairs follow, then the pairs, and empties the queue once they
     * are copied.
     */
    private final void addClosedOrefs() throws SQLException, CacheException {
        Object closed = prepareFlushReferenceCountList();
        if (closed == null)
            SysListProxy.setInteger(mSetList, 0);
        else {
            int size = SysListProxy.countItems(closed);
            // The queue stores two items per oref, an oref and a count, so the item count is
            // halved; e.g. 3 closed objects give 6 items and the number 3 is written.
            SysListProxy.setInteger(mSetList, size / 2);
            SysListProxy.concatenate(mSetList, closed);
            SysListProxy.clearList(mClosedOrefs);
        }
    }

    /**
     * Opens an object from Cache by oid(which is object located in the table
     * and object id).
     * 
     * @param id
     *            Object's Oid
     * @param mode
     *            one of CacheConstants WRITE intent or READ intent
     * @param timeout
     *            an attempt to obtain the lock is limited by given time. Ignord
     *            if -1. See CacheConstants
     * @exception CacheException
     *                if object can not be opened internal error occured server
     *                error occured
     */
    @Override
    protected synchronized CacheObject openObjectByOID(Oid id, int mode, int timeout) throws CacheException {
        // Pending changes are flushed with the open request so the server opens the object in an
        // up-to-date state.
        byte[] setInput = beforeServerCall(OID_FOR_STATIC_CALLS);

        if (Logger.debugOn()) {
            Logger.out.println(mProcess + ": Opening object " + id.getClassName() + "<" + id.getId().toString() + ">");
        }
        byte[] ret;
        // Locking the shared map serializes opens with initialization and closing of every
        // Database.
        synchronized (databases) {
            ret = myAdapter().openObj(id.getData(), mode, timeout, setInput);
        }
        if (Logger.debugOn()) {
            Logger.out.println(mProcess + ": Done opening object " + id.getClassName() + "<" + id.getId().toString()
                    + ">");
        }

        Object getInput = SysListProxy.createSysList(ret, false, mConnectionInfo);
        Object result = null;
        try {
            result = SysListProxy.getSysList(getInput);
            mServerOutputProcessor.evalResultList(getInput);
            synchronized (this) {
                evalCache(getInput, null, true);
                // Must run after evalCache so the opened object's data is already in the temp map
                // when it is looked up.
                result = getOpenedObject(result, id, null);
                if (m_cache != null)
                    m_cache.clearTempMap();
            }
        } catch (SQLException x) {
            throw new CacheException(x, "Failed to open object of class " + id.getClassName() + " with id "
                    + id.getId().toString());
        } catch (CacheException x) {
            int code = x.getCode();
            String s = x.getMessage();

            String message = "Failed to open object of class " + id.getClassName() + " with id " + id.getId().toString()
                    + "; error code " + code;
            // The server error code is kept when the message is rewritten with the class name and
            // id.
            throw new CacheException(message, code, x);
        }
        // An empty or non-positive oref in the reply produces null here.
        if (result == null) {
            throw new CacheException("Failed to open object of class " + id.getClassName() + " with id "
                    + id.getId().toString() + " for unknown reason");
        }
        return (CacheObject) result;
    }

    /**
     * Opens an object from Cache by class name and object id.
     * 
     * @param className
     *            Object's className. Object <br>
     * @param id
     *            Object's Class Id
     * @exception CacheException
     *                if object can not be opened internal error occured server
     *                error occured
     */
    @Override
    protected synchronized CacheObject openObjectByID(String className, String id, int mode, int timeout)
            throws CacheException {
        byte[] setInput = beforeServerCall(OID_FOR_STATIC_CALLS);

        if (Logger.debugOn()) {
            Logger.out.println(mProcess + ": Opening object by id " + className + "<" + id + ">");
        }
        byte[] ret;
        synchronized (databases) {
            ret = myAdapter().openIdObj(className, id, mode, timeout, setInput);
        }
        if (Logger.debugOn()) {
            Logger.out.println(mProcess + ": Done opening object " + className + "<" + id + ">");
        }

        Object getInput = SysListProxy.createSysList(ret, false, mConnectionInfo);
        // The connection info is set on the list a second time here; the open-by-OID path only
        // passes it when creating the list.
        SysListProxy.setConnectionInfo(getInput, mConnectionInfo);
        Object result = null;
        try {
            result = SysListProxy.getSysList(getInput);
            mServerOutputProcessor.evalResultList(getInput);
            synchronized (this) {
                evalCache(getInput, null, true);
                // No Oid is available, so getOpenedObject builds one from the id and the class
                // name the server returned.
                result = getOpenedObject(result, null, id);
                if (m_cache != null)
                    m_cache.clearTempMap();
            }
        } catch (SQLException x) {
            throw new CacheException(x, "Failed to open object of class " + className + " with id " + id);
        } catch (CacheException x) {
            int code = x.getCode();
            String s = x.getMessage();

            String message = "Failed to open object of class " + className + " with id " + id + "; error code " + code;
            throw new CacheException(message, code, x);
        }
        if (result == null) {
            throw new CacheException("Failed to open object of class " + className + " with id " + id
                    + " for unknown reason");
        }
        return (CacheObject) result;
    }

    private static OrefInfo parseReturnedOref(Object serverOutput) throws SQLException {
        // A null or empty string means the server returned no object.
        String refString = SysListProxy.getString(serverOutput);
        if (refString == null || refString.length() == 0)
            return null;

        return parseOrefString(refString);
    }

    /**
     * Create Oref information objects from oref string retuned from given
     * Object
     */
    protected static OrefInfo parseOrefString(String refString) {
        int pos = refString.indexOf('@');
        int oref = Integer.parseInt(refString.substring(0, pos));
        // An oref of 0 or below means no object, and null is returned.
        if (oref <= 0)
            return null;

        String className = refString.substring(pos + 1);
        return new OrefInfo(oref, className);
    }

    /**
     * Parse the oref and oref's class name from output and return opend object
     * 
     * @param oid
     *            oid to assign to the object, or null to build one from id
     */
    private CacheObject getOpenedObject(Object output, Oid oid, String id) throws SQLException, CacheException {
        OrefInfo oref = parseReturnedOref(output);
        if (oref == null)
            return null;

        if (oid == null) {
            // For opens by id the Oid is built from the id and the class name from the server
            // reply.
            oid = new Oid(id, oref.className);
        }

        CacheObject o = onGetFromServer(oref.oref, oref.className);
        JBindCacheObject obj = (JBindCacheObject) o.getMe();
        if (m_cache != null) {
            m_cache.checkIfInTempMap(obj);
        }
        // An Oid is only assigned when there is a local cache and the object has none yet.
        if (m_cache != null && !obj.isOidSet()) {
            obj.setOid(oid);
        }
        return o;
    }

    synchronized Dataholder getProperty(int oid, int attr, int managment, int mode, String name) throws CacheException {
        // Objects not held in the local cache are always read from the server.
        if (!inCache(oid)) {
            if (Logger.getDebugCache()) {
                checkNotInCache(oid);
            }
            return getFromCache(oid, name, mode);
        }
        if (Logger.getDebugCache()) {
            checkInCache(oid);
        }

        if (m_statistics != null) {
            StatisticObject obj = m_statistics.getObject(oid);
            obj.incrementLocalCalls();
            obj.incrementJavaCalls();
        }

        Dataholder result = m_cache.getProperty(oid, attr, managment, mode, name);

        // The local cache may not hold that property; null from the cache falls back to a server
        // read.
        return (result != null) ? result : getFromCache(oid, name, mode);
    }

    /**
     * Sets a property either in the local cache or on the server.
     */
    void setProperty(int oref, int repr, int module, int managment, int mode, String name, Dataholder value)
            throws CacheException {
        // Objects outside the local cache, or a negative repr, go straight to the server.
        if (!inCache(oref) || repr < 0) {
            // object values are sent to the server as orefs
            if (mode == 1 && value.getType() != Dataholder.OREF) {
                value = new Dataholder(Dataholder.OREF, value.getInteger());
            }
            setInCacheMsg(oref, name, mode == 1, value);
        } else {
            if (m_statistics != null) {
                StatisticObject obj = m_statistics.getObject(oref);
                obj.incrementLocalCalls();
                obj.incrementJavaCalls();
            }
            m_cache.setProperty(oref, repr, module, managment, mode, name, value);
        }
    }

    @Override
    public CacheObject newCacheObject(String className) throws CacheException {
        CacheClass cacheClass = getCacheClass(className);
        // The class is verified under its own lock so two threads do not verify it at the same
        // time.
        synchronized (cacheClass) {
            if (!cacheClass.isVerified())
                cacheClass.verifyClass();
        }
        Dataholder result[] = runClassMethod(className, "%New", new int[0], new Dataholder[0], 1);
        return result[0].getCacheObject();

    }

    /**
     * Create new Java Object instead of generic CacheObject.
     */
    @Override
    public CacheObject newClientObject(String className) throws CacheException {
        return getLightDatabase().newClientObject(className);
    }

    /**
     * Convinience method to allow to use deserialiseObject which was created
     * without QuickDatabase being initialised. It is forwarded to QuickDatabase.
     */
    @Override
    public CacheObject deserializeObject(String externalName, byte bytes[]) throws CacheException {
        return getLightDatabase().deserializeObject(externalName, bytes);
    }

    /**
     * Convinience method to allow to use deserialiseObject which was created
     * without QuickDatabase being initialised. It is forwarded to QuickDatabase.
     */
    @Override
    public CacheObject deserializeObject(String externalName, Object bytes) throws CacheException {
        return getLightDatabase().deserializeObject(externalName, bytes);
    }

    /**
     * Convinience method ti allow to use deserialise which was created without
     * QuickDatabase being initialised. It is forwarded to QuickDatabase.
     */
    @Override
    public Object deserialize(Object bytes) throws SQLException {
        try {
            return ((QuickDatabase) getLightDatabase()).deserialize(bytes);
        } catch (CacheException e) {
            throw new SQLException(e.getMessage());
        }
    }

    /**
     * Return instance of light database. The instance of light database shares
     * connection with this database object.
     * 
     * @exception com.selberix.objects.CacheException
     *                if database was already closed.
     * @return instance of light database.
     */
    @Override
    public final SysDatabase getLightDatabase() throws CacheException {
        // The light database shares this Database's connection.
        SysDatabase l = (SysDatabase) CacheDatabase.getLightDatabase(myAdapter().getConnection());

        ClassLoader cr = getClassLoader();
        // The class loader is only passed on when it differs from the thread's context loader.
        if (cr != null && cr != Thread.currentThread().getContextClassLoader()) {
            l.setClassLoader(cr);
        }
        return l;
    }

    @Override
    public CacheObject openByKey(String className, CandidateKey key, int timeout) throws CacheException {
        String method = key.getOpenMethodName();
        int cnt = key.getLength();
        // Arguments are the key values, then the timeout, then a slot for the status returned by
        // reference; e.g. a 2-part key gives 4 arguments.
        Dataholder[] args = new Dataholder[cnt + 2];
        key.fillArguments(args);
        args[cnt] = new Dataholder(timeout);
        args[cnt + 1] = Dataholder.create(null);
        int[] br = new int[1];
        // Byref positions count from 1, so cnt + 2 marks the last argument, the status slot.
        br[0] = cnt + 2;
        Dataholder[] ret = runClassMethod(className, method, br, args, 1);
        // ret[1] is the status; an error status throws before the object is returned.
        parseStatus(ret[1]);
        return ret[0].getCacheObject();
    }

    /**
     * Used by Database instances repeatedly opening connection to tell the
     * connection not to close on each close.
     */
    @Override
    public void setConnectionOwner(boolean owner) {
        amIConnectionOwner = owner;
    }

    /**
     * Get information about the connection.
     */
    @Override
    public ConnectionInfo getConnectionInfo() {
        // Callers receive a clone, not the stored ConnectionInfo.
        return (ConnectionInfo) mConnectionInfo.clone();
    }

    private String keyToId(String o, CandidateKey k) throws CacheException {
        // Calls the key's "<name>Exists" class method; its last argument (position cnt + 1,
        // counting from 1) returns the id by reference.
        String method = k.getObjectName() + "Exists";
        int cnt = k.getLength();
        Dataholder[] args = new Dataholder[cnt + 1];
        k.fillArguments(args);
        args[cnt] = Dataholder.create(null);
        int[] br = new int[1];
        br[0] = cnt + 1;
        Dataholder[] ret = runClassMethod(o, method, br, args, 0);
        // False from Exists means no such object, and null is returned.
        if (!ret[0].getBooleanValue())
            return null;
        return ret[1].getString();
    }

    /**
     * Delete object corresponding to the candidate key in Cache.
     * 
     * @return true if the object was actually deleted, false otherwise
     */
    @Override
    public boolean deleteObject(String className, CandidateKey key) throws CacheException {
        String id = keyToId(className, key);
        // A key that matches no object returns false without a delete call.
        if (id == null)
            return false;

        deleteObject(className, new Id(id));

        return true;
    }

    @Override
    public CacheObject newCacheObject(String className, String id) throws CacheException {
        CacheClass cacheClass = getCacheClass(className);
        synchronized (cacheClass) {
            if (!cacheClass.isVerified())
                cacheClass.verifyClass();
        }
        Dataholder[] args = new Dataholder[1];
        args[0] = new Dataholder(id);
        // The id is the only argument passed to %New.
        Dataholder result[] = runClassMethod(className, "%New", new int[0], args, 1);
        return result[0].getCacheObject();
    }

    @Override
    public String getConnectionString() {

        // The stored string is preferred; the connection's toString() is only a fallback.
        if (mConnectionString != null)
            return mConnectionString;
        return myAdapter().getConnection().toString();
    }

    void increaseServerReferenceCount(int oid) throws CacheException {
        // An oref already in the object map is not counted up again on the server.
        if (findInMap(oid) != null) {
            return;
        }
        try {
            myAdapter().increaseServerReferenceCount(oid);
        } catch (CacheException e) {
            if (Logger.debugOn()) {
                Logger.out.println(mProcess + ": Failed to increase ref count for oref " + oid);
            }
            throw e;
        }
    }

    @Override
    public void processObjectBuffer(Object message, Object output, CacheServerSensitive callAfter) throws CacheException {
        mServerOutputProcessor.evalResultList(output);
        evalCache(output, callAfter, false);
    }

    @Override
    protected void removeFromCache(int oref) throws SystemError {
        if (m_cache != null) {
            m_cache.remove(oref);
        }
    }

    @Override
    public void decreaseServerReferenceCount(int oref, int count) throws CacheException {
        // With caching on close, the decrement is only queued as an (oref, count) pair and sent
        // with the next server call built by beforeServerCall.
        if (cachingOnCloseEnabled) {
            synchronized (mClosedOrefs) {
                try {
                    SysListProxy.setInteger(mClosedOrefs, oref);
                    SysListProxy.setInteger(mClosedOrefs, count);
                } catch (SQLException e) {
                    throw new SystemError(e, "Failed to decrease ref count");
                }
            }
            if (Logger.getDebugReferenceCountLevel() > 0) {
                Logger.out.println(mProcess + ": preparing to decrease " + "server ref " + "count for oref " + oref
                        + " by " + count);
            }
            return;
        }
        // Without caching, nothing is sent once the connection is closed, and a count of zero or
        // less is never sent.
        if (isLowLevelConnectionClosed()) {
            return;
        }
        if (count > 0) {
            try {
                if (Logger.getDebugReferenceCountLevel() > 0) {
                    Logger.out.println(mProcess + ": decreasing server ref " + "count for oref " + oref + " by "
                            + count);
                }
                myAdapter().decreaseServerReferenceCount(oref, count);
            } catch (CacheServerException e) {
                String mmm = "Failed to decrease reference count for oref " + oref + " by " + count;
                if (Logger.getDebugReferenceCountLevel() > 0) {
                    Logger.out.println(mProcess + ": ERROR: " + mmm + ". Reason: " + e.getMessage());
                }
                // Server failures are rethrown as ReferenceCountingException, keeping the cause.
                throw new ReferenceCountingException(e, mmm);
            }
        }
    }

    @Override
    public CacheField createCacheField(String className, String fname, String ftype,
            String collectionClass, int multret, int set, int autoret) {
        return new com.selberix.cache.oldmetadata.JBindCacheField(this, className, fname, ftype, collectionClass,
                multret, set, autoret);
    }

    @Override
    public void setProfileOn(int oref) {
        myAdapter().setProfileOn(oref);
    }

    @Override
    public void resetProfile(int oref) throws CacheException {
        myAdapter().resetProfile(oref);
    }

    @Override
    public void setProfileOff(int oref) {
        myAdapter().setProfileOff(oref);
    }

    @Override
    public long getServerTime() {
        return mAdapter.getServerTime();
    }

    @Override
    public int getNumberOfServerCalls() {
        return mAdapter.getNumberServerCalls();
    }

    @Override
    public long getServerTime(int oref) {
        return mAdapter.getServerTime(oref);
    }

    @Override
    public int getNumberOfServerCalls(int oref) {
        return mAdapter.getNumberServerCalls(oref);
    }

    @Override
    public java.util.Map getSentMessages(int oref) {
        throw new java.lang.UnsupportedOperationException("Method getSentMessages() is not "
                + "implemented in class com.selberix.cache.jbind.JBindDatabase");
    }

    /*
     * Returns the list of closed orefs with their reference counts, or null if
     * it is empty.
     */
    private Object prepareFlushReferenceCountList() throws CacheException {
        // Returns null when there is no queue or it is empty, so callers write a pair count of 0.
        if (mClosedOrefs == null) {
            return null;
        }
        try {
            // Rewinding lets atEnd test the whole queue, not what is left after the last read.
            SysListProxy.rewind(mClosedOrefs);
            if (SysListProxy.atEnd(mClosedOrefs)) {

                if (Logger.getDebugReferenceCountLevel() > 1) {
                    Logger.out.println(mProcess + ": Empty flush list.");
                }
                return null;
            }
            if (Logger.getDebugReferenceCountLevel() > 1) {
                Logger.out.println(mProcess + ": " + listOfReferencesToString(mClosedOrefs));
            }
        } catch (SQLException e) {
            throw new SystemError(e, "Error preparing closed refs list");
        }
        return mClosedOrefs;
    }

    /**
     * Reads the queue as (oref, count) pairs, e.g. "(12,1)(15,2)"; on error it returns what it
     * read so far along with the error.
     */
    private static String listOfReferencesToString(Object closed) {
        StringBuffer res = new StringBuffer();
        try {
            SysListProxy.rewind(closed);
            while (!SysListProxy.atEnd(closed)) {
                int oref = SysListProxy.getInteger(closed);
                int rc = SysListProxy.getInteger(closed);
                res.append("(" + oref + "," + rc + ")");
            }
            return res.toString();
        } catch (Exception e) {
            return "Failed to write list (" + e + ")" + res.toString();
        }
    }

    @Override
    protected com.selberix.cache.CacheObject createCacheObjectByOref(String className, int oref) throws CacheException {
        return new JBindCacheObject(this, className, oref);
    }

    public void sendBinaryStream(String name, java.io.InputStream istream, int length) throws CacheException {
        myAdapter().sendBinaryStream(name, istream, length);
    }

    public void sendCharacterStream(String name, java.io.Reader reader, int length) throws CacheException {
        myAdapter().sendCharacterStream(name, reader, length);
    }

    protected static class OrefInfo {

        public OrefInfo(int oref, String className) {
            this.oref = oref;
            this.className = className;
        }

        public int oref;
        public String className;
    }

    private void evalCache(Object getInput, CacheServerSensitive call, boolean forTempMap) throws CacheException {
        if (m_cache != null) {
            // Server data updates the cache and the registered sensitive objects; without a cache
            // the data is ignored.
            m_cache.getData(getInput, mSensetiveObjectsSet, call, forTempMap);
        }
    }

    private synchronized Dataholder getFromCache(int oref, String name, int mode) throws CacheException {
        // mode 1 means the property holds an object, so the reply is read as an oref reference,
        // not a value.
        boolean single = (mode == 1);
        byte[] setInput = beforeServerCall(oref);

        if (Logger.debugOn())
            Logger.out.println(mProcess + ": getting property <" + oref + ">." + name);

        byte[] ret = myAdapter().getProperty(setInput, oref, name, single);

        if (Logger.debugOn())
            Logger.out.print(mProcess + ": got the property <" + oref + ">." + name);

        try {
            Object getInput = SysListProxy.createSysList(ret, false, mConnectionInfo);
            Object res = SysListProxy.getSysList(getInput);
            mServerOutputProcessor.evalResultList(getInput);

            Dataholder result;
            if (single) {
                result = getServerObject(res, false);
            } else {
                Object o = SysListProxy.getWrappedItem(res);
                result = new Dataholder(Dataholder.ITEM, o);
            }
            if (Logger.debugOn()) {
                Logger.out.println(". value = " + result);
            }

            evalCache(getInput, null, false);
            return result;
        } catch (SQLException e) {
            throw new SystemError(e, "Failed to process result of getting property " + name + " of oref " + oref);
        }
    }

    private synchronized void setInCacheMsg(int oref, String classname, boolean isObj, Dataholder data)
            throws CacheException {
        byte[] setInput = beforeServerCall(oref);

        if (Logger.debugOn())
            Logger.out.println(mProcess + ": setting property <" + oref + ">." + classname + " to "
                    + data.getObject());

        byte[] ret = myAdapter().setProperty(setInput, oref, classname, isObj, data);

        if (Logger.debugOn())
            Logger.out.println(mProcess + ": set the property <" + oref + ">." + classname);

        Object getInput = SysListProxy.createSysList(ret, false, mConnectionInfo);
        try {
            // The first item of the reply is skipped before the result list is evaluated.
            SysListProxy.skip(getInput, 1);
        } catch (SQLException e) {
            throw new SystemError(e, "Failed to process result of getting property " + classname + " of oref " + oref);
        }
        mServerOutputProcessor.evalResultList(getInput);

        evalCache(getInput, null, false);
    }

    private boolean inCache(int oref) throws SystemError {
        if (m_cache == null)
            return false;
        return m_cache.find(oref);

    }

    @Override
    protected void addObjectToMap(int oid, CacheObject object) throws ReferenceCountingException {
        super.addObjectToMap(oid, object);

    }

    private void checkInCache(int oref) throws CacheException {
        if (!Logger.getDebugCache()) {
            // Only valid while cache debugging is on; getProperty calls it only then.
            throw new SystemError("method checkCache can be called only " + "in debug mode");
        }
        if (debugCacheSet == null)
            debugCacheSet = new HashSet();
        Object obj = new Integer(oref);
        if (!debugCacheSet.contains(obj))
            debugCacheSet.add(obj);

    }

    private void checkNotInCache(int oref) throws CacheException {
        if (!Logger.getDebugCache()) {
            throw new SystemError("method checkCache can be called only " + "in debug mode");
        }
        if (debugCacheSet == null)
            return;
        // An oref that was seen in the cache earlier and is now missing is logged as removed.
        if (debugCacheSet.contains(new Integer(oref))) {
            Logger.out.println(mProcess + ": Oref " + oref + " was removed from cache.");
        }
    }

    private void notifyDestroySensitiveObjects() throws CacheException {
        if (mSensetiveObjectsSet == null)
            return;
        for (Iterator it = mSensetiveObjectsSet.keySet().iterator(); it.hasNext();) {
            CacheServerSensitive obj = (CacheServerSensitive) it.next();
            obj.onDatabaseDestroy();
        }
        // Each object is told once; the map is then dropped, so later registrations start a new
        // map.
        mSensetiveObjectsSet = null;
    }

    @Override
    public void closeObject(Object obj) throws CacheException {
        OrefInfo info;
        if (obj instanceof String) {
            info = parseOrefString((String) obj);
        } else if (obj instanceof OrefInfo) {
            info = (OrefInfo) obj;
        } else if (obj instanceof Oid) {
            // open the object to obtain its oref, then close it
            try {
                closeObject(openObjectByOID((Oid) obj, -1, -1).getOref());
            } catch (CacheException x) {
                if (x.getCode() != 5809)
                    throw x;
            }
            return;
        } else {
            throw new CacheException("Unknown type of Internal Object reference");
        }
        // String and OrefInfo forms go through the same parsing as server replies, so a string
        // needs the "oref@className" form.
        closeObject(info.oref);
    }

    @Override
    public void onConnectionClosed() {
        if (Logger.debugOn())
            Logger.out.println(mProcess + ": " + this.toString() + ": Connection closed event received.");

        // Serial objects tied to the connection are dropped before this Database closes.
        SerialObjectFactory.onConnectionClose(mAdapter.getConnection());
        try {
            // Zeroing the count drops the references of every getDatabase caller, since the
            // connection is gone for all of them.
            mRefCount = 0;
            close();
        } catch (Exception e) {
            ConnectionUtils.processErrorOnConnectionClose(e, this, mProcess);
        }
    }

    @Override
    public synchronized Map close() throws CacheException {
        // Each close gives back one reference; until ConnectionUtils decides to close, callers get
        // a copy of the object map and the Database stays open.
        mRefCount--;
        if (!ConnectionUtils.processCloseDatabase(this, mRefCount, mProcess)) {
            return getCopyOfMap();
        }

        // Sensitive objects are told before the real close.
        notifyDestroySensitiveObjects();
        return super.close();
    }

    @Override
    public void closeAllObjects(boolean sync) throws CacheException {
        // Sync is optional; without it the closes stay queued until the next server call.
        super.closeAllObjects();
        if (sync) {
            sync();
        }
    }

    @Override
    public void flush() throws CacheException {
        if (Logger.debugOn()) {
            Logger.out.println("Synchronizing application state.");
        }
        sync();
    }

    /**
     * Sends pending cache data and queued closes with no other work; the reply must be an empty
     * nested list.
     */
    private synchronized void sync() throws CacheException {
        byte[] setInput = beforeServerCall(OID_FOR_STATIC_CALLS);

        byte[] ret = myAdapter().sync(setInput);

        Object getInput = SysListProxy.createSysList(ret, mConnectionInfo);

        try {
            Object res = SysListProxy.getSysList(getInput);
            if (res != null && !SysListProxy.atEnd(res))
                throw new SystemError("Invalid server response: " + res);
        } catch (SQLException e) {
            throw new SystemError(e, "Invalid server response.");
        }
        mServerOutputProcessor.evalResultList(getInput);

        evalCache(getInput, null, false);
    }

    /**
     * Closes all objects opened by user. Decreases reference counting on oref
     * and calls sync if there are tr levels. Also removes the reference to
     * Database from connection to avoid closing the same connection
     */
    @Override
    protected synchronized Map forceClose() throws CacheException {
        // Errors are gathered so every step runs and the connection still gets closed; they are
        // all thrown together at the end.
        Vector exceptions = new Vector();
        if (!isConnectionOpen) {
            throw new CacheException("Attempt to close already closed Database " + this.toString());
        }

        // Unregistering first stops the connection from calling back into this Database while it
        // closes.
        try {
            ((CacheConnection) mAdapter.getConnection()).registerDatabase().unregister(this);

            // Builds the same final input as beforeServerCall: cache data, then the closed-oref
            // pairs.
            SysListProxy.clearList(mSetList);
            if (m_cache != null)
                m_cache.putData(mSetList);
            Object closed = prepareFlushReferenceCountList();
            if (closed == null) {
                SysListProxy.setInteger(mSetList, 0);
            } else {
                // Two items per closed oref, so the item count is halved; e.g. 4 items give 2
                // pairs.
                int size = SysListProxy.countItems(closed) / 2;
                SysListProxy.setInteger(mSetList, size);
                SysListProxy.concatenate(mSetList, closed);
                SysListProxy.clearList(mClosedOrefs);
            }
        } catch (SQLException t) {
            exceptions.add(t);
        }

        Map errors = new TreeMap();

        String s = null;
        byte[] dbo = null;
        try {
            dbo = SysListProxy.getBinaryData(mSetList);
            synchronized (databases) {
                if (Logger.debugOn())
                    Logger.out.println("Sending request to server to close Database " + mProcess + ": "
                            + this.toString());

                boolean cache = (m_cache != null);
                int cacheType = 0;
                if (m_cache != null)
                    cacheType = m_cache.getType();
                dbo = myAdapter().destroyDb(cache, cacheType, dbo);
                // The map entry for this connection must be this instance; another instance there
                // is recorded as an error.
                if (!databases.remove(myAdapter().getConnection()).equals(this)) {
                    exceptions.add(new SystemError("Wrong database was in databases map"));
                }
                if (Logger.debugOn())
                    Logger.out.println("Done closing Database " + mProcess + ": " + this.toString());
            }
        } catch (Throwable x) {
            exceptions.add(x);
        }

        Object closingOut = null;
        boolean ok = false;
        if (dbo != null) {
            s = new String(dbo);
            // "OK" means the server reported no per-object errors.
            ok = s.equalsIgnoreCase("OK");
            if (ok) {
                closingOut = SysListProxy.createSysList(mConnectionInfo);
            } else {
                ok = true;
                closingOut = SysListProxy.createSysList(dbo, false, mConnectionInfo);
                mServerOutputProcessor.evalClosingErrros(closingOut, exceptions);
            }
            if (!ok)
                exceptions.add(new CacheException("Error closing database, status: " + s));
            // The error reply holds (oref, message) pairs; they are collected in a TreeMap ordered
            // by oref and returned.
            while (ok && closingOut != null && !SysListProxy.atEnd(closingOut)) {
                Integer oref = null;
                String err = null;
                try {
                    oref = SysListProxy.getIntegerWrapper(closingOut);
                    err = SysListProxy.getString(closingOut);
                    errors.put(oref, err);
                } catch (Throwable t) {
                    exceptions.add(t);
                    ok = false;
                }
            }
        }
        try {
            if (amIConnectionOwner)
                SerialObjectFactory.onConnectionClose(mAdapter.getConnection());
            // Marked closed before the adapter closes, so myAdapter() refuses further calls even
            // if closing the adapter fails.
            isConnectionOpen = false;
            // The physical connection is only closed when this Database owns it.
            mAdapter.close(amIConnectionOwner);
        } catch (Throwable t) {
            exceptions.add(t);
        }

        if (!exceptions.isEmpty()) {
            int size = exceptions.size();
            throw new CacheMultiException(size + " exception(s) occured during closing Database " + mProcess + ": "
                    + this.toString(), exceptions);
        }

        return errors;
    }

    @Override
    protected void finalize() throws Throwable {
        // Nothing to do once forceClose has marked the connection closed.
        if (!isConnectionOpen) {
            // may already be closed
            return;
        }

        close();
    }

    /**
     * initiate connection to the server.
     * 
     * @param url
     *            - data string
     * @param user
     *            - username
     * @param pass
     *            - password.
     */
    private synchronized Connection initConnection(String url, String user, String pass) throws CacheException {
        // A connection this Database opens itself is owned and closed with it.
        amIConnectionOwner = true;

        mConnectionString = ConnectionUtils.createURLString(url);

        return ConnectionUtils.staticInitConnection(mConnectionString, user, pass);
    }

    /**
     * Open client database with this connection
     */
    private synchronized void initClientDatabase(Connection conn, int cacheType, boolean useStatistics)
            throws CacheException, SQLException {
        // The shared map is created on first use.
        if (databases == null) {
            databases = Collections.synchronizedMap(new HashMap());
        }

        cachingOnCloseEnabled = ConnectionUtils.determineCacheOnClose();

        // A MessagePrinter is always present, so setConsoleOutput has a listener to redirect.
        mMessageListeners = new HashSet();
        mMessageListeners.add(new MessagePrinter());

        if (useStatistics) {
            m_statistics = new Statistics();
            // Static calls use oref -1, so it gets a statistics entry here; beforeServerCall
            // relies on it.
            m_statistics.insertObject(OID_FOR_STATIC_CALLS, "Static");
        } else {
            m_statistics = null;
        }

        if (cacheType < 0) {
            cacheType = ConnectionUtils.determineCacheType();
        }

        mConnectionInfo = ((CacheConnection) conn).getConnectionInfo();
        synchronized (databases) {
            // Only one Database per connection; a second initialization on the same connection
            // fails.
            if (databases.containsKey(conn))
                throw new DatabaseExistsException("0");

            mAdapter = new com.selberix.cache.jbind.CustomMsgDBAdapter(conn);
            // Set before the first server call because myAdapter() throws while it is false.
            isConnectionOpen = true;
            byte[] responce = myAdapter().initDb(cacheType > 0, cacheType);
            Object result = SysListProxy.createSysList(responce, mConnectionInfo);

            // The reply is read in order: client-supported flag, server version, Unicode flag,
            // namespace, system version, object version, then an optional process id.
            mInfo.clientVersionSupported = SysListProxy.getBoolean(result);
            mServerVersion = SysListProxy.getDouble(result);
            mAgreedVersion = myAdapter().getVersion();
            // The agreed protocol is the lower of the two versions; e.g. server 3.02 and client
            // 2.16 agree on 2.16.
            if (mServerVersion < mAgreedVersion) {
                mAgreedVersion = mServerVersion;
            }
            mInfo.protocolServerVersion = String.valueOf(mServerVersion);
            mInfo.protocolClientVersion = String.valueOf(myAdapter().getVersion());

            // Servers below protocol 2.08 are rejected.
            if (mServerVersion < 2.08) {
                throw new CacheUnsupportedProtocolException(mInfo);
            }

            mInfo.isUnicode = SysListProxy.getBoolean(result);

            mInfo.namespace = SysListProxy.getString(result); // namespace
            mInfo.connectionInfo = mConnectionString;

            mInfo.cacheSystemVersion = SysListProxy.getString(result);
            mInfo.cacheObjectVersion = SysListProxy.getString(result);
            if (mInfo.isUnicode) {
                mInfo.locale = "UTF-8";
            } else {
                mInfo.locale = ((CacheConnection) conn).getServerLocale();
            }

            // 0 means no local cache, 1 CacheProcessor, 2 CacheLAZY; any other value fails.
            switch (cacheType) {
            case 0:
                m_cache = null;
                break;
            case 1:
                m_cache = new CacheProcessor(this, mInfo.isUnicode, mInfo.locale);
                break;
            case 2:
                m_cache = new CacheLAZY(this, mInfo.isUnicode, mInfo.locale);
                break;
            default:
                throw new CacheException("Unknown cache type: " + cacheType);
            }

            if (m_cache != null) {
                // OIDs are sent only above agreed 2.13, and changed-nodes-only updates start at
                // 3.02.
                if (mAgreedVersion > 2.13) {
                    m_cache.setOidSent(true);
                }
                if (mAgreedVersion >= 3.02) {
                    m_cache.setRecieveChangedNodesOnly(true);
                }
            }

            String procB = "-1";
            String procA = "-1";

            try {
                procB = ((com.selberix.jdbc.CacheConnection) conn).getCacheJobID();
            } catch (SQLException ex) {
                throw new CacheException(ex, "Attempt to use closed connection to construct Database");
            } catch (ClassCastException ex) {
                // keep the default job id
            }
            // The JDBC job id may carry a suffix after ':'; only the part before it is compared
            // with the server's process id, e.g. "1234:5" compares as "1234".
            int pos = procB.indexOf(':');
            String tmp;
            if (pos > 0) {
                tmp = procB.substring(0, pos);
            } else {
                tmp = procB;
            }
            if (!SysListProxy.atEnd(result)) {
                procA = SysListProxy.getString(result);
            }
            // The ids are only compared when both sides reported one; "-1" means not reported.
            if ((!procB.equals("-1")) && (!procA.equals("-1"))) {
                if (!tmp.equals(procA)) {
                    throw new SystemError("Inconsistent process number: JDBC returned " + procB + " cppAPi returned "
                            + procA);
                }
            }
            // The JDBC job id is preferred; the server's is used when JDBC gave none.
            mProcess = (!procB.equals("-1")) ? procB : procA;
            mInfo.processNumberString = mProcess;
            try {
                // With a suffixed JDBC id the number is parsed from the server's id; a value that
                // is not a number leaves processNumber unchanged.
                if (pos > 0) {
                    mInfo.processNumber = Long.parseLong(procA);
                } else {
                    mInfo.processNumber = Long.parseLong(mProcess);
                }
            } catch (NumberFormatException x) {
                // process number is not numeric
            }

            mInfo.IEEEDoubleSupported = mConnectionInfo.isIEEEDoubleSupported();

            if (!mInfo.clientVersionSupported) {
                throw new CacheUnsupportedProtocolException(mInfo);
            }

            if (Logger.debugOn()) {
                Logger.out.println("Opened Database " + mProcess + ": " + this.toString());
            }
            // The first reference belongs to the creator; the instance becomes visible to
            // getDatabase only once the map entry is added.
            mRefCount++;
            databases.put((Object) conn, this);
            // Closes can only be queued when there is a cache to carry them, so without one they
            // are sent at once.
            if (m_cache == null)
                cachingOnCloseEnabled = false;
        }

        // The 0.001 margin keeps double rounding from flagging an equal version as newer.
        if (mServerVersion > myAdapter().getVersion() + 0.001 && !ConnectionUtils.determineObsoleteProtocolOK()) {
            throw new CacheProtocolUpdatedException(this);
        }

        // These lists must exist before any request is built by beforeServerCall or
        // decreaseServerReferenceCount.
        mSetList = SysListProxy.createSysList(mConnectionInfo);
        mClosedOrefs = SysListProxy.createSysList(mConnectionInfo);
        mServerOutputProcessor = new ServerOutputProcessor(this);

        mReflectionVersion = myAdapter().getReflectionVersion();
        if (useNewMetadata()) {
            // get system parameter to decide if the server should run update
            mCheckDeps = ConnectionUtils.determineUpdateUserClasses() >= 0;
        }

        ((CacheConnection) conn).registerDatabase().register(this);
        // The web URL is only asked of servers above 3.00, and failing to get it does not stop the
        // open.
        if (mServerVersion > 3.00) {
            try {
                mInfo.webURL = utilities().getWebURL();
            } catch (CacheException x) {
                // can not retrieve web url. Keep going.
            }
        }

    }

    /**
     * Starts a transaction.
     */
    @Override
    public void transactionStart() throws CacheException {
        transactionControl(1);
    }

    /**
     * Commits a transaction.
     */
    @Override
    public void transactionCommit() throws CacheException {
        transactionControl(2);
    }

    /**
     * Rolls back a transaction.
     */
    @Override
    public void transactionRollback() throws CacheException {
        transactionControl(3);
    }

    /**
     * Sends a transaction control request and updates the transaction level.
     * 
     * @param action
     *            what should be done 1 - start, 2 - commit, 3 - rollback.
     */
    private void transactionControl(int action) throws CacheException {
        if (Logger.debugOn())
            Logger.out.println("Transaction control: " + action);

        // Only action 4 returns a level from the server; for start, commit and rollback the level
        // is set here: start gives 1, commit or rollback gives 0.
        int msg = transactionMsg(action);
        if (msg >= 0) {
            mTransactionLevel = msg;
        } else {

            switch (action) {
            case 1:
                mTransactionLevel = 1;
                break;
            case 2:
            case 3:
                mTransactionLevel = 0;
                break;
            }
        }
    }

    private synchronized int transactionMsg(int action) throws CacheException {
        byte[] setInput = beforeServerCall(OID_FOR_STATIC_CALLS);

        byte[] output = myAdapter().transactionControl(setInput, action);
        Object result = SysListProxy.createSysList(output, false, mConnectionInfo);
        int res = -1;
        try {
            // Action 4 asks for the level; the other actions' replies carry one item that is
            // skipped.
            if (action == 4) {
                Object ret = SysListProxy.getSysList(result);
                res = SysListProxy.getInteger(ret);
            } else {
                SysListProxy.skip(result, 1);
            }
        } catch (SQLException e) {
            throw new SystemError(e, "Failed to parse return data");
        }

        mServerOutputProcessor.evalResultList(result);

        evalCache(result, null, false);
        return res;
    }

    /**
     * Returns number of levels of nested transactions.
     * 
     * @param refresh
     *            If true call to the server performed to update level counter.
     *            Otherwise use last known value.
     */
    @Override
    public int transactionLevel(boolean refresh) throws CacheException {
        if (refresh) {
            int mm = transactionMsg(4);
            // The server's value overrides the local one; a difference is only logged.
            if (mm != mTransactionLevel) {
                if (Logger.debugOn()) {
                    Logger.out.println("WARN: Transaction level changed from: " + mTransactionLevel + " to " + mm);
                }
                mTransactionLevel = mm;
            }
        }
        return mTransactionLevel;
    }

    @Override
    public boolean getDefaultLockMode() {
        throw new UnsupportedOperationException("Method getDefaultLockMode() is not "
                + "implemented in class com.selberix.cache.jbind.JBindDatabase");
    }

    @Override
    public void setDefaultLockMode(boolean lockMode) {
        throw new UnsupportedOperationException("Method setDefaultLockMode() is not "
                + "implemented in class com.selberix.cache.jbind.JBindDatabase");
    }

    @Override
    public int parseStatus(StatusCode code) throws CacheException {
        // Status codes that are not errors return their code without a server call.
        if (!code.isError())
            return code.getCode();

        return decomposeStatusMsg(code.getBytes());
    }

    @Override
    public int parseStatus(Dataholder holder) throws CacheException {
        try {
            // A nonzero integer is returned directly; zero, non-numeric or null values are decoded
            // from the binary status.
            int i = holder.getIntValue();
            if (i != 0)
                return i;
        } catch (NumberFormatException nfex) {
            // do nothing
        } catch (CacheNullValueException nfex) {
            // do nothing
        }
        return decomposeStatusMsg(holder.getBinary());
    }

    private int decomposeStatusMsg(byte[] status) throws CacheException {
        Object out = SysListProxy.createSysList(myAdapter().decomposeStatus(status), mConnectionInfo);
        mServerOutputProcessor.evalServerErrors(out);
        java.lang.Integer code;
        try {
            code = SysListProxy.getIntegerWrapper(out);
            // A code in the decomposed status becomes a CacheException with the server text; no
            // code means success, returned as 1.
            if (code != null) {
                String s = SysListProxy.getString(out);
                throw new CacheException(s, code.intValue());
            }
        } catch (SQLException e) {
            throw new SystemError(e, "Failed to decompose status " + out);
        }
        return 1;
    }

    @Override
    public int getReflectionVersion() {
        return mReflectionVersion;
    }

    protected Object[][] getZobjVal(int oid) throws CacheException, SQLException {
        byte[] ret = myAdapter().getZobjVal(oid);

        Object res = SysListProxy.createSysList(ret, false, mConnectionInfo);

        int size = SysListProxy.getInteger(res);
        // The arrays get one extra slot and index 0 stays empty; e.g. size 3 gives arrays of
        // length 4 with indices 1 to 3 filled.
        size++;
        Object val = SysListProxy.getSysList(res);
        Object dloc = SysListProxy.getSysList(res);

        Object[][] result = new Object[2][];
        String[] property = new String[size];
        Integer[] managment = new Integer[size];
        result[0] = property;
        result[1] = managment;

        for (int i = 1; i < size; i++) {
            int m = SysListProxy.getInteger(dloc);
            String p = SysListProxy.getDisplayString(val);
            property[i] = p;
            managment[i] = new Integer(m);
        }
        return result;
    }

    public JBindCacheObject find(int oref) throws SystemError {
        return (JBindCacheObject) findInMap(oref);
    }

    @Override
    public Iterator openByQuery(String className, String clause) throws CacheException {
        String tableName = getCacheClass(className).getFullSQLTableName();
        return openObjectsByQuery(className, ParseUtils.sqlForOpenyQuery(tableName, clause), null);
    }

    @Override
    public Iterator openByQuery(String className, String clause, Object[] params) throws CacheException {
        String tableName = getCacheClass(className).getFullSQLTableName();
        return openObjectsByQuery(className, ParseUtils.sqlForOpenyQuery(tableName, clause), params);
    }

    @Override
    public Iterator openByQuery(String query) throws CacheException {
        return openByQuery(query, (Object[]) null);
    }

    @Override
    public Iterator openByQuery(String query, Object[] params) throws CacheException {
        String table = ParseUtils.retrieveTableNameFromQuery(query);
        CacheClass cacheClass = getCacheClassByTable(table);
        return openObjectsByQuery(cacheClass.getName(), query, params);
    }

    private synchronized Iterator openObjectsByQuery(String className, String query, Object[] params)
            throws CacheException {
        byte[] setInput = beforeServerCall(OID_FOR_STATIC_CALLS);
        if (Logger.debugOn()) {
            Logger.out.print("Opening objects of class " + className + " by query \"" + query + "\"");

            if (params != null && params.length > 0) {
                Logger.out.print(" [");
                for (int i = 0; i < params.length; i++) {
                    if (i > 0)
                        Logger.out.print(',');

                    Logger.out.print(params[i]);
                }
                Logger.out.println("]");
            } else {
                Logger.out.println(" []");
            }
        }

        // Queued closes and cache data go with the query; the server replies with a list object
        // whose elements load on demand while iterating.
        byte[] ret = myAdapter().bulkLoad(setInput, className, query, params);
        Object res = SysListProxy.createSysList(ret, false, mConnectionInfo);
        Dataholder result;
        try {
            Object ob = SysListProxy.getSysList(res);
            mServerOutputProcessor.evalResultList(res);
            result = getServerObject(ob, false);
        } catch (SQLException e) {
            throw new CacheException(e, "Error opening objects by query \"" + query + "\"");
        }

        evalCache(res, null, false);

        if (Logger.debugOn()) {
            Logger.out.println("Returned list with oref " + result.getString());
        }

        ListOfObjects list = (ListOfObjects) result.getCacheObject().newJavaInstance();
        list.setAutoLoad(true);
        return list.iterator();
    }

    @Override
    public void createObjects(String className, Collection persistenObjects) throws CacheException {
        throw new CacheException("This feature is not implemented yet. "
                + "It is only implemented in Light Database now.");
    }

    @Override
    public void saveObjects(String className, Collection persistenObjects) throws CacheException {
        throw new CacheException("This feature is not implemented yet. "
                + "It is only implemented in Light Database now.");
    }

    @Override
    public void saveAllObjects() throws CacheException {
        Dataholder query = runClassMethod("%SYSTEM.OBJ", "SaveObjects", new Dataholder[0], 0);
        parseStatus(query);
    }

    @Override
    public java.sql.ResultSet getCacheResultSet(String sql) throws CacheException {
        return myAdapter().getCacheResultSet(sql);
    }

    @Override
    public void setConsoleOutput(java.io.PrintStream out) {
        // change print stream in message listener
        for (Iterator it = mMessageListeners.iterator(); it.hasNext();) {
            Object listener = it.next();
            if (listener instanceof MessagePrinter) {
                ((MessagePrinter) listener).setStream(out);
            }
        }
    }

    @Override
    public boolean addListener(EventListener listener) {
        // Server-sensitive listeners go into the sensitive-object map, not the message listeners,
        // so removeListener does not remove them.
        if (listener instanceof CacheServerSensitive) {
            registerSensitiveObject((CacheServerSensitive) listener);
            return true;
        }
        return mMessageListeners.add(listener);
    }

    @Override
    public boolean removeListener(EventListener listener) {
        return mMessageListeners.remove(listener);
    }

    protected java.util.Iterator messageListneres() {
        return mMessageListeners.iterator();
    }

    protected double getProtocolVersion() {
        return mAgreedVersion;
    }

    @Override
    public boolean isLightConnection() {
        return false;
    }

    @Override
    public String getCacheClassForJavaClassSQL() {
        return CacheMetadataFactory.getCacheClassForJavaClassSQL();
    }

    /**
     * Checks if protocol ver 5.05 should be used
     */
    protected boolean isProtocol505() {
        // Servers that are not new always use protocol 5.05; new servers use it only below agreed
        // version 2.12.
        if (!myAdapter().isNewServer())
            return true;
        return mAgreedVersion < PROTOCOL_505;
    }

    private DBAdapter myAdapter() {
        // Every server call after forceClose fails here with a RuntimeException.
        if (isConnectionOpen) {
            return mAdapter;
        }
        throw new RuntimeException("Database connection is not open.");
    }

    public com.selberix.cache.jdbcutil.JDBCAdapter getAdapter() {
        return (com.selberix.cache.jdbcutil.JDBCAdapter) myAdapter();
    }

    private boolean useNewMetadata() {
        // New metadata needs reflection version 10 or higher.
        return NEW_METADATA_ALLOWED && (getReflectionVersion() >= 10);
    }
}
