/*
 * Turns serialized bytes into CacheObject instances, with one factory cached per JDBC connection.
 * getSerialObjectFactory builds a factory for a Connection and stores it in a static map: it gives
 * the factory the connection's ConnectionInfo and a CacheMetadataFactory. onConnectionClose
 * removes that factory and closes it. Deserializing parses bytes into a system list and takes the
 * class name from the list's first element, or from the caller's argument. It resolves that class
 * through a local map or the metadata factory and wraps the list in a SerialCacheObject. The
 * static dictionary is fetched as bytes from the same metadata factory and parsed the same way.
 */
package com.selberix.cache.serial;

import com.selberix.cache.ExternalObjectProvider;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.cache.metadata.MetadataFactory;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.SList;
import com.selberix.objects.reflect.CacheClass;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as a SysDatabase and also as the JDBC ObjectFactory; deserialize(Object) is the JDBC-side
 * entry, and it reports failures as SQLException rather than CacheException.
 */
public class SerialObjectFactory extends ExternalObjectProvider implements SysDatabase, com.selberix.jdbc.ObjectFactory { 
    /**
     * Classes keyed by CacheClass.getName(). Only addClass fills this map, and getCacheClass
     * checks it before going to the metadata factory; close empties it.
     */
    private Map mClassMap = new HashMap();
    /**
     * Supplies class metadata and the static dictionary. It stays null until setMetadataFactory
     * runs, so it must be set before getStaticDictionary, a map miss in getCacheClass, or close.
     */
    private MetadataFactory mMetadataFactory;
    /**
     * Value returned by getConnectionString. Only the String constructor sets it, so a factory
     * built with the no-arg constructor reports null.
     */
    private String mURL;
    /**
     * Starts as a default ConnectionInfo, and getSerialObjectFactory replaces it with the
     * connection's own info. Every system-list parse in this class receives it, and
     * getConnectionInfo hands out its clone.
     */
    private ConnectionInfo mConnectionInfo = new ConnectionInfo();

    // one factory per JDBC connection
    private static Map factories;

    /**
     * Returns the factory cached for conn, or builds one and caches it. The URL comes from the
     * connection's metadata, falling back to conn.toString(); the info comes from JDBCAdapter's
     * cache connection; and the CacheMetadataFactory is built over both the new factory and conn.
     * The whole build runs under the map's lock, so concurrent callers with the same connection
     * receive one instance. If building the metadata factory fails, nothing is cached and the next
     * call tries again.
     */
    public static SerialObjectFactory getSerialObjectFactory(Connection conn) throws CacheException {
        // The class lock guards only the lazy creation of the map; from then on the map itself is
        // the lock, so this block must run before the one below.
        synchronized(SerialObjectFactory.class){
            if (factories == null) {
                factories = new HashMap();
            }
        }
        
        synchronized(factories){
            // Keys are the Connection objects themselves, so a hit depends on the same Connection
            // (by equals/hashCode) being passed again. Every later call returns this instance
            // until onConnectionClose removes it.
            SerialObjectFactory factoryMap = (SerialObjectFactory) factories.get(conn);
            if (factoryMap != null) {
                return factoryMap;
            }
            
            String url = null;
            try {
                // Example: if getMetaData throws SQLException, the URL becomes conn.toString(),
                // and getConnectionString later returns that text.
                url = conn.getMetaData().getURL();
            }
            catch (SQLException ex) {
                url = conn.toString();
            }
            
            MetadataFactory _mf;
            SerialObjectFactory factory = new SerialObjectFactory(url);
            // Set straight after construction, before the factory parses anything, so each later
            // createSysList call gets this connection's info instead of the default.
            factory.mConnectionInfo = JDBCAdapter.getCacheConnection(conn).getConnectionInfo();
            try {
                // The metadata factory is handed the half-built factory itself. If this throws
                // SQLException, it is wrapped in CacheException and the new factory is dropped
                // without being put in the map.
                _mf = new CacheMetadataFactory(factory, conn);
            }
            catch (SQLException ex) {
                throw new CacheException(ex);
            }
            
            factory.setMetadataFactory(_mf);
            // The factory is put in the map only after setMetadataFactory, so any factory read
            // from the map already has its metadata factory.
            factories.put(conn, factory);
            
            return factory;
        }
    }
    
