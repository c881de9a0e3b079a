/*
 * Reads class metadata from the server over a JDBC connection by calling stored procedures of the
 * helper reflection class. Each kind of lookup keeps a lazily prepared CallableStatement in a
 * field, and a synchronized getter reuses it: it binds the class name into parameter 2, runs it
 * through the inherited execute helper and reads output parameter 1. The reflection version is
 * fetched once per adapter and decides which call text is prepared and whether a lookup exists at
 * all. Seven of the init methods refuse to run once that version reaches 10. getTableColumnNumbers
 * and getSerialStateInfo turn catalog rows or a serialized list into a TableInfo mapping property
 * names to column positions, and close releases every prepared statement before delegating to the
 * superclass.
 */
package com.selberix.cache.jdbcutil;

import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.ObjectServerInfo;
import com.selberix.objects.SystemError;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.TreeMap;

/**
 * Base JDBC Adapter.
 */

public class JDBCAdapter extends RDBMSAdapter {

  /**
   * Prefix for every procedure call below; each call text appends an underscore and the procedure
   * name to it.
   */
  protected final static String helperReflectClass = "%Library.CPPStoredProc";

  /**
   * Starts at -1, meaning not fetched yet; initReflectionVersion replaces it with the server's
   * answer or with 1.
   */
  private int mReflectVersion = -1;

  /**
   * Has no input parameters; the integer version comes back in output parameter 1.
   */
  private static String versionString = "{ ? = call " + helperReflectClass + "_getVersion( ) }";
  private static String classAncestorsString = "{ ? = call " + helperReflectClass + "_getSupers( ? ) }";
  /**
   * Prepared on first use by initClassAncestorsStatement, reused by every getClassAncestors call
   * and released in close.
   */
  private CallableStatement mClassAncestorsCommand;

  private static String javaPackageString = "{ ? = call " + helperReflectClass + "_getJavaPackage( ? ) }";
  private CallableStatement mJavaPackageCommand;

  /**
   * Static, so when initQueryProcInfoStatement swaps it for queryNewInfoString the new text is
   * seen by every adapter instance.
   */
  private static String queryProcInfoString = "{ ? = call " + helperReflectClass + "_getQueryProcInfo( ? , ? ) }";
  private static String queryNewInfoString = "{ ? = call " + helperReflectClass + "_getQueryInfo( ? , ? ) }";

  private CallableStatement mQueryProcInfoCommand;

  /**
   * Filled in by initClassMethodsStatement, with two or three input markers depending on the
   * reflection version; being static, the last built text is shared.
   */
  private static String classMethodsString = null;
  private CallableStatement mClassMethodsCommand;

  private static String classPropertiesString = null;
  private CallableStatement mClassPropertiesCommand;

  private static String classQueriesString = "{ ? = call " + helperReflectClass + "_getClassQueries( ? , ? ) }";
  private CallableStatement mClassQueriesCommand;

  /**
   * Unlike the other calls it has no return marker, because the procedure yields a result set of
   * field rows that getTableColumnNumbers walks.
   */
  private static String tableInfoString = "{ call %Library.SQLCatalog_SQLFields ( ? ) }";
  private CallableStatement mTableInfoCommand;

  private static String classTypeString = "{ ? = call " + helperReflectClass + "_getClassType ( ? ) }";
  private CallableStatement mClassTypeCommand;

  private static String serialStateString = "{ ? = call " + helperReflectClass + "_getSerialState ( ? ) }";
  private CallableStatement mSerialStateCommand;

  /**
   * Prepared inline by getInverseRelated on its first call instead of through an init method.
   */
  private static final String mInverseString = "{ ? = call " + helperReflectClass + "_getInverse( ? , ? ) }";
  private CallableStatement mInverseStatement = null;

  /**
   * if true, OK to connect to tables compiled in old style
   */
  private static final boolean mAllowOldMetadata = false;
  
  /**
   * Passed to SysListProxy.createSysList when decoding serial state; nothing in this class assigns
   * it.
   */
  protected ConnectionInfo mConnectionInfo;

  /**
   * Public constructor
   */
  public JDBCAdapter(Connection connection) throws CacheException {
    super(connection);
  }

