package com.selberix.jdbcgateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * The SQL gateway's work on JDBC databases, for the server's YM messages (see
 * com.selberix.gateway.JDBCGateway). Everything opened is kept under an int handle:
 * connect, connectWithPropString and connectXA return a connection handle; prepareStatement
 * and prepareCall take a connection handle and return a statement handle; getTables,
 * getColumns, getPrimaryKeys, getProcedures and getProcedureColumns take a connection handle
 * and return the handle of their result set, which is read like a statement's; getArgResultSet
 * returns the handle of a result set held by an out parameter; cgetBLOB/cgetCLOB (out
 * parameters) and getBLOB/getCLOB (columns of the current row) return a LOB handle, the "addr"
 * of the *Bytes and *Substr calls and the second argument of removeLOB.
 * A statement's current result set is the one execQuery or execute opened, or the one
 * getResultSet or getMoreResults moved to. Columns, parameters and LOB positions count from 1.
 * Int results are a handle, a count, 1/0 for yes/no, or 0 for done; -1 is a failure, whose text
 * getErrorText returns. Every call but wasError and getErrorText clears the last failure, so
 * wasError tells whether the last call failed. Data types (dt) are java.sql.Types codes; the
 * ODBC codes 9, 10, 11 stand for DATE, TIME, TIMESTAMP. A stream container (initStrCont) of a
 * statement collects bytes and strings (as UTF-8) for setBinaryStream/setCharacterStream.
 */
public class JDBCGateway {
    /**
     * Every open object by handle: connections, statements, metadata result sets and LOBs. Handles
     * count up from 1 and are never reused, so -1 never names an object.
     */
    private final HashMap<Integer, Object> handles = new HashMap<Integer, Object>();
    /**
     * The current result set, keyed by a statement's handle or by a result set's own handle. A
     * missing entry means none is current.
     */
    private final HashMap<Integer, ResultSet> results = new HashMap<Integer, ResultSet>();
    /**
     * At most one stream container per statement, keyed by the statement's handle.
     */
    private final HashMap<Integer, ByteArrayOutputStream> streams =
            new HashMap<Integer, ByteArrayOutputStream>();
    /**
     * The connections commitXA and rollbackXA act on; all run with auto-commit off.
     */
    private final ArrayList<Connection> xaConnections = new ArrayList<Connection>();
    private int lastHandle = 0;
    private boolean xaMode = false;
    /**
     * Text of the last failure; null when the last call succeeded.
     */
    private String error = null;

