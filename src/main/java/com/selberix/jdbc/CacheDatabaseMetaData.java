package com.selberix.jdbc;

import com.selberix.VersionInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Metadata of a connection to a Cache server. The catalog methods ask the server, one message
 * each, with the method's arguments as items (null as undefined, a boolean as 1 or 0, an array as
 * its count and its elements); the server answers like a query whose rows are all sent: the
 * columns, then every row, status 100. The other methods answer from the driver.
 */
public final class CacheDatabaseMetaData implements DatabaseMetaData {

    private final CacheConnection connection;

    CacheDatabaseMetaData(CacheConnection connection) {
        this.connection = connection;
    }

    /**
     * Sends a catalog message and returns its answer as a forward-only result set.
     */
    private ResultSet catalog(byte[] type, Object... arguments) throws SQLException {
        if (connection.isClosed())
            throw new SQLException("Connection not open", "08003");
        CacheStatement cs = new CacheStatement(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);
        synchronized (connection.messageCount) {
            cs.output.wire.writeHeader(0, type);
            for (Object a : arguments) {
                if (a instanceof String[]) {
                    String[] s = (String[]) a;
                    cs.output.wire.set(s.length);
                    for (int i = 0; i < s.length; i++)
                        cs.output.wire.set(s[i]);
                } else if (a instanceof int[]) {
                    int[] n = (int[]) a;
                    cs.output.wire.set(n.length);
                    for (int i = 0; i < n.length; i++)
                        cs.output.wire.set(n[i]);
                } else {
                    cs.output.wire.setParameter(a);
                }
            }
            cs.output.send(connection.messageCount.getCount());
            if (cs.input.readHeader(0, 0, CacheConnection.ALLOW_ERROR_100) == 100)
                cs.fetchDone = true;
            cs.columnInfo(cs.input.wire);
        }
        return new CacheResultSet(cs);
    }

