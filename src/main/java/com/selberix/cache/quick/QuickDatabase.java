/*
 * Implements a database that works over a Cache JDBC connection, handing most metadata lookups to
 * a JDBC adapter and choosing between an old and a new metadata path by the server's reflection
 * version. Initialization creates the adapter, reads server info, registers this database on the
 * connection and records which query API the server offers; onClose undoes the registration.
 * Saving by primary key builds one list of all object values, sends it in a single bulk request,
 * then copies the returned ids back into the objects in the map's iteration order. Queries are
 * read in batches through an inner iterator that holds one statement and fetches more rows
 * whenever the current batch runs out.
 */
package com.selberix.cache.quick;

import com.selberix.cache.Dataholder;
import com.selberix.cache.jbind.ReadOnlyDatabase;
import com.selberix.cache.jdbcutil.ConnectionUtils;
import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.cache.oldmetadata.QuickCacheClassFactory;
import com.selberix.cache.serial.CacheMetadataFactory;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.CacheResultSet;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.QuickStatement;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Logger;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheField;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

/** Quick version of Cache database.
 */

public class QuickDatabase extends LightDatabase {


    /** Query executed by name
     */
    private static final int QTYPE_NAMED = 1;
    /** Classic SQL select  query
     */
    private static final int QTYPE_SQL = 2;
    /** Named query of a given class.
     */
    private static final int QTYPE_SHORT = 3;

    /** NULL if 'yet to be initialized'
     */
    private ReadOnlyDatabase mMetadataConnection = null;
    /**
     * Set once in onInitDatabase from the server's object version; supports2008_2API returns it
     * and openByQuery uses it to choose between named-query support and the inherited query code.
     */
    private boolean mNewQueryInterface;
	
	/**
	 * Read from the adapter during initialization; a value of 10 or more selects the new metadata
	 * path in useNewMetadata.
	 */
	private int mReflectionVersion;

    /**
     * Builds the URL, opens a connection and marks this database as its owner; the same connection
     * object is passed to initClientDatabase in both roles.
     */
    public QuickDatabase(String aURL, String aLogin, String aPassword) throws CacheException {
        super();
        mURL = ConnectionUtils.createURLString(aURL);
        CacheConnection tConnection = ConnectionUtils.staticInitConnection(mURL, aLogin, aPassword);
        amIConnectionOwner = true;
        initClientDatabase(tConnection, tConnection);
    }

    /**
     * This will create a database connection. Meant for only internal use.
     *
     * @param aConnection        information about Cache connection.
     * @param aJDBCConnection    jdbc type connection. May not come in pair with aConnection
     */
    protected QuickDatabase(CacheConnection aConnection, java.sql.Connection aJDBCConnection) throws CacheException {
        super(aConnection, aJDBCConnection);
    }

    /**
     * Accepts either a CacheConnection or a plain JDBC connection, which is unwrapped through the
     * adapter. The adapter must exist before setupServerInfo fills mInfo, because the process
     * number, reflection version and object version are all read from it afterwards.
     */
    protected final void onInitDatabase(Connection aJDBCConnection) throws CacheException {
        CacheConnection tCacheConnection;
        if (aJDBCConnection instanceof CacheConnection) {
            tCacheConnection = (CacheConnection) aJDBCConnection;
        } else {
            tCacheConnection = JDBCAdapter.getCacheConnection(aJDBCConnection);
        }
        mAdapter = new QuickDBAdapter(tCacheConnection, mInfo);
        ((JDBCAdapter) myAdapter()).setupServerInfo(mInfo);
        mProcess = mInfo.processNumberString;
        // Registers with the connection's registry; onClose removes the same entry.
        tCacheConnection.registerDatabase().register(this);
		
		mReflectionVersion = ((JDBCAdapter) myAdapter()).getReflectionVersion();
		
		int majorVersion   = mInfo.getMajorObjectVersion();
		int minorVersion   = mInfo.getMinorObjectVersion();
		
		// the new query interface is available from 2008.2 on
		if ( majorVersion > 2008 || (majorVersion == 2008 && minorVersion >= 2) )
		{
            mNewQueryInterface = true;
        }
        else
        {
            mNewQueryInterface = false;			
        }			
    }

