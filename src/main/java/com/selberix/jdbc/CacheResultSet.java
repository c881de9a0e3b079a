package com.selberix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * Forward-only, read-only result set. The rows follow the execute reply in the statement's input
 * list, columns.size() items a row; when they are used up and the server has more, the next block
 * is fetched. Long columns hold a handle to a server stream.
 */
public class CacheResultSet implements ResultSet {

    CacheStatement statement;
    int currentRow = 0;             /* 0 before the first row */
    int currentColumn = 1;          /* column of the next item in the current row */
    boolean isAfterLast = false;
    boolean closed = false;
    private String name;            /* name of a result set kept by the server */
    private boolean lastWasNull = false;
    private int fetchSize;

    CacheResultSet(CacheStatement statement) throws SQLException {
        this.statement = statement;
        this.fetchSize = statement.fetchSize;
    }

    CacheResultSet(CacheStatement statement, String name) throws SQLException {
        this(statement);
        this.name = name;
    }

    SysList wire() {
        return statement.input.wire;
    }

    int columnCount() {
        return (statement.columns == null) ? 0 : statement.columns.size();
    }

    void checkOpen() throws SQLException {
        if (closed)
            throw new SQLException("ResultSet is closed", "S1000");
    }

    static SQLException notSupported() {
        return new SQLException("Not supported", "IM001");
    }

    SQLException readOnly() {
        return new SQLException("ResultSet is read-only", "S1000");
    }

    SQLException notScrollable() {
        return new SQLException("Operation not allowed on a forward-only ResultSet", "24000", 24000);
    }

    public synchronized boolean next() throws SQLException {
        checkOpen();
        if (isAfterLast)
            return false;
        int columns = columnCount();
        if (columns == 0) {
            isAfterLast = true;
            return false;
        }
        SysList wire = wire();
        if (currentRow > 0)
            currentColumn = wire.advance(currentColumn, columns + 1);
        if (wire.atEnd()) {
            if (!statement.fetchDone)
                fetch();
            if (wire.atEnd()) {
                isAfterLast = true;
                release();
                return false;
            }
        }
        wire.saveCurrentRowPosition();
        currentColumn = 1;
        currentRow++;
        return true;
    }

    /**
     * Asks the server for the next block of rows: FD for a query, SF for a stored procedure's
     * result, MD for one of several result sets. Status 100 means the block is the last.
     */
    private void fetch() throws SQLException {
        byte[] type = CacheConnection.FETCH_DATA;
        if (statement.multipleResultSets)
            type = CacheConnection.MULTIPLE_RESULT_SETS_FETCH_DATA;
        else if (statement.statementType == CacheStatement.DIRECT_CALL_QUERY || statement.statementType == CacheStatement.PREPARED_CALL_QUERY)
            type = CacheConnection.STORED_PROCEDURE_FETCH_DATA;
        synchronized (statement.connection.messageCount) {
            statement.output.wire.writeHeader(statement.serverCursorNumber, type);
            statement.output.wire.set(fetchSize);
            statement.output.send(statement.connection.messageCount.getCount());
            if (statement.input.readHeader(statement.serverCursorNumber, 0, CacheConnection.ALLOW_ERROR_100) == 100)
                statement.fetchDone = true;
        }
    }

    /* the cursor is free again once all rows are read, unless stream handles still need it */
    private void release() throws SQLException {
        if (statement.fetchDone && !statement.containsStreamFields() && !statement.connection.isClosed())
            statement.connection.markAsNotBeingExecuted(statement.serverCursorNumber, statement);
    }

    /**
     * Tells the server to drop rows not read yet (CC, no reply) and frees the cursor.
     */
    public synchronized void close() throws SQLException {
        if (closed)
            return;
        closed = true;
        if (statement.connection.isClosed())
            return;
        if (!statement.fetchDone && name == null && columnCount() > 0) {
            synchronized (statement.connection.messageCount) {
                statement.output.wire.writeHeader(statement.serverCursorNumber, CacheConnection.CLOSE_CURSOR);
                statement.output.send(statement.connection.messageCount.getCount());
            }
            statement.fetchDone = true;
        }
        statement.connection.markAsNotBeingExecuted(statement.serverCursorNumber, statement);
    }

