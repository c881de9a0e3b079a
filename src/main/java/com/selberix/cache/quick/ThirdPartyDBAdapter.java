package com.selberix.cache.quick;

import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.cache.jdbcutil.SQLReservedWords;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.SQLColumn;

import com.selberix.objects.reflect.TypeModifiers;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The light layer's row calls done in plain SQL on a database that is not this server. It reads
 * and writes the same lists as the QUICK messages (see QuickPersistentObject): a row read is an
 * item per column; a row written is the column count and an item per column, undefined for a
 * column left as it is. Row ids come from the class's sequence when it has one, else from the
 * database (generated keys). Streams (LOB columns) are kept in this adapter while the database is
 * open and stand in the lists as a handle.
 */
public class ThirdPartyDBAdapter extends JDBCAdapter implements DBAdapter {

    private static final String STREAM = "\u0001stream:";

    private final ThirdPartyDatabase mDB;
    /** stream handle to its content: byte[] or String */
    private final Map mStreams = new HashMap();
    /** "schema.table" to the rows waiting in the create batch */
    private final Map mBatches = new HashMap();

    public ThirdPartyDBAdapter(ThirdPartyDatabase db, Connection connection) throws CacheException {
        super(connection);
        mDB = db;
    }

    /* ---------------------------------  names  --------------------------------- */

    private static String quote(String name) {
        return SQLReservedWords.isReserved(name) ? '"' + name + '"' : name;
    }

    private static String table(String schema, String table) {
        return (schema == null || schema.length() == 0) ? quote(table) : quote(schema) + '.' + quote(table);
    }

    private static String column(SQLColumn c) {
        return quote(c.getName().replace('%', '_'));
    }

    /** the class of a table (a child table is known by its name) */
    private TableBasedClass classOf(String schema, String table) throws CacheException {
        String name = schema + '.' + table;
        Object cc = mDB.getCacheClassIfLoaded(name);
        return (TableBasedClass) (cc != null ? cc : mDB.getCacheClassByTableName(name));
    }

    private static SQLColumn[] columns(TableBasedClass cc) throws CacheException {
        return cc.getSQLTableMetadata().getColumns();
    }

    /* ---------------------------------  values  --------------------------------- */

    /** a column value as a list item; LOBs become stream handles, an ARRAY a nested list */
    private Object toItem(Object v) throws SQLException {
        if (v instanceof Array) {
            Object list = SysListProxy.createSysList(mDB.getConnectionInfo());
            Object[] elements = (Object[]) ((Array) v).getArray();
            for (int i = 0; i < elements.length; i++)
                SysListProxy.setObject(list, toItem(elements[i]));
            return list;
        }
        if (v instanceof Blob)
            v = ((Blob) v).getBytes(1, (int) ((Blob) v).length());
        else if (v instanceof Clob)
            v = ((Clob) v).getSubString(1, (int) ((Clob) v).length());
        else
            return v;
        String handle = STREAM + mStreams.size();
        mStreams.put(handle, v);
        return handle;
    }

    /** the value of a list item to bind: a stream handle gives its content */
    private Object fromItem(Object v) {
        if (v instanceof String && ((String) v).startsWith(STREAM))
            return mStreams.get(v);
        if ("".equals(v))
            return null;
        return "\u0000".equals(v) ? "" : v;
    }

    /** one row: an item per column, in the order given */
    public Object getRow(ResultSet rs, SQLColumn[] columns) throws SQLException {
        Object row = SysListProxy.createSysList(mDB.getConnectionInfo());
        for (int i = 1; i <= columns.length; i++)
            SysListProxy.setObject(row, toItem(rs.getObject(i)));
        return row;
    }