  /**
   * Fetches the version only while it is still unset, prepares and runs the version call, and
   * stores output parameter 1. A server error with code 428 counts as version 1; any other server
   * error is rethrown and plain SQL errors are wrapped.
   */
  private synchronized void initReflectionVersion() throws CacheServerException {
    if (mReflectVersion >= 0)
      return;
    try {
      try {
        CallableStatement reflectAdapter = prepareCall(mConnection, versionString);
        reflectAdapter.registerOutParameter(1, Types.INTEGER);
        execute(reflectAdapter, versionString);
        mReflectVersion = reflectAdapter.getInt(1);
        reflectAdapter.close();
      }
      catch (CacheServerException se) {
        // server without the version procedure: treat as the first version
        if (se.getCode() == 428)
          mReflectVersion = 1;
        else
          throw se;
      }

    }
    catch (SQLException sex) {
      throw new CacheServerException(sex, sqlErrorText("Failed to initilize connection to Cache Server",sex));
    }
  }

  /**
   * Builds the call text by version. Version 4 gives two inputs (class name and parameter 3),
   * while version 7 gives three, adding parameter 4. Only parameter 2 is rebound on each call, in
   * getClassProperties.
   */
  private synchronized void initClassPropertiesStatement() throws CacheServerException, SystemError {
    if (getReflectionVersion() >= 10) {
      throw new SystemError("This method should not be called with new MD.");
    }

    if (mClassPropertiesCommand != null)
      return;
    int reflectiveVersion = getReflectionVersion();
    classPropertiesString = "{ ? = call " + helperReflectClass;
    if (reflectiveVersion > 4)
      classPropertiesString += "_getClassProperties( ? , ?, ? ) }";
    else
      classPropertiesString += "_getClassProperties( ? , ?) }";
    
    try {
      mClassPropertiesCommand = prepareCall(mConnection, classPropertiesString);
      mClassPropertiesCommand.registerOutParameter(1, Types.BINARY);
      // Set once here; JDBC keeps a bound parameter value across repeated executions until it is
      // cleared, so later calls need not set it again.
      mClassPropertiesCommand.setInt(3, 2); //"for all"
      if (reflectiveVersion > 4)
            mClassPropertiesCommand.setInt(4, 0); //"only persistent"
    }
    catch (SQLException sex) {
      throw new CacheServerException(sex,sqlErrorText("Failed to initilize connection to Cache Server",sex));
    }
  }

  private synchronized void initClassAncestorsStatement() throws CacheServerException, SystemError {
    if (getReflectionVersion() >= 10) {
      throw new SystemError("This method should not be called with new MD.");
    }

    if (mClassAncestorsCommand != null)
      return;
    try {
      mClassAncestorsCommand = prepareCall(mConnection, classAncestorsString);
      mClassAncestorsCommand.registerOutParameter(1, Types.BINARY);
    }
    catch (SQLException sex) {
      throw new CacheServerException(sex,sqlErrorText("Failed to initilize connection to Cache Server",sex));
    }
  }

  private synchronized void initQueryProcInfoStatement() throws CacheServerException, SystemError {
    if (getReflectionVersion() >= 10) {
      throw new SystemError("This method should not be called with new MD.");
    }

    if (mQueryProcInfoCommand != null)
      return;
    try {
      // Versions 4 and up call the _getQueryInfo procedure instead, with the same two inputs, so
      // getQueryProcInfo binds it the same way.
      if (getReflectionVersion() > 3)
        queryProcInfoString = queryNewInfoString;
      mQueryProcInfoCommand = prepareCall(mConnection, queryProcInfoString);
      mQueryProcInfoCommand.registerOutParameter(1, Types.BINARY);
    }
    catch (SQLException sex) {
      throw new CacheServerException(sex,sqlErrorText("Failed to initilize connection to Cache Server",sex));
    }
  }

  private synchronized void initJavaPackageStatement() throws CacheServerException, SystemError {
    if (getReflectionVersion() >= 10) {
      throw new SystemError("This method should not be called with new MD.");
    }

    if (mJavaPackageCommand != null)
      return;
    try {
      mJavaPackageCommand = prepareCall(mConnection, javaPackageString);
      mJavaPackageCommand.registerOutParameter(1, Types.VARCHAR);
    }
    catch (SQLException sex) {
      throw new CacheServerException(sex,sqlErrorText("Failed to initilize connection to Cache Server",sex));
    }
  }