    /**
     * Removes the connection's factory and closes it, which clears its class map and closes its
     * metadata factory. It does nothing when no factory map exists yet or none is registered for
     * conn. A CacheException from close is caught here, so callers never see it.
     */
    public static void onConnectionClose(Connection conn) {
        // Returns before taking any lock when getSerialObjectFactory has never run, because the
        // map has not been created yet.
        if (null == factories) return;
        SerialObjectFactory sof;
        synchronized(factories){
            sof = (SerialObjectFactory) factories.remove(conn);
        }
        // close runs after the lock is released, so closing one metadata factory does not block
        // lookups for other connections.
        if (null != sof) {
            try {
                sof.close();
            }
            catch (CacheException ex) {
            }
        }
    }
    
    
    /**
     * Builds a factory that knows only its URL; setMetadataFactory must still be called before
     * classes or the dictionary can be read.
     */
    public SerialObjectFactory(String url) {
        this();
        mURL = url;
    }
    /**
     * Leaves the URL and metadata factory null and keeps the default ConnectionInfo.
     */
    public SerialObjectFactory() {
    }
    
    /**
     * Must run before getStaticDictionary, before getCacheClass meets a class missing from the
     * map, and before close, since each of these calls the metadata factory.
     */
    public void setMetadataFactory(MetadataFactory mf) {
        mMetadataFactory = mf;
    }

    /**
     * Gives the URL from the connection's metadata, its toString() text if that lookup failed, or
     * null for a factory made with the no-arg constructor.
     */
    public String getConnectionString() {
        return mURL;
    }

    /**
     * Fetches the dictionary bytes from the metadata factory, parses them into a system list with
     * the false flag and this connection's info, and wraps the result in an SList. A SQLException
     * becomes a CacheException with the message "Failed to get static dictionary".
     */
    public List getStaticDictionary() throws CacheException {
        byte[] rc = new byte[0];
        try {
            rc = mMetadataFactory.getStaticDictionary();
        } catch (SQLException ex) {
            throw new CacheException(ex, "Failed to get static dictionary");
        }
        
        // Only a null result is rejected here; an empty byte array passes this check and goes on
        // to be parsed.
        if (rc == null) {
            throw new CacheException("Static Metadata Dictionary is not found.");
        }
        
        Object dict = SysListProxy.createSysList(rc, false, mConnectionInfo);
        
        return new SList(dict);
    }
    

    /**
     * Checks the local map first. On a miss it asks the metadata factory every time and does not
     * store the answer, so only classes given to addClass are served from the map.
     */
    public CacheClass getCacheClass(String classname) throws CacheException {
        CacheClass cls = (CacheClass)this.mClassMap.get(classname);
        if(cls != null) {
            return cls;
        }
        CacheClass cacheClassHandle = null;

        cacheClassHandle = mMetadataFactory.getCacheClass(classname);

        return cacheClassHandle;
    }

    /**
     * The entry is keyed by cacheClass.getName(), so getCacheClass finds it only under that name.
     * Adding another class with the same name replaces the earlier entry.
     */
    public  void addClass(CacheClass cacheClass, String className) {
        mClassMap.put(cacheClass.getName(), cacheClass);
    }

    /**
     * Parses the bytes into a system list with this connection's info, then leaves name resolution
     * and class lookup to the Object overload.
     */
    public com.selberix.cache.CacheObject deserializeObject(String classname, byte[] bin) throws CacheException {
        Object list = SysListProxy.createSysList(bin, mConnectionInfo);
        return deserializeObject(classname, list);
    }
    
    /**
     * Passes a null class name, so the list's first element must hold a non-empty name or the call
     * fails. A CacheException is turned into a SQLException that carries only its message.
     */
    public java.lang.Object deserialize(java.lang.Object sysList) throws java.sql.SQLException{
        try{
            return deserializeObject(null, sysList); 
        }catch(CacheException ex){
            SQLException se = new SQLException(ex.getMessage());
            throw se;
        }
    }

