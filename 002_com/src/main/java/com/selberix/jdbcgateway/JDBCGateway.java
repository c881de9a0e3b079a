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
    private final HashMap<Integer, Object> handles = new HashMap<Integer, Object>();
    private final HashMap<Integer, ResultSet> results = new HashMap<Integer, ResultSet>();
    private final HashMap<Integer, ByteArrayOutputStream> streams =
            new HashMap<Integer, ByteArrayOutputStream>();
    private final ArrayList<Connection> xaConnections = new ArrayList<Connection>();
    private int lastHandle = 0;
    private boolean xaMode = false;
    private String error = null;

    /** One piece of work that may fail. */
    private interface Work {
        Object run() throws Exception;
    }

    /** Runs work after clearing the last failure; on a failure keeps its text and returns failed. */
    private Object run(Work work, Object failed) {
        error = null;
        try {
            return work.run();
        } catch (Exception e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            return failed;
        }
    }

    private int status(Work work) {
        return ((Integer) run(work, Integer.valueOf(-1))).intValue();
    }

    private boolean yes(Work work) {
        return ((Boolean) run(work, Boolean.FALSE)).booleanValue();
    }

    private String text(Work work) {
        return (String) run(work, null);
    }

    private int add(Object o) {
        handles.put(++lastHandle, o);
        return lastHandle;
    }

    private int addResult(ResultSet rs) {
        int id = add(rs);
        results.put(id, rs);
        return id;
    }

    private Object get(int id, Class kind) throws SQLException {
        Object o = handles.get(id);
        if (!kind.isInstance(o))
            throw new SQLException("Invalid handle: " + id);
        return o;
    }

    private Connection con(int id) throws SQLException {
        return (Connection) get(id, Connection.class);
    }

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
        return dt >= 9 && dt <= 11 ? dt + 82 : dt;
    }

    /** Opens a connection; in XA mode it joins the work commitXA and rollbackXA end. */
    private int opened(Connection c, boolean xa) throws SQLException {
        if (xa) {
            c.setAutoCommit(false);
            xaConnections.add(c);
        }
        return add(c);
    }

    private void setResult(int id, ResultSet rs) {
        if (rs == null)
            results.remove(id);
        else
            results.put(id, rs);
    }

    /** The columns of the current result set, else those the statement describes. */
    private ResultSetMetaData md(int id) throws SQLException {
        ResultSet rs = results.get(id);
        ResultSetMetaData md = rs != null ? rs.getMetaData() : stmt(id).getMetaData();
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

    public String getErrorText() {
        return error;
    }

    public boolean wasError() {
        return error != null;
    }

    public int connect(String url, String user, String pwd) {
        return status(() -> opened(DriverManager.getConnection(url, user, pwd), xaMode));
    }

    /** props: "name=value" pairs separated by ';'. */
    public int connectWithPropString(String url, String props) {
        return status(() -> {
            Properties p = new Properties();
            p.load(new StringReader(props.replace(';', '\n')));
            return opened(DriverManager.getConnection(url, p), xaMode);
        });
    }

    /** Opens a connection that takes part in the XA work whatever the mode. */
    public int connectXA(String url, String user) {
        return status(() -> opened(DriverManager.getConnection(url, user, null), true));
    }

    public boolean isXA() {
        return xaMode;
    }

    /** mode 1: connections opened from now on join the XA work; 0: they commit on their own. */
    public int setXAMode(int mode) {
        return status(() -> {
            xaMode = mode != 0;
            return 0;
        });
    }

    public int commitXA() {
        return status(() -> {
            for (Connection c : xaConnections)
                c.commit();
            return 0;
        });
    }

    public int rollbackXA() {
        return status(() -> {
            for (Connection c : xaConnections)
                c.rollback();
            return 0;
        });
    }

    /** Closes a connection with its statements. */
    public int removeConnection(int id) {
        return status(() -> {
            Connection c = con(id);
            for (Iterator<Map.Entry<Integer, Object>> it = handles.entrySet().iterator(); it.hasNext();) {
                Map.Entry<Integer, Object> e = it.next();
                if (e.getValue() instanceof Statement && ((Statement) e.getValue()).getConnection() == c) {
                    results.remove(e.getKey());
                    streams.remove(e.getKey());
                    it.remove();
                }
            }
            handles.remove(id);
            xaConnections.remove(c);
            c.close();
            return 0;
        });
    }

    public int setAutoCommit(int id, boolean autoCommit) {
        return status(() -> {
            con(id).setAutoCommit(autoCommit);
            return 0;
        });
    }

    public int commit(int id) {
        return status(() -> {
            con(id).commit();
            return 0;
        });
    }

    public int rollback(int id) {
        return status(() -> {
            con(id).rollback();
            return 0;
        });
    }

    /** Closes every connection and forgets every handle. */
    public int closeAll() {
        return status(() -> {
            Object[] open = handles.values().toArray();
            handles.clear();
            results.clear();
            streams.clear();
            xaConnections.clear();
            SQLException failed = null;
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
        });
    }

    public int prepareStatement(int id, String sql) {
        return status(() -> add(con(id).prepareStatement(sql)));
    }

    public int prepareCall(int id, String sql) {
        return status(() -> add(con(id).prepareCall(sql)));
    }

    public int execQuery(int id) {
        return status(() -> {
            setResult(id, stmt(id).executeQuery());
            return 0;
        });
    }

    /** Returns the update count. */
    public int execUpdate(int id) {
        return status(() -> stmt(id).executeUpdate());
    }

    /** Returns 1 when the first result is a result set (made current), 0 for an update count. */
    public int execute(int id) {
        return status(() -> {
            PreparedStatement s = stmt(id);
            boolean isResultSet = s.execute();
            setResult(id, isResultSet ? s.getResultSet() : null);
            return isResultSet ? 1 : 0;
        });
    }

    /** The update count of the current result, -1 when it is a result set or there is none. */
    public int getUpdateCount(int id) {
        return status(() -> stmt(id).getUpdateCount());
    }

    /** Makes the statement's result set current: 1, or 0 when the current result is none. */
    public int getResultSet(int id) {
        return status(() -> {
            ResultSet rs = stmt(id).getResultSet();
            setResult(id, rs);
            return rs != null ? 1 : 0;
        });
    }

    /** Moves to the next result: 1 when it is a result set (made current), else 0. */
    public int getMoreResults(int id) {
        return status(() -> {
            PreparedStatement s = stmt(id);
            boolean isResultSet = s.getMoreResults();
            setResult(id, isResultSet ? s.getResultSet() : null);
            return isResultSet ? 1 : 0;
        });
    }

    public int removeStatement(int id) {
        return status(() -> {
            stmt(id).close();
            handles.remove(id);
            results.remove(id);
            streams.remove(id);
            return 0;
        });
    }

    /** Closes the current result set; the handle of a metadata result set goes with it. */
    public int removeResultSet(int id) {
        return status(() -> {
            ResultSet rs = results.remove(id);
            if (rs != null)
                rs.close();
            if (handles.get(id) instanceof ResultSet)
                handles.remove(id);
            return 0;
        });
    }

    /** The current result set of a statement or result handle. */
    public ResultSet getRS(int id) throws SQLException {
        ResultSet rs = results.get(id);
        if (rs == null)
            throw new SQLException("No result set: " + id);
        return rs;
    }

    public boolean next(int id) {
        return yes(() -> getRS(id).next());
    }

    /** next on the current result set of a call. */
    public boolean cnext(int id) {
        return yes(() -> {
            call(id);
            return getRS(id).next();
        });
    }

    public String getString(int id, int col) {
        return text(() -> getRS(id).getString(col));
    }

    /** The value of an out parameter of a call. */
    public String cgetString(int id, int col) {
        return text(() -> call(id).getString(col));
    }

    /** The same as getString. */
    public String stgetString(int id, int col) {
        return getString(id, col);
    }

    /** A TIME column of the current row as "hh:mm:ss". */
    public String stgetTime(int id, int col) {
        return text(() -> {
            Object t = getRS(id).getTime(col);
            return t != null ? t.toString() : null;
        });
    }

    /** A TIMESTAMP column of the current row as "yyyy-mm-dd hh:mm:ss.f". */
    public String stgetTimestamp(int id, int col) {
        return text(() -> {
            Object t = getRS(id).getTimestamp(col);
            return t != null ? t.toString() : null;
        });
    }

    /** A DATE column of the current row as "yyyy-mm-dd". */
    public String stgetDate(int id, int col) {
        return text(() -> {
            Object t = getRS(id).getDate(col);
            return t != null ? t.toString() : null;
        });
    }

    public int setString(int id, int col, String value) {
        return status(() -> {
            stmt(id).setString(col, value);
            return 0;
        });
    }

    /** Sets a parameter from its text, converted to the data type dt; null sets SQL NULL. */
    public int setValue(int id, int col, String value, int dt) {
        return status(() -> {
            if (value == null)
                stmt(id).setNull(col, sqlType(dt));
            else
                stmt(id).setObject(col, value, sqlType(dt));
            return 0;
        });
    }

    public int registerOutParameter(int id, int col, int dt) {
        return status(() -> {
            call(id).registerOutParameter(col, sqlType(dt));
            return 0;
        });
    }

    /** Returns the handle of the result set an out parameter holds. */
    public int getArgResultSet(int id, int col) {
        return status(() -> addResult((ResultSet) call(id).getObject(col)));
    }

    public int getTables(int id, String catalog, String schemaPattern, String tablePattern,
            String[] types) {
        return status(() -> addResult(
                con(id).getMetaData().getTables(catalog, schemaPattern, tablePattern, types)));
    }

    public int getColumns(int id, String catalog, String schemaPattern, String tablePattern,
            String columnPattern) {
        return status(() -> addResult(
                con(id).getMetaData().getColumns(catalog, schemaPattern, tablePattern, columnPattern)));
    }

    public int getPrimaryKeys(int id, String catalog, String schema, String table) {
        return status(() -> addResult(con(id).getMetaData().getPrimaryKeys(catalog, schema, table)));
    }

    public int getProcedureColumns(int id, String catalog, String schemaPattern, String procPattern,
            String colPattern) {
        return status(() -> addResult(
                con(id).getMetaData().getProcedureColumns(catalog, schemaPattern, procPattern, colPattern)));
    }

    public int getProcedures(int id, String catalog, String schemaPattern, String procPattern) {
        return status(() -> addResult(
                con(id).getMetaData().getProcedures(catalog, schemaPattern, procPattern)));
    }

    /** The number of columns the prepared statement describes, before it runs (0 for none). */
    public int columnCount(int id) {
        return status(() -> {
            ResultSetMetaData md = stmt(id).getMetaData();
            return md != null ? md.getColumnCount() : 0;
        });
    }

    /** The number of columns of the current result set. */
    public int getColumnCount(int id) {
        return status(() -> getRS(id).getMetaData().getColumnCount());
    }

    public int getColumnType(int id, int col) {
        return status(() -> md(id).getColumnType(col));
    }

    public int getPrecision(int id, int col) {
        return status(() -> md(id).getPrecision(col));
    }

    public int getScale(int id, int col) {
        return status(() -> md(id).getScale(col));
    }

    /** The column's label: its AS name, else its name. */
    public String getColumnName(int id, int col) {
        return text(() -> md(id).getColumnLabel(col));
    }

    /** The type name of a column the prepared statement describes. */
    public String columnTypeName(int id, int col) {
        return text(() -> stmt(id).getMetaData().getColumnTypeName(col));
    }

    /** The type name of a column of the current result set. */
    public String getColumnTypeName(int id, int col) {
        return text(() -> getRS(id).getMetaData().getColumnTypeName(col));
    }

    public int isCurrency(int id, int col) {
        return status(() -> md(id).isCurrency(col) ? 1 : 0);
    }

    /** 0 no nulls, 1 nullable, 2 unknown. */
    public int isNullable(int id, int col) {
        return status(() -> md(id).isNullable(col));
    }

    public int getColumnDisplaySize(int id, int col) {
        return status(() -> md(id).getColumnDisplaySize(col));
    }

    public int isAutoIncrement(int id, int col) {
        return status(() -> md(id).isAutoIncrement(col) ? 1 : 0);
    }

    public int isCaseSensitive(int id, int col) {
        return status(() -> md(id).isCaseSensitive(col) ? 1 : 0);
    }

    public int isReadOnly(int id, int col) {
        return status(() -> md(id).isReadOnly(col) ? 1 : 0);
    }

    public String getDatabaseProductName(int id) {
        return text(() -> con(id).getMetaData().getDatabaseProductName());
    }

    public int cgetBLOB(int id, int col) {
        return status(() -> add(call(id).getBlob(col)));
    }

    public int cgetCLOB(int id, int col) {
        return status(() -> add(call(id).getClob(col)));
    }

    public int getBLOB(int id, int col) {
        return status(() -> add(getRS(id).getBlob(col)));
    }

    public int getCLOB(int id, int col) {
        return status(() -> add(getRS(id).getClob(col)));
    }

    /** Up to len bytes of the LOB addr from pos on; fewer at its end. */
    public byte[] cgetBLOBBytes(int id, int addr, int pos, int len) {
        return getBLOBBytes(id, addr, pos, len);
    }

    public byte[] getBLOBBytes(int id, int addr, int pos, int len) {
        return (byte[]) run(() -> {
            Blob b = blob(addr);
            return b.getBytes(pos, (int) Math.max(0, Math.min(len, b.length() - pos + 1)));
        }, null);
    }

    /** Up to len characters of the LOB addr from pos on; fewer at its end. */
    public String cgetCLOBSubstr(int id, int addr, int pos, int len) {
        return getCLOBSubstr(id, addr, pos, len);
    }

    public String getCLOBSubstr(int id, int addr, int pos, int len) {
        return text(() -> {
            Clob c = clob(addr);
            return c.getSubString(pos, (int) Math.max(0, Math.min(len, c.length() - pos + 1)));
        });
    }

    /** Frees the LOB addr. */
    public int removeLOB(int id, int addr) {
        return status(() -> {
            Object lob = handles.get(addr);
            if (lob instanceof Blob)
                ((Blob) lob).free();
            else
                clob(addr).free();
            handles.remove(addr);
            return 0;
        });
    }

    /** Starts an empty stream container for the statement. */
    public int initStrCont(int id) {
        return status(() -> {
            stmt(id);
            streams.put(id, new ByteArrayOutputStream());
            return 0;
        });
    }

    public int rmStrCont(int id) {
        return status(() -> {
            container(id);
            streams.remove(id);
            return 0;
        });
    }

    public int addBytes(int id, byte[] bytes) {
        return status(() -> {
            container(id).write(bytes);
            return 0;
        });
    }

    public int addString(int id, String s) {
        return status(() -> {
            container(id).write(s.getBytes(StandardCharsets.UTF_8));
            return 0;
        });
    }

    /** Sets parameter col to the bytes of the statement's stream container. */
    public int setBinaryStream(int id, int col) {
        return status(() -> {
            byte[] bytes = container(id).toByteArray();
            stmt(id).setBinaryStream(col, new ByteArrayInputStream(bytes), bytes.length);
            return 0;
        });
    }

    /** Sets parameter col to the text of the statement's stream container. */
    public int setCharacterStream(int id, int col) {
        return status(() -> {
            String s = new String(container(id).toByteArray(), StandardCharsets.UTF_8);
            stmt(id).setCharacterStream(col, new StringReader(s), s.length());
            return 0;
        });
    }
}