  /**
   * Mirrors initClassPropertiesStatement: versions above 4 add a third input fixed at 0, and
   * parameter 3 is fixed at 2 for every version.
   */
  private synchronized void initClassMethodsStatement() throws CacheServerException, SystemError {
    if (getReflectionVersion() >= 10) {
      throw new SystemError("This method should not be called with new MD.");
    }

    if (mClassMethodsCommand != null)
      return;
    int reflectiveVersion = getReflectionVersion();
    classMethodsString = "{ ? = call " + helperReflectClass;
    if (reflectiveVersion > 4)
      classMethodsString +=  "_getClassMethods( ? , ?, ? ) }";
    else
      classMethodsString +=  "_getClassMethods( ? , ?) }";
    try {
      mClassMethodsCommand = prepareCall(mConnection, classMethodsString);
      mClassMethodsCommand.registerOutParameter(1, Types.BINARY);
      mClassMethodsCommand.setInt(3, 2); //"for all"
      if (reflectiveVersion > 4)
            mClassMethodsCommand.setInt(4, 0); //"only persistent"
    }
    catch (SQLException sex) {
      throw new CacheServerException(sex,sqlErrorText("Failed to initilize connection to Cache Server",sex));
    }
  }

  /**
   * Always two inputs; the second input, parameter 3, is fixed here and only the class name
   * changes per call.
   */
  private synchronized void initClassQueriesStatement() throws CacheServerException, SystemError {
    if (getReflectionVersion() >= 10) {
      throw new SystemError("This method should not be called with new MD.");
    }

    if (mClassQueriesCommand != null)
      return;
    try {
      mClassQueriesCommand = prepareCall(mConnection, classQueriesString);
      mClassQueriesCommand.registerOutParameter(1, Types.BINARY);
      mClassQueriesCommand.setInt(3, 2); //"for all"
    }
    catch (SQLException sex) {
      throw new CacheServerException(sex,sqlErrorText("Failed to initilize connection to Cache Server",sex));
    }
  }

  /**
   * Nothing is registered as output because the results come from executeQuery's result set.
   */
  private synchronized void initTableInfoStatement() throws CacheServerException, SystemError {
    if (getReflectionVersion() >= 10) {
      throw new SystemError("This method should not be called with new MD.");
    }

    if (mTableInfoCommand != null)
      return;

    mTableInfoCommand = prepareCall(mConnection, tableInfoString);
  }

  /**
   * Below version 6 this returns and leaves the field null, so getClassType checks the version
   * itself before using the statement.
   */
  private synchronized void initClassTypeStatement()
      throws SQLException, CacheServerException, SystemError {
    if (mClassTypeCommand != null)
      return;
    if (getReflectionVersion() < 6)
      return; // class type is not supported
    mClassTypeCommand = prepareCall(mConnection, classTypeString);
    mClassTypeCommand.registerOutParameter(1, Types.VARCHAR);
  }

  /**
   * Same version gate as initClassTypeStatement; getSerialState checks the version before it
   * relies on the field.
   */
  private synchronized void initSerialStateStatement()
      throws CacheServerException, SQLException {
    if (mSerialStateCommand != null)
      return;
    if (getReflectionVersion() < 6)
      return; // serial state is not supported
    mSerialStateCommand = prepareCall(mConnection, serialStateString);
    mSerialStateCommand.registerOutParameter(1, Types.BINARY);
  }

  /**
   * Returns the version of the server class reflection adapter
   * @return int
   */
  public synchronized int getReflectionVersion() throws CacheServerException {
    // Because the field starts at -1, the first call here triggers the server fetch and later
    // calls return the stored value.
    if (mReflectVersion <= 0)
      initReflectionVersion();

    return mReflectVersion;
  }

  /**
   * Returns information about class's CLASSTYPE
   * @param className String
   * @return String - CLASSTYPE, or null if no class type is available
   * @throws CacheServerException
   */
  public synchronized String getClassType(String className)
      throws CacheServerException
     ,SystemError
  {
    // Checked before the lazy init, so the null statement left by initClassTypeStatement on old
    // servers is never dereferenced.
    if (getReflectionVersion() < 6)
      return null; // class type is not supported
    try {
      if (mClassTypeCommand == null)
        initClassTypeStatement();
      mClassTypeCommand.setString(2, className);
      execute(mClassTypeCommand, classTypeString);
      return mClassTypeCommand.getString(1);
    }
    catch (SQLException sex) {
      throw new CacheServerException(sex, "Failed get Class Type for class " + className);
    }
  }