    public boolean isClosed() throws SQLException {
        return closed;
    }

    /**
     * The items of the current row as a list of their own.
     */
    public synchronized Object getWire() throws SQLException {
        checkOpen();
        SysList wire = wire();
        wire.restoreRowPosition();
        currentColumn = columnCount() + 1;
        return wire.getSubList(columnCount());
    }

    /**
     * Moves the list to the item of the given column of the current row.
     */
    SysList position(int column) throws SQLException {
        checkOpen();
        if (currentRow == 0 || isAfterLast)
            throw new SQLException("Invalid cursor state", "24000", 24000);
        if (column < 1 || column > columnCount())
            throw new SQLException("Invalid column number: " + column, "S1002", 463);
        SysList wire = wire();
        if (column < currentColumn) {
            wire.restoreRowPosition();
            currentColumn = 1;
        }
        currentColumn = wire.advance(currentColumn, column);
        currentColumn++;
        return wire;
    }

    /* remembers whether the value just read was NULL */
    private <T> T nulled(T value) {
        lastWasNull = (value == null) || wire().isNull;
        return lastWasNull ? null : value;
    }

    public boolean wasNull() throws SQLException {
        return lastWasNull;
    }

    int columnType(int column) {
        return statement.getColumnType(column);
    }

    static boolean isLong(int type) {
        return type == Types.LONGVARCHAR || type == Types.LONGVARBINARY;
    }

    /* the handle of a long column's stream, null when NULL */
    private String handle(int column) throws SQLException {
        return nulled(position(column).getString());
    }

    public String getString(int column) throws SQLException {
        int type = columnType(column);
        if (isLong(type)) {
            Reader r = getCharacterStream(column);
            if (r == null)
                return null;
            return (r instanceof CacheReader) ? ((CacheReader) r).toUnicodeString() : readAll(r);
        }
        String s = nulled(position(column).getString());
        int max = wire().getMaxFieldSize();
        return (s != null && max > 0 && s.length() > max && isCut(type)) ? s.substring(0, max) : s;
    }

    /* character and binary values are cut to the statement's maximum field size */
    static boolean isCut(int type) {
        return type == Types.CHAR || type == Types.VARCHAR || type == Types.NCHAR || type == Types.NVARCHAR
                || type == Types.BINARY || type == Types.VARBINARY;
    }

    private static String readAll(Reader r) throws SQLException {
        try {
            StringBuffer sb = new StringBuffer();
            char[] buf = new char[4096];
            for (int n; (n = r.read(buf)) > 0; )
                sb.append(buf, 0, n);
            return sb.toString();
        } catch (java.io.IOException e) {
            throw new SQLException("Error reading stream: " + e.getMessage(), "S1000");
        }
    }

    public boolean getBoolean(int column) throws SQLException {
        boolean v = position(column).getBoolean();
        lastWasNull = wire().isNull;
        return v;
    }

    public byte getByte(int column) throws SQLException {
        byte v = position(column).getOneByte();
        lastWasNull = wire().isNull;
        return v;
    }

    public short getShort(int column) throws SQLException {
        short v = position(column).getShort();
        lastWasNull = wire().isNull;
        return v;
    }

    public int getInt(int column) throws SQLException {
        int v = position(column).getInt();
        lastWasNull = wire().isNull;
        return v;
    }

    public long getLong(int column) throws SQLException {
        long v = position(column).getLong();
        lastWasNull = wire().isNull;
        return v;
    }

    public float getFloat(int column) throws SQLException {
        return (float) getDouble(column);
    }

    public double getDouble(int column) throws SQLException {
        double v = position(column).getDouble();
        lastWasNull = wire().isNull;
        return v;
    }

    public BigDecimal getBigDecimal(int column) throws SQLException {
        return nulled(position(column).getBigDecimal());
    }

    public BigDecimal getBigDecimal(int column, int scale) throws SQLException {
        BigDecimal v = getBigDecimal(column);
        return (v == null) ? null : v.setScale(scale, java.math.RoundingMode.HALF_UP);
    }

