package com.selberix.objects;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.classes.BinaryStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a server binary stream from its current position. Each refill runs the stream's
 * instance method Read(len), which returns up to len bytes as a string; an empty or null
 * string is the end of the stream.
 */
public class CacheInputStream extends InputStream {
    /**
     * Bytes requested per Read call. CacheReader uses it as a character count.
     */
    static final int CHUNK = 16384;

    private final CacheObject mStream;
    /**
     * Starts empty so that the first read triggers a fill.
     */
    private byte[] mBuffer = new byte[0];
    private int mPos;
    /**
     * Once set, no further server calls are made and reads return -1.
     */
    private boolean mAtEnd;

    public CacheInputStream(BinaryStream stream) {
        mStream = stream.getProxy();
    }

    private boolean fill() throws IOException {
        if (mAtEnd)
            return false;
        try {
            Dataholder r = mStream.runInstanceMethod("Read", new Dataholder[] {new Dataholder(CHUNK)}, 0);
            byte[] data = r == null ? null : r.getBinary();
            if (data == null || data.length == 0) {
                mAtEnd = true;
                return false;
            }
            // A chunk may be shorter than CHUNK. It replaces the buffer rather than being
            // appended.
            mBuffer = data;
            mPos = 0;
            return true;
        } catch (CacheException e) {
            throw new IOException("Failed to read stream: " + e.getMessage(), e);
        }
    }

    public int read() throws IOException {
        if (mPos >= mBuffer.length && !fill())
            return -1;
        return mBuffer[mPos++] & 0xff;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // A zero-length request returns 0 without a server call, as InputStream requires.
        if (len == 0)
            return 0;
        if (mPos >= mBuffer.length && !fill())
            return -1;
        // At most the rest of the current chunk is returned, so one read makes at most one server
        // call.
        int n = Math.min(len, mBuffer.length - mPos);
        System.arraycopy(mBuffer, mPos, b, off, n);
        mPos += n;
        return n;
    }

    /**
     * Counts only buffered bytes, not what is left on the server, so 0 does not mean the end.
     */
    public int available() {
        return mBuffer.length - mPos;
    }
}