  /**
   * Returns Serialization state
   * @return Serialization state
   * @throws CacheServerException
   */
  public synchronized byte[] getSerialState(String className)
      throws CacheServerException {
    // A null return tells getSerialStateInfo that no serial state is available.
    if (getReflectionVersion() < 6)
      return null; // serial state is not supported

    try {
      if (mSerialStateCommand == null)
        initSerialStateStatement();
      mSerialStateCommand.setString(2, className);
      execute(mSerialStateCommand ,serialStateString);
      return mSerialStateCommand.getBytes(1);
    }
    catch (SQLException sex) {
      throw new CacheServerException(sex,"Failed get Serial State for class " + className);
    }
  }

  /**
   * Returns class properties descriptions as a byte array
   * @param className String
   * @return byte[]
   * @throws CacheServerException
   */
  public synchronized byte[] getClassProperties(String className)
      throws CacheServerException
     ,SystemError
  { if (mClassPropertiesCommand == null)
      initClassPropertiesStatement();
    // Binding and result reading fail with different messages (parametersErrorText versus
    // resultErrorText); the call text is also handed to execute alongside the statement.
    try {
      mClassPropertiesCommand.setString(2, className);
    }
    catch (SQLException sex) {
      throw new CacheServerException(parametersErrorText(sex));
    }
    execute(mClassPropertiesCommand ,classPropertiesString);
    try {
      return mClassPropertiesCommand.getBytes(1);
    }
    catch (SQLException sex) {
      throw new CacheServerException(resultErrorText(sex,classPropertiesString));
    }
  }

  /**
   * Returns column numbers for properties or column names for getter and setters for result sets.
   * @param className String
   * @param hiddenCounts boolean
   * @return TableInfo
   * @throws CacheServerException
   */
  public synchronized TableInfo getTableColumnNumbers(String className, boolean hiddenCounts)
      throws CacheServerException
     ,SystemError
  { if (mTableInfoCommand == null)
      initTableInfoStatement();

    // Walks the catalog rows for the class and gives each field a set position (from
    // COLUMN_NUMBER) and a get position (a running counter). At the same time it builds a
    // comma-separated select list and works out whether the table is a child table.
    try {
      mTableInfoCommand.setString(1, className);
      ResultSet rs = mTableInfoCommand.executeQuery();
      int nameColumn = rs.findColumn("FIELD_NAME");
      int numberColumn = rs.findColumn("COLUMN_NUMBER");
      int hiddenColumn = rs.findColumn("HIDDEN");
      int collTypeColumn = rs.findColumn("COLLECTION_TYPE");
      int refListColumn = rs.findColumn("REFERENCE_CLASS");
      int colTypeColumn = rs.findColumn("DATATYPE");
      int elemTypeColumn = rs.findColumn("ELEMENT_TYPE");
      String fieldName;
      int columnNumber;
      boolean isHidden;
      // A table counts as a child unless its first field is ID.
      boolean isChild = true;

      TableInfo catalog = new TableInfo();
      String sqlstring = null;
      int colCount = 1;
      while (rs.next()) {
        fieldName = rs.getString(nameColumn);
        columnNumber = rs.getInt(numberColumn);

        isHidden = (rs.getString(hiddenColumn).equalsIgnoreCase("YES"));
        // The test is made while colCount is still 1, that is before any row has advanced the
        // counter, not strictly on the first row only.
        if (colCount == 1 && fieldName.equalsIgnoreCase("ID"))
            isChild = false;

        TableColumnInfo columnInfo = new TableColumnInfo();

        if (isChild) {
          // In child tables the catalog numbers 0 and 1 swap and the rest pass through: 0 gives 1,
          // 1 gives 0, 5 gives 5. In non-child tables every number drops by one, so 3 gives 2.
          switch (columnNumber) {
          case 0:
            columnInfo.columnForSet = 1;
            break;
          case 1:
            columnInfo.columnForSet = 0;
            break;
          default:
            columnInfo.columnForSet = columnNumber;
          }
        }
        else {
          columnInfo.columnForSet = columnNumber - 1;
        }

        //special handling for x__classname
        if ("x__classname".equals(fieldName)) {
          // x__classname takes the current counter as its get position, but the counter advances
          // only for non-child tables, so in a child table the next visible field shares that
          // position.
          columnInfo.columnForGet = colCount;
          if (!isChild)
            colCount++;
        }
        else if (isHidden) {
          // Hidden fields cannot be read by position. The counter still moves past them when
          // hiddenCounts is true, which keeps later get positions aligned with the select list.
          columnInfo.columnForGet = TableColumnInfo.HIDDEN_COLUMN;
          if (hiddenCounts)
            colCount++;
        }
        else {
          // Example for a non-child table with hiddenCounts false and rows ID, x__classname, a
          // hidden field and Age: the get positions are 1, 2, -10 and 3, colCount ends at 4 and
          // the column count is 3.
          columnInfo.columnForGet = colCount;
          colCount++;
        }
        String columnRef;
        // Reserved SQL words are quoted on their own after the class name so the generated select
        // list still parses.
        if (SQLReservedWords.isReserved(fieldName))
          columnRef = className + '.' + '\"' + fieldName + '\"';
        else
          columnRef = className + '.' + fieldName;
        // For class C with fields Name and a reserved word R, the list becomes C.Name,C."R".
        if (sqlstring == null)
          sqlstring = columnRef;
        else sqlstring += "," + columnRef;
        // Collection fields take their reference class from DATATYPE; every other field takes it
        // from REFERENCE_CLASS.
        columnInfo.collectionType = rs.getString(collTypeColumn);
        if (columnInfo.collectionType != null)
          columnInfo.referenceClass = rs.getString(colTypeColumn);
        else
          columnInfo.referenceClass = rs.getString(refListColumn);
        columnInfo.elementType = rs.getString(elemTypeColumn);
        // The TreeMap is keyed by field name, so a repeated name replaces the earlier entry while
        // the counter and select list still include both rows.
        catalog.put(fieldName, columnInfo);
      }
      // With no rows the select list stays null, the column count is 0 and the table counts as a
      // child.
      catalog.setSQL(sqlstring);
      // colCount starts at 1 and always sits one past the last get position handed out, so
      // subtracting one gives the count.
      catalog.setColumnCount(colCount - 1);

      catalog.setIsChild(isChild);
      return catalog;
    }
    catch (SQLException sex) {
      throw new CacheServerException(sex,"Failed to get column number for table " + className);
    }
  }