    /**
     * Example: called with "A" and a list whose first element is "B", it builds an object of class
     * B. If the first element is empty, or the list has no elements, "A" is kept. With a null name
     * and such a list, it throws CacheException.
     */
    public com.selberix.cache.CacheObject deserializeObject(String classname, java.lang.Object sysList) throws CacheException {
        try {
            // a non-empty first list element overrides the given class name
            SysListProxy.getSysList(sysList);
            if (!SysListProxy.atEnd(sysList)) {
                String cn = SysListProxy.getString(sysList);
                if (cn != null && cn.length() > 0)
                    classname = cn;
            }
            // Puts the list back at its start after the name has been read, so the
            // SerialCacheObject below receives it from the beginning, name element included.
            SysListProxy.rewind(sysList);
            if (classname == null) {
                throw new CacheException("Can not determine class name: " + sysList);
            }
        }
        catch (Exception ex) {
            // Any failure in the steps above, including the missing-name CacheException thrown
            // inside the try, surfaces here as a new CacheException with the original as its
            // cause.
            throw new CacheException(ex, "Can not determine class name: " + sysList);
        }
        
        // The lookup may go to the metadata factory. The cast requires the result to be a
        // SerialCacheClass; any other CacheClass type raises ClassCastException.
        CacheClass sc = getCacheClass(classname);
        return new SerialCacheObject(this, (SerialCacheClass)sc, sysList);
    }