    /**
     * Supplies the subclass that reads raw wire data from a CacheResultSet for each row.
     */
    protected java.util.Iterator getResultSetIterator(ResultSet aRS,
                                                      TableBasedClass aClass, int aKeyColumn) {
        return new CacheResultSetIterator(aRS, aClass, aKeyColumn);
    }


    /**
     * Finds the result-set position of a class's key column and caches it per class name in
     * mElementKeyMap.
     */
    protected int getKeyColumn(String aClassName) throws CacheException {
				// With reflection version 10 or above the inherited lookup is used and the local
				// cache is bypassed.
				if ( useNewMetadata() )
        {
						return super.getKeyColumn(aClassName);
        }		

        final Integer tElementKey = (Integer) mElementKeyMap.get(aClassName);
        if (tElementKey != null) {
            return tElementKey.intValue();
        }
        // A missing element_key column is an error, not a default.
        final JDBCAdapter.TableColumnInfo tElementKeyColumn = (JDBCAdapter.TableColumnInfo) getTableColumnNumbers(aClassName, false).get("element_key");
        if (tElementKeyColumn == null) {
            throw new CacheException("Failed to determine column number for element_key in table " + aClassName);
        }
        // The cached value is the adapter's column number minus two; for example a columnForSet of
        // 5 gives 3.
        final int tKeyColumn = tElementKeyColumn.columnForSet - 2;
        mElementKeyMap.put(aClassName, new Integer(tKeyColumn));
        return tKeyColumn;
    }

    /** pass this request to regular adapter.
     */
    public JDBCAdapter.TableInfo getTableColumnNumbers(String aTableName, boolean aDeepDepth)
            throws CacheServerException, SystemError {
        return ((JDBCAdapter) myAdapter()).getTableColumnNumbers(aTableName, aDeepDepth);
    }

    public JDBCAdapter.TableInfo getSerialState(String aClassName)
            throws CacheServerException {
        return ((JDBCAdapter) myAdapter()).getSerialStateInfo(aClassName);
    }

    public static JDBCAdapter.TableInfo getEmptyTableInfo() {
        return JDBCAdapter.TableInfo.getEmpty();
    }


    public String getInverseRelated(String aClassName, String aFieldName)
            throws CacheServerException {
        return ((JDBCAdapter) myAdapter()).getInverseRelated(aClassName, aFieldName);
    }

    protected static boolean isSysOrefSupported() {
        return true;
    }


    protected void removeFromCache(int anElementKey) {
        // nothing to do
    }


    protected String getJavaPackage(String aCacheClass) throws CacheException {
        return ((JDBCAdapter) myAdapter()).getJavaPackage(aCacheClass);
    }


    protected byte[] getClassMethods(String aClassName) throws CacheException {
        return ((JDBCAdapter) myAdapter()).getClassMethods(aClassName);
    }

    protected byte[] getQueryProcInfo(String aClassName, String aQueryName)
            throws CacheException {
        return ((JDBCAdapter) myAdapter()).getQueryProcInfo(aClassName, aQueryName);
    }

    public String getClassType(String aCacheName) throws CacheException {
        return ((JDBCAdapter) myAdapter()).getClassType(aCacheName);
    }

    /**
     * The first call creates the metadata database over this connection and returns it; later
     * calls ask that cached instance for a read-only database instead of creating another one.
     */
    public ReadOnlyDatabase getReadOnlyDatabase() throws CacheException {
        if (mMetadataConnection == null) {
            mMetadataConnection = new ReadOnlyDatabase(myConnection(), this,
                    true);
            return mMetadataConnection;
        } else {
            return mMetadataConnection.getReadOnlyDatabase();
        }
    }

    public JDBCAdapter getAdapter() {
        return (JDBCAdapter) myAdapter();
    }