    /**
     * The next row written: the column count, then an item per column, the first for the column
     * at first. Columns left as they are (undefined items) are null in the result, SQL NULL is
     * NULL_VALUE; the nested list of a collection is an array of its elements (none: NULL).
     */
    private Object[] block(Object values, TableBasedClass cc, int first) throws SQLException, CacheException {
        SQLColumn[] cols = columns(cc);
        int n = SysListProxy.getInteger(values);
        Object[] row = new Object[n];
        for (int i = 0; i < n; i++) {
            Object item = SysListProxy.getWrappedItem(values);
            if (!SysListProxy.isUndefined(item)) {
                CacheField f = first + i < cols.length ? cols[first + i].getField() : null;
                Object v;
                if (f != null && f.isCollection()) {
                    List elements = new ArrayList();
                    for (Object list = SysListProxy.getSysList(item); !SysListProxy.atEnd(list);)
                        elements.add(SysListProxy.getObject(list));
                    v = elements.isEmpty() ? null : elements.toArray();
                } else
                    v = fromItem(SysListProxy.getObject(item));
                row[i] = v == null ? NULL_VALUE : v;
            }
        }
        return row;
    }

    private static final Object NULL_VALUE = new Object();

    private static void bind(PreparedStatement ps, int i, Object v) throws SQLException {
        if (v == NULL_VALUE || v == null)
            ps.setObject(i, null);
        else if (v instanceof byte[])
            ps.setBytes(i, (byte[]) v);
        else
            ps.setObject(i, v);
    }

    /* ---------------------------------  rows  --------------------------------- */

