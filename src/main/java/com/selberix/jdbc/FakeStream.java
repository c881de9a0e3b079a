package com.selberix.jdbc;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

/**
 * A stream parameter of a column that is not a long type: the stream is read into a value sent
 * inline with the other parameters.
 */
public class FakeStream {

    /**
     * Reads up to len bytes or characters (all when len is negative).
     * @param wrapperType - 0 ascii InputStream (a String, one character a byte), 1 binary
     *        InputStream (a byte[]), 4 Reader (a String)
     */
    static Object sendStream(Object data, int len, int wrapperType) throws IOException {
        // A negative len reads until the stream ends.
        int n = (len < 0) ? Integer.MAX_VALUE : len;
        if (wrapperType == 4) {
            StringBuilder sb = new StringBuilder();
            // Reads in chunks of at most StreamHelper.CHARS. Stops at an empty chunk or once n
            // reaches 0.
            for (String s; n > 0 && (s = StreamHelper.readChars((Reader) data, Math.min(n, StreamHelper.CHARS))).length() > 0; n -= s.length())
                sb.append(s);
            return sb.toString();
        }
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] b; n > 0 && (b = StreamHelper.readBytes((InputStream) data, Math.min(n, StreamHelper.BYTES))).length > 0; n -= b.length)
            out.write(b, 0, b.length);
        // Every wrapperType but 0 and 4 returns the raw byte[].
        return (wrapperType == 0) ? StreamHelper.latin1(out.toByteArray()) : out.toByteArray();
    }
}
