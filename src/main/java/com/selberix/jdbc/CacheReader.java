package com.selberix.jdbc;

import java.io.IOException;
import java.io.Reader;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Reads a server stream as characters, or a string held in memory. The server stream is fetched
 * in pieces (GB) as it is read; a binary stream gives one character for each byte.
 */
public class CacheReader extends Reader {

    private static final int PIECE = 32000;

    private CacheConnection connection;
    private String handle;          /* null for a string in memory */
    private int cursor;
    private long position = 1;      /* next unit of the server stream */
    private boolean atEnd;
    private String buffer = "";
    private int next = 0;

    /** a stream given by the handle of an output parameter */
    public CacheReader(CacheConnection connection, byte[] handle, int cursor) {
        this(connection, new String(handle), cursor, Types.LONGVARCHAR, 0);
    }

    /** a string in memory */
    public CacheReader(String s) {
        buffer = s;
        atEnd = true;
    }

    /**
     * A stream given by its oid (the handle a row holds).
     * @param sqlType - LONGVARCHAR or LONGVARBINARY (not used: the server tells the kind)
     * @param options - not used
     */
    public CacheReader(CacheConnection connection, String oid, int cursor, int sqlType, int options) {
        this.connection = connection;
        this.handle = oid;
        this.cursor = cursor;
        this.atEnd = (oid == null || oid.length() == 0);
    }

    /** SQL NULL: the server gave an empty handle */
    public boolean isNull() {
        return handle != null && handle.length() == 0;
    }

    /* fetches the next piece; false at the end */
    private boolean fill() throws SQLException {
        while (next >= buffer.length()) {
            if (atEnd)
                return false;
            Object data = StreamHelper.read(connection, cursor, handle, position, PIECE);
            buffer = (data instanceof String) ? (String) data : StreamHelper.latin1((byte[]) data);
            position += buffer.length();
            atEnd = buffer.length() == 0;
            next = 0;
        }
        return true;
    }

    public int read(char[] c, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        try {
            if (!fill())
                return -1;
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
        int n = Math.min(len, buffer.length() - next);
        buffer.getChars(next, next + n, c, off);
        next += n;
        return n;
    }

    public void close() {
        atEnd = true;
        buffer = "";
        next = 0;
    }

    /** the rest of the stream */
    public String toUnicodeString() throws SQLException {
        StringBuilder sb = new StringBuilder();
        while (fill()) {
            sb.append(buffer, next, buffer.length());
            next = buffer.length();
        }
        return sb.toString();
    }
}