    //  Catalog methods, answered by the server

    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern) throws SQLException {
        return catalog(CacheConnection.JDBC_PROCEDURES, catalog, schemaPattern, procedureNamePattern);
    }

    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern, String columnNamePattern) throws SQLException {
        return catalog(CacheConnection.JDBC_PROCEDURECOL, catalog, schemaPattern, procedureNamePattern, columnNamePattern);
    }

    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types) throws SQLException {
        return catalog(CacheConnection.JDBC_TABLES, catalog, schemaPattern, tableNamePattern, types);
    }

    public ResultSet getSchemas() throws SQLException {
        return getSchemas(null, null);
    }

    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        return catalog(CacheConnection.JDBC_SCHEMAS, catalog, schemaPattern);
    }

    public ResultSet getCatalogs() throws SQLException {
        return catalog(CacheConnection.JDBC_CATALOGS);
    }

    public ResultSet getTableTypes() throws SQLException {
        return catalog(CacheConnection.JDBC_TABLETYPES);
    }

    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        return catalog(CacheConnection.JDBC_COLUMNS, catalog, schemaPattern, tableNamePattern, columnNamePattern);
    }

    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern) throws SQLException {
        return catalog(CacheConnection.JDBC_COLUMNPRIV, catalog, schema, table, columnNamePattern);
    }

    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return catalog(CacheConnection.JDBC_TABLEPRIV, catalog, schemaPattern, tableNamePattern);
    }

    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable) throws SQLException {
        return catalog(CacheConnection.JDBC_BESTROWID, catalog, schema, table, scope, nullable);
    }

    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        return catalog(CacheConnection.JDBC_VERSIONCOL, catalog, schema, table);
    }

    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        return catalog(CacheConnection.JDBC_PRIMARYKEYS, catalog, schema, table);
    }

    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        return catalog(CacheConnection.JDBC_IMPORTEDKEYS, catalog, schema, table);
    }

    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        return catalog(CacheConnection.JDBC_EXPORTEDKEYS, catalog, schema, table);
    }

    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
            String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        return catalog(CacheConnection.JDBC_CROSSREFERENCE, parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable);
    }

    public ResultSet getTypeInfo() throws SQLException {
        return catalog(CacheConnection.JDBC_TYPEINFO);
    }

    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate) throws SQLException {
        return catalog(CacheConnection.JDBC_INDEXINFO, catalog, schema, table, unique, approximate);
    }

    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types) throws SQLException {
        return catalog(CacheConnection.JDBC_UDTS, catalog, schemaPattern, typeNamePattern, types);
    }

    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        return catalog(CacheConnection.JDBC_SUPER_TYPES, catalog, schemaPattern, typeNamePattern);
    }

    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern) throws SQLException {
        return catalog(CacheConnection.JDBC_SUPER_TABLES, catalog, schemaPattern, tableNamePattern);
    }

    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern, String attributeNamePattern) throws SQLException {
        return catalog(CacheConnection.JDBC_GET_ATTRIBUTES, catalog, schemaPattern, typeNamePattern, attributeNamePattern);
    }

    public ResultSet getClientInfoProperties() throws SQLException {
        return catalog(CacheConnection.JDBC_CLIENT_INFO_PROPERTIES);
    }

    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern) throws SQLException {
        return catalog(CacheConnection.JDBC_GET_FUNCTIONS, catalog, schemaPattern, functionNamePattern);
    }

    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern, String columnNamePattern) throws SQLException {
        return catalog(CacheConnection.JDBC_GET_FUNCTION_COLUMNS, catalog, schemaPattern, functionNamePattern, columnNamePattern);
    }

    /**
     * The server has no pseudo columns: an empty result set with the columns JDBC names.
     */
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern, String columnNamePattern) throws SQLException {
        if (connection.isClosed())
            throw new SQLException("Connection not open", "08003");
        String[] names = {"TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "COLUMN_NAME", "DATA_TYPE", "COLUMN_SIZE",
            "DECIMAL_DIGITS", "NUM_PREC_RADIX", "COLUMN_USAGE", "REMARKS", "CHAR_OCTET_LENGTH", "IS_NULLABLE"};
        CacheStatement cs = new CacheStatement(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);
        SysList cols = new SysList();
        cols.setConnectionInfo(connection.connectionInfo);
        cols.set(names.length);
        for (int i = 0; i < names.length; i++) {
            boolean number = (i >= 4 && i <= 7) || i == 10;
            cols.set(names[i]);
            cols.set(number ? Types.INTEGER : Types.VARCHAR);
            cols.set(number ? 10 : 128);
            cols.set(0);
            cols.set(DatabaseMetaData.columnNullable);
            cols.set(names[i]);
            cols.set("");
            cols.set("");
            cols.set("");
            cols.set("000\u0001");            /* read only */
        }
        cols.rewind();
        cs.columnInfo(cols);
        cs.fetchDone = true;
        return new CacheResultSet(cs);
    }

    //  Answered by the driver

    public Connection getConnection() throws SQLException {
        return connection;
    }

    public String getURL() throws SQLException {
        return connection.url;
    }

    public String getUserName() throws SQLException {
        return connection.user;
    }

    public boolean isReadOnly() throws SQLException {
        return connection.isReadOnly();
    }

    public String getDatabaseProductName() throws SQLException {
        return "Cache";
    }

    /** the version text the server sent at connect */
    public String getDatabaseProductVersion() throws SQLException {
        return connection.serverVersion;
    }

    public int getDatabaseMajorVersion() throws SQLException {
        return versionPart(connection.serverVersion, 0);
    }

    public int getDatabaseMinorVersion() throws SQLException {
        return versionPart(connection.serverVersion, 1);
    }

    public String getDriverName() throws SQLException {
        return "Cache JDBC Driver";
    }

    public String getDriverVersion() throws SQLException {
        return VersionInfo.getClientVersion();
    }

    public int getDriverMajorVersion() {
        return VersionInfo.getMajorVersion();
    }

    public int getDriverMinorVersion() {
        return VersionInfo.getMinorVersion();
    }

    public int getJDBCMajorVersion() throws SQLException {
        return versionPart(VersionInfo.getJDBCVersion(), 0);
    }

    public int getJDBCMinorVersion() throws SQLException {
        return versionPart(VersionInfo.getJDBCVersion(), 1);
    }

    /**
     * Part n (0 major, 1 minor) of the first dotted number in a version text; 0 if there is none.
     */
    private static int versionPart(String version, int n) {
        if (version == null)
            return 0;
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\d+)(?:\\.(\\d+))?").matcher(version);
        if (!m.find() || m.group(n + 1) == null)
            return 0;
        return Integer.parseInt(m.group(n + 1));
    }

    public boolean allProceduresAreCallable() throws SQLException {
        return false;
    }

    public boolean allTablesAreSelectable() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedHigh() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedLow() throws SQLException {
        return true;
    }

    public boolean nullsAreSortedAtStart() throws SQLException {
        return false;
    }

    public boolean nullsAreSortedAtEnd() throws SQLException {
        return false;
    }

    public boolean usesLocalFiles() throws SQLException {
        return false;
    }

    public boolean usesLocalFilePerTable() throws SQLException {
        return false;
    }

    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesLowerCaseIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return true;
    }

    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return true;
    }

    /** '"' when the server has delimited identifiers on (told at connect), else a space */
    public String getIdentifierQuoteString() throws SQLException {
        return (connection.delimitedIds == 1) ? "\"" : " ";
    }

    public String getSQLKeywords() throws SQLException {
        return "";
    }

    public String getNumericFunctions() throws SQLException {
        return "ABS,ACOS,ASIN,ATAN,ATAN2,CEILING,COS,COT,DEGREES,EXP,FLOOR,LOG,LOG10,MOD,PI,POWER,RADIANS,ROUND,SIGN,SIN,SQRT,TAN,TRUNCATE";
    }

    public String getStringFunctions() throws SQLException {
        return "ASCII,CHAR,CONCAT,DIFFERENCE,INSERT,LCASE,LEFT,LENGTH,LOCATE,LTRIM,REPEAT,REPLACE,RIGHT,RTRIM,SOUNDEX,SPACE,SUBSTRING,UCASE";
    }

    public String getSystemFunctions() throws SQLException {
        return "DATABASE,IFNULL,USER";
    }

    public String getTimeDateFunctions() throws SQLException {
        return "CURDATE,CURTIME,DAYNAME,DAYOFMONTH,DAYOFWEEK,DAYOFYEAR,HOUR,MINUTE,MONTH,MONTHNAME,NOW,QUARTER,SECOND,TIMESTAMPADD,TIMESTAMPDIFF,WEEK,YEAR";
    }

    public String getSearchStringEscape() throws SQLException {
        return "\\";
    }

    public String getExtraNameCharacters() throws SQLException {
        return "";
    }

    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        return true;
    }

    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return true;
    }

    public boolean supportsColumnAliasing() throws SQLException {
        return true;
    }

    public boolean nullPlusNonNullIsNull() throws SQLException {
        return true;
    }

    public boolean supportsConvert() throws SQLException {
        return true;
    }

    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        return true;
    }

    public boolean supportsTableCorrelationNames() throws SQLException {
        return true;
    }

    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return false;
    }

    public boolean supportsExpressionsInOrderBy() throws SQLException {
        return true;
    }

    public boolean supportsOrderByUnrelated() throws SQLException {
        return true;
    }

    public boolean supportsGroupBy() throws SQLException {
        return true;
    }

    public boolean supportsGroupByUnrelated() throws SQLException {
        return true;
    }

    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return true;
    }

    public boolean supportsLikeEscapeClause() throws SQLException {
        return true;
    }

    /** a stored procedure may return several result sets */
    public boolean supportsMultipleResultSets() throws SQLException {
        return true;
    }

    public boolean supportsMultipleTransactions() throws SQLException {
        return true;
    }

    public boolean supportsNonNullableColumns() throws SQLException {
        return true;
    }

    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return true;
    }

    public boolean supportsCoreSQLGrammar() throws SQLException {
        return true;
    }

    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return false;
    }

    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return true;
    }

    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return false;
    }

    public boolean supportsANSI92FullSQL() throws SQLException {
        return false;
    }

    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return true;
    }

    public boolean supportsOuterJoins() throws SQLException {
        return true;
    }

    public boolean supportsFullOuterJoins() throws SQLException {
        return false;
    }

    public boolean supportsLimitedOuterJoins() throws SQLException {
        return true;
    }

    public String getSchemaTerm() throws SQLException {
        return "schema";
    }

    public String getProcedureTerm() throws SQLException {
        return "procedure";
    }

    public String getCatalogTerm() throws SQLException {
        return "catalog";
    }

    /** the connection has no catalogs (getCatalog is null, setCatalog is ignored) */
    public boolean isCatalogAtStart() throws SQLException {
        return false;
    }

    public String getCatalogSeparator() throws SQLException {
        return "";
    }

    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return true;
    }

    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return true;
    }

    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return true;
    }

    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return true;
    }

    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return true;
    }

    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return false;
    }

    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return false;
    }

    /** setCursorName does nothing */
    public boolean supportsPositionedDelete() throws SQLException {
        return false;
    }

    public boolean supportsPositionedUpdate() throws SQLException {
        return false;
    }

    public boolean supportsSelectForUpdate() throws SQLException {
        return false;
    }

    public boolean supportsStoredProcedures() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInExists() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInIns() throws SQLException {
        return true;
    }

    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        return true;
    }

    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return true;
    }

    public boolean supportsUnion() throws SQLException {
        return true;
    }

    public boolean supportsUnionAll() throws SQLException {
        return true;
    }

    /** result sets are held over commit (the only holdability) */
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return true;
    }

    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return false;
    }

    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return true;
    }

    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return true;
    }

    //  Limits: 0 means none known

    public int getMaxBinaryLiteralLength() throws SQLException {
        return 0;
    }

    public int getMaxCharLiteralLength() throws SQLException {
        return 0;
    }

    public int getMaxColumnNameLength() throws SQLException {
        return 128;
    }

    public int getMaxColumnsInGroupBy() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInIndex() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInOrderBy() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInSelect() throws SQLException {
        return 0;
    }

    public int getMaxColumnsInTable() throws SQLException {
        return 0;
    }

    public int getMaxConnections() throws SQLException {
        return 0;
    }

    public int getMaxCursorNameLength() throws SQLException {
        return 0;
    }

    public int getMaxIndexLength() throws SQLException {
        return 0;
    }

    public int getMaxSchemaNameLength() throws SQLException {
        return 128;
    }

    public int getMaxProcedureNameLength() throws SQLException {
        return 128;
    }

    public int getMaxCatalogNameLength() throws SQLException {
        return 0;
    }

    public int getMaxRowSize() throws SQLException {
        return 0;
    }

    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return false;
    }

    public int getMaxStatementLength() throws SQLException {
        return 0;
    }

    public int getMaxStatements() throws SQLException {
        return 0;
    }

    public int getMaxTableNameLength() throws SQLException {
        return 128;
    }

    public int getMaxTablesInSelect() throws SQLException {
        return 0;
    }

    public int getMaxUserNameLength() throws SQLException {
        return 0;
    }

    //  Transactions: READ_UNCOMMITTED, and READ_COMMITTED if the server has it

    public int getDefaultTransactionIsolation() throws SQLException {
        return Connection.TRANSACTION_READ_UNCOMMITTED;
    }

    public boolean supportsTransactions() throws SQLException {
        return true;
    }

    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        if (level == Connection.TRANSACTION_READ_UNCOMMITTED)
            return true;
        return level == Connection.TRANSACTION_READ_COMMITTED && connection.supportedIsolationLevels != 1;
    }

    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        return false;
    }

    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        return true;
    }

    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return false;
    }

    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return false;
    }

    //  Result sets: forward-only and scroll-insensitive, read-only or updatable

    public boolean supportsResultSetType(int type) throws SQLException {
        return type == ResultSet.TYPE_FORWARD_ONLY || type == ResultSet.TYPE_SCROLL_INSENSITIVE;
    }

    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        if (concurrency == ResultSet.CONCUR_UPDATABLE)
            return supportsResultSetType(type);
        return concurrency == ResultSet.CONCUR_READ_ONLY && supportsResultSetType(type);
    }

    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean ownDeletesAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean ownInsertsAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean othersDeletesAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean othersInsertsAreVisible(int type) throws SQLException {
        return false;
    }

    public boolean updatesAreDetected(int type) throws SQLException {
        return false;
    }

    public boolean deletesAreDetected(int type) throws SQLException {
        return false;
    }

    public boolean insertsAreDetected(int type) throws SQLException {
        return false;
    }

    public boolean supportsBatchUpdates() throws SQLException {
        return true;
    }

    public boolean supportsSavepoints() throws SQLException {
        return true;
    }

    /** a callable statement takes parameters by name */
    public boolean supportsNamedParameters() throws SQLException {
        return true;
    }

    public boolean supportsMultipleOpenResults() throws SQLException {
        return false;
    }

    public boolean supportsGetGeneratedKeys() throws SQLException {
        return true;
    }

    public boolean generatedKeyAlwaysReturned() throws SQLException {
        return false;
    }

    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        return holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public int getResultSetHoldability() throws SQLException {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    /** the driver's SQL states are of the X/Open kind (S1000, 08S01, IM001) */
    public int getSQLStateType() throws SQLException {
        return DatabaseMetaData.sqlStateXOpen;
    }

    public boolean locatorsUpdateCopy() throws SQLException {
        return false;
    }

    /** closed statements are kept in the connection's pools */
    public boolean supportsStatementPooling() throws SQLException {
        return true;
    }

    public RowIdLifetime getRowIdLifetime() throws SQLException {
        return RowIdLifetime.ROWID_VALID_FOREVER;
    }

    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return true;
    }

    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return false;
    }

    public boolean isWrapperFor(Class iface) throws SQLException {
        return iface.isInstance(this);
    }

    public Object unwrap(Class iface) throws SQLException {
        if (iface.isInstance(this))
            return this;
        throw new SQLException("Receiver not a wrapper");
    }
}