    /**
     * Bulk save is allowed on major versions above 5, on 5.1 or later, and on 5.0 builds above
     * 1909; for example 5.0 build 1910 passes, while build 1909 and any 4.x fail.
     */
    protected boolean serverSupportsBulk() {
        if (mInfo.getMajorObjectVersion() < 5) {
            return false;
        }
        if (mInfo.getMajorObjectVersion() > 5) {
            return true;
        }
        if (mInfo.getMinorObjectVersion() >= 1) {
            return true;
        }
        if (mInfo.getMajorObjectBuildNumber() > 1909) {
            return true;
        }
        return false;
    }

    /**
     * Returns true only when the major version is 5 or lower and the minor version is 0; for
     * example 5.0 gives true, while 5.1, 4.1 and 6.0 give false.
     */
    protected boolean commaSeparatedCollectionsInRS() {
        if (mInfo.getMajorObjectVersion() > 5) {
            return false;
        }
        if (mInfo.getMinorObjectVersion() >= 1) {
            return false;
        }
        return true;
    }

    /**
     * Fetched from the connection on the first getConnectionInfo call and reused after that.
     */
    private ConnectionInfo mConnectionInfo = null;

    public final ConnectionInfo getConnectionInfo() {
        if (mConnectionInfo == null) {
            mConnectionInfo = ((CacheConnection) myConnection()).getConnectionInfo();
        }
        return mConnectionInfo;
    }

    public String getCacheClassForJavaClassSQL() {
        return CacheMetadataFactory.getCacheClassForJavaClassSQL();
    }

    /**
     * Undoes the registration made in onInitDatabase, using the connection held by the adapter.
     */
    protected void onClose() {
        ((CacheConnection) mAdapter.getConnection()).registerDatabase().unregister(this);
    }


	
	public int getReflectionVersion()
	{
		return mReflectionVersion;
	}
	
	/**
	 * Selects the new metadata path for reflection version 10 and above; the class and field
	 * creation methods below branch on it.
	 */
	private boolean useNewMetadata()
	{
		return getReflectionVersion() >= 10;		
	}	
	
    public TableBasedClass createQuickCacheClass(String aQualifiedClass,
                                                 boolean postponeTableName) throws CacheException {
				
        // The new path builds the class directly, the last argument telling whether the name is a
        // class name (false) or a table name (true).
        if ( useNewMetadata() ) {
            return new QuickCacheClassNew(this, aQualifiedClass, postponeTableName, false);
        }
		else {
            return QuickCacheClassFactory.createQuickCacheClass(this,
                    aQualifiedClass);
        }
    }

    public TableBasedClass createQuickCacheClassByTable(String aTableName, boolean postponedTable)
            throws CacheException {
			
        if ( useNewMetadata() ) {
            return new QuickCacheClassNew(this, aTableName, postponedTable, true);
        }
		else {		
            return QuickCacheClassFactory.createQuickCacheClassByTable(this,
                    aTableName);
        }
    }

    /**
     * Builds the class that represents a collection field's child table. Both paths record it in
     * mClassMap under the child table name, so later lookups by that name find it.
     */
    protected TableBasedClass createQuickCacheClass(ColumnBasedField aField)
            throws CacheException {
        final TableBasedClass tClass;
        if ( useNewMetadata() ) {
            // The new path expects the class for the element type to be a QuickCacheClassNew, and
            // builds the child class from it and the field's child-table metadata.
            final QuickCacheClassNew tOwningTable = (QuickCacheClassNew)
			getCacheClass(aField.getElementTypeName());
            tClass = new ChidTableClass(this, tOwningTable, aField.getChildTableMetadata(),
                    aField.getCollectionType());
        }
		else {
            tClass = createQuickCacheClass(
				aField.getElementTypeName(),
				aField.getChildTableName(),
				aField.getCollectionType());
        }
        mClassMap.put(aField.getChildTableName(), tClass);
        return tClass;
    }