  /**
   * Returns the serial state information in a form of TableInfo with
   * property name as key and column info as value.
   * Returns null if serial state was not defined in current class.
   * @param className String
   * @return TableInfo
   * @throws CacheServerException
   */
  public synchronized TableInfo getSerialStateInfo(String className)
      throws CacheServerException {
    // getSerialState returns null for servers below version 6, and that null passes straight
    // through here.
    byte[] stateDef = getSerialState(className);
    if (stateDef == null)
      return null;

    try {
      // The decoded list holds pairs of property name and collection type. Each pair gets a
      // zero-based position used for both get and set, so the second property gets 1 and 1.
      Object sysList = SysListProxy.createSysList(stateDef, false, mConnectionInfo);

      TableInfo info = new TableInfo();
      info.setSQL(null);
      info.setIsChild(true);

      int position = 0;
      String pName, collType;
      while (!SysListProxy.atEnd(sysList)) {
        pName = SysListProxy.getString(sysList);
        TableColumnInfo columnInfo = new TableColumnInfo();
        columnInfo.columnForSet = position;
        columnInfo.columnForGet = position;
        collType = SysListProxy.getString(sysList);
        // A null collection type leaves the field null; any other value is stored upper-cased.
        if (collType != null)
          columnInfo.collectionType = collType.toUpperCase();
        info.put(pName, columnInfo);
        position++;
      }
      // position ends equal to the number of properties, which is stored as the count, e.g.
      // three properties give 3.
      info.setColumnCount(position);
      return info;
    }
    catch (SQLException sex) {
      throw new CacheServerException(sex,"Failed to get serial state for class " + className);
    }
  }

  /**
   * Returns class anchestors info as a byte array
   * @param className String
   * @return byte[]
   * @throws CacheServerException
   */
  public synchronized byte[] getClassAncestors(String className)
      throws CacheServerException
      ,SystemError
      {
    // Same prepare, bind, execute and read sequence as getClassProperties, using the ancestors
    // call.
    if (mClassAncestorsCommand == null)
      initClassAncestorsStatement();
    try {
      mClassAncestorsCommand.setString(2, className);
    }
    catch (SQLException sex) {
      throw new CacheServerException(parametersErrorText(sex));
    }
    execute(mClassAncestorsCommand, classAncestorsString);
    try {
      return mClassAncestorsCommand.getBytes(1);
    }
    catch (SQLException sex) {
      throw new CacheServerException(resultErrorText(sex,classAncestorsString));
    }
  }

