/*
 * Sends row operations to the server as messages on the connection, each naming a schema and
 * table, with the call's arguments as items. Every public operation builds its array with args and
 * goes through call, which writes the header with this object's server cursor number, sends, reads
 * the reply and copies it. rows and firstValue then turn the copy into null, the whole list or a
 * single id. Child-table loads share one message type and tell lists from arrays by the sign of
 * the kind. Stream properties are uploaded first, so only their handle travels in the row.
 */
package com.selberix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Row-level channel of the light object layer: each call is one QUICK message naming the schema
 * and table of a class's rows. The arguments go as items in the order of the call's parameters
 * (lists as nested lists, Java values by their class); the reply's items come back as a list.
 */
public class QuickStatement {

    /** value of a column the caller did not change: written as undefined */
    public static final Object UNCHANGED_OBJECT = new Object() {
        // call compares arguments with this marker by identity, so only this very instance is sent
        // as undefined; toString gives it a readable name.
        public String toString() {
            return "UNCHANGED_OBJECT";
        }
    };

    /* kinds of child-table rows, sent with QUICK_CHILD_TABLE_LOAD */
    private static final int DATATYPES = 1;
    private static final int REFERENCES = 2;
    private static final int SERIALS = 3;

    private final CacheConnection connection;
    private final InStream input;
    private final OutStream output;
    /** names this statement to the server, which keeps an open query per statement */
    private final int id;

    QuickStatement(CacheConnection connection) throws SQLException {
        this.connection = connection;
        // Taken once here and written as the statement id of every header this object sends, so
        // all its calls address the same server cursor.
        id = connection.getServerCursorNumber();
        // This object gets its own InStream and OutStream over the connection, and both wires are
        // given the connection info before any message is built.
        try {
            input = new InStream(connection);
            input.wire.setConnectionInfo(connection.connectionInfo);
            output = new OutStream(connection);
            output.wire.setConnectionInfo(connection.connectionInfo);
        } catch (java.io.IOException e) {
            // A setup failure reports the same SQLState 08S01 and code 461 that
            // InStream.readHeader uses for a broken link.
            throw new SQLException("Communication link failure: " + e.getMessage(), "08S01", 461);
        }
    }

    /**
     * Sends one message with the given arguments and returns a copy of the reply's items.
     */
    private synchronized SysList call(byte[] type, Object[] args) throws SQLException {
        // Checked before the message lock is taken, so a closed connection fails without a header
        // being written.
        if (connection.isClosed())
            throw new SQLException("Connection not open", "08003");
        // Locking messageCount serialises this with every other message on the connection, such as
        // StreamHelper.request, so a header, its items and its reply never interleave with another
        // request.
        synchronized (connection.messageCount) {
            output.wire.writeHeader(id, type);
            for (int i = 0; i < args.length; i++) {
                if (args[i] == UNCHANGED_OBJECT)
                    output.wire.setUndefined();
                else
                    output.wire.setParameter(args[i]);
            }
            // The connection's message count goes with the send. The reply is read at once, and a
            // nonzero status goes to connection.processError with ALLOW_ERROR_0.
            output.send(connection.messageCount.getCount());
            input.readHeader(0, 0, CacheConnection.ALLOW_ERROR_0);
            // The copy is made inside the lock because the next call on this object loads its
            // reply into the same input.wire.
            return new SysList(false, input.wire);
        }
    }

    /** the reply, null when it holds no items (no such row) */
    private static SysList rows(SysList reply) {
        // An empty reply becomes null; otherwise the caller gets the list as it stands.
        return reply.atEnd() ? null : reply;
    }

    /** the first item of the reply: a row id, null when there is none */
    private Object firstValue(SysList reply) throws SQLException {
        // Reads only the first item; any further items of the reply are ignored.
        return reply.atEnd() ? null : reply.getObject();
    }

    private static Object[] args(Object... a) {
        // Returns the varargs array itself, so the items go in exactly the order written at each
        // call site.
        return a;
    }

    public Object query(int queryType, String where, String className, int fetchCount, Object params) throws SQLException {
        // The reply is returned whole, even when empty, unlike load, which maps an empty reply to
        // null.
        return call(CacheConnection.QUICK_QUERY, args(new Integer(queryType), where, className, new Integer(fetchCount), params));
    }