    private Object select(TableBasedClass cc, String schema, String table, String where, Object[] args) throws CacheException {
        String sql = "SELECT " + mDB.getColumnSQL(cc) + " FROM " + table(schema, table) + " WHERE " + where;
        try {
            PreparedStatement ps = mConnection.prepareStatement(sql);
            try {
                for (int i = 0; i < args.length; i++)
                    bind(ps, i + 1, args[i]);
                ResultSet rs = executeQuery(ps);
                return rs.next() ? getRow(rs, columns(cc)) : null;
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to read " + table(schema, table) + " where " + where);
        }
    }

    private int update(String sql, Object[] args) throws CacheException {
        try {
            PreparedStatement ps = mConnection.prepareStatement(sql);
            try {
                for (int i = 0; i < args.length; i++)
                    bind(ps, i + 1, args[i]);
                return ps.executeUpdate();
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed: " + sql);
        }
    }

    private static String rowId(TableBasedClass cc) throws CacheException {
        return column(cc.getSQLTableMetadata().getRowIdColumn());
    }

    public Object load(String schema, String table, Object id, int lock, TableBasedClass cc) throws CacheException {
        return select(cc, schema, table, rowId(cc) + " = ?", new Object[] {id});
    }

    /** ids: the count, then the ids; the rows found, one after the other */
    public Object bulkLoad(String schema, String table, Object ids, int lock) throws CacheServerException {
        try {
            TableBasedClass cc = classOf(schema, table);
            Object rows = SysListProxy.createSysList(mDB.getConnectionInfo());
            SysListProxy.rewind(ids);
            for (int n = SysListProxy.getInteger(ids); n > 0; n--) {
                Object row = load(schema, table, SysListProxy.getObject(ids), lock, cc);
                if (row != null)
                    SysListProxy.concatenate(rows, row);
            }
            return rows;
        } catch (CacheServerException e) {
            throw e;
        } catch (Exception e) {
            throw new CacheServerException("Failed to read rows of " + table(schema, table) + ": " + e);
        }
    }

    /**
     * The key's columns and values as a condition and its arguments. The columns are taken by
     * name: a key made by a generated helper knows no SQLColumns.
     */
    private static String keyCondition(CandidateKey key, List args) throws CacheException {
        String[] cols = key.getMetadata().getColumnNames().split(",");
        Object values = key.toSysList();
        StringBuffer where = new StringBuffer();
        try {
            SysListProxy.rewind(values);
            for (int i = 0; i < cols.length; i++) {
                where.append(i == 0 ? "" : " AND ").append(quote(cols[i].replace('%', '_'))).append(" = ?");
                args.add(SysListProxy.getObject(values));
            }
        } catch (SQLException e) {
            throw new CacheException(e, "Corrupted key " + key);
        }
        return where.toString();
    }

    public Object loadByKey(String schema, String table, CandidateKey key, int lock, TableBasedClass cc) throws CacheException {
        if (key.isIdKey())
            return load(schema, table, key.toIdValue(), lock, cc);
        List args = new ArrayList();
        String where = keyCondition(key, args);
        return select(cc, schema, table, where, args.toArray());
    }

    public Object existsForKey(String schema, String table, CandidateKey key) throws CacheException {
        TableBasedClass cc = classOf(schema, table);
        Object row = loadByKey(schema, table, key, 1, cc);
        if (row == null)
            return null;
        try {
            return SysListProxy.getString(row, cc.getIdField().getColumnIndexForGet() - 1);
        } catch (SQLException e) {
            throw new CacheException(e, "Corrupted row of " + table(schema, table));
        }
    }

    public boolean deleteByKey(String schema, String table, CandidateKey key, int lock, TableBasedClass cc) throws CacheException {
        List args = new ArrayList();
        String where = key.isIdKey() ? rowId(cc) + " = ?" : keyCondition(key, args);
        if (key.isIdKey())
            args.add(key.toIdValue());
        return update("DELETE FROM " + table(schema, table) + " WHERE " + where, args.toArray()) > 0;
    }

    public void remove(String schema, String table, Object id, int lock) throws CacheException {
        TableBasedClass cc = classOf(schema, table);
        update("DELETE FROM " + table(schema, table) + " WHERE " + rowId(cc) + " = ?", new Object[] {id});
    }

    /** the next id of the class's sequence, or null when the database makes it */
    private Object nextId(TableBasedClass cc) throws SQLException {
        String seq = mDB.getSequence(cc.getName());
        if (seq == null)
            return null;
        Statement st = mConnection.createStatement();
        try {
            ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR " + seq);
            rs.next();
            return rs.getObject(1);
        } finally {
            st.close();
        }
    }

    /**
     * Inserts a row; first is the column the values start at, values come after fixed (leading)
     * values. Returns the new row id.
     */
    private Object insert(TableBasedClass cc, String schema, String table, String[] fixedColumns, Object[] fixed,
                          int first, Object[] row) throws CacheException {
        SQLColumn[] cols = columns(cc);
        StringBuffer names = new StringBuffer();
        List args = new ArrayList();
        for (int i = 0; i < fixed.length; i++) {
            names.append(names.length() == 0 ? "" : ",").append(fixedColumns[i]);
            args.add(fixed[i]);
        }
        for (int i = 0; i < row.length && first + i < cols.length; i++) {
            if (row[i] != null && !cols[first + i].isRowIdColumn()) {
                names.append(names.length() == 0 ? "" : ",").append(column(cols[first + i]));
                args.add(row[i]);
            }
        }
        StringBuffer marks = new StringBuffer();
        for (int i = 0; i < args.size(); i++)
            marks.append(i == 0 ? "?" : ",?");
        String sql = "INSERT INTO " + table(schema, table) + " (" + names + ") VALUES (" + marks + ")";
        try {
            PreparedStatement ps = mConnection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            try {
                for (int i = 0; i < args.size(); i++)
                    bind(ps, i + 1, args.get(i));
                ps.executeUpdate();
                ResultSet keys = ps.getGeneratedKeys();
                return keys.next() ? keys.getObject(1) : null;
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed: " + sql);
        }
    }

    private Object create(TableBasedClass cc, String schema, String table, Object[] row) throws CacheException {
        try {
            Object id = nextId(cc);
            if (id == null)
                return insert(cc, schema, table, new String[0], new Object[0], 0, row);
            insert(cc, schema, table, new String[] {rowId(cc)}, new Object[] {id}, 0, row);
            return id;
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to get a new id for " + cc.getName());
        }
    }

    public Object create(String schema, String table, int idType, Object values, int lock, TableBasedClass cc) throws CacheException {
        try {
            SysListProxy.rewind(values);
            return create(cc, schema, table, block(values, cc, 0));
        } catch (SQLException e) {
            throw new CacheException(e, "Corrupted values for " + table(schema, table));
        }
    }

    /** values: the count, then the rows; the new ids in order */
    public Object bulkCreate(String schema, String table, int idType, Object values, int lock) throws CacheServerException {
        try {
            TableBasedClass cc = classOf(schema, table);
            Object ids = SysListProxy.createSysList(mDB.getConnectionInfo());
            SysListProxy.rewind(values);
            for (int n = SysListProxy.getInteger(values); n > 0; n--)
                SysListProxy.setObject(ids, create(cc, schema, table, block(values, cc, 0)));
            return ids;
        } catch (CacheServerException e) {
            throw e;
        } catch (Exception e) {
            throw new CacheServerException("Failed to create rows of " + table(schema, table) + ": " + e);
        }
    }

    private void store(TableBasedClass cc, String schema, String table, Object id, Object[] row) throws CacheException {
        SQLColumn[] cols = columns(cc);
        StringBuffer set = new StringBuffer();
        List args = new ArrayList();
        for (int i = 0; i < row.length && i < cols.length; i++) {
            if (row[i] != null && !cols[i].isRowIdColumn()) {
                set.append(set.length() == 0 ? "" : ",").append(column(cols[i])).append(" = ?");
                args.add(row[i]);
            }
        }
        if (args.isEmpty())
            return;
        args.add(id);
        update("UPDATE " + table(schema, table) + " SET " + set + " WHERE " + rowId(cc) + " = ?", args.toArray());
    }

    public void store(String schema, String table, Object id, Object values, int lock, TableBasedClass cc) throws CacheException {
        try {
            SysListProxy.rewind(values);
            store(cc, schema, table, id, block(values, cc, 0));
        } catch (SQLException e) {
            throw new CacheException(e, "Corrupted values for " + table(schema, table));
        }
    }

    /** values: the count, then an id and its row each */
    public void bulkStore(String schema, String table, Object values, int lock) throws CacheServerException {
        try {
            TableBasedClass cc = classOf(schema, table);
            SysListProxy.rewind(values);
            for (int n = SysListProxy.getInteger(values); n > 0; n--) {
                Object id = SysListProxy.getObject(values);
                store(cc, schema, table, id, block(values, cc, 0));
            }
        } catch (CacheServerException e) {
            throw e;
        } catch (Exception e) {
            throw new CacheServerException("Failed to update rows of " + table(schema, table) + ": " + e);
        }
    }

    /** rows of ThirdPartyDatabase.createObjects, inserted together by executeBatchCreate */
    public void addToCreateBatch(String schema, String table, Object values, TableBasedClass cc) throws CacheException {
        List batch = (List) mBatches.get(schema + '.' + table);
        if (batch == null)
            mBatches.put(schema + '.' + table, batch = new ArrayList());
        try {
            SysListProxy.rewind(values);
            batch.add(block(values, cc, 0));
        } catch (SQLException e) {
            throw new CacheException(e, "Corrupted values for " + table(schema, table));
        }
    }

    /** inserts the rows batched for the table; the new ids in order */
    public Object executeBatchCreate(String schema, String table) throws CacheException {
        List batch = (List) mBatches.remove(schema + '.' + table);
        if (batch == null)
            return null;
        TableBasedClass cc = classOf(schema, table);
        Object ids = SysListProxy.createSysList(mDB.getConnectionInfo());
        try {
            for (int i = 0; i < batch.size(); i++)
                SysListProxy.setObject(ids, create(cc, schema, table, (Object[]) batch.get(i)));
        } catch (Exception e) {
            throw new CacheServerException("Failed to create rows of " + table(schema, table) + ": " + e);
        }
        return ids;
    }

    /* ---------------------------------  child tables  --------------------------------- */

    /** the parent and element key columns of a child table, and its element columns */
    private String[] childColumns(TableBasedClass child) throws CacheException {
        SQLColumn[] cols = columns(child);
        String parent = null;
        String key = null;
        for (int i = 0; i < cols.length; i++) {
            if (cols[i].isParentIdColumn())
                parent = column(cols[i]);
            else if (cols[i].getName().equalsIgnoreCase("element_key"))
                key = column(cols[i]);
        }
        if (parent == null || key == null)
            throw new CacheException("Table " + child.getFullSQLTableName() + " is not a child table");
        return new String[] {parent, key};
    }

    /** a child table's element values (one column after the key); serial elements are not read */
    private List childRows(String schema, String table, Object parentId, int type) throws CacheException {
        if (type == TypeModifiers.SERIAL)
            throw new CacheException("Serial elements in child tables are not supported on this database");
        TableBasedClass child = classOf(schema, table);
        String[] pk = childColumns(child);
        SQLColumn[] cols = columns(child);
        String value = column(cols[cols.length - 1]);
        String sql = "SELECT " + pk[1] + "," + value + " FROM " + table(schema, table) + " WHERE " + pk[0]
                     + " = ? ORDER BY " + pk[1];
        try {
            PreparedStatement ps = mConnection.prepareStatement(sql);
            try {
                ps.setObject(1, parentId);
                ResultSet rs = executeQuery(ps);
                List rows = new ArrayList();
                while (rs.next())
                    rows.add(new Object[] {rs.getObject(1), toItem(rs.getObject(2))});
                return rows;
            } finally {
                ps.close();
            }
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed: " + sql);
        }
    }

    public ArrayList getListAsChildTable(String schema, String table, Object parentId, int offset, int limit,
                                         int lock, int type) throws CacheException {
        List rows = childRows(schema, table, parentId, type);
        ArrayList list = new ArrayList();
        for (int i = offset; i < rows.size() && (limit <= 0 || i < offset + limit); i++)
            list.add(((Object[]) rows.get(i))[1]);
        return list;
    }

    public HashMap getArrayAsChildTable(String schema, String table, Object parentId, int offset, int limit,
                                        int lock, int type) throws CacheException {
        List rows = childRows(schema, table, parentId, type);
        HashMap map = new HashMap();
        for (int i = offset; i < rows.size() && (limit <= 0 || i < offset + limit); i++)
            map.put(((Object[]) rows.get(i))[0], ((Object[]) rows.get(i))[1]);
        return map;
    }

    public Object childTableRowInsert(String schema, String table, int idType, Object parentId, Object values,
                                      int lock) throws CacheException {
        TableBasedClass child = classOf(schema, table);
        try {
            SysListProxy.rewind(values);
            // the values follow the row id and parent columns
            return insert(child, schema, table, new String[] {childColumns(child)[0]}, new Object[] {parentId},
                          2, block(values, child, 2));
        } catch (SQLException e) {
            throw new CacheException(e, "Corrupted values for " + table(schema, table));
        }
    }

    public void childTableRowRemove(String schema, String table, Object parentId, int lock) throws CacheException {
        update("DELETE FROM " + table(schema, table) + " WHERE " + childColumns(classOf(schema, table))[0] + " = ?",
               new Object[] {parentId});
    }

    /* ---------------------------------  streams  --------------------------------- */

    public Object wrapBinaryStream(InputStream in, QuickCacheObject owner) throws CacheException {
        if (in == null)
            return null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0;)
                out.write(b, 0, n);
            String handle = STREAM + mStreams.size();
            mStreams.put(handle, out.toByteArray());
            return handle;
        } catch (java.io.IOException e) {
            throw new CacheException(e, "Failed to read stream");
        }
    }

    public Object wrapCharacterStream(Reader in, QuickCacheObject owner) throws CacheException {
        if (in == null)
            return null;
        try {
            StringWriter out = new StringWriter();
            char[] b = new char[8192];
            for (int n; (n = in.read(b)) > 0;)
                out.write(b, 0, n);
            String handle = STREAM + mStreams.size();
            mStreams.put(handle, out.toString());
            return handle;
        } catch (java.io.IOException e) {
            throw new CacheException(e, "Failed to read stream");
        }
    }

    public InputStream getBinaryStream(Object handle) throws SQLException {
        Object v = mStreams.get(handle);
        return v == null ? null : new ByteArrayInputStream(v instanceof byte[] ? (byte[]) v : v.toString().getBytes());
    }

    public Reader getReader(Object handle) throws SQLException {
        Object v = mStreams.get(handle);
        return v == null ? null : new StringReader(v instanceof String ? (String) v : new String((byte[]) v));
    }

    /** streams are kept by the adapter, not per object */
    public void clearStreamHandler(QuickCacheObject owner) {
    }

    public Connection getConnection() {
        return mConnection;
    }
}