          /**
           * Deserializes the bytes, using p0 only as the fallback class name when the list's first
           * element does not supply one.
           */
          public com.selberix.cache.CacheObject openCacheObject(final java.lang.String p0,final byte[] p1) throws com.selberix.objects.CacheException { 
            return deserializeObject(p0, p1);
        }
         /**
          * The int argument has no effect; the result matches the two-argument form.
          */
         public com.selberix.cache.CacheObject openCacheObject(final java.lang.String p0,final byte[] p1,final int p2) throws com.selberix.objects.CacheException {
            return openCacheObject(p0, p1);
        }
         /**
          * Both int arguments have no effect; the call ends in the same deserialization as the
          * two-argument form.
          */
         public com.selberix.cache.CacheObject openCacheObject(final java.lang.String p0,final byte[] p1,final int p2,final int p3) throws com.selberix.objects.CacheException {
            return openCacheObject(p0, p1);
        }
         /**
          * Empties the class map and then closes the metadata factory; it returns null in every
          * case. onConnectionClose calls this after removing the factory from the static map.
          */
         public java.util.Map close() throws com.selberix.objects.CacheException {
            this.mClassMap.clear();
            this.mMetadataFactory.close();
            return null;
        }
         /**
          * Opening by a String argument is not supported here; only the byte-array overloads above
          * build objects.
          */
         public com.selberix.cache.CacheObject openCacheObject(final java.lang.String p0,final java.lang.String p1) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method openCacheObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.cache.CacheObject openCacheObject(final java.lang.String p0,final java.lang.String p1,final int p2) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method openCacheObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.cache.CacheObject openCacheObject(final java.lang.String p0,final java.lang.String p1,final int p2,final int p3) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method openCacheObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.cache.CacheObject newCacheObject(final java.lang.String p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method newCacheObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.cache.CacheObject newClientObject(final java.lang.String p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method newClientObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.cache.CacheObject newCacheObject(final java.lang.String p0,final java.lang.String p1) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method newCacheObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.cache.CacheObject getCacheObjectUnsafe(final java.lang.String p0,final int p1) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getCacheObjectUnsafe() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public java.lang.Object getListBuffer(final int p0,final int p1,final int p2) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getListBuffer() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public java.lang.Object getArrayBuffer(final int p0,final java.lang.String p1,final int p2,final int p3) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getArrayBuffer() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public java.lang.Object getObjectListBuffer(final int p0,final int p1,final int p2) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getObjectListBuffer() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public java.lang.Object getObjectArrayBuffer(final int p0,final java.lang.String p1,final int p2,final int p3) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getObjectArrayBuffer() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void processObjectBuffer(final java.lang.Object p0,final java.lang.Object p1,final com.selberix.objects.CacheServerSensitive p2) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method processObjectBuffer() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void decreaseServerReferenceCount(final int p0,final int p1) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method decreaseServerReferenceCount() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public boolean existsObject(final com.selberix.objects.Oid p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method existsObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public boolean existsObject(final java.lang.String p0,final com.selberix.objects.Id p1) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method existsObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void deleteObject(final com.selberix.objects.Oid p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method deleteObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void deleteObject(final com.selberix.objects.Oid p0,final int p1) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method deleteObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void deleteObject(final java.lang.String p0,final com.selberix.objects.Id p1,final int p2) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method deleteObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void deleteObject(final java.lang.String p0,final com.selberix.objects.Id p1) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method deleteObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public boolean deleteObject(final java.lang.String p0,final com.selberix.objects.CandidateKey p1) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method deleteObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void removeClass(final com.selberix.objects.reflect.CacheClass p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method removeClass() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.cache.Dataholder[] runClassMethod(final java.lang.String p0,final java.lang.String p1,final int[] p2,final com.selberix.cache.Dataholder[] p3,final int p4) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method runClassMethod() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.cache.Dataholder runClassMethod(final java.lang.String p0,final java.lang.String p1,final com.selberix.cache.Dataholder[] p2,final int p3) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method runClassMethod() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void setCacheObjectReadDirty(final com.selberix.objects.Oid p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method setCacheObjectReadDirty() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void printStatistics() {
            throw new UnsupportedOperationException(
                  "Method printStatistics() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void printStatistics(final java.io.PrintStream p0) {
            throw new UnsupportedOperationException(
                  "Method printStatistics() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public java.sql.Statement createStatement() throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method createStatement() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public java.sql.PreparedStatement prepareStatement(final java.lang.String p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method prepareStatement() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public java.sql.CallableStatement prepareCall(final java.lang.String p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method prepareCall() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void closeObject(final int p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method closeObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void closeObject(final java.lang.Object p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method closeObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void releaseObject(final java.lang.Object p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method releaseObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void closeAllObjects(final boolean p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method closeAllObjects() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
       
        /**
         * Same as calling closeAllObjects with false.
         */
        public void closeAllObjects() throws CacheException {
            closeAllObjects(false);
        }
        
        
        /**
         * Has no effect; no field is read or changed.
         */
        public void flush() {
        }
        
         public boolean isLowLevelConnectionClosed() throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method isLowLevelConnectionClosed() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public boolean isOpen() {
            throw new UnsupportedOperationException(
                  "Method isOpen() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.objects.ObjectServerInfo getServerInfo() {
            throw new UnsupportedOperationException(
                  "Method getServerInfo() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public boolean isLightConnection() {
            throw new UnsupportedOperationException(
                  "Method isLightConnection() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public int parseStatus(final com.selberix.cache.Dataholder p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method parseStatus() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public int parseStatus(final com.selberix.objects.StatusCode p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method parseStatus() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public java.util.Iterator openByQuery(final java.lang.String p0,final java.lang.String p1,final java.lang.Object[] p2) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method openByQuery() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public java.util.Iterator openByQuery(final java.lang.String p0,final java.lang.String p1) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method openByQuery() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public java.util.Iterator openByQuery(final java.lang.String p0,final java.lang.Object[] p1) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method openByQuery() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public java.util.Iterator openByQuery(final java.lang.String p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method openByQuery() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void createObjects(final java.lang.String p0,final java.util.Collection p1) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method createObjects() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void saveObjects(final java.lang.String p0,final java.util.Collection p1) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method saveObjects() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void saveAllObjects() throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method saveAllObjects() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.objects.DatabaseUtilities utilities() {
            throw new UnsupportedOperationException(
                  "Method utilities() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void registerSensitiveObject(final com.selberix.objects.CacheServerSensitive p0) {
            throw new UnsupportedOperationException(
                  "Method registerSensitiveObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void registerSensitiveObject(final com.selberix.objects.CacheServerSensitive p0,final com.selberix.classes.ObjectHandle p1) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method registerSensitiveObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void registerSensitiveObject(final com.selberix.objects.CacheServerSensitive p0,final int p1) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method registerSensitiveObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void registerSensitiveObject(final com.selberix.objects.CacheServerSensitive p0,final java.util.Set p1) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method registerSensitiveObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public boolean unRegisterSensitiveObject(final com.selberix.objects.CacheServerSensitive p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method unRegisterSensitiveObject() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void transactionStart() throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method transactionStart() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void transactionCommit() throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method transactionCommit() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void transactionRollback() throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method transactionRollback() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public int getCacheType() throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getCacheType() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public int getNumberOfOpenObjects() {
            throw new UnsupportedOperationException(
                  "Method getNumberOfOpenObjects() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public long getServerTime() throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getServerTime() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public int getNumberOfServerCalls() throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getNumberOfServerCalls() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public long getServerTime(final int p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getServerTime() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public int getNumberOfServerCalls(final int p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getNumberOfServerCalls() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public java.util.Map getSentMessages(final int p0) {
            throw new UnsupportedOperationException(
                  "Method getSentMessages() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void setProfileOn(final int p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method setProfileOn() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void resetProfile(final int p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method resetProfile() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void setProfileOff(final int p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method setProfileOff() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void setClassLoader(final java.lang.ClassLoader p0) {
            throw new UnsupportedOperationException(
                  "Method setClassLoader() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void setConsoleOutput(final java.io.PrintStream p0) {
            throw new UnsupportedOperationException(
                  "Method setConsoleOutput() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public boolean addListener(final java.util.EventListener p0) {
            throw new UnsupportedOperationException(
                  "Method addListener() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public boolean removeListener(final java.util.EventListener p0) {
            throw new UnsupportedOperationException(
                  "Method removeListener() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         /**
          * Reports level 0 whatever flag is passed, since this class keeps no transaction state.
          */
         public int transactionLevel(final boolean p0) throws com.selberix.objects.CacheException {
            return 0;
        }
         public boolean getDefaultLockMode() {
            throw new UnsupportedOperationException(
                  "Method getDefaultLockMode() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void setDefaultLockMode(final boolean p0) {
            throw new UnsupportedOperationException(
                  "Method setDefaultLockMode() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.objects.reflect.CacheClass getCacheClassIfLoaded(final java.lang.String p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getCacheClassIfLoaded() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public java.lang.String getCacheClassName(final java.lang.String p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getCacheClassName() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         /**
          * Callers get null here rather than an exception, unlike setClassLoader.
          */
         public java.lang.ClassLoader getClassLoader() {
            return null;
        }
         public java.lang.String getProcessNumber() {
            throw new UnsupportedOperationException(
                  "Method getProcessNumber() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public boolean ensureInMap(final int p0,final java.lang.String p1) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method ensureInMap() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void releaseFromMap(final int p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method releaseFromMap() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.objects.CacheInputStream getInputStream(final int p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getInputStream() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.objects.CacheOutputStream getOutputStream(final int p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getOutputStream() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.objects.CacheInputStream getInputStream(final com.selberix.cache.CacheObject p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getInputStream() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.objects.CacheOutputStream getOutputStream(final com.selberix.cache.CacheObject p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getOutputStream() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public java.sql.ResultSet getCacheResultSet(final java.lang.String p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getCacheResultSet() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.objects.CacheReader getReader(final int p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getReader() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.objects.CacheWriter getWriter(final int p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getWriter() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.objects.CacheReader getReader(final com.selberix.cache.CacheObject p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getReader() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.objects.CacheWriter getWriter(final com.selberix.cache.CacheObject p0) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getWriter() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.objects.reflect.CacheField createCacheField(final java.lang.String p0,final java.lang.String p1,final java.lang.String p2,final java.lang.String p3,final int p4,final int p5,final int p6) {
            throw new UnsupportedOperationException(
                  "Method createCacheField() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public int getReflectionVersion() throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getReflectionVersion() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.cache.jbind.ReadOnlyDatabase getReadOnlyDatabase() throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getReadOnlyDatabase() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.cache.SysDatabase getLightDatabase() throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method getLightDatabase() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.selberix.cache.CacheObject openByKey(final java.lang.String p0,final com.selberix.objects.CandidateKey p1,final int p2) throws com.selberix.objects.CacheException {
            throw new UnsupportedOperationException(
                  "Method openByKey() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public com.privitec.runtime.DetachedObjectsManager getDetachedObjectsManager() {
            throw new UnsupportedOperationException(
                  "Method getDetachedObjectsManager() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void setConnectionOwner(final boolean p0) {
            throw new UnsupportedOperationException(
                  "Method setConnectionOwner() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         /**
          * Returns the result of ConnectionInfo.clone() on the stored info rather than the field
          * itself.
          */
         public com.selberix.jdbc.ConnectionInfo getConnectionInfo() {
            return (ConnectionInfo) mConnectionInfo.clone();
        }
         public void removeClass(final java.lang.String p0) {
            throw new UnsupportedOperationException(
                  "Method removeClass() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public java.lang.String getCacheClassForJavaClassSQL() {
            throw new UnsupportedOperationException(
                  "Method getCacheClassForJavaClassSQL() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
         public void onConnectionClosed() {
            throw new UnsupportedOperationException(
                  "Method onConnectionClosed() is not implemented in class com.selberix.cache.serial.SerialObjectFactory"
             );
        }
        
}