    public byte[] getBytes(int column) throws SQLException {
        if (isLong(columnType(column))) {
            InputStream in = getBinaryStream(column);
            return (in == null) ? null : ((CacheInputStream) in).toByte();
        }
        byte[] b = nulled(position(column).getByte());
        int max = wire().getMaxFieldSize();
        return (b != null && max > 0 && b.length > max && isCut(columnType(column))) ? java.util.Arrays.copyOf(b, max) : b;
    }

    public Date getDate(int column) throws SQLException {
        return nulled(position(column).getDate());
    }

    public Time getTime(int column) throws SQLException {
        return nulled(position(column).getTime());
    }

    public Timestamp getTimestamp(int column) throws SQLException {
        return nulled(position(column).getTimestamp());
    }

    public Date getDate(int column, Calendar cal) throws SQLException {
        return nulled(position(column).getDate(cal));
    }

    public Time getTime(int column, Calendar cal) throws SQLException {
        return nulled(position(column).getTime(cal));
    }

    public Timestamp getTimestamp(int column, Calendar cal) throws SQLException {
        return nulled(position(column).getTimestamp(cal));
    }

    /**
     * A long column streams from the server through its handle; other columns are read from the
     * row.
     */
    public InputStream getBinaryStream(int column) throws SQLException {
        int type = columnType(column);
        if (isLong(type)) {
            String oid = handle(column);
            if (oid == null)
                return null;
            return new CacheInputStream(statement.connection, oid, statement.serverCursorNumber, 1, type, 0);
        }
        byte[] b = getBytes(column);
        return (b == null) ? null : new ByteArrayInputStream(b);
    }

    public InputStream getAsciiStream(int column) throws SQLException {
        int type = columnType(column);
        if (isLong(type)) {
            String oid = handle(column);
            if (oid == null)
                return null;
            return new CacheInputStream(statement.connection, oid, statement.serverCursorNumber, 0, type, 0);
        }
        String s = getString(column);
        return (s == null) ? null : new ByteArrayInputStream(s.getBytes());
    }

    public InputStream getUnicodeStream(int column) throws SQLException {
        throw new SQLException("This api is no longer supported", "S1000");
    }

    public Reader getCharacterStream(int column) throws SQLException {
        int type = columnType(column);
        if (isLong(type)) {
            String oid = handle(column);
            if (oid == null)
                return null;
            return new CacheReader(statement.connection, oid, statement.serverCursorNumber, type, 0);
        }
        String s = getString(column);
        return (s == null) ? null : new StringReader(s);
    }

    public Blob getBlob(int column) throws SQLException {
        int type = columnType(column);
        if (type != Types.LONGVARBINARY)
            throw new SQLException("Restricted data type attribute violation", "07006", 7006);
        String oid = handle(column);
        return (oid == null) ? null : new CacheBlob(statement.connection, oid, statement.serverCursorNumber, columnCount(), type);
    }

    public Clob getClob(int column) throws SQLException {
        int type = columnType(column);
        if (type != Types.LONGVARCHAR)
            throw new SQLException("Restricted data type attribute violation", "07006", 7006);
        String oid = handle(column);
        return (oid == null) ? null : new CacheClob(statement.connection, oid, statement.serverCursorNumber, columnCount(), type);
    }

    /**
     * The value as the Java type of its column's JDBC type.
     */
    public Object getObject(int column) throws SQLException {
        switch (columnType(column)) {
        case Types.BIT:
        case Types.BOOLEAN:
            boolean b = getBoolean(column);
            return lastWasNull ? null : Boolean.valueOf(b);
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
            int i = getInt(column);
            return lastWasNull ? null : Integer.valueOf(i);
        case Types.BIGINT:
            long l = getLong(column);
            return lastWasNull ? null : Long.valueOf(l);
        case Types.REAL:
            float f = getFloat(column);
            return lastWasNull ? null : Float.valueOf(f);
        case Types.FLOAT:
        case Types.DOUBLE:
            double d = getDouble(column);
            return lastWasNull ? null : Double.valueOf(d);
        case Types.NUMERIC:
        case Types.DECIMAL:
            return getBigDecimal(column);
        case Types.DATE:
            return getDate(column);
        case Types.TIME:
            return getTime(column);
        case Types.TIMESTAMP:
            return getTimestamp(column);
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            return getBytes(column);
        default:
            return getString(column);
        }
    }