  /**
   * Returns query info as a byte array
   * @param className String
   * @param queryName String
   * @return byte[]
   * @throws CacheServerException
   */
  public synchronized byte[] getQueryProcInfo(String className, String queryName)
      throws CacheServerException
     ,SystemError
  { if (mQueryProcInfoCommand == null)
      initQueryProcInfoStatement();
    try {
      mQueryProcInfoCommand.setString(2, className);
      mQueryProcInfoCommand.setString(3, queryName);
    }
    catch (SQLException sex) {
      throw new CacheServerException(parametersErrorText(sex));
    }
    // The procedure text with the arguments appended, for example text[C,Q], names this call in
    // execute and in the result error.
    String info = queryProcInfoString + "[" + className + "," + queryName + "]";
    execute(mQueryProcInfoCommand, info);
    try {
      return mQueryProcInfoCommand.getBytes(1);
    }
    catch (SQLException sex) {
      throw new CacheServerException(resultErrorText(sex,info));
    }
  }

  /**
   * Returns java package name for a specified class
   * @param className String
   * @return String
   * @throws CacheServerException
   */
  public synchronized String getJavaPackage(String className) throws CacheServerException , SystemError {
    // Unlike the byte-array lookups, the result here is read as a string because output parameter
    // 1 was registered as VARCHAR.
    if (mJavaPackageCommand == null)
      initJavaPackageStatement();
    try {
      mJavaPackageCommand.setString(2, className);
    }
    catch (SQLException sex) {
      throw new CacheServerException(parametersErrorText(sex));
    }
    execute(mJavaPackageCommand, javaPackageString);
    try {
      return mJavaPackageCommand.getString(1);
    }
    catch (SQLException sex) {
      throw new CacheServerException(resultErrorText(sex,javaPackageString));
    }
  }

  /**
   * Returns class methods info as a byte array
   * @param className String
   * @return byte[]
   * @throws CacheServerException
   */
  public synchronized byte[] getClassMethods(String className)
      throws CacheServerException
     ,SystemError
  { if (mClassMethodsCommand == null)
      initClassMethodsStatement();
    // Depending on the version, the prepared call may carry a fixed parameter 4 as well, but only
    // the class name is rebound here.
    try {
      mClassMethodsCommand.setString(2, className);
    }
    catch (SQLException sex) {
      throw new CacheServerException(parametersErrorText(sex));
    }
    execute(mClassMethodsCommand, classMethodsString);
    try {
      return mClassMethodsCommand.getBytes(1);
    }
    catch (SQLException sex) {
      throw new CacheServerException(resultErrorText(sex,classMethodsString));
    }
  }

  /**
   * Returns class queries info as a byte array
   * @param className String
   * @return byte[]
   * @throws CacheServerException
   */
  public synchronized byte[] getClassQueries(String className)
      throws CacheServerException
     ,SystemError
  { if (mClassQueriesCommand == null)
      initClassQueriesStatement();
    // Parameter 3 was fixed during init, so each call only rebinds the class name before
    // executing.
    try {
      mClassQueriesCommand.setString(2, className);
    }
    catch (SQLException sex) {
      throw new CacheServerException(parametersErrorText(sex));
    }
    execute(mClassQueriesCommand, classQueriesString);
    try {
      return mClassQueriesCommand.getBytes(1);
    }
    catch (SQLException sex) {
      throw new CacheServerException(resultErrorText(sex,classQueriesString));
    }
  }

  /**
   * Closes all compiled statements and stored procedure's calls for this objects
   * adaptor and calls the same metod for parent adapter's class
   * @param sendToServer boolean
   * @throws CacheServerException
   */
  @Override
  public void close(boolean sendToServer) throws CacheServerException {
    // Closes each statement this adapter prepared, plus mCountCommand from the superclass. An
    // SQLException from any close is wrapped and thrown at once, so the statements after it and
    // super.close are not reached.
    try {
      if (mClassPropertiesCommand != null)
        mClassPropertiesCommand.close();
      if (mClassAncestorsCommand != null)
        mClassAncestorsCommand.close();
      if (mJavaPackageCommand != null)
        mJavaPackageCommand.close();
      if (mQueryProcInfoCommand != null)
        mQueryProcInfoCommand.close();
      if (mClassMethodsCommand != null)
        mClassMethodsCommand.close();
      if (mClassQueriesCommand != null)
        mClassQueriesCommand.close();
      if (mTableInfoCommand != null)
        mTableInfoCommand.close();
      if (mCountCommand != null)
        mCountCommand.close();
      if (mClassTypeCommand != null)
        mClassTypeCommand.close();
      if (mSerialStateCommand != null)
        mSerialStateCommand.close();
      if (mInverseStatement != null)
        mInverseStatement.close();
    }
    catch (SQLException sex) {
      throw new CacheServerException(sex,sqlErrorText("Failed to close prepared statements: ",sex));
    }
    // Runs only after every statement here has closed without error.
    super.close(sendToServer);
  }