    public Object load(String schema, String table, Object id, int runQuick) throws SQLException {
        return rows(call(CacheConnection.QUICK_LOAD, args(schema, table, id, new Integer(runQuick))));
    }

    public Object loadByPk(String schema, String table, Object pk, int runQuick) throws SQLException {
        return rows(call(CacheConnection.QUICK_LOAD_BY_PK, args(schema, table, pk, new Integer(runQuick))));
    }

    public Object findRowIdByConstraint(String schema, String table, String constraint, Object key, int concurrency) throws SQLException {
        return firstValue(call(CacheConnection.QUICK_FIND_ROWID_BY_CONSTRAINT, args(schema, table, constraint, key, new Integer(concurrency))));
    }

    public Object findRowIdByPrimaryKey(String schema, String table, Object pk, int concurrency) throws SQLException {
        return firstValue(call(CacheConnection.QUICK_FIND_ROWID_BY_PK, args(schema, table, pk, new Integer(concurrency))));
    }

    public void remove(String schema, String table, Object id, int concurrency) throws SQLException {
        // The reply is still read inside call, which keeps requests and replies paired, and
        // processError handles any error status there.
        call(CacheConnection.QUICK_REMOVE, args(schema, table, id, new Integer(concurrency)));
    }

    public void removeByPk(String schema, String table, Object pk, int concurrency) throws SQLException {
        call(CacheConnection.QUICK_REMOVE_BY_PK, args(schema, table, pk, new Integer(concurrency)));
    }

    public Object bulkLoad(String schema, String table, Object ids, int concurrency) throws SQLException {
        return rows(call(CacheConnection.QUICK_BULK_LOAD, args(schema, table, ids, new Integer(concurrency))));
    }

    /**
     * Rows of a child table (a collection property): the reply holds one item per element.
     */
    private ArrayList childTableList(int kind, String schema, String table, Object parentId, int offset, int limit, int concurrency) throws SQLException {
        // Items go as schema, table, parent id, kind, offset, limit and concurrency; a positive
        // kind asks for a list.
        SysList reply = call(CacheConnection.QUICK_CHILD_TABLE_LOAD, args(schema, table, parentId, new Integer(kind), new Integer(offset), new Integer(limit), new Integer(concurrency)));
        ArrayList result = new ArrayList();
        while (!reply.atEnd())
            result.add(kind == SERIALS ? (Object) reply.getSysList() : reply.getObject());
        return result;
    }

    /**
     * Rows of a child table holding an array property: the reply holds key and element pairs.
     */
    private HashMap childTableMap(int kind, String schema, String table, Object parentId, int offset, int keyType, int limit, int concurrency) throws SQLException {
        // The kind is negated to ask for key and element pairs, and the key type goes last, after
        // concurrency; REFERENCES, for example, is sent as -2.
        SysList reply = call(CacheConnection.QUICK_CHILD_TABLE_LOAD, args(schema, table, parentId, new Integer(-kind), new Integer(offset), new Integer(limit), new Integer(concurrency), new Integer(keyType)));
        HashMap result = new HashMap();
        while (!reply.atEnd()) {
            Object key = reply.getObject();
            // The key is read before its element; a key repeated in the reply keeps only its last
            // element in the map.
            result.put(key, kind == SERIALS ? (Object) reply.getSysList() : reply.getObject());
        }
        return result;
    }

    public ArrayList getListOfDatatypesAsChildTable(String schema, String table, Object parentId, int offset, int limit, int concurrency) throws SQLException {
        return childTableList(DATATYPES, schema, table, parentId, offset, limit, concurrency);
    }

    public ArrayList getListOfReferencesAsChildTable(String schema, String table, Object parentId, int offset, int limit, int concurrency) throws SQLException {
        return childTableList(REFERENCES, schema, table, parentId, offset, limit, concurrency);
    }

    public ArrayList getListOfSerialsAsChildTable(String schema, String table, Object parentId, int offset, int concurrency) throws SQLException {
        // Serial lists are always requested with a limit of 0.
        return childTableList(SERIALS, schema, table, parentId, offset, 0, concurrency);
    }

    public HashMap getArrayOfDatatypesAsChildTable(String schema, String table, Object parentId, int offset, int keyType, int limit, int concurrency) throws SQLException {
        return childTableMap(DATATYPES, schema, table, parentId, offset, keyType, limit, concurrency);
    }

