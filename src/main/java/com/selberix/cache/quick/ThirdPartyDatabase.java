/*
 * Adapts the light object database to any JDBC connection. Initialization reads product, driver,
 * URL and catalog details from DatabaseMetaData and installs a ThirdPartyDBMetadataFactory. That
 * factory then answers class definitions, base tables, sequences and the metadata version, so
 * those calls depend on onInitDatabase having run. Rows are read through the adapter's getRow in
 * the table's column order. New objects are batch-inserted, given ids from the batch result, and
 * then any object that needs a second write is saved on its own. SQL built by the superclass is
 * rewritten so that %Version and %ID references name real columns.
 */
package com.selberix.cache.quick;

import com.selberix.cache.Dataholder;
import com.selberix.cache.jbind.ReadOnlyDatabase;
import com.selberix.cache.serial.SerialObjectFactory;
import com.selberix.cache.serial.ThirdPartyDBMetadataFactory;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Persistent;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.Logger;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.SQLColumn;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Support classes for 3rd party database gateway.
 * 
 * The goal here is to map SQL query results to Cache objects.
 * 
 */
public class ThirdPartyDatabase extends LightDatabase {
    /**
     * Set only in onInitDatabase; every class lookup, base-table, sequence and metadata-version
     * query goes through this factory.
     */
    ThirdPartyDBMetadataFactory mMDF;

    /**
     * Created on first request by getConnectionInfo and reused afterwards, including for every
     * SysList built in createObjects.
     */
    private ConnectionInfo mConnectionInfo = null;

    public ThirdPartyDatabase(Connection connection) throws CacheException {
        super(connection, connection);
    }


    @Override
    protected void onInitDatabase(Connection myConnection) throws CacheException {
        try {
            mAdapter = new ThirdPartyDBAdapter(this,  myConnection);
            DatabaseMetaData md = myConnection.getMetaData();
            // The product name and version fill the system and object version slots, and the
            // driver version serves as both protocol versions.
            mInfo.cacheSystemVersion = md.getDatabaseProductName();
            mInfo.cacheObjectVersion = md.getDatabaseProductVersion();
            mInfo.protocolServerVersion = md.getDriverVersion();
            mInfo.protocolClientVersion = mInfo.protocolServerVersion;
            mInfo.connectionInfo = md.getURL();
            // The connection's catalog stands in the namespace slot.
            mInfo.namespace = myConnection.getCatalog();

            // Replace the standard metadata factory:
            SerialObjectFactory sof = new SerialObjectFactory(mInfo.connectionInfo);
            mMDF = new ThirdPartyDBMetadataFactory(sof, myConnection());
            // Registering the factory on the SerialObjectFactory makes serialization use the
            // third-party table metadata instead of the standard factory.
            sof.setMetadataFactory(mMDF);
        } catch (SQLException e) {
            // Metadata failures surface as CacheException, the type the rest of the database API
            // declares.
            throw new CacheException(e);
        }
    }


    @Override
    protected TableBasedClass createQuickCacheClass(String className, boolean quickSerialObject) throws CacheException {
        // The class definition comes from the metadata factory, so the resulting class reflects
        // the mapped table layout.
        JavaClassDef def = mMDF.getJavaClassDef(className);
        return new QuickCacheClassNew(this, def);
    }


    /**
     * Returns the name of the main table for a given class.
     * With 3rd party databases, this is not always the class name itself.
     */
    public String getBaseTable(String className) throws SQLException {
        String baseTable = mMDF.getBaseTable(className);
        // A null result means no mapping is known, so the class name doubles as the table name;
        // "Person" with no mapping yields "Person".
        if ( baseTable == null ) {
            return className;
        }
        return baseTable;
    }


    /**
     * Returns the name of the named sequence for a given class.
     */
    public String getSequence(String className) throws SQLException {
        return mMDF.getSequenceName(className);
    }

    @Override
    public ConnectionInfo getConnectionInfo() {
        // Lazy creation means every caller shares one ConnectionInfo instance.
        if ( mConnectionInfo == null ) {
            mConnectionInfo = new ConnectionInfo();
        }
        return mConnectionInfo;
    }


    @Override
    public String getCacheClassForJavaClassSQL() {
        return ThirdPartyDBMetadataFactory.getCacheClassForJavaClassSQL();
    }


    @Override
    protected Iterator getResultSetIterator(ResultSet rs, TableBasedClass tableBasedClass,
            int startPosition) throws CacheException {
        return new AnyResultSetIterator( rs, tableBasedClass, startPosition );
    }

    private class AnyResultSetIterator extends ResultSetIterator {
        private SQLColumn[] mColumns;

        public AnyResultSetIterator(ResultSet rs, TableBasedClass tableBasedClass, int startPosition) throws CacheException {
            super(rs, tableBasedClass, startPosition);
            // The column list is fetched once per iterator, so every row is decoded with the same
            // column order.
            mColumns = tableBasedClass.getSQLTableMetadata().getColumns();
        }

        @Override
        protected Object getWire() throws SQLException {
            // Each call decodes the current row of mRS through the adapter, using the table's
            // columns.
            return ((ThirdPartyDBAdapter)myAdapter()).getRow(mRS, mColumns);
        }
    }