    /**
     * Only the old metadata path may use this overload; under the new one it throws.
     */
    public TableBasedClass createQuickCacheClass(String aElementTypeName,
                                                 String aChildTableName, int aCollectionType)
            throws CacheException {
        if ( useNewMetadata() ) {
            throw new CacheException("Never should have been called.");
        }
		else {		
            return QuickCacheClassFactory.createQuickCacheClass(this,
                    aElementTypeName, aChildTableName, aCollectionType);
        }
    }


    /**
     * Saves every object in theObjects in one bulk request keyed by primary key, then stores each
     * returned id in its object and in mPKIdMap. The map is walked three times, and ids and save
     * flags are matched by position, so its iteration order must not change between the passes.
     */
    public void saveObjectsByPK(String aClassName,
                                Map theObjects, boolean aUpdateRefCount) throws CacheException {
        invalidateLoadInterceptors(aClassName);
        final int tSize = theObjects.size();
        if (Logger.getDebugCache()) {
            Logger.out.println("Saving " + tSize + " objects of type " + aClassName + " using PK");
        }
        // The bulk list starts with the object count, followed by one value list per object.
        final Object tSysList = createSysList();
        try {
            SysListProxy.setInteger(tSysList, tSize);
        } catch (SQLException e) {
            throw new SystemError(e, "Weird error: empty list is corrupted.");
        }
        final Iterator tIterator = theObjects.entrySet().iterator();
        int tCount = 0;
        final List tRetry = new ArrayList();
        final Object tValues = com.selberix.jdbc.SysListProxy.createSysList(getConnectionInfo());
        final boolean[] tSavedOK = new boolean[tSize];
        while (tIterator.hasNext()) {
            final Map.Entry tEnt = (Map.Entry) tIterator.next();
            final CandidateKey tKey = (CandidateKey) tEnt.getKey();
            final QuickPersistentObject tObject = (QuickPersistentObject) tEnt.getValue();
            // tValues is reused for every object, so after the first one it is cleared before the
            // next key is written.
            if (tCount > 0) {
                com.selberix.jdbc.SysListProxy.clearList(tValues);
            }
            try {
                com.selberix.jdbc.SysListProxy.setSysList(tValues, tKey.toSysList());
            } catch (java.sql.SQLException e) {
                throw new SystemError(e, "List is corrupted.");
            }
            // New keys get UNKNOWN_ID until the server returns a real id; existing entries are
            // left alone.
            if (!mPKIdMap.containsKey(tKey)) {
                mPKIdMap.put(tKey, UNKNOWN_ID);
            }

            // The cases fall through on purpose: code 2 queues the object for a second save and
            // also marks it saved, code 1 only marks it, code 0 does neither, and any other code
            // is an error.
            switch (tObject.save(tValues, true, false, aUpdateRefCount)) {
                case 2:
                    tRetry.add(tObject);
                case 1:
                    tSavedOK[tCount] = true;
                case 0:
                    break;
                default:
                    throw new SystemError("Unknown code from save.");
            }


            try {
                com.selberix.jdbc.SysListProxy.concatenate(tSysList, tValues);
            } catch (java.sql.SQLException e) {
                throw new SystemError(e, "List is corrupted.");
            }
            if (Logger.getDebugCache()) {
                Logger.out.println(tCount + ": values: " + tValues.toString());
            }
            tCount++;
        }
        // The class lookup comes after every object's save has been called, so an unknown class
        // name still fails before the bulk request is sent.
        final TableBasedClass tClass = (TableBasedClass) getCacheClass(aClassName);
        if (tClass == null) {
            throw new CacheException("Cache class " + aClassName + " does not exist");
        }
        final String tSchema = tClass.getSchemaName();
        final String tTableName = tClass.getSQLTableName();
        // mNoLock is passed through to the bulk request; the result is read below as one id per
        // object.
        Object tResult = ((QuickDBAdapter) myAdapter()).bulkSaveByPK(tSchema, tTableName, tSysList, mNoLock);

        if (Logger.getDebugCache()) {
            Logger.out.println("Scheduling for second save: " + tRetry.size() + " objects");
        }

        // Objects that returned code 2 are saved again individually, after the bulk request.
        final Iterator tSecondIterator = tRetry.iterator();
        while (tSecondIterator.hasNext()) {
            final QuickPersistentObject tObject = (QuickPersistentObject) tSecondIterator.next();
            tObject.save(false);
        }

        // Only an INTEGER id column keeps tResult as the list handed to the load interceptor.
        final ColumnBasedField tIdField = tClass.getIdField();
        final boolean tHasIntegerKey = tIdField.getSQLColumn().getJDBCType()
                == Types.INTEGER;

        Object tIds = com.selberix.jdbc.SysListProxy.createSysList(com.selberix.jdbc.SysListProxy.getConnectionInfo(tResult));
        tCount = 0;
        try {
            // Ids are read from tResult in the same entry order used to build the bulk list.
            final Iterator tIterator2 = theObjects.entrySet().iterator();
            while (tIterator2.hasNext()) {
                final Map.Entry tEnt = (Map.Entry) tIterator2.next();
                final CandidateKey tKey = (CandidateKey) tEnt.getKey();
                final QuickPersistentObject tObject = (QuickPersistentObject) tEnt.getValue();
                final Object tId;

                // For a non-integer id column the result must read as null, and any non-null value
                // throws; the value read is appended to tIds.
                if (!tHasIntegerKey && com.selberix.jdbc.SysListProxy.getObject(tResult) != null) {
                    throw new SystemError("Null Expected");
                } else {
                    tId = com.selberix.jdbc.SysListProxy.getObject(tResult);
                }

                if (!tHasIntegerKey)
                    com.selberix.jdbc.SysListProxy.setObject(tIds, tId);

                // A negative numeric id marks a server failure for that key; otherwise the id is
                // written into the object's id field and mapped to its key.
                if ((tId instanceof Number) && ((Number) tId).intValue() < 0) {
                    throw new CacheServerException("Unidentified error occured " +
                            "storing object with Priamry Key " + tKey);
                } else {
                    tObject.setProperty(tIdField, Dataholder.create(tId), false, true);
                    mPKIdMap.put(tKey, tId);
                }
                tCount++;
            }
        } catch (java.sql.SQLException e) {
            throw new CacheServerException(e, "Invalid response from BULK SAVE BY PK request.");
        }

        // For non-integer keys the collected tIds list replaces the bulk result.
        if (!tHasIntegerKey)
            tResult = tIds;

        // The interceptor records the class, the object count and the id list.
        addLoadInterceptor(new LightDatabase.LoadInterceptor(tClass, tSize, tResult));

        // values() is walked in the same order as the first pass, so tSavedOK[n] belongs to the
        // nth object; only objects whose save returned 1 or 2 get afterSave.
        tCount = 0;
        final Iterator tAfterSaveIterator = theObjects.values().iterator();
        while (tAfterSaveIterator.hasNext()) {
            final QuickPersistentObject tObject = (QuickPersistentObject) tAfterSaveIterator.next();
            if (tSavedOK[tCount]) {
                tObject.afterSave(null, true);
            }
            tCount++;
        }
    }