    public Object getObject(int column, Map map) throws SQLException {
        if (map == null || map.isEmpty())
            return getObject(column);
        throw notSupported();
    }

    public <T> T getObject(int column, Class<T> type) throws SQLException {
        Object v;
        if (type == String.class)
            v = getString(column);
        else if (type == Integer.class)
            v = Integer.valueOf(getInt(column));
        else if (type == Long.class)
            v = Long.valueOf(getLong(column));
        else if (type == Short.class)
            v = Short.valueOf(getShort(column));
        else if (type == Byte.class)
            v = Byte.valueOf(getByte(column));
        else if (type == Boolean.class)
            v = Boolean.valueOf(getBoolean(column));
        else if (type == Double.class)
            v = Double.valueOf(getDouble(column));
        else if (type == Float.class)
            v = Float.valueOf(getFloat(column));
        else if (type == BigDecimal.class)
            v = getBigDecimal(column);
        else if (type == Date.class)
            v = getDate(column);
        else if (type == Time.class)
            v = getTime(column);
        else if (type == Timestamp.class)
            v = getTimestamp(column);
        else if (type == byte[].class)
            v = getBytes(column);
        else if (type == Blob.class)
            v = getBlob(column);
        else if (type == Clob.class)
            v = getClob(column);
        else {
            v = getObject(column);
            if (v != null && !type.isInstance(v))
                throw new SQLException("Unsupported type conversion to " + type.getName(), "S1000");
        }
        return lastWasNull ? null : type.cast(v);
    }

    public Ref getRef(int column) throws SQLException {
        throw notSupported();
    }

    public Array getArray(int column) throws SQLException {
        throw notSupported();
    }

    public URL getURL(int column) throws SQLException {
        throw notSupported();
    }

    public RowId getRowId(int column) throws SQLException {
        throw notSupported();
    }

    public NClob getNClob(int column) throws SQLException {
        throw notSupported();
    }

    public SQLXML getSQLXML(int column) throws SQLException {
        throw notSupported();
    }

    public String getNString(int column) throws SQLException {
        throw notSupported();
    }

    public Reader getNCharacterStream(int column) throws SQLException {
        throw notSupported();
    }

    /**
     * The first column whose label, or else whose name, matches, ignoring case.
     */
    public int findColumn(String label) throws SQLException {
        checkOpen();
        for (int i = 1; i <= columnCount(); i++) {
            if (label.equalsIgnoreCase(statement.getColumnLabel(i)))
                return i;
        }
        for (int i = 1; i <= columnCount(); i++) {
            if (label.equalsIgnoreCase(statement.getColumnName(i)))
                return i;
        }
        throw new SQLException("Column not found: " + label, "S0022", 31);
    }

