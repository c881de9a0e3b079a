/*
 * Adapts a server character stream to a Reader, fetching chunks of up to CacheInputStream.CHUNK
 * characters only when the buffered one is used up.
 */
package com.selberix.objects;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.classes.CharacterStream;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads a server character stream from its current position through the stream's instance
 * method Read(len), which returns up to len characters; an empty or null string is the end.
 */
public class CacheReader extends Reader {
    private final CacheObject mStream;
    /**
     * Holds the last chunk fetched; mPos at its length means the next read must fetch another.
     */
    private String mBuffer = "";
    private int mPos;
    /**
     * Set by an empty chunk or by close; after that, read returns -1 without a server call.
     */
    private boolean mAtEnd;

    public CacheReader(CharacterStream stream) {
        mStream = stream.getProxy();
    }

    public int read(char[] cbuf, int off, int len) throws IOException {
        if (len == 0)
            return 0;
        if (mPos >= mBuffer.length()) {
            if (mAtEnd)
                return -1;
            try {
                Dataholder r = mStream.runInstanceMethod("Read",
                        new Dataholder[] {new Dataholder(CacheInputStream.CHUNK)}, 0);
                String data = r == null ? null : r.getString();
                if (data == null || data.length() == 0) {
                    mAtEnd = true;
                    return -1;
                }
                mBuffer = data;
                mPos = 0;
            } catch (CacheException e) {
                throw new IOException("Failed to read stream: " + e.getMessage(), e);
            }
        }
        // Copies at most what remains of the chunk, so one call never spans two server reads; e.g.
        // len 100 with 30 left returns 30.
        int n = Math.min(len, mBuffer.length() - mPos);
        mBuffer.getChars(mPos, mPos + n, cbuf, off);
        mPos += n;
        return n;
    }

    public void close() {
        mAtEnd = true;
        mBuffer = "";
    }
}