  /**
   * Returns the connection unchanged if it already is a CacheConnection. Otherwise it runs a query
   * on a new statement and takes the driver connection from a named column; a null value or an SQL
   * failure both end in CacheServerException.
   */
  public static CacheConnection getCacheConnection(Connection con) throws CacheServerException {
    if (con instanceof CacheConnection)
      return (CacheConnection)con;

    CacheConnection cacheCon = null;
    try {
      ResultSet rs = con.createStatement().executeQuery("**getQuickStatement**");

      cacheCon = (CacheConnection)rs.getObject("**CacheConnection**");

      if (cacheCon == null)
        throw new CacheServerException("JDBC Connection object used is not obtained through Cache driver");
    }
    catch (SQLException ex) {
      throw new CacheServerException(ex,"Failed to obtain Cache Driver Connection. Probably " +
          "JDBC Connection object used is not obtained through Cache driver");
    }
    return cacheCon;
  }

  /**
   * Resolves the driver connection on every call and then asks it for the result set behind the
   * given oref.
   */
  public ResultSet getCacheResultSet(String oref) throws CacheServerException {
    CacheConnection con = getCacheConnection(mConnection);

    try {
      return con.getCacheResultSet(oref);
    }
    catch (SQLException ex) {
      throw new CacheServerException(ex,"Failed to create java.sql.ResultSet by oref "+oref);
    }
  }

  /**
   * Shared message for failures while binding call parameters.
   */
  protected static String parametersErrorText(SQLException sex) {
    return sqlErrorText("Failed to set parameters.",sex);
  }

  /**
   * Names the failed call text pr in the message for failures while reading output parameters.
   */
  protected static String resultErrorText(SQLException sex, String pr) {
    return sqlErrorText("Failed to get the result of executing "+pr,sex);
  }

  /**
   * A TreeMap, sorted by key, from property name to TableColumnInfo that also carries the column
   * count, the select list and the child flag. Its setters are protected, so only this class and
   * its package fill it in.
   */
  static public class TableInfo extends TreeMap {
    private int mColumnCount;
    private String mSql;
    private boolean mIsChild;

    /**
     * Matches what getTableColumnNumbers produces for a class with no rows: no entries, null SQL,
     * a count of 0 and the child flag set.
     */
    static public TableInfo getEmpty() {
      TableInfo info = new TableInfo();
      info.setSQL(null);
      info.setColumnCount(0);
      info.setIsChild(true);
      return info;
    }

    public int getColumnCount() { return mColumnCount; }

    public String getSQL() { return mSql; }

    public boolean isChild() { return mIsChild; }

    protected void setColumnCount(int count) { mColumnCount = count; }

    protected void setSQL(String sql) { mSql = sql; }

    protected void setIsChild(boolean isChild) { mIsChild = isChild; }

    public TableColumnInfo getTableColumnInfo(String propertyName) {
      // Returns null when the property is absent; the cast assumes every value stored is a
      // TableColumnInfo.
      return (TableColumnInfo)get(propertyName);
    }
  }

  /**
   * Holds one field's read and write positions along with its collection, reference and element
   * type names.
   */
  static public class TableColumnInfo {
    /**
     * Get position given to hidden fields by getTableColumnNumbers.
     */
    public final static int HIDDEN_COLUMN = -10;
    /**
     * Default for both positions when the no-argument constructor is used.
     */
    public final static int UNDEFINED_COLUMN = -1;
    public int columnForGet;
    public int columnForSet;
    public String collectionType;
    public String referenceClass;
    public String internalType;
    public String elementType;

    public TableColumnInfo() {
      columnForGet = UNDEFINED_COLUMN;
      columnForSet = UNDEFINED_COLUMN;
    }