    @Override
    public void createObjects(String className, Collection objects, boolean reqPropsOnly) throws CacheException {
        TableBasedClass qcClass = (TableBasedClass) getCacheClass(className);
        String schema = qcClass.getSchemaName();
        String tableName = qcClass.getSQLTableName();
        List wasCreated = new ArrayList();
        // The counter only advances while debug logging is on, so it numbers the logged rows.
        int counter = 0;
        for( Iterator i = objects.iterator(); i.hasNext(); ) {
            QuickPersistentObject qo = proxy(i.next());

            // Add to addBatch and execute the batch.
            Object compiledData = SysListProxy.createSysList(getConnectionInfo());
            // Objects whose save returns 2 have child tables to write once they have their id;
            // they are saved again below. Every object is added to the batch.
            int res = qo.save(compiledData, true, false, reqPropsOnly);
            if ( res == 2 ) {
                wasCreated.add(qo);
            }
            ((ThirdPartyDBAdapter)myAdapter()).addToCreateBatch(schema, tableName, compiledData, qcClass);
            if (Logger.getDebugCache()) {
                Logger.out.println( counter++ + ": values: " + compiledData.toString() );
            }
        }
        // All queued rows are inserted in one batch for this table, and the returned list holds
        // the generated ids.
        Object ids = ((ThirdPartyDBAdapter)myAdapter()).executeBatchCreate(schema, tableName);
        try {
            // The second pass walks the same collection in the same order, taking one id per
            // object from the id list. The first object therefore receives the first generated id,
            // and so on.
            for( Iterator i = objects.iterator(); i.hasNext(); ) {
                QuickPersistentObject qo = proxy(i.next());
                qo.setProperty(qcClass.getIdField(), Dataholder.create(SysListProxy.getObject(ids)), false, true);
                // afterSave runs only once the id is set.
                qo.afterSave(null, true);
            }
        } catch (SQLException e) {
            // Only id reading and assignment can raise this error; the batch has already run.
            throw new CacheException(e, "Invalid ids of created objects");
        }
        // This has to follow id assignment: these objects are saved a second time, one by one, now
        // that their ids exist.
        saveObjects(className, wasCreated);
    }

    /** no batch update here: each object is saved on its own */
    @Override
    public void saveObjects(String className, Collection objects) throws CacheException {
        // Each object gets its own save(false) call.
        for( Iterator i = objects.iterator(); i.hasNext(); ) {
            proxy(i.next()).save(false);
        }
    }

    private static QuickPersistentObject proxy(Object o) {
        // Accepts either the proxy itself or a Persistent that wraps one; any other type fails
        // with ClassCastException.
        return (QuickPersistentObject) (o instanceof QuickPersistentObject ? o : ((Persistent) o).getProxy());
    }

    @Override
    public int transactionLevel(boolean reverse) throws CacheException {
        try {
            // A connection with auto-commit off counts as one transaction deep; with auto-commit
            // on it counts as none.
            if (!myConnection().getAutoCommit()) {
                return 1;
            }
            else {
                return 0;
            }
        }
        catch (SQLException e) {
            throw new CacheException(e, "Failed to determine transaction level.");
        }
    }


    @Override
    protected void onClose() {
    }

    @Override
    protected boolean serverSupportsBulk() {
        // Returning false tells the superclass not to use bulk operations with this database.
        return false;
    }


    /**
     * Creates a new child table class for the given collection field.
     */
    @Override
    protected TableBasedClass createQuickCacheClass(ColumnBasedField field) throws CacheException {
        // The element type's class must be a QuickCacheClassNew. The new child class is registered
        // under the child table name so that later lookups by that name find it.
        QuickCacheClassNew parent = (QuickCacheClassNew) getCacheClass(field.getElementTypeName());
        ChidTableClass result = new ChidTableClass(this, parent, field.getChildTableMetadata(), field.getCollectionType());
        mClassMap.put(field.getChildTableName(), result);
        return result;
    }


    @Override
    protected String getColumnSQL(TableBasedClass result) throws CacheException {
        String columns =  super.getColumnSQL(result);
        // Every occurrence is rewritten, for example "t.%Version" becomes "t._Version".
        columns = columns.replaceAll("%Version", "_Version");
        return columns;
    }

    @Override
    protected String adjustSQL(TableBasedClass tcl, String sql) throws CacheException {
        String rowIdColumn = tcl.getSQLTableMetadata().getRowIdColumn().getName();
        String suffix = tcl.getFullSQLTableName() + '.' + rowIdColumn;
        // Replace the %ID reference with the table's actual row id column
        sql = sql.replaceAll( tcl.getFullSQLTableName() + ".%ID", suffix);
        return sql;        
    }


    @Override
    protected boolean commaSeparatedCollectionsInRS() {
        // Collection values are not expected as comma-separated text in result sets from this
        // database.
        return false;
    }


    /**
     * Creates the class description for the given table name.
     */
    @Override
    public TableBasedClass createQuickCacheClassByTable(String tableName, boolean quickSerialObject) throws CacheException {
        // Same as createQuickCacheClass, but the definition is looked up by table name.
        JavaClassDef def = mMDF.getJavaClassDefByTable(tableName);
        return new QuickCacheClassNew(this, def);
    }


    @Override
    public CacheField createCacheField(String name, String jsqlType,
            String jsqlName, String type, int decSep, int precision, int maxlen) {
        throw new UnsupportedOperationException("Method createCacheField() is not implemented in class com.selberix.cache.quick.ThirdPartyDatabase");
    }


    @Override
    public int getReflectionVersion() throws CacheException {
        try {
            // The metadata factory's version number is reported as the reflection version.
            return mMDF.getMDVersion();
        }
        catch ( SQLException e )       {
            throw new CacheException(e, "Failed to determine metadata version");
        }
    }


    @Override
    public ReadOnlyDatabase getReadOnlyDatabase() throws CacheException {
        throw new UnsupportedOperationException("Method getReadOnlyDatabase() is not implemented in class com.selberix.cache.quick.ThirdPartyDatabase");
    }
}