    /** creates a field descriptor through the old metadata factory.
     */
    public CacheField createCacheField(String aCacheClass, String aFieldName,
                                       String aCacheType, String aRelatedClassName,
                                       int aMaxLen, int aMinValue, int aMaxValue) {
        // Field descriptors are made only by the old metadata factory, so the new path throws.
        if ( useNewMetadata() ) {
            throw new UnsupportedOperationException("Never should have been called.");
        }

        return QuickCacheClassFactory.createCacheField(this, aCacheClass, aFieldName,
                aCacheType, aRelatedClassName, aMaxLen, aMinValue, aMaxValue);
    }


    /**
     * Reads each row's raw wire data through the Cache-specific result set; mRS must be a
     * CacheResultSet or the cast fails.
     */
    private class CacheResultSetIterator extends ResultSetIterator {
        public CacheResultSetIterator(ResultSet aResultSet,
                                      TableBasedClass aTableBasedClass, int aKeyColumn) {
            super(aResultSet, aTableBasedClass, aKeyColumn);
        }

        protected Object getWire() throws SQLException {
            return ((CacheResultSet) mRS).getWire();
        }
    }


    /**
     * @throws CacheException if the transaction level can not be determined
     * @return 0 if autocommit is on, 1 otherwise
     */
    public int transactionLevel(boolean aTryToCheckDeep) throws CacheException {
        // Without a deep check the level follows only autocommit. With aTryToCheckDeep and
        // protocol 41 or later, the server's inTransaction answer wins; for example autocommit off
        // gives 1, but if inTransaction is false the result becomes 0 and, with debug on, a
        // warning is logged.
        final CacheConnection tConnection = (CacheConnection) myConnection();

        try {
            int tLevel = tConnection.getAutoCommit() ? 0 : 1;
            final int tConnVersion = tConnection.getProtocolVersion();
            if (aTryToCheckDeep && tConnVersion >= 41) {
                int tDeepLevel = tConnection.inTransaction() ? 1 : 0;
                if (tDeepLevel != tLevel) {
                    final int tPrevLevel = tLevel;
                    tLevel = tDeepLevel;
                    if (Logger.debugOn()) {
                        Logger.out.println("WARN: Transaction level changed from: " + tPrevLevel + " to " + tDeepLevel);
                    }
                }
            }
            return tLevel;
        } catch (SQLException aSQLEx) {
            throw new CacheException(aSQLEx, "Failed to determine transaction level.");
        }
    } // transactionLevel