    public String getString(String label) throws SQLException { return getString(findColumn(label)); }
    public boolean getBoolean(String label) throws SQLException { return getBoolean(findColumn(label)); }
    public byte getByte(String label) throws SQLException { return getByte(findColumn(label)); }
    public short getShort(String label) throws SQLException { return getShort(findColumn(label)); }
    public int getInt(String label) throws SQLException { return getInt(findColumn(label)); }
    public long getLong(String label) throws SQLException { return getLong(findColumn(label)); }
    public float getFloat(String label) throws SQLException { return getFloat(findColumn(label)); }
    public double getDouble(String label) throws SQLException { return getDouble(findColumn(label)); }
    public BigDecimal getBigDecimal(String label) throws SQLException { return getBigDecimal(findColumn(label)); }
    public BigDecimal getBigDecimal(String label, int scale) throws SQLException { return getBigDecimal(findColumn(label), scale); }
    public byte[] getBytes(String label) throws SQLException { return getBytes(findColumn(label)); }
    public Date getDate(String label) throws SQLException { return getDate(findColumn(label)); }
    public Time getTime(String label) throws SQLException { return getTime(findColumn(label)); }
    public Timestamp getTimestamp(String label) throws SQLException { return getTimestamp(findColumn(label)); }
    public Date getDate(String label, Calendar cal) throws SQLException { return getDate(findColumn(label), cal); }
    public Time getTime(String label, Calendar cal) throws SQLException { return getTime(findColumn(label), cal); }
    public Timestamp getTimestamp(String label, Calendar cal) throws SQLException { return getTimestamp(findColumn(label), cal); }
    public InputStream getAsciiStream(String label) throws SQLException { return getAsciiStream(findColumn(label)); }
    public InputStream getUnicodeStream(String label) throws SQLException { return getUnicodeStream(findColumn(label)); }
    public InputStream getBinaryStream(String label) throws SQLException { return getBinaryStream(findColumn(label)); }
    public Reader getCharacterStream(String label) throws SQLException { return getCharacterStream(findColumn(label)); }
    public Blob getBlob(String label) throws SQLException { return getBlob(findColumn(label)); }
    public Clob getClob(String label) throws SQLException { return getClob(findColumn(label)); }
    public Object getObject(String label, Map map) throws SQLException { return getObject(findColumn(label), map); }
    public <T> T getObject(String label, Class<T> type) throws SQLException { return getObject(findColumn(label), type); }
    public Ref getRef(String label) throws SQLException { return getRef(findColumn(label)); }
    public Array getArray(String label) throws SQLException { return getArray(findColumn(label)); }
    public URL getURL(String label) throws SQLException { return getURL(findColumn(label)); }
    public RowId getRowId(String label) throws SQLException { return getRowId(findColumn(label)); }
    public NClob getNClob(String label) throws SQLException { return getNClob(findColumn(label)); }
    public SQLXML getSQLXML(String label) throws SQLException { return getSQLXML(findColumn(label)); }
    public String getNString(String label) throws SQLException { return getNString(findColumn(label)); }
    public Reader getNCharacterStream(String label) throws SQLException { return getNCharacterStream(findColumn(label)); }

    /**
     * On the result set of "**getQuickStatement**" the label "**CacheConnection**" gives the
     * connection.
     */
    public Object getObject(String label) throws SQLException {
        if (label.equals("**CacheConnection**"))
            return statement.connection;
        return getObject(findColumn(label));
    }

    public ResultSetMetaData getMetaData() throws SQLException {
        checkOpen();
        return new CacheResultSetMetaData(statement);
    }

    public Statement getStatement() throws SQLException {
        return statement;
    }

    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    public void clearWarnings() throws SQLException {
    }

    public String getCursorName() throws SQLException {
        return (name != null) ? name : "C" + statement.serverCursorNumber;
    }

    public int getType() throws SQLException {
        return ResultSet.TYPE_FORWARD_ONLY;
    }

    public int getConcurrency() throws SQLException {
        return ResultSet.CONCUR_READ_ONLY;
    }

    public int getHoldability() throws SQLException {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }

    public void setFetchDirection(int direction) throws SQLException {
        if (direction != ResultSet.FETCH_FORWARD)
            throw new SQLException("Unsupported fetch direction", "IM001");
    }

    public int getFetchDirection() throws SQLException {
        return ResultSet.FETCH_FORWARD;
    }

    public void setFetchSize(int rows) throws SQLException {
        if (rows < 0)
            throw new SQLException("Invalid number of rows specified: " + rows, "S1000");
        fetchSize = rows;
    }

    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    public int getRow() throws SQLException {
        return isAfterLast ? 0 : currentRow;
    }

    public boolean isBeforeFirst() throws SQLException {
        return currentRow == 0 && !isAfterLast;
    }

    public boolean isAfterLast() throws SQLException {
        return isAfterLast;
    }

    public boolean isFirst() throws SQLException {
        return currentRow == 1 && !isAfterLast;
    }

    public boolean isLast() throws SQLException {
        throw notScrollable();
    }

    public void beforeFirst() throws SQLException {
        throw notScrollable();
    }

    public void afterLast() throws SQLException {
        throw notScrollable();
    }

    public boolean first() throws SQLException {
        throw notScrollable();
    }

    public boolean last() throws SQLException {
        throw notScrollable();
    }

    public boolean absolute(int row) throws SQLException {
        throw notScrollable();
    }

