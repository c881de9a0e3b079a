package com.selberix.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * Reads a server stream, or bytes held in memory. The server stream is fetched in pieces (GB) as
 * it is read. A stream of characters is read as bytes: in ascii mode one byte per character
 * (ISO-8859-1), in binary mode in the default charset.
 */
public class CacheInputStream extends InputStream {

    private static final int PIECE = 32000;

    private CacheConnection connection;
    private String handle;          /* null for bytes in memory */
    private int cursor;
    private int mode;               /* 0 ascii, 1 binary */
    private long position = 1;      /* next unit of the server stream */
    private boolean character;      /* the server stream holds characters */
    private boolean atEnd;
    private byte[] buffer = new byte[0];
    private int next = 0;

    /**
     * A stream given by the handle of an output parameter.
     * @param mode - 1 binary, 0 ascii
     */
    public CacheInputStream(CacheConnection connection, byte[] handle, int cursor, int mode) {
        this(connection, new String(handle), cursor, mode, java.sql.Types.LONGVARBINARY, 0);
    }

    /**
     * A stream given by its oid (the handle a row holds).
     * @param mode - 1 binary, 0 ascii
     * @param sqlType - LONGVARCHAR or LONGVARBINARY (not used: the server tells the kind)
     * @param options - not used
     */
    public CacheInputStream(CacheConnection connection, String oid, int cursor, int mode, int sqlType, int options) {
        this.connection = connection;
        this.handle = oid;
        this.cursor = cursor;
        this.mode = mode;
        // A null or empty handle starts at the end, so no server read is made.
        this.atEnd = (oid == null || oid.length() == 0);
    }

    /**
     * Bytes held in memory, cut to maxFieldSize when that is not 0.
     */
    public CacheInputStream(byte[] data, int mode, int sqlType, int maxFieldSize) {
        this.mode = mode;
        // With 100 bytes and maxFieldSize 40 only the first 40 are kept; otherwise the caller's
        // array is used as is, not copied.
        this.buffer = (maxFieldSize > 0 && data.length > maxFieldSize) ? java.util.Arrays.copyOf(data, maxFieldSize) : data;
        this.atEnd = true;
    }

    /** SQL NULL: the server gave an empty handle */
    public boolean isNull() {
        return handle != null && handle.length() == 0;
    }

    private Charset charset() {
        return (mode == 0) ? StandardCharsets.ISO_8859_1 : Charset.defaultCharset();
    }

    /* fetches the next piece; false at the end */
    private boolean fill() throws SQLException {
        // Looping means true always leaves at least one unread byte; an empty piece marks the end
        // and the next pass returns false.
        while (next >= buffer.length) {
            if (atEnd)
                return false;
            Object data = StreamHelper.read(connection, cursor, handle, position, PIECE);
            if (data instanceof String) {
                character = true;
                // Position counts characters or bytes as the server sent them, not the bytes
                // buffered, which can differ in binary mode.
                position += ((String) data).length();
                buffer = ((String) data).getBytes(charset());
                atEnd = ((String) data).length() == 0;
            } else {
                position += ((byte[]) data).length;
                buffer = (byte[]) data;
                atEnd = buffer.length == 0;
            }
            next = 0;
        }
        return true;
    }

    public int read() throws IOException {
        try {
            // Masking gives 128 to 255 for high bytes instead of negatives that could be taken for
            // -1.
            return fill() ? (buffer[next++] & 0xff) : -1;
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // A zero length returns 0 without fetching a piece.
        if (len == 0)
            return 0;
        try {
            if (!fill())
                return -1;
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
        // At most the rest of the current piece, so fewer than len bytes can come back before the
        // end.
        int n = Math.min(len, buffer.length - next);
        System.arraycopy(buffer, next, b, off, n);
        next += n;
        return n;
    }

    /**
     * Only the buffered piece counts, not what the server still holds.
     */
    public int available() {
        return buffer.length - next;
    }

    public void close() {
        // Nothing is sent to the server; later reads simply return -1.
        atEnd = true;
        buffer = new byte[0];
        next = 0;
    }

    /** the rest of the stream */
    public byte[] toByte() throws SQLException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (fill()) {
            out.write(buffer, next, buffer.length - next);
            next = buffer.length;
        }
        return out.toByteArray();
    }

    /** the rest of the stream as a string: characters as they were, bytes one a character */
    public String toUnicodeString() throws SQLException {
        byte[] b = toByte();
        // In ascii mode characters above U+00FF were encoded as '?' and stay so.
        return character ? new String(b, charset()) : StreamHelper.latin1(b);
    }
}