    /**
     * Returns an iterator over the objects a query yields.
     */
    public java.util.Iterator openByQuery(String aQuery, Object[] aParams) throws CacheException {
        if (aQuery == null) {
            throw new NullPointerException("Query can not be null.");
        }

        // Text counts as SQL only if it starts with SELECT after trimming, in any case; for
        // example "  select x from t" is SQL, and any other text is treated as a query name.
        final boolean isNamed = !aQuery.trim().toUpperCase().startsWith("SELECT");
        // On servers before 2008.2, names are rejected and SQL goes to the inherited
        // implementation. On newer servers both go through QueryIterator, with the query text
        // passed in the class position and a null name.
        if (!supports2008_2API()) {
            if (isNamed) {
                throw new UnsupportedOperationException("Server does not support Named Queries. Your Server version is: " +
                        mInfo.cacheObjectVersion + "\n" +
                        "Named Queries are supported from 2008.2");
            }
            return super.openByQuery(aQuery, aParams);
        } else {
            if (isNamed) {
                return openByQuery(QTYPE_NAMED, null, aQuery, aParams);
            } else {
                return openByQuery(QTYPE_SQL, null, aQuery, aParams);
            }
        }
    } // openByQuery

	/**
	 * Hands back the adapter's record of sent messages for the given type.
	 */
	public Map getSentMessages(int messageType)
	{
		return QuickDBAdapter.getMessagesSent(messageType);
	}
    /**
     * Runs the named query aQueryName of class aClass, using the short query type on 2008.2
     * servers and the inherited code otherwise.
     */
    public java.util.Iterator openByQuery(String aQueryName, String aClass, Object[] aParams) throws CacheException {
        if (!supports2008_2API()) {
            return super.openByQuery(aQueryName, aClass, aParams);
        } else {
            return openByQuery(QTYPE_SHORT, aQueryName, aClass, aParams);
        }
    } // openByQuery

    /**
     * Packs the parameters as a count followed by each value; a null array sends a count of 0.
     */
    private Iterator openByQuery(int aQueryType, String aQueryName, String aClass, Object[] aParams) throws CacheException {
        final Object tParams = createSysList();
        try {
            int tParamCount = 0;
            if (aParams != null) {
                tParamCount = aParams.length;
            }
            SysListProxy.setInteger(tParams, tParamCount);
            for (int i = 0; i < tParamCount; i++) {
                SysListProxy.setObject(tParams, aParams[i]);
            }
        } catch (SQLException e) {
            throw new CacheException("Failed to set parameters to query");
        }

        return new QueryIterator(aQueryType, aQueryName, aClass, tParams);
    } // openByQuery