    public boolean relative(int rows) throws SQLException {
        throw notScrollable();
    }

    public boolean previous() throws SQLException {
        throw notScrollable();
    }

    public boolean rowUpdated() throws SQLException {
        return false;
    }

    public boolean rowInserted() throws SQLException {
        return false;
    }

    public boolean rowDeleted() throws SQLException {
        return false;
    }

    public void insertRow() throws SQLException {
        throw readOnly();
    }

    public void updateRow() throws SQLException {
        throw readOnly();
    }

    public void deleteRow() throws SQLException {
        throw readOnly();
    }

    public void refreshRow() throws SQLException {
        throw readOnly();
    }

    public void cancelRowUpdates() throws SQLException {
        throw readOnly();
    }

    public void moveToInsertRow() throws SQLException {
        throw readOnly();
    }

    public void moveToCurrentRow() throws SQLException {
        throw readOnly();
    }

    public void updateNull(int columnIndex) throws SQLException { throw readOnly(); }
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { throw readOnly(); }
    public void updateByte(int columnIndex, byte x) throws SQLException { throw readOnly(); }
    public void updateShort(int columnIndex, short x) throws SQLException { throw readOnly(); }
    public void updateInt(int columnIndex, int x) throws SQLException { throw readOnly(); }
    public void updateLong(int columnIndex, long x) throws SQLException { throw readOnly(); }
    public void updateFloat(int columnIndex, float x) throws SQLException { throw readOnly(); }
    public void updateDouble(int columnIndex, double x) throws SQLException { throw readOnly(); }
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { throw readOnly(); }
    public void updateString(int columnIndex, String x) throws SQLException { throw readOnly(); }
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { throw readOnly(); }
    public void updateDate(int columnIndex, Date x) throws SQLException { throw readOnly(); }
    public void updateTime(int columnIndex, Time x) throws SQLException { throw readOnly(); }
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { throw readOnly(); }
    public void updateObject(int columnIndex, Object x) throws SQLException { throw readOnly(); }
    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { throw readOnly(); }
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { throw readOnly(); }
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { throw readOnly(); }
    public void updateBlob(int columnIndex, Blob x) throws SQLException { throw readOnly(); }
    public void updateClob(int columnIndex, Clob x) throws SQLException { throw readOnly(); }
    public void updateBlob(int columnIndex, InputStream x, long length) throws SQLException { throw readOnly(); }
    public void updateClob(int columnIndex, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateBlob(int columnIndex, InputStream x) throws SQLException { throw readOnly(); }
    public void updateClob(int columnIndex, Reader x) throws SQLException { throw readOnly(); }
    public void updateRef(int columnIndex, Ref x) throws SQLException { throw readOnly(); }
    public void updateArray(int columnIndex, Array x) throws SQLException { throw readOnly(); }
    public void updateRowId(int columnIndex, RowId x) throws SQLException { throw readOnly(); }
    public void updateNString(int columnIndex, String x) throws SQLException { throw readOnly(); }
    public void updateNClob(int columnIndex, NClob x) throws SQLException { throw readOnly(); }
    public void updateNClob(int columnIndex, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateNClob(int columnIndex, Reader x) throws SQLException { throw readOnly(); }
    public void updateSQLXML(int columnIndex, SQLXML x) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException { throw readOnly(); }
    public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException { throw readOnly(); }

    public void updateNull(String columnLabel) throws SQLException { updateNull(findColumn(columnLabel)); }
    public void updateBoolean(String columnLabel, boolean x) throws SQLException { updateBoolean(findColumn(columnLabel), x); }
    public void updateByte(String columnLabel, byte x) throws SQLException { updateByte(findColumn(columnLabel), x); }
    public void updateShort(String columnLabel, short x) throws SQLException { updateShort(findColumn(columnLabel), x); }
    public void updateInt(String columnLabel, int x) throws SQLException { updateInt(findColumn(columnLabel), x); }
    public void updateLong(String columnLabel, long x) throws SQLException { updateLong(findColumn(columnLabel), x); }
    public void updateFloat(String columnLabel, float x) throws SQLException { updateFloat(findColumn(columnLabel), x); }
    public void updateDouble(String columnLabel, double x) throws SQLException { updateDouble(findColumn(columnLabel), x); }
    public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException { updateBigDecimal(findColumn(columnLabel), x); }
    public void updateString(String columnLabel, String x) throws SQLException { updateString(findColumn(columnLabel), x); }
    public void updateBytes(String columnLabel, byte[] x) throws SQLException { updateBytes(findColumn(columnLabel), x); }
    public void updateDate(String columnLabel, Date x) throws SQLException { updateDate(findColumn(columnLabel), x); }
    public void updateTime(String columnLabel, Time x) throws SQLException { updateTime(findColumn(columnLabel), x); }
    public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException { updateTimestamp(findColumn(columnLabel), x); }
    public void updateObject(String columnLabel, Object x) throws SQLException { updateObject(findColumn(columnLabel), x); }
    public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException { updateObject(findColumn(columnLabel), x, scaleOrLength); }
    public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException { updateAsciiStream(findColumn(columnLabel), x, length); }
    public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException { updateBinaryStream(findColumn(columnLabel), x, length); }
    public void updateCharacterStream(String columnLabel, Reader x, int length) throws SQLException { updateCharacterStream(findColumn(columnLabel), x, length); }
    public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException { updateAsciiStream(findColumn(columnLabel), x, length); }
    public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException { updateBinaryStream(findColumn(columnLabel), x, length); }
    public void updateCharacterStream(String columnLabel, Reader x, long length) throws SQLException { updateCharacterStream(findColumn(columnLabel), x, length); }
    public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException { updateAsciiStream(findColumn(columnLabel), x); }
    public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException { updateBinaryStream(findColumn(columnLabel), x); }
    public void updateCharacterStream(String columnLabel, Reader x) throws SQLException { updateCharacterStream(findColumn(columnLabel), x); }
    public void updateBlob(String columnLabel, Blob x) throws SQLException { updateBlob(findColumn(columnLabel), x); }
    public void updateClob(String columnLabel, Clob x) throws SQLException { updateClob(findColumn(columnLabel), x); }
    public void updateBlob(String columnLabel, InputStream x, long length) throws SQLException { updateBlob(findColumn(columnLabel), x, length); }
    public void updateClob(String columnLabel, Reader x, long length) throws SQLException { updateClob(findColumn(columnLabel), x, length); }
    public void updateBlob(String columnLabel, InputStream x) throws SQLException { updateBlob(findColumn(columnLabel), x); }
    public void updateClob(String columnLabel, Reader x) throws SQLException { updateClob(findColumn(columnLabel), x); }
    public void updateRef(String columnLabel, Ref x) throws SQLException { updateRef(findColumn(columnLabel), x); }
    public void updateArray(String columnLabel, Array x) throws SQLException { updateArray(findColumn(columnLabel), x); }
    public void updateRowId(String columnLabel, RowId x) throws SQLException { updateRowId(findColumn(columnLabel), x); }
    public void updateNString(String columnLabel, String x) throws SQLException { updateNString(findColumn(columnLabel), x); }
    public void updateNClob(String columnLabel, NClob x) throws SQLException { updateNClob(findColumn(columnLabel), x); }
    public void updateNClob(String columnLabel, Reader x, long length) throws SQLException { updateNClob(findColumn(columnLabel), x, length); }
    public void updateNClob(String columnLabel, Reader x) throws SQLException { updateNClob(findColumn(columnLabel), x); }
    public void updateSQLXML(String columnLabel, SQLXML x) throws SQLException { updateSQLXML(findColumn(columnLabel), x); }
    public void updateNCharacterStream(String columnLabel, Reader x, long length) throws SQLException { updateNCharacterStream(findColumn(columnLabel), x, length); }
    public void updateNCharacterStream(String columnLabel, Reader x) throws SQLException { updateNCharacterStream(findColumn(columnLabel), x); }

    public boolean isWrapperFor(Class iface) throws SQLException {
        return iface.isInstance(this);
    }

    public Object unwrap(Class iface) throws SQLException {
        if (iface.isInstance(this))
            return this;
        throw new SQLException("Receiver not a wrapper");
    }
}
