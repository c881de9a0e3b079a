package com.selberix.jdbc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;

/**
 * The stream messages the driver's streams and LOBs share, and uploads into the stream
 * properties of objects. Stream data travels in items of at most 32000 bytes: pieces of binary
 * data of up to 32000 bytes, pieces of characters of up to 16000 characters.
 * <p>
 * Requests and replies (every reply has status 0 or an error):
 * OS kind (1 binary, 0 characters), oref or undefined &rarr; handle;
 * SB handle, bytes and SM handle, characters &rarr; nothing (appends a piece);
 * SS handle &rarr; size, kind;
 * GB handle, position (1 is the first), length &rarr; kind, pieces;
 * SZ handle, position, pieces &rarr; count written;
 * SX handle, length &rarr; nothing;
 * GP handle, pattern, start &rarr; position or -1;
 * CS handle &rarr; nothing (the server forgets the stream).
 * Sizes and positions count characters in a stream of characters, else bytes.
 */
public class StreamHelper {

    static final int BYTES = 32000;     /* bytes of one piece */
    /**
     * 16000 characters of UTF-16 take 32000 bytes, so a piece of characters fits the same item
     * limit as a piece of bytes.
     */
    static final int CHARS = 16000;     /* characters of one piece */

    /**
     * Uploads into the binary stream property of the object oref, replacing its contents.
     * @param length - bytes to send, -1 for all
     */
    public static void sendBinaryStream(CacheConnection connection, String oref, InputStream in, int length) throws SQLException {
        upload(connection, 0, oref, in, length, false);
    }

    /**
     * Uploads into the character stream property of the object oref, replacing its contents.
     * @param length - characters to send, -1 for all
     */
    public static void sendCharacterStream(CacheConnection connection, String oref, Reader in, int length) throws SQLException {
        upload(connection, 0, oref, in, length, true);
    }

    /**
     * Opens a server stream with OS (a new one, or that of the object oref) and sends the data
     * in SB messages (an InputStream) or SM messages (a Reader).
     * @param length - bytes or characters to send, -1 for all
     * @return the stream's handle
     */
    static String upload(CacheConnection connection, int cursor, String oref, Object data, int length, boolean character) throws SQLException {
        // OS takes kind 0 for characters and 1 for binary. A null oref goes as undefined and opens
        // a new stream.
        String handle = request(connection, cursor, CacheConnection.OPEN_STREAM, character ? 0 : 1, oref).getString();
        try {
            // Any negative length means to send everything until the input ends.
            long left = (length < 0) ? Long.MAX_VALUE : length;
            while (left > 0) {
                Object piece;
                int n;
                if (data instanceof Reader) {
                    // Each read asks for at most one piece. With length 40000 the pieces are
                    // 16000, 16000 and 8000 characters.
                    piece = readChars((Reader) data, (int) Math.min(left, CHARS));
                    n = ((String) piece).length();
                } else {
                    piece = readBytes((InputStream) data, (int) Math.min(left, BYTES));
                    n = ((byte[]) piece).length;
                }
                // An empty read means the input has ended. A shorter input than length stops here
                // without error.
                if (n == 0)
                    break;
                left -= n;
                // The message is chosen by the class of data: SM for a Reader, SB otherwise. It
                // does not depend on the character flag.
                request(connection, cursor, (data instanceof Reader) ? CacheConnection.STORE_CHARACTER_STREAM : CacheConnection.STORE_BINARY_STREAM, handle, piece);
            }
        } catch (IOException e) {
            throw new SQLException("Error writing stream: " + e.getMessage(), "S1000");
        }
        return handle;
    }

    /**
     * GB: length units of a server stream from pos (1 is the first).
     * @return a String for a stream of characters, else a byte[]; empty past the end
     */
    static Object read(CacheConnection connection, int cursor, String handle, long pos, int length) throws SQLException {
        SysList reply = request(connection, cursor, CacheConnection.STREAM_GET_BYTES, handle, pos, length);
        // The reply's first item is the kind: 0 means characters, anything else means bytes.
        if (reply.getInt() == 0) {
            StringBuilder sb = new StringBuilder();
            while (!reply.atEnd())
                sb.append(reply.getString());
            return sb.toString();
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        while (!reply.atEnd())
            b.writeBytes(reply.getByte());
        return b.toByteArray();
    }

    /**
     * Sends one stream message on the connection: the items in order (an Integer or Long as a
     * number, null as undefined). Returns a copy of the reply's items.
     */
    static SysList request(CacheConnection connection, int cursor, byte[] code, Object... items) throws SQLException {
        // The connection's shared outMessage and inMessage buffers are used under this lock. The
        // reply is copied before the lock is released, so the next message cannot overwrite it.
        synchronized (connection.messageCount) {
            SysList wire = connection.outMessage.wire;
            wire.writeHeader(cursor, code);
            for (Object item : items)
                wire.setParameter(item);
            connection.outMessage.send(connection.messageCount.getCount());
            connection.inMessage.readHeader(cursor, 0, CacheConnection.ALLOW_ERROR_0);
            return new SysList(false, connection.inMessage.wire);
        }
    }

    /** up to n bytes, fewer only at the end of the stream */
    static byte[] readBytes(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int got = 0;
        // The loop stops when the buffer is full or when read returns 0 or -1.
        for (int r; got < n && (r = in.read(b, got, n - got)) > 0; )
            got += r;
        // The array is copied only when the input ended early.
        return (got == n) ? b : java.util.Arrays.copyOf(b, got);
    }

    /** up to n characters, fewer only at the end of the reader */
    static String readChars(Reader in, int n) throws IOException {
        char[] c = new char[n];
        int got = 0;
        for (int r; got < n && (r = in.read(c, got, n - got)) > 0; )
            got += r;
        return new String(c, 0, got);
    }

    /** a binary stream's bytes as characters, one for each byte */
    static String latin1(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }
}
