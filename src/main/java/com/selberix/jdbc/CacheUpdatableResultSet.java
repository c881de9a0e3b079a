/*
 * Loads every row into two lists that share one index, the row id in ids and the other columns in
 * rows, so row r is at index r - 1. The statement's column list is swapped for one without the row
 * id, so column numbers, names and getters count only the user's columns. The update methods only
 * record values in changes; updateRow or insertRow turns them into parameters in column order.
 * Every move goes through moveTo, which clears the pending changes and leaves the insert row.
 */
package com.selberix.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Updatable result set. The query was preparsed with the row id %ID as its first column (a
 * procedure's result has none and stays read-only); the rows are all read when the result set
 * opens and kept as their row id and a list of the other columns, which the getters read, so a
 * scroll-insensitive one scrolls over them. Changes go to the table of the columns as SQL
 * through the connection, the row found by its %ID: UPDATE for updateRow, INSERT for insertRow,
 * DELETE for deleteRow, SELECT for refreshRow.
 */
public class CacheUpdatableResultSet extends CacheResultSet {

    /* the columns the user sees, all but the row id; keeps all of them for the next execute */
    private static final class UserColumns extends Vector {
        /**
         * The full column list, row id first; the constructor puts it back so that a new execute
         * reads the row id again.
         */
        final Vector all;

        UserColumns(Vector all) {
            // Copies the columns after the first, so index 0 of this list is the first user
            // column.
            super(all.subList(1, all.size()));
            this.all = all;
        }
    }

    private final int type;
    /**
     * Row ids by row; an entry is null when the result has no row id, and then nothing is written
     * back.
     */
    private final List<Object> ids = new ArrayList<>();
    private final List<SysList> rows = new ArrayList<>();
    private SysList row = new SysList();                        /* the current row */
    /**
     * A TreeMap, so the entries come out by column number and the SQL text and its parameter
     * values stay in the same order; setting a column twice keeps the last value.
     */
    private final Map<Integer, Object> changes = new TreeMap<>(); /* new values by column */
    private boolean onInsertRow = false;

    CacheUpdatableResultSet(CacheStatement statement) throws SQLException {
        super(statement);
        type = statement.resultSetType;
        // A statement run again still carries the reduced list from the last time; restoring the
        // full list keeps columnCount() counting the row id while the rows are read.
        if (statement.columns instanceof UserColumns)
            statement.columns = ((UserColumns) statement.columns).all;
        boolean hasId = (statement.statementType == CacheStatement.QUERY) && (columnCount() > 0);
        CacheResultSet source = (type == ResultSet.TYPE_SCROLL_INSENSITIVE) ? new CacheStaticResultSet(statement) : new CacheResultSet(statement);
        while (source.next()) {
            SysList r = (SysList) source.getWire();
            ids.add(hasId ? r.getObject() : null);
            // With a row id, columnCount() still includes it here, so it reads one item fewer than
            // the full column count, the item after the row id taken first.
            rows.add(r.getSubList(columnCount() - (hasId ? 1 : 0)));
        }
        if (!hasId)
            return;
        // This must follow the loop: from here on columnCount() leaves out the row id, which the
        // loop above relies on not happening.
        statement.columns = new UserColumns(statement.columns);
        String[] names = new String[columnCount()];
        String table = null;
        for (int i = 1; i <= names.length; i++) {
            names[i - 1] = statement.getColumnName(i);
            String t = statement.getColumnTableName(i);
            String schema = statement.getColumnSchemaName(i);
            // The first column with a table name fixes the table for the whole result,
            // schema-qualified when a schema is given.
            if (table == null && t != null && t.length() > 0)
                table = ((schema != null && schema.length() > 0) ? quote(schema) + "." : "") + quote(t);
        }
        statement.updatableRSTableName = table;
        statement.updatableRSColumnNames = names;
    }

    SysList wire() {
        return row;
    }

    SysList position(int column) throws SQLException {
        // Getters cannot read the insert row; its values exist only as pending changes.
        if (onInsertRow)
            throw new SQLException("Invalid cursor state: on the insert row", "24000", 24000);
        return super.position(column);
    }

    /* goes to row r, 0 before the first and rows.size() + 1 after the last */
    private boolean moveTo(int r) throws SQLException {
        checkOpen();
        onInsertRow = false;
        changes.clear();
        // Clamps r to 0..size + 1: with 3 rows, moveTo(5) gives 4, after the last, and moveTo(-2)
        // gives 0, before the first; both return false.
        currentRow = Math.max(0, Math.min(r, rows.size() + 1));
        isAfterLast = currentRow > rows.size();
        if (currentRow == 0 || isAfterLast)
            return false;
        row = rows.get(currentRow - 1);
        // Starts reading the stored row from its first column again, since an earlier visit may
        // have moved its read position.
        row.reset();
        row.saveCurrentRowPosition();
        currentColumn = 1;
        return true;
    }

    private boolean scroll(int r) throws SQLException {
        if (type == ResultSet.TYPE_FORWARD_ONLY)
            throw notScrollable();
        return moveTo(r);
    }

    public synchronized boolean next() throws SQLException {
        // Uses moveTo, not scroll, so a forward-only result can still move ahead.
        return moveTo(currentRow + 1);
    }

    public synchronized boolean previous() throws SQLException { return scroll(currentRow - 1); }
    public synchronized boolean first() throws SQLException { return scroll(1); }
    public synchronized boolean last() throws SQLException { return scroll(rows.size()); }
    public synchronized void beforeFirst() throws SQLException { scroll(0); }
    public synchronized void afterLast() throws SQLException { scroll(rows.size() + 1); }
    public synchronized boolean relative(int n) throws SQLException { return scroll(currentRow + n); }

    public synchronized boolean absolute(int r) throws SQLException {
        // A negative r counts from the end: with 3 rows, absolute(-1) is row 3 and absolute(-4) is
        // 0, before the first.
        return scroll((r >= 0) ? r : rows.size() + 1 + r);
    }

    public boolean isLast() throws SQLException {
        if (type == ResultSet.TYPE_FORWARD_ONLY)
            throw notScrollable();
        // The currentRow > 0 check makes an empty result answer false while before the first row,
        // where 0 == rows.size().
        return currentRow > 0 && currentRow == rows.size();
    }

    public int getType() throws SQLException {
        return type;
    }

    public int getConcurrency() throws SQLException {
        return ResultSet.CONCUR_UPDATABLE;
    }

    /* the table of the columns as SQL names it; a result set with none is read-only */
    private String table() throws SQLException {
        checkOpen();
        if (statement.updatableRSTableName == null)
            throw readOnly();
        return statement.updatableRSTableName;
    }

    private String quote(String name) {
        // With delimitedIds 1, a name is put in double quotes with inner quotes doubled, so my"t
        // becomes "my""t"; otherwise it goes in as it stands.
        return (statement.connection.delimitedIds == 1) ? "\"" + name.replace("\"", "\"\"") + "\"" : name;
    }

    private String column(int column) {
        return quote(statement.updatableRSColumnNames[column - 1]);
    }

    private void checkRow() throws SQLException {
        checkOpen();
        // A row to change, delete or refresh must be a fetched row, not the insert row or a place
        // before or after the rows.
        if (onInsertRow || currentRow == 0 || isAfterLast)
            throw new SQLException("Invalid cursor state", "24000", 24000);
    }

    /* runs a statement with the given values as parameters */
    private void execute(String sql, List<Object> values) throws SQLException {
        PreparedStatement ps = statement.connection.prepareStatement(sql);
        try {
            // JDBC parameters count from 1, values from 0.
            for (int i = 0; i < values.size(); i++)
                ps.setObject(i + 1, values.get(i));
            ps.executeUpdate();
        } finally {
            // Closed in finally, so a failing update does not leave the statement open.
            ps.close();
        }
    }

    /** keeps a new value for a column of the current row or of the insert row */
    private void set(int column, Object value) throws SQLException {
        checkOpen();
        if (column < 1 || column > columnCount())
            throw new SQLException("Invalid column number: " + column, "S1002", 463);
        // On the insert row any column may be set; elsewhere there must be a current row.
        if (!onInsertRow)
            checkRow();
        changes.put(column, value);
    }

    /**
     * Writes the new values of the current row; the row then shows them.
     */
    public synchronized void updateRow() throws SQLException {
        checkRow();
        // With nothing changed no SQL is sent.
        if (changes.isEmpty())
            return;
        StringBuilder sql = new StringBuilder("UPDATE " + table() + " SET ");
        List<Object> values = new ArrayList<>();
        for (Map.Entry<Integer, Object> e : changes.entrySet()) {
            sql.append(values.isEmpty() ? "" : ", ").append(column(e.getKey())).append(" = ?");
            values.add(e.getValue());
        }
        // The row id is the last parameter, after the SET values: changes {2: "a", 5: 7} give
        // UPDATE t SET c2 = ?, c5 = ? WHERE %ID = ? with ("a", 7, id).
        values.add(ids.get(currentRow - 1));
        execute(sql.append(" WHERE %ID = ?").toString(), values);
        SysList updated = new SysList();
        updated.setConnectionInfo(statement.connection.connectionInfo);
        row.reset();
        for (int i = 1; i <= columnCount(); i++) {
            // Read for every column, changed or not, so the read position stays on column i.
            SysList item = row.getWrappedItem();
            if (changes.containsKey(i))
                updated.setParameter(changes.get(i));
            else
                updated.append(item);
        }
        // The new list replaces the stored one; moveTo then clears changes, which the loop above
        // still needed.
        rows.set(currentRow - 1, updated);
        moveTo(currentRow);
    }

    /**
     * Inserts the values given on the insert row; the result set does not show the new row.
     */
    public synchronized void insertRow() throws SQLException {
        if (!onInsertRow)
            throw new SQLException("Invalid cursor state: not on the insert row", "24000", 24000);
        StringBuilder names = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        for (Integer c : changes.keySet()) {
            // names is appended before marks grows, so the first column gets no comma in either
            // list.
            names.append(marks.length() > 0 ? ", " : "").append(column(c));
            marks.append(marks.length() > 0 ? ", ?" : "?");
        }
        // changes.values() follows the same key order as the names, so each value meets its
        // column.
        execute("INSERT INTO " + table() + " (" + names + ") VALUES (" + marks + ")", new ArrayList<>(changes.values()));
        // Stays on the insert row, ready for the values of another row.
        changes.clear();
    }

    /**
     * Deletes the current row; the cursor goes to the row before it.
     */
    public synchronized void deleteRow() throws SQLException {
        checkRow();
        execute("DELETE FROM " + table() + " WHERE %ID = ?", Collections.singletonList(ids.get(currentRow - 1)));
        // Removed from both lists so their indexes stay aligned.
        ids.remove(currentRow - 1);
        rows.remove(currentRow - 1);
        // Deleting row 1 leaves the cursor before the first row.
        moveTo(currentRow - 1);
    }

    /**
     * Reads the current row again from its table.
     */
    public synchronized void refreshRow() throws SQLException {
        checkRow();
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 1; i <= columnCount(); i++)
            sql.append(i > 1 ? ", " : "").append(column(i));
        PreparedStatement ps = statement.connection.prepareStatement(sql.append(" FROM ").append(table()).append(" WHERE %ID = ?").toString());
        try {
            ps.setObject(1, ids.get(currentRow - 1));
            CacheResultSet rs = (CacheResultSet) ps.executeQuery();
            // If the row is gone from the table, the row already held is kept.
            if (rs.next())
                rows.set(currentRow - 1, (SysList) rs.getWire());
        } finally {
            ps.close();
        }
        moveTo(currentRow);
    }

    public synchronized void cancelRowUpdates() throws SQLException {
        checkRow();
        changes.clear();
    }

    public synchronized void moveToInsertRow() throws SQLException {
        // Fails early when the result is read-only.
        table();
        onInsertRow = true;
        changes.clear();
    }

    public synchronized void moveToCurrentRow() throws SQLException {
        checkOpen();
        // currentRow and row were left alone by moveToInsertRow, so the cursor is back on the row
        // it had.
        onInsertRow = false;
        changes.clear();
    }

    /* the contents of a stream: a String from a Reader or an ASCII stream, else a byte[] */
    private static Object read(Object in, long length, boolean ascii) throws SQLException {
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            StringBuilder chars = new StringBuilder();
            // A negative length reads to the end; otherwise at most length units, so a length of 3
            // on a 5-byte stream reads 3.
            for (long n = 0; length < 0 || n < length; n++) {
                int c = (in instanceof Reader) ? ((Reader) in).read() : ((InputStream) in).read();
                if (c < 0)
                    break;
                bytes.write(c);
                // Each unit is kept both ways; as a char, a byte keeps its value 0 to 255, one
                // character a byte.
                chars.append((char) c);
            }
            // An ASCII stream or a Reader gives text, a binary stream gives bytes.
            return (ascii || in instanceof Reader) ? chars.toString() : bytes.toByteArray();
        } catch (IOException e) {
            throw new SQLException("Error reading stream: " + e.getMessage(), "S1000");
        }
    }

    public void updateNull(int columnIndex) throws SQLException { set(columnIndex, null); }
    public void updateBoolean(int columnIndex, boolean x) throws SQLException { set(columnIndex, Boolean.valueOf(x)); }
    public void updateByte(int columnIndex, byte x) throws SQLException { set(columnIndex, Byte.valueOf(x)); }
    public void updateShort(int columnIndex, short x) throws SQLException { set(columnIndex, Short.valueOf(x)); }
    public void updateInt(int columnIndex, int x) throws SQLException { set(columnIndex, Integer.valueOf(x)); }
    public void updateLong(int columnIndex, long x) throws SQLException { set(columnIndex, Long.valueOf(x)); }
    public void updateFloat(int columnIndex, float x) throws SQLException { set(columnIndex, Float.valueOf(x)); }
    public void updateDouble(int columnIndex, double x) throws SQLException { set(columnIndex, Double.valueOf(x)); }
    public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException { set(columnIndex, x); }
    public void updateString(int columnIndex, String x) throws SQLException { set(columnIndex, x); }
    public void updateNString(int columnIndex, String x) throws SQLException { set(columnIndex, x); }
    public void updateBytes(int columnIndex, byte[] x) throws SQLException { set(columnIndex, x); }
    public void updateDate(int columnIndex, Date x) throws SQLException { set(columnIndex, x); }
    public void updateTime(int columnIndex, Time x) throws SQLException { set(columnIndex, x); }
    public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException { set(columnIndex, x); }
    public void updateObject(int columnIndex, Object x) throws SQLException { set(columnIndex, x); }

    public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException {
        set(columnIndex, (x instanceof BigDecimal) ? ((BigDecimal) x).setScale(scaleOrLength, java.math.RoundingMode.HALF_UP) : x);
    }

    /**
     * Each stream is read to its end or length at once, when the update is called, not when the
     * row is written.
     */
    public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException { set(columnIndex, read(x, length, true)); }
    public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException { set(columnIndex, read(x, length, false)); }
    public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException { set(columnIndex, read(x, length, true)); }
    public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException { set(columnIndex, read(x, length, true)); }
    public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException { set(columnIndex, read(x, length, false)); }
    public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException { set(columnIndex, read(x, length, true)); }
    public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException { set(columnIndex, read(x, -1, true)); }
    public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException { set(columnIndex, read(x, -1, false)); }
    public void updateCharacterStream(int columnIndex, Reader x) throws SQLException { set(columnIndex, read(x, -1, true)); }
}