    /** Keeps the text of a failure as the last failure. */
    private void failed(Exception e) {
        // An exception without a message still leaves text (its class name), so wasError stays
        // true after any failure.
        error = e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private int add(Object o) {
        // The pre-increment makes the first handle 1, so 0 and -1 are never handed out.
        handles.put(++lastHandle, o);
        return lastHandle;
    }

    private int addResult(ResultSet rs) {
        // A result set is its own current result, so next, getString and removeResultSet take its
        // handle just as they take a statement's.
        int id = add(rs);
        results.put(id, rs);
        return id;
    }

    /**
     * A missing handle gives null, which fails isInstance too. Unknown, removed and wrongly typed
     * handles all give "Invalid handle".
     */
    private Object get(int id, Class kind) throws SQLException {
        Object o = handles.get(id);
        if (!kind.isInstance(o))
            throw new SQLException("Invalid handle: " + id);
        return o;
    }

    private Connection con(int id) throws SQLException {
        return (Connection) get(id, Connection.class);
    }

    /**
     * A CallableStatement is a PreparedStatement, so call handles pass here too. Only call()
     * refuses plain statements.
     */
    private PreparedStatement stmt(int id) throws SQLException {
        return (PreparedStatement) get(id, PreparedStatement.class);
    }

    private CallableStatement call(int id) throws SQLException {
        return (CallableStatement) get(id, CallableStatement.class);
    }

    private ByteArrayOutputStream container(int id) throws SQLException {
        ByteArrayOutputStream out = streams.get(id);
        if (out == null)
            throw new SQLException("No stream container: " + id);
        return out;
    }

    private static int sqlType(int dt) {
        // Maps the ODBC codes to java.sql.Types: 9, 10 and 11 become 91 (DATE), 92 (TIME) and 93
        // (TIMESTAMP). Every other code passes through unchanged.
        return dt >= 9 && dt <= 11 ? dt + 82 : dt;
    }

    /** Opens a connection; in XA mode it joins the work commitXA and rollbackXA end. */
    private int opened(Connection c, boolean xa) throws SQLException {
        if (xa) {
            // Auto-commit goes off before the connection is listed, so its work waits for commitXA
            // or rollbackXA.
            c.setAutoCommit(false);
            xaConnections.add(c);
        }
        return add(c);
    }

    private void setResult(int id, ResultSet rs) {
        // An update count removes the entry, so later reads fail with "No result set" instead of
        // reading an earlier result set.
        if (rs == null)
            results.remove(id);
        else
            results.put(id, rs);
    }

    /** The columns of the current result set, else those the statement describes. */
    private ResultSetMetaData md(int id) throws SQLException {
        ResultSet rs = results.get(id);
        // The current result set is preferred. Only a statement with no current result set reaches
        // stmt(), and a result handle with none fails there.
        ResultSetMetaData md = rs != null ? rs.getMetaData() : stmt(id).getMetaData();
        // A driver may be unable to describe a statement before it runs and return null; that
        // becomes a failure here.
        if (md == null)
            throw new SQLException("No result columns: " + id);
        return md;
    }

    private Blob blob(int addr) throws SQLException {
        return (Blob) get(addr, Blob.class);
    }

    private Clob clob(int addr) throws SQLException {
        return (Clob) get(addr, Clob.class);
    }

    /**
     * Neither this nor wasError clears the last failure, so both can be asked after any other
     * call.
     */
    public String getErrorText() {
        return error;
    }

    public boolean wasError() {
        return error != null;
    }

    public int connect(String url, String user, String pwd) {
        error = null;
        try {
            return opened(DriverManager.getConnection(url, user, pwd), xaMode);
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** props: "name=value" pairs separated by ';'. */
    public int connectWithPropString(String url, String props) {
        error = null;
        try {
            Properties p = new Properties();
            // Properties.load reads one pair per line, so each ';' becomes a line break:
            // "user=a;password=b" gives two properties. A value cannot contain ';', and Properties
            // syntax (':' as separator, '#' comments, backslash escapes) still applies.
            p.load(new StringReader(props.replace(';', '\n')));
            return opened(DriverManager.getConnection(url, p), xaMode);
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** Opens a connection that takes part in the XA work whatever the mode. */
    public int connectXA(String url, String user) {
        error = null;
        try {
            // Passes the user with a null password.
            return opened(DriverManager.getConnection(url, user, null), true);
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public boolean isXA() {
        return xaMode;
    }

    /** mode 1: connections opened from now on join the XA work; 0: they commit on their own. */
    public int setXAMode(int mode) {
        error = null;
        // Only connections opened later follow the new mode; open ones keep theirs.
        xaMode = mode != 0;
        return 0;
    }

    public int commitXA() {
        error = null;
        try {
            // Commits in opening order. The first failing commit ends the loop: connections before
            // it stay committed, those after it are not committed.
            for (Connection c : xaConnections)
                c.commit();
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int rollbackXA() {
        error = null;
        try {
            // As in commitXA, the first failing rollback ends the loop and leaves the later
            // connections untouched.
            for (Connection c : xaConnections)
                c.rollback();
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** Closes a connection with its statements. */
    public int removeConnection(int id) {
        error = null;
        try {
            Connection c = con(id);
            // Finds statements by their connection and drops their current result set and stream
            // container with them. Removal goes through the iterator so the map can shrink during
            // the walk.
            for (Iterator<Map.Entry<Integer, Object>> it = handles.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Integer, Object> e = it.next();
                if (e.getValue() instanceof Statement && ((Statement) e.getValue()).getConnection() == c) {
                    results.remove(e.getKey());
                    streams.remove(e.getKey());
                    it.remove();
                }
            }
            // The handles are forgotten before close() runs, so they are gone even when close
            // fails.
            handles.remove(id);
            xaConnections.remove(c);
            c.close();
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int setAutoCommit(int id, boolean autoCommit) {
        error = null;
        try {
            con(id).setAutoCommit(autoCommit);
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int commit(int id) {
        error = null;
        try {
            con(id).commit();
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int rollback(int id) {
        error = null;
        try {
            con(id).rollback();
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** Closes every connection and forgets every handle. */
    public int closeAll() {
        error = null;
        try {
            // All maps are emptied before anything is closed, so a failing close leaves no stale
            // handle. lastHandle keeps counting, so a handle kept from before never matches a new
            // object.
            Object[] open = handles.values().toArray();
            handles.clear();
            results.clear();
            streams.clear();
            xaConnections.clear();
            SQLException failed = null;
            // Every connection is tried even after one fails; only the last failure is reported.
            // Only connections are closed directly.
            for (int i = 0; i < open.length; i++) {
                try {
                    if (open[i] instanceof Connection)
                        ((Connection) open[i]).close();
                } catch (SQLException e) {
                    failed = e;
                }
            }
            if (failed != null)
                throw failed;
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int prepareStatement(int id, String sql) {
        error = null;
        try {
            return add(con(id).prepareStatement(sql));
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int prepareCall(int id, String sql) {
        error = null;
        try {
            return add(con(id).prepareCall(sql));
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int execQuery(int id) {
        error = null;
        try {
            setResult(id, stmt(id).executeQuery());
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** Returns the update count. */
    public int execUpdate(int id) {
        error = null;
        try {
            // A failure also returns -1; wasError tells it apart from a count.
            return stmt(id).executeUpdate();
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** Returns 1 when the first result is a result set (made current), 0 for an update count. */
    public int execute(int id) {
        error = null;
        try {
            PreparedStatement s = stmt(id);
            boolean isResultSet = s.execute();
            // An update count leaves no current result set, so next and getString fail until
            // getResultSet or getMoreResults finds one.
            setResult(id, isResultSet ? s.getResultSet() : null);
            return isResultSet ? 1 : 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** The update count of the current result, -1 when it is a result set or there is none. */
    public int getUpdateCount(int id) {
        error = null;
        try {
            // -1 here means a result set, no more results, or a failure; wasError tells the
            // failure apart.
            return stmt(id).getUpdateCount();
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** Makes the statement's result set current: 1, or 0 when the current result is none. */
    public int getResultSet(int id) {
        error = null;
        try {
            ResultSet rs = stmt(id).getResultSet();
            setResult(id, rs);
            return rs != null ? 1 : 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** Moves to the next result: 1 when it is a result set (made current), else 0. */
    public int getMoreResults(int id) {
        error = null;
        try {
            PreparedStatement s = stmt(id);
            // Under JDBC this implicitly closes the current result set obtained from the
            // statement.
            boolean isResultSet = s.getMoreResults();
            setResult(id, isResultSet ? s.getResultSet() : null);
            return isResultSet ? 1 : 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int removeStatement(int id) {
        error = null;
        try {
            // The handle goes only after close succeeds; a failing close keeps it, with its result
            // set and container.
            stmt(id).close();
            handles.remove(id);
            results.remove(id);
            streams.remove(id);
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** Closes the current result set; the handle of a metadata result set goes with it. */
    public int removeResultSet(int id) {
        error = null;
        try {
            // For a statement handle only its current result set goes; the statement stays open
            // and usable.
            ResultSet rs = results.remove(id);
            if (rs != null)
                rs.close();
            // Only a metadata or out-parameter result set is its own entry in handles; a
            // statement's handle is kept.
            if (handles.get(id) instanceof ResultSet)
                handles.remove(id);
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** The current result set of a statement or result handle. */
    public ResultSet getRS(int id) throws SQLException {
        // The kind of handle is not checked, only whether a result set is current for it.
        ResultSet rs = results.get(id);
        if (rs == null)
            throw new SQLException("No result set: " + id);
        return rs;
    }

    public boolean next(int id) {
        error = null;
        try {
            return getRS(id).next();
        } catch (Exception e) {
            failed(e);
            return false;
        }
    }

    /** next on the current result set of a call. */
    public boolean cnext(int id) {
        error = null;
        try {
            // Checks only that id is a call; the rows come from its current result set.
            call(id);
            return getRS(id).next();
        } catch (Exception e) {
            failed(e);
            return false;
        }
    }

    public String getString(int id, int col) {
        error = null;
        try {
            return getRS(id).getString(col);
        } catch (Exception e) {
            failed(e);
            return null;
        }
    }

    /** The value of an out parameter of a call. */
    public String cgetString(int id, int col) {
        error = null;
        try {
            // col is the parameter index of the out parameter, counting from 1.
            return call(id).getString(col);
        } catch (Exception e) {
            failed(e);
            return null;
        }
    }

    /** The same as getString. */
    public String stgetString(int id, int col) {
        return getString(id, col);
    }

    /** A TIME column of the current row as "hh:mm:ss". */
    public String stgetTime(int id, int col) {
        error = null;
        try {
            Object t = getRS(id).getTime(col);
            return t != null ? t.toString() : null;
        } catch (Exception e) {
            failed(e);
            return null;
        }
    }

    /** A TIMESTAMP column of the current row as "yyyy-mm-dd hh:mm:ss.f". */
    public String stgetTimestamp(int id, int col) {
        error = null;
        try {
            Object t = getRS(id).getTimestamp(col);
            return t != null ? t.toString() : null;
        } catch (Exception e) {
            failed(e);
            return null;
        }
    }

    /** A DATE column of the current row as "yyyy-mm-dd". */
    public String stgetDate(int id, int col) {
        error = null;
        try {
            Object t = getRS(id).getDate(col);
            return t != null ? t.toString() : null;
        } catch (Exception e) {
            failed(e);
            return null;
        }
    }

    public int setString(int id, int col, String value) {
        error = null;
        try {
            stmt(id).setString(col, value);
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** Sets a parameter from its text, converted to the data type dt; null sets SQL NULL. */
    public int setValue(int id, int col, String value, int dt) {
        error = null;
        try {
            // SQL NULL needs a type too, so dt is mapped here as well.
            if (value == null)
                stmt(id).setNull(col, sqlType(dt));
            else
                stmt(id).setObject(col, value, sqlType(dt));
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int registerOutParameter(int id, int col, int dt) {
        error = null;
        try {
            call(id).registerOutParameter(col, sqlType(dt));
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** Returns the handle of the result set an out parameter holds. */
    public int getArgResultSet(int id, int col) {
        error = null;
        try {
            // The out parameter must hold a ResultSet; any other object fails the cast and is
            // reported as a failure.
            return addResult((ResultSet) call(id).getObject(col));
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int getTables(int id, String catalog, String schemaPattern, String tablePattern,
            String[] types) {
        error = null;
        try {
            // The metadata result set gets its own handle and stays open until removeResultSet.
            return addResult(
                    con(id).getMetaData().getTables(catalog, schemaPattern, tablePattern, types));
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int getColumns(int id, String catalog, String schemaPattern, String tablePattern,
            String columnPattern) {
        error = null;
        try {
            return addResult(
                    con(id).getMetaData().getColumns(catalog, schemaPattern, tablePattern, columnPattern));
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int getPrimaryKeys(int id, String catalog, String schema, String table) {
        error = null;
        try {
            return addResult(con(id).getMetaData().getPrimaryKeys(catalog, schema, table));
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int getProcedureColumns(int id, String catalog, String schemaPattern, String procPattern,
            String colPattern) {
        error = null;
        try {
            return addResult(
                    con(id).getMetaData().getProcedureColumns(catalog, schemaPattern, procPattern, colPattern));
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int getProcedures(int id, String catalog, String schemaPattern, String procPattern) {
        error = null;
        try {
            return addResult(
                    con(id).getMetaData().getProcedures(catalog, schemaPattern, procPattern));
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** The number of columns the prepared statement describes, before it runs (0 for none). */
    public int columnCount(int id) {
        error = null;
        try {
            ResultSetMetaData md = stmt(id).getMetaData();
            // Null metadata (the driver cannot describe the statement before it runs) counts as 0
            // columns, not as a failure.
            return md != null ? md.getColumnCount() : 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** The number of columns of the current result set. */
    public int getColumnCount(int id) {
        error = null;
        try {
            // Unlike columnCount, this needs a current result set.
            return getRS(id).getMetaData().getColumnCount();
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int getColumnType(int id, int col) {
        error = null;
        try {
            return md(id).getColumnType(col);
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int getPrecision(int id, int col) {
        error = null;
        try {
            return md(id).getPrecision(col);
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int getScale(int id, int col) {
        error = null;
        try {
            return md(id).getScale(col);
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** The column's label: its AS name, else its name. */
    public String getColumnName(int id, int col) {
        error = null;
        try {
            return md(id).getColumnLabel(col);
        } catch (Exception e) {
            failed(e);
            return null;
        }
    }

    /** The type name of a column the prepared statement describes. */
    public String columnTypeName(int id, int col) {
        error = null;
        try {
            // Reads the statement's description even when a result set is current.
            return stmt(id).getMetaData().getColumnTypeName(col);
        } catch (Exception e) {
            failed(e);
            return null;
        }
    }

    /** The type name of a column of the current result set. */
    public String getColumnTypeName(int id, int col) {
        error = null;
        try {
            return getRS(id).getMetaData().getColumnTypeName(col);
        } catch (Exception e) {
            failed(e);
            return null;
        }
    }

    public int isCurrency(int id, int col) {
        error = null;
        try {
            return md(id).isCurrency(col) ? 1 : 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** 0 no nulls, 1 nullable, 2 unknown. */
    public int isNullable(int id, int col) {
        error = null;
        try {
            // The values are ResultSetMetaData.columnNoNulls, columnNullable and
            // columnNullableUnknown.
            return md(id).isNullable(col);
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int getColumnDisplaySize(int id, int col) {
        error = null;
        try {
            return md(id).getColumnDisplaySize(col);
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int isAutoIncrement(int id, int col) {
        error = null;
        try {
            return md(id).isAutoIncrement(col) ? 1 : 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int isCaseSensitive(int id, int col) {
        error = null;
        try {
            return md(id).isCaseSensitive(col) ? 1 : 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int isReadOnly(int id, int col) {
        error = null;
        try {
            return md(id).isReadOnly(col) ? 1 : 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public String getDatabaseProductName(int id) {
        error = null;
        try {
            return con(id).getMetaData().getDatabaseProductName();
        } catch (Exception e) {
            failed(e);
            return null;
        }
    }

    public int cgetBLOB(int id, int col) {
        error = null;
        try {
            // The LOB gets a handle of its own that outlives the row and the call; removeLOB frees
            // it.
            return add(call(id).getBlob(col));
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int cgetCLOB(int id, int col) {
        error = null;
        try {
            return add(call(id).getClob(col));
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int getBLOB(int id, int col) {
        error = null;
        try {
            return add(getRS(id).getBlob(col));
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int getCLOB(int id, int col) {
        error = null;
        try {
            return add(getRS(id).getClob(col));
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** Up to len bytes of the LOB addr from pos on; fewer at its end. */
    public byte[] cgetBLOBBytes(int id, int addr, int pos, int len) {
        // id is not used; only the LOB handle counts.
        return getBLOBBytes(id, addr, pos, len);
    }

    public byte[] getBLOBBytes(int id, int addr, int pos, int len) {
        error = null;
        try {
            Blob b = blob(addr);
            // The count is clamped to what is left from pos: with length 10, pos 8 and len 5,
            // bytes 8 to 10 are read, 3 in all. A pos past the end asks for 0.
            return b.getBytes(pos, (int) Math.max(0, Math.min(len, b.length() - pos + 1)));
        } catch (Exception e) {
            failed(e);
            return null;
        }
    }

    /** Up to len characters of the LOB addr from pos on; fewer at its end. */
    public String cgetCLOBSubstr(int id, int addr, int pos, int len) {
        return getCLOBSubstr(id, addr, pos, len);
    }

    public String getCLOBSubstr(int id, int addr, int pos, int len) {
        error = null;
        try {
            Clob c = clob(addr);
            // Clamped the same way as getBLOBBytes, in characters.
            return c.getSubString(pos, (int) Math.max(0, Math.min(len, c.length() - pos + 1)));
        } catch (Exception e) {
            failed(e);
            return null;
        }
    }

    /** Frees the LOB addr. */
    public int removeLOB(int id, int addr) {
        error = null;
        try {
            Object lob = handles.get(addr);
            // A Blob is freed directly; anything else must be a Clob. A handle that is not a LOB
            // fails and is kept.
            if (lob instanceof Blob)
                ((Blob) lob).free();
            else
                clob(addr).free();
            // The handle goes only after free succeeds.
            handles.remove(addr);
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** Starts an empty stream container for the statement. */
    public int initStrCont(int id) {
        error = null;
        try {
            // Only checks that id is a statement.
            stmt(id);
            // Replaces any existing container and drops what it had collected.
            streams.put(id, new ByteArrayOutputStream());
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int rmStrCont(int id) {
        error = null;
        try {
            // An unknown container is reported as a failure, not ignored.
            container(id);
            streams.remove(id);
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int addBytes(int id, byte[] bytes) {
        error = null;
        try {
            container(id).write(bytes);
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    public int addString(int id, String s) {
        error = null;
        try {
            // Strings are stored as UTF-8 so setCharacterStream can decode them; bytes from
            // addBytes are decoded the same way.
            container(id).write(s.getBytes(StandardCharsets.UTF_8));
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** Sets parameter col to the bytes of the statement's stream container. */
    public int setBinaryStream(int id, int col) {
        error = null;
        try {
            // The container is copied and kept, so later adds extend it and a second set sends
            // everything collected so far.
            byte[] bytes = container(id).toByteArray();
            stmt(id).setBinaryStream(col, new ByteArrayInputStream(bytes), bytes.length);
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }

    /** Sets parameter col to the text of the statement's stream container. */
    public int setCharacterStream(int id, int col) {
        error = null;
        try {
            String s = new String(container(id).toByteArray(), StandardCharsets.UTF_8);
            // The length counts chars after decoding, not bytes: "é" is 2 bytes but 1 char.
            stmt(id).setCharacterStream(col, new StringReader(s), s.length());
            return 0;
        } catch (Exception e) {
            failed(e);
            return -1;
        }
    }
}