    public TableColumnInfo(int columnForGet, int columnForSet) {
      this.columnForGet = columnForGet;
      this.columnForSet = columnForSet;
    }
  }

  /**
   * Fills the server information from the JDBC connection metadata.
   * @see com.selberix.jdbc.CacheConnection#getServerInfo()
   * @see com.selberix.objects.Database#getServerInfo()
   */
  public void setupServerInfo( ObjectServerInfo info ) throws CacheException {
      // Casts the stored connection directly, unlike getCacheConnection, so this needs mConnection
      // itself to be a CacheConnection.
      try {
      	CacheConnection mConnection = ( CacheConnection )this.mConnection;
      	DatabaseMetaData mdata = mConnection.getMetaData();
      	
      	info.cacheSystemVersion = mdata.getDatabaseProductName();
      	info.cacheObjectVersion = mdata.getDatabaseProductVersion();
        String coVersion = "Cache Objects Version";
      	// Strips the known prefix and then trims, so text of the form "Cache Objects Version X"
      	// becomes "X", while other text is only trimmed.
      	if( info.cacheObjectVersion.startsWith( coVersion ) ) {
      		info.cacheObjectVersion = info.cacheObjectVersion.substring( coVersion.length() );
      	}
      	info.cacheObjectVersion = info.cacheObjectVersion.trim();

      	info.protocolServerVersion = mdata.getDriverVersion();
      	
		    // anyway, for JDBC these are the same
        info.protocolClientVersion = info.protocolServerVersion;
      	info.connectionInfo = mdata.getURL();
      	
        info.isUnicode = mConnection.isServerUnicode();
        if( info.isUnicode ) {
            info.locale = "UTF-8";
        } else {
            info.locale = mConnection.getServerLocale();
        }
      	info.namespace = mConnection.getCatalog();
      	// fall back to the namespace part of the URL
      	if (info.namespace == null) {
	        String dbUrl = info.connectionInfo;
              int hostIndex = dbUrl.indexOf('/', dbUrl.indexOf("//")+2);
              int hostIndex1 = dbUrl.indexOf('/', hostIndex+1);
              info.namespace = (hostIndex1 > 0) ? dbUrl.substring(hostIndex+1, hostIndex1) : dbUrl.substring(hostIndex+1);
      	}
      	
        info.processNumberString = mConnection.getCacheJobID();
        
        // the job id may carry a suffix after ':'
        try {
        	// A plain numeric id is parsed directly; an id like 123:4 fails here and falls through
        	// to the prefix before the colon, giving 123.
        	info.processNumber = Long.parseLong( info.processNumberString );
        } catch( NumberFormatException e ) {    
            int sepindex = info.processNumberString.indexOf(':');
	        // A colon at index 0 leaves no prefix to parse, and a prefix that is still not numeric
	        // leaves processNumber unchanged.
	        if (sepindex > 0) {
	          String temp = info.processNumberString.substring(0, sepindex);
	          try {
	            info.processNumber = Long.parseLong( temp );
	          } catch (NumberFormatException ignore) {
             
            }
          }
        }
        
        info.IEEEDoubleSupported = mConnection.getConnectionInfo().isIEEEDoubleSupported();
      }
      catch( SQLException e ) {
    	  throw( new CacheException( e, "Can not determine server metadata" ) );
      }
      // Set only when every metadata read above succeeded, since any SQLException leaves the
      // method first.
      info.clientVersionSupported = true;
  }

    /**
     * Looks up the inverse side of a relationship: parameters 2 and 3 take the class and
     * relationship names, and output parameter 1 returns it as a string.
     */
    public synchronized String getInverseRelated(
        String className,
        String relationshipName) throws CacheServerException
    {
      try {
        if (null == mInverseStatement) {
          // Prepared through the connection's own prepareCall rather than the inherited helper
          // used by the other lookups, then kept for reuse and released in close.
          mInverseStatement = mConnection.prepareCall(mInverseString);
          mInverseStatement.registerOutParameter(1, Types.VARCHAR);
        }

        mInverseStatement.setString(2, className);
        mInverseStatement.setString(3, relationshipName);
        execute(mInverseStatement, mInverseString + "[" + className + "," + relationshipName + "]");
        return mInverseStatement.getString(1);
      }

      catch( SQLException x )
      {
        throw new CacheServerException( x, "Failed to determine inverse for relationship " + relationshipName + " in class " + className );
      }
    }
}
