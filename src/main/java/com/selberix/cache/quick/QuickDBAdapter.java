/*
 * Maps object-cache persistence calls (query, load, create, store, delete, bulk and child-table
 * operations, stream wrapping) onto a QuickStatement obtained from a CacheConnection, and wraps
 * each SQLException in a CacheServerException or CacheException whose message names the schema,
 * table or key involved. Most public methods follow one pattern: record a start time, make one or
 * two calls on the shared statement mQS, then pass a fixed operation name and the end time to
 * afterMessage, which updates the inherited profiler and may log transaction state. Stream
 * wrapping may instead use a separate QuickStatement per source object, kept in mStreamHandlers
 * and chosen by a server-version check that is worked out once; such a statement stays open until
 * clearStreamHandler is called for that source.
 */
package com.selberix.cache.quick;

import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.QuickStatement;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Logger;
import com.selberix.objects.ObjectServerInfo;

import com.selberix.objects.reflect.TypeModifiers;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class QuickDBAdapter extends JDBCAdapter implements DBAdapter {
  /**
   * The single statement created in the constructor; every row, key, bulk and child-table call
   * goes through it, and bulkCreate and bulkSaveByPK lock on it.
   */
  private QuickStatement mQS;
  /**
   * Maps a QuickCacheObject source to the QuickStatement that getStreamHandler created for it;
   * entries stay here until clearStreamHandler closes and removes them.
   */
  private Map  mStreamHandlers;
  private ObjectServerInfo mServerInfo;
  /**
   * Null means the version check in useSeparateStreamQS has not run yet; after the first call it
   * holds the cached answer.
   */
  private Boolean mUseSeparateStreamQS = null;

  public QuickDBAdapter(CacheConnection conn, ObjectServerInfo serverInfo) throws CacheException {
    super(conn);
    mServerInfo = serverInfo;
    try {
      // A failure here stops construction, so a built adapter always has a non-null mQS.
      mQS = conn.createQuickStatement();
    } catch (SQLException e) {
      throw new CacheServerException(e, "Failed to initialize QuickStatement");
    }
    mStreamHandlers = new HashMap();
  }

  /**
   * Runs the query on the statement the caller passes in, not on mQS, so the caller chooses which
   * statement carries it; timing and logging are still recorded under QUERY_LOAD.
   */
  public Object queryLoad(QuickStatement queryStatement, int versionNumber, String whereClause, String queryClass, int runQuick, Object params) throws CacheServerException {
    long before = System.currentTimeMillis();
    Object rv = null;
    try {
      rv = queryStatement.query(versionNumber, whereClause, queryClass, runQuick, params);
    }
    catch (java.sql.SQLException e) {
      throw new CacheServerException(e, "Failed to load objects of class " + queryClass + " by query \"" + whereClause + "\"");
    }
    String msg = "QUERY_LOAD";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);
    return rv;
  }

  public Object load(String schema, String table, Object id, int runQuick, TableBasedClass classInfo) throws CacheServerException {
    long before = System.currentTimeMillis();
    Object rv = null;
    try {
      // The SQLException is rethrown before afterMessage, so a failed load is neither profiled nor
      // logged.
      rv = mQS.load(schema, table, id, runQuick);
    } catch (java.sql.SQLException e) {
      throw new CacheServerException(e, "Failed to fetch row in table " + schema + "." + table + " with id " + id);
    }
    String msg = "LOAD";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);
    return rv;
  }

  public Object loadByKey(String schema, String table, CandidateKey key, int runQuick, TableBasedClass classInfo) throws CacheException {
    // An id key is handed to load, which does its own timing and logging under LOAD, so this
    // method records nothing more for that case.
    if (key.isIdKey()) {
      return load(schema, table, key.toIdValue(), runQuick, classInfo);
    }
    Object idValue = null;
    // Number of profiler slots; a null mProfileFlag gives 0, and the counting loop below then does
    // nothing.
    int count = (mProfileFlag == null) ? 0 : mProfileFlag.length;
    long before = System.currentTimeMillis();
    Object rvl = null;

    try {
      // A primary key is loaded in one call; any other candidate key first needs its row id looked
      // up by the constraint's SQL name.
      if (key.isPrimaryKey()) {
        rvl = mQS.loadByPk(schema, table, key.toSysList(), runQuick);
      }
      else {
        // The last argument is passed as a fixed 12, the same as in deleteByKey and existsForKey.
        idValue = mQS.findRowIdByConstraint(schema, table, key.getSQLName(), key.toSysList(), 12);
        if (idValue == null) {
          // No row matches the key, so null is returned at once, without a load call and without
          // afterMessage.
          return null;
        }
        rvl = mQS.load(schema, table, idValue, runQuick);
        // Only this constraint path raises mNumCalls and each slot of mNumCallsArray whose
        // mProfileFlag entry is true; the primary-key path leaves them unchanged.
        mNumCalls++;
        for (int i = 0; i < count; i++) {
          if (mProfileFlag[i]) {
            mNumCallsArray[i]++;
          }
        }
      }
    }
    catch (java.sql.SQLException e) {
      throw new CacheServerException(e, "Failed to fetch row in table " + schema + "." + table + " with primary key " + key.toString());
    }
    String msg = "LOAD_BY_KEY";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);
    return rvl;
  }

  /**
   * Deletes by primary key directly, or looks up the row id by constraint and then removes that
   * id, counting calls the same way as loadByKey. It returns true whenever no SQLException occurs.
   */
  public boolean deleteByKey(String schema, String table, CandidateKey key, int concurrency, TableBasedClass classInfo) throws CacheException {
    Object idValue = null;
    int count = (mProfileFlag == null) ? 0 : mProfileFlag.length;
    long before = System.currentTimeMillis();
    try {
      if (key.isPrimaryKey()) {
        mQS.removeByPk(schema, table, key.toSysList(), concurrency);
      }
      else {
        idValue = mQS.findRowIdByConstraint(schema, table, key.getSQLName(), key.toSysList(), 12);
        mQS.remove(schema, table, idValue, concurrency);
        mNumCalls++;
        for (int i = 0; i < count; i++) {
          if (mProfileFlag[i]) {
            mNumCallsArray[i]++;
          }
        }
      }
    }
    catch (java.sql.SQLException e) {
      throw new CacheServerException(e, "Failed to delete row in table " + schema + "." + table + " with primary key " + key.toString());
    }
    String msg = "DELETE_BY_KEY";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);
    return true;
  }

  /**
   * Returns the row id that the primary-key or constraint lookup produces, so the caller can test
   * what the lookup found without loading the row.
   */
  public Object existsForKey(String schema, String table, CandidateKey key) throws CacheException {
    long before = System.currentTimeMillis();
    Object idValue = null;
    try {
      if (key.isPrimaryKey()) {
        idValue = mQS.findRowIdByPrimaryKey(schema, table, key.toSysList(), 12);
      }
      else {
        idValue = mQS.findRowIdByConstraint(schema, table, key.getSQLName(), key.toSysList(), 12);
      }
    }
    catch (java.sql.SQLException e) {
      throw new CacheServerException(e, "Failed to find row in table " + schema + "." + table + " with primary key " + key.toString());
    }
    String msg = "EXISTS_FOR_KEY";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);
    return idValue;
  }


  public Object bulkLoad(String schema, String table, Object idList, int concurrency) throws CacheServerException {
    long before = System.currentTimeMillis();
    Object rvl = null;
    try {
      rvl = mQS.bulkLoad(schema, table, idList, concurrency);
    }
    catch (java.sql.SQLException e) {
      throw new CacheServerException(e, "Failed to fetch rows in table " + schema + "." + table);
    }
    String msg = "BULK_LOAD";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);
    return rvl;
  }

  /**
   * Loads the rows of a child table for one parent, using offset and limit to page them. The type
   * value picks which of the three statement methods is called; the serial case takes no limit.
   * Any other type throws CacheException, which is not an SQLException, so it leaves the method
   * without the wrapping below and without profiling.
   */
  public ArrayList getListAsChildTable(String schema, String table, Object parentId, int offset, int limit, int concurrency, int type) throws CacheException {
    long before = System.currentTimeMillis();
    ArrayList rvl = null;
    try {
      switch (type) {
        case TypeModifiers.DATATYPE: // data types
          rvl = mQS.getListOfDatatypesAsChildTable(schema, table, parentId, offset, limit, concurrency);
          break;
        case TypeModifiers.PERSISTENT: // references
          rvl = mQS.getListOfReferencesAsChildTable(schema, table, parentId, offset, limit, concurrency);
          break;
        case TypeModifiers.SERIAL: // serial objects
          rvl = mQS.getListOfSerialsAsChildTable(schema, table, parentId, offset, concurrency);
          break;
        default:
          throw new CacheException("Type not supported: " + type);

      }
    }
    catch (java.sql.SQLException e) {
      throw new CacheServerException(e, "Failed to load child table " + table);
    }
    String msg = "GET_CHILD_TABLE";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);
    return rvl;
  }

  /**
   * Same dispatch as getListAsChildTable, but the results come back as a HashMap, and each call
   * also receives a fixed 12 after the offset.
   */
  public HashMap getArrayAsChildTable(String schema, String table, Object parentId, int offset, int limit, int concurrency, int type) throws CacheException {
    long before = System.currentTimeMillis();
    HashMap rvl = null;
    try {
      switch (type) {
        case TypeModifiers.DATATYPE: // data types
          rvl = mQS.getArrayOfDatatypesAsChildTable(schema, table, parentId, offset, 12, limit, concurrency);
          break;
        case TypeModifiers.PERSISTENT: // references
          rvl = mQS.getArrayOfReferencesAsChildTable(schema, table, parentId, offset, 12, limit, concurrency);
          break;
        case TypeModifiers.SERIAL: // serial objects
          rvl = mQS.getArrayOfSerialsAsChildTable(schema, table, parentId, offset, 12, concurrency);
          break;
        default:
          throw new CacheException("Type not supported: " + type);

      }
    }
    catch (java.sql.SQLException e) {
      throw new CacheServerException(e, "Failed to load child table " + table);
    }
    // Uses the same GET_CHILD_TABLE name as getListAsChildTable, so the profiler and the log do
    // not tell the two apart.
    String msg = "GET_CHILD_TABLE";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);
    return rvl;
  }

  public Object bulkCreate(String schema, String table, int numberOfObjects, Object newObjects, int runQuick) throws CacheServerException {
    long before = System.currentTimeMillis();
    Object list = null;
    Object newList = null;
    try {
      // The server call and the rebuilding of its result share one lock on mQS, so no other
      // synchronized block on mQS can use the statement between them.
      synchronized (mQS) {
        list = mQS.bulkCreate(schema, table, numberOfObjects, newObjects, runQuick);
        // The result is rebuilt with createSysList from its binary data and connection info, and
        // the rebuilt list, not the one the statement gave back, is returned.
        newList = SysListProxy.createSysList(SysListProxy.getBinaryData(list), true, SysListProxy.getConnectionInfo(list));
      }
    }
    catch (java.sql.SQLException e) {
      throw new CacheServerException(e, "Creating of objects failed.");
    }
    String msg = "BULK_CREATE";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);
    return newList;
  }

  public void bulkStore(String schema, String table, Object storeList, int runQuick) throws CacheServerException {
    long before = System.currentTimeMillis();
    Object result = null;
    try {
      result = mQS.bulkStore(schema, table, storeList, runQuick);
    }
    catch (java.sql.SQLException e) {
      throw new CacheServerException(e, "Creating of objects failed");
    }
    String msg = "BULK_STORE";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);
    // Going through the result of bulk store
    int     i = 0;
    Object  listItem;

    // Each item the server returns for a stored object is read until the list reports its end; a
    // negative integer marks that object as failed.
    while (!SysListProxy.atEnd(result)) {
      Integer intItem = null;
      listItem = null;
      Object listItem2 = null;
      i++;
      try {
        // The item is read first as an integer; if that throws, it is rewound and read as a
        // general object instead.
        listItem = SysListProxy.getWrappedItem(result);
        intItem = SysListProxy.getInteger(listItem);

      }
      catch (java.sql.SQLException e) {
        try {
          if (listItem != null) {
            SysListProxy.rewind(listItem);
            listItem2 = SysListProxy.getObject(listItem);
          }
        }
        catch (java.sql.SQLException ee) {}
        // Only an item that can be read neither as an integer nor as a non-null object ends the
        // walk with an error; a non-integer object is accepted and the loop moves on.
        if (listItem2 == null) {
          throw new CacheServerException(e, "Invalid response from BULK STORE request.");
        }
      }

      // Example: if the third item reads as -1, the exception reports object # 3; zero and
      // positive values pass.
      if (intItem != null && intItem.intValue() < 0) {
        throw new CacheServerException("Unidentified error occured storing object # " + i + " in store list");
      }
    }
  }

  /**
   * Works like bulkCreate: one locked call on mQS, and the result is rebuilt into a new list
   * before it is returned.
   */
  public Object bulkSaveByPK(String schema, String table, Object objectList, int runQuick) throws CacheServerException {
    long before = System.currentTimeMillis();
    Object list = null;
    Object newList = null;
    try {
      synchronized (mQS) {
        list = mQS.bulkSaveByPK(schema, table, objectList, runQuick);
        newList = SysListProxy.createSysList(SysListProxy.getBinaryData(list), true, SysListProxy.getConnectionInfo(list));
      }
    }
    catch (java.sql.SQLException e) {
      throw new CacheServerException(e, "Creating of objects failed");
    }
    String msg = "BULK_SAVE_BY_PK";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);
    return newList;

  }

  /**
   * Returns the id the statement produces for the new row.
   */
  public Object create(String schema, String table, int runQuick, Object primaryKey, int numNulls, TableBasedClass classInfo) throws CacheServerException {
    long before = System.currentTimeMillis();
    Object id = null;
    try {
      id = mQS.create(schema, table, runQuick, primaryKey, numNulls);
    }
    catch (java.sql.SQLException e) {
      throw new CacheServerException(e, "Failed to create an object in table " + schema + "." + table);
    }
    String msg = "CREATE";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);
    return id;
  }

  /**
   * Removes the child-table rows that belong to the given parent id.
   */
  public void childTableRowRemove(String schema, String table, Object ParentID, int runQuick) throws CacheServerException {
    long before = System.currentTimeMillis();
    try {
      mQS.removeChildTable(schema, table, ParentID, runQuick);
    }
    catch (java.sql.SQLException e) {
      throw new CacheServerException(e, "Failed to remove objects from table " + schema + "." + table + " where parent id = " + ParentID);
    }
    String msg = "REMOVE_FROM_CHILD_TABLE";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);

  }

  /**
   * Inserts one child-table row under the given parent ID and returns the id the statement
   * produces.
   */
  public Object childTableRowInsert(String schema, String table, int runQuick, Object ID, Object data, int numNulls) throws CacheServerException {
    long before = System.currentTimeMillis();
    Object id = null;
    try {
      id = mQS.childTableRowInsert(schema, table, runQuick, ID, data, numNulls);
    }
    catch (java.sql.SQLException e) {
      throw new CacheServerException(e, "Failed to create an object in table " + schema + "." + table);
    }
    String msg = "INSERT_INTO_CHILD_TABLE";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);

    return id;
  }

  public void store(String schema, String table, Object id, Object value, int numNulls, TableBasedClass classInfo) throws CacheServerException {
    long before = System.currentTimeMillis();
    try {
      mQS.store(schema, table, id, value, numNulls);
    }
    catch (java.sql.SQLException e) {
      throw new CacheServerException(e, "Failed to update an object in table " + schema + "." + table);
    }
    String msg = "STORE";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);
  }

  /**
   * A null stream gives null right away, before any statement is chosen or any timing is taken.
   */
  public Object wrapBinaryStream(InputStream stream, QuickCacheObject source) throws CacheException {
    if (stream == null) {
      return null;
    }
    long before = System.currentTimeMillis();
    Object newStream;

    try {
      QuickStatement qs = getStreamHandler(source);
      // The stream is first wrapped and then registered on the same statement, so both steps go to
      // the one getStreamHandler chose for this source.
      newStream = qs.setStream(qs.wrapBinaryStream(stream));
    }
    catch (SQLException e) {
      throw new CacheException(e, "Failed to wrap binary stream");
    }
    String msg = "SET_BINARY_STREAM";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);
    return newStream;
  }

  public Object wrapCharacterStream(Reader reader, QuickCacheObject source) throws CacheException {
    long before = System.currentTimeMillis();
    Object newReader;

    try {
      QuickStatement qs = getStreamHandler(source);
      newReader = qs.setReader(qs.wrapReader(reader));
    }
    catch (SQLException e) {
      throw new CacheException(e, "Failed to wrap reader");
    }
    String msg = "SET_READER";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);
    return newReader;
  }


  /**
   * Gives mQS when the server is too old for separate stream statements; otherwise gives the
   * statement cached for this source, creating and storing one on the first call.
   */
  private QuickStatement getStreamHandler(QuickCacheObject source) throws SQLException {
    if (!useSeparateStreamQS()) {
      return mQS;
    }
    QuickStatement stm = (QuickStatement) mStreamHandlers.get(source);
    if (stm == null) {
      // The cast holds because the constructor passes a CacheConnection to the superclass.
      stm = ((CacheConnection) mConnection).createQuickStatement();
      mStreamHandlers.put(source, stm);
    }
    return stm;
  }

  /**
   * Closes and forgets the statement made for this source. A source with no entry, such as every
   * source when separate stream statements are off, is a no-op.
   */
  public void clearStreamHandler(QuickCacheObject source) throws CacheException {
    QuickStatement stm = (QuickStatement) mStreamHandlers.get(source);
    if (stm == null) {
      return;
    }
    try {
      stm.close();
    }
    catch (SQLException e) {
      throw new CacheException(e);
    }
    // The entry is removed only after close succeeds; if close throws, the map still holds the
    // statement.
    mStreamHandlers.remove(source);
  }

  public InputStream getBinaryStream(Object id) throws SQLException {
    long before = System.currentTimeMillis();
    // Reads through the shared mQS even when stream wrapping uses separate statements, and
    // SQLException reaches the caller unwrapped.
    InputStream rv = mQS.getBinaryStream(id);
    String msg = "GET_BINARY_STREAM";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);
    return rv;
  }

  public Reader getReader(Object id) throws SQLException {
    long before = System.currentTimeMillis();
    Reader rv = mQS.getReader(id);
    String msg = "GET_READER";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);
    return rv;
  }

  public void remove(String schema, String table, Object sysList, int concurrency) throws CacheServerException {
    long before = System.currentTimeMillis();
    try {
      mQS.remove(schema, table, sysList, concurrency);
    }
    catch (java.sql.SQLException e) {
      throw new CacheServerException(e, "Failed to delete object from table " + schema + '.' + table + " with id: " + sysList);
    }
    String msg = "REMOVE";
    long after = System.currentTimeMillis();
    afterMessage(msg, before, after);
  }

  public Connection getConnection() {
    return mConnection;
  }

  /**
   * Two adapters are equal when their mQS statements are equal; connection and server info are not
   * compared.
   */
  public boolean equals(Object obj) {
    if (obj == null) {
      return false;
    }
    if (!(obj instanceof QuickDBAdapter)) {
      return false;
    }
    QuickDBAdapter adapter = (QuickDBAdapter) obj;
    return mQS.equals(adapter.mQS);
  }

  /**
   * Decides once whether stream operations get their own statements, then returns the cached
   * answer. Majors below 2007 give false and above 2007 give true; for 2007 a minor above 1 gives
   * true, otherwise a build number above 306 does. Example: 2007 with minor 1 and build 307 gives
   * true, while build 306 gives false.
   */
  private boolean useSeparateStreamQS() {
    if (mUseSeparateStreamQS == null) {
      if (mServerInfo.getMajorObjectVersion() < 2007) {
        mUseSeparateStreamQS = new Boolean(false);
      }
      else if (mServerInfo.getMajorObjectVersion() > 2007) {
        mUseSeparateStreamQS = new Boolean(true);
      }
      else if (mServerInfo.getMinorObjectVersion() > 1) {
        mUseSeparateStreamQS = new Boolean(true);
      }
      else if (mServerInfo.getMinorObjectBuildNumber() > 306) {
        mUseSeparateStreamQS = new Boolean(true);
      }
      else {
        mUseSeparateStreamQS = new Boolean(false);
      }
    }
    return mUseSeparateStreamQS.booleanValue();
  }


  /**
   * Runs after every successful operation: the profiler is updated first, then the optional
   * transaction log line is written.
   */
  private void afterMessage(String methodName, long before, long after) {
    updateProfiler(before, after, methodName);
    log(methodName);
  }

  private void log(String methodName) {
    // Nothing is logged unless the Logger turns on transaction-state logging.
    if (!Logger.logTransactionState()) {
      return;
    }
    CacheConnection conn = (CacheConnection) mConnection;
    // Connections with a protocol version below 41 are skipped, and so inTransaction is not
    // queried on them.
    if (conn.getProtocolVersion() < 41) {
      return;
    }
    int logTransactionLevel = 0;
    try {
      // Logs 1 when the connection reports an open transaction and 0 otherwise.
      logTransactionLevel = conn.inTransaction() ? 1 : 0;
    }
    catch (SQLException e) {
      if (Logger.debugOn()) {
        e.printStackTrace(Logger.out);
      }
      // A failed transaction query prints its stack trace only in debug mode and then drops the
      // log line instead of throwing.
      return;
    }
    Logger.out.println("After Message " + methodName + " $tlevel = " + logTransactionLevel);
  }
}