    public HashMap getArrayOfReferencesAsChildTable(String schema, String table, Object parentId, int offset, int keyType, int limit, int concurrency) throws SQLException {
        return childTableMap(REFERENCES, schema, table, parentId, offset, keyType, limit, concurrency);
    }

    public HashMap getArrayOfSerialsAsChildTable(String schema, String table, Object parentId, int offset, int keyType, int concurrency) throws SQLException {
        return childTableMap(SERIALS, schema, table, parentId, offset, keyType, 0, concurrency);
    }

    public Object bulkCreate(String schema, String table, int count, Object objects, int runQuick) throws SQLException {
        return call(CacheConnection.QUICK_BULK_CREATE, args(schema, table, new Integer(count), objects, new Integer(runQuick)));
    }

    public Object bulkStore(String schema, String table, Object objects, int runQuick) throws SQLException {
        return call(CacheConnection.QUICK_BULK_STORE, args(schema, table, objects, new Integer(runQuick)));
    }

    public Object bulkSaveByPK(String schema, String table, Object objects, int runQuick) throws SQLException {
        return call(CacheConnection.QUICK_BULK_SAVE_BY_PK, args(schema, table, objects, new Integer(runQuick)));
    }

    /** inserts a row; returns its id */
    public Object create(String schema, String table, int runQuick, Object values, int numNulls) throws SQLException {
        // Values and the count of nulls follow runQuick; the reply's first item is the new row's
        // id, or null when the reply is empty.
        return firstValue(call(CacheConnection.QUICK_CREATE, args(schema, table, new Integer(runQuick), values, new Integer(numNulls))));
    }

    public void store(String schema, String table, Object id, Object values, int numNulls) throws SQLException {
        call(CacheConnection.QUICK_STORE, args(schema, table, id, values, new Integer(numNulls)));
    }

    public void removeChildTable(String schema, String table, Object parentId, int runQuick) throws SQLException {
        call(CacheConnection.QUICK_CHILD_TABLE_REMOVE, args(schema, table, parentId, new Integer(runQuick)));
    }

    /** inserts a child-table row; returns its id */
    public Object childTableRowInsert(String schema, String table, int runQuick, Object parentId, Object values, int numNulls) throws SQLException {
        return firstValue(call(CacheConnection.QUICK_CHILD_TABLE_CREATE, args(schema, table, new Integer(runQuick), parentId, values, new Integer(numNulls))));
    }

    /* streams of stream properties: uploaded before the row is stored, read by their id */

    public Object wrapBinaryStream(InputStream stream) {
        // Length -1 uploads the whole stream when setStream runs; 1 and 4 are the binary and
        // Reader wrapper types that FakeStream also uses.
        return new CacheStatement.StreamWrapper(stream, 1, -1);
    }

    public Object wrapReader(Reader reader) {
        return new CacheStatement.StreamWrapper(reader, 4, -1);
    }

    /** uploads a wrapped stream; returns the stream's id to store in the row */
    public Object setStream(Object wrapped) throws SQLException {
        CacheStatement.StreamWrapper w = (CacheStatement.StreamWrapper) wrapped;
        // Cursor 0 and LONGVARBINARY open a new binary server stream and send the data in pieces
        // of at most 32000 bytes, so 70000 bytes go as 32000, 32000 and 6000; the returned handle
        // is the value to store.
        return RealStream.sendStream(connection, w.data, w.length, w.type, Types.LONGVARBINARY, 0);
    }

    public Object setReader(Object wrapped) throws SQLException {
        CacheStatement.StreamWrapper w = (CacheStatement.StreamWrapper) wrapped;
        // LONGVARCHAR opens a stream of characters, and a Reader is sent in SM pieces of up to
        // 16000 characters.
        return RealStream.sendStream(connection, w.data, w.length, w.type, Types.LONGVARCHAR, 0);
    }

    public InputStream getBinaryStream(Object id) throws SQLException {
        // A null id means the property has no stream; otherwise its string form names the server
        // stream.
        return (id == null) ? null : new CacheInputStream(connection, id.toString(), 0, 1, Types.LONGVARBINARY, 0);
    }

    public Reader getReader(Object id) throws SQLException {
        return (id == null) ? null : new CacheReader(connection, id.toString(), 0, Types.LONGVARCHAR, 0);
    }

    public void close() throws SQLException {
    }
}
