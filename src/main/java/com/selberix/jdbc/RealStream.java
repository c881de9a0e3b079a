package com.selberix.jdbc;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A stream on the server, bound to a cursor: the value of a LONGVARCHAR or LONGVARBINARY column
 * or parameter, named by an oid string or a handle. Reads and writes go to the server's copy
 * through the stream messages (see StreamHelper). Sizes and positions count characters in a
 * stream of characters, bytes in a binary one; positions start at 1.
 */
public class RealStream {

    boolean closed = false;
    long size = 0;
    String streamOID;
    byte[] streamHandle;
    int cursorNumber;
    CacheConnection connection;
    int sqlType;
    private boolean character;      /* the server stream holds characters, as SS tells */

    /**
     * @param oid - the stream's oid, or null when handle is given
     * @param handle - the stream's handle, or null when oid is given
     * @param ncols - the columns of the row the value came from (not used)
     * @param sqlType - LONGVARCHAR or LONGVARBINARY
     * @param options - not used
     */
    RealStream(CacheConnection connection, String oid, byte[] handle, int cursor, int ncols, int sqlType, int options) {
        this.connection = connection;
        this.streamOID = oid;
        this.streamHandle = handle;
        this.cursorNumber = cursor;
        this.sqlType = sqlType;
        // This is only a first guess from the SQL type. getStreamSize() replaces it with the kind
        // the server reports.
        this.character = (sqlType == Types.LONGVARCHAR);
    }

    /**
     * Uploads a stream parameter to a new server stream before the statement runs.
     * @param wrapperType - 0 ascii or 1 binary InputStream, 4 Reader
     * @return the handle to bind in place of the value
     */
    static Object sendStream(CacheConnection connection, Object data, int len, int wrapperType, int sqlType, int cursor) throws SQLException {
        // A LONGVARCHAR stream is opened as characters; any other SQL type is opened as bytes.
        return StreamHelper.upload(connection, cursor, null, data, len, sqlType == Types.LONGVARCHAR);
    }

    /* the name the server knows the stream by */
    private String key() {
        // The oid is used when it is set. A handle is turned into text with the default charset.
        return (streamOID != null) ? streamOID : (streamHandle == null) ? null : new String(streamHandle);
    }

    private void checkOpen() throws SQLException {
        if (closed)
            throw new SQLException("This stream object is closed", "08003");
    }

    /** SQL NULL: the server gave an empty handle */
    boolean isNull() {
        String key = key();
        return key == null || key.length() == 0;
    }

    /** fills size (and the kind of the stream) with SS */
    void getStreamSize() throws SQLException {
        if (isNull())
            return;
        SysList reply = StreamHelper.request(connection, cursorNumber, CacheConnection.GET_STREAM_SIZE, key());
        size = reply.getLong();
        // Kind 0 means characters, as in the OS request.
        character = (reply.getInt() == 0);
    }

    void getSize() throws SQLException {
        getStreamSize();
    }

    /**
     * len units from pos; a stream of characters comes as the bytes of the characters in the
     * default charset. A position below 1 counts as 1.
     */
    byte[] getByteStream(long pos, int len) throws SQLException {
        checkOpen();
        if (isNull())
            return new byte[0];
        // A position below 1 is sent as 1. The end of the stream is left for the server to handle;
        // the reply just holds fewer units.
        Object data = StreamHelper.read(connection, cursorNumber, key(), Math.max(pos, 1), len);
        // Characters are turned back into bytes with the default charset, so the array can be
        // longer than len when characters take several bytes.
        return (data instanceof String) ? ((String) data).getBytes() : (byte[]) data;
    }

    /** the position of pattern from start, -1 when not found */
    long getPosition(byte[] pattern, long start) throws SQLException {
        checkOpen();
        // Unlike getByteStream, start is sent as it is, with no lower limit.
        return StreamHelper.request(connection, cursorNumber, CacheConnection.STREAM_GET_POSITION, key(), piece(pattern, 0, pattern.length), start).getLong();
    }

    /* bytes as the server stream takes them: characters in the default charset, or bytes */
    private Object piece(byte[] b, int off, int len) {
        return character ? (Object) new String(b, off, len) : Arrays.copyOfRange(b, off, off + len);
    }

    /**
     * Writes len bytes of b at pos with SZ, in pieces of at most 32000 bytes; for a stream of
     * characters the bytes are decoded with the default charset.
     * @return the bytes (characters) written
     */
    int sendBytes(long pos, byte[] b, int off, int len) throws SQLException {
        checkOpen();
        if (len <= 0)
            return 0;
        List<Object> items = new ArrayList<Object>();
        items.add(key());
        items.add(pos);
        if (character) {
            String s = new String(b, off, len);
            // For example, 40000 characters go as pieces of 16000, 16000 and 8000.
            for (int i = 0; i < s.length(); i += StreamHelper.CHARS)
                items.add(s.substring(i, Math.min(s.length(), i + StreamHelper.CHARS)));
        } else {
            for (int i = 0; i < len; i += StreamHelper.BYTES)
                items.add(Arrays.copyOfRange(b, off + i, off + Math.min(len, i + StreamHelper.BYTES)));
        }
        int n = StreamHelper.request(connection, cursorNumber, CacheConnection.STREAM_SET_BYTES, items.toArray()).getInt();
        // Writing 10 units at position 5 makes size at least 14. A write that ends inside the
        // stream leaves size as it was.
        size = Math.max(size, pos - 1 + n);
        return n;
    }

    /** cuts the stream to len units with SX */
    void truncateStream(long len) throws SQLException {
        checkOpen();
        StreamHelper.request(connection, cursorNumber, CacheConnection.STREAM_TRUNCATE, key(), len);
        // The known size can only shrink here.
        size = Math.min(size, len);
    }

    /** lets the server forget the stream (CS); later calls fail */
    void close() throws IOException {
        if (closed)
            return;
        // The stream is marked closed before the request. If CS fails, a second close() still
        // returns at once, and checkOpen() still refuses further use.
        closed = true;
        if (isNull())
            return;
        try {
            StreamHelper.request(connection, cursorNumber, CacheConnection.CLOSE_STREAM, key());
        } catch (SQLException e) {
            // A failing CS is reported as an IOException, since close() declares only that.
            throw new IOException(e.getMessage());
        }
    }
}