    public boolean supports2008_2API() {
        return mNewQueryInterface;
    } // supports2008_2API


    /**
     * Holds one statement for the whole iteration and keeps the current batch in wire. When the
     * batch is read to its end, hasNext fetches the next batch; an undefined wire means no more
     * objects, and the statement is then closed.
     */
    private class QueryIterator implements Iterator {
        /**
         * Number of objects requested from the server per batch.
         */
        private static final int OBJECT_COUNT = 10;
        private QuickStatement mStatement;
        private Object wire;
        private final int queryType;

        public QueryIterator(int aQueryType, String aQueryName, String aClass, Object aParams) throws CacheException {
            queryType = aQueryType;
            try {
                mStatement = ((CacheConnection) myConnection()).createQuickStatement();
            } catch (SQLException e) {
                throw new CacheServerException(e);
            }

            // An empty class name replaces null; the first load sends the class, name and
            // parameters.
            if (aClass == null) {
                aClass = "";
            }
            wire = qa().queryLoad(mStatement, queryType, aClass, aQueryName, OBJECT_COUNT, aParams);
        }                                                                       

        private QuickDBAdapter qa() {
            return (QuickDBAdapter) myAdapter();
        }

        public boolean hasNext() {
            // Follow-up loads pass null class, name and parameters, so they continue the query
            // already open on mStatement.
            if (SysListProxy.atEnd(wire)) {
                nextQuery();
                if (SysListProxy.isUndefined(wire)) {
                    close();
                    return false;
                } else {
                    return true;
                }
            } else if (SysListProxy.isUndefined(wire)) {
                close();
                return false;
            } else {
                return true;
            }
        }                                          

        /**
         * Closes the statement and rethrows server errors as IllegalStateException, since Iterator
         * methods cannot throw checked exceptions.
         */
        private void nextQuery() {
            try {
                wire = qa().queryLoad(mStatement, queryType, null, null, OBJECT_COUNT, null);
            } catch (CacheServerException e) {
                close();
                if (Logger.debugOn()) {
                    e.printFullTrace(Logger.out);
                }                          
                throw new IllegalStateException("Failed to fetch more objects: " + e.getMessage());
            }
        }                                   

        /**
         * Close failures are printed only when debug is on and are never thrown.
         */
        private void close() {
            try {
                mStatement.close();
            } catch (SQLException e) {
                if (Logger.debugOn()) {
                    e.printStackTrace();
                }
            }
        }                                                                     

        /**
         * Each object on the wire is its class name, then a property count, then that many
         * property values.
         */
        public Object next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }                                               
            try {
                final String tClassName = SysListProxy.getString(wire);
                if (tClassName == null) {
                    throw new NoSuchElementException("Class Name of the next object is null!");
                }
                final int tPropertyCount = SysListProxy.getInteger(wire);
                Object tContents = SysListProxy.getSubList(wire, tPropertyCount);
								Object tResult;
								// Processing the object and creating its Java instance hold the
								// database's lock, so they do not interleave with other code
								// synchronized on this database.
								synchronized( QuickDatabase.this )
								{
                	LightPersistentObjectNew tObj = processOpenedObject(tClassName, tContents);
									tResult = tObj.newJavaInstance(true);
								}	
								return tResult;
            } catch (Exception e) {
                if (Logger.debugOn()) {
                    e.printStackTrace(Logger.out);
                }
                throw new NoSuchElementException(e.getMessage());
            }
        }                                                              

        /**
         * Query results cannot be removed through this iterator.
         */
        public void remove() {
            throw new UnsupportedOperationException("Method remove() is not implemented in class com.selberix.cache.quick.QuickDatabase.QueryIterator");
        }
    }
}
