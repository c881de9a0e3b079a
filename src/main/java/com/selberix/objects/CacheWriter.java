package com.selberix.objects;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.classes.CharacterStream;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes to a server character stream. What each write call gets is sent at once (callers such
 * as StreamAccessHelper never flush) through the stream's instance method Write(data), which
 * returns a %Status.
 */
public class CacheWriter extends Writer {
    private final CacheObject mStream;
    /**
     * Text pending for the next Write call.
     */
    private final StringBuffer mBuffer = new StringBuffer();

    public CacheWriter(CharacterStream stream) {
        mStream = stream.getProxy();
    }

    public void write(char[] cbuf, int off, int len) throws IOException {
        mBuffer.append(cbuf, off, len);
        // Writer's write(int) and write(String) end up here, so every write call goes to the
        // server at once.
        flush();
    }

    public void flush() throws IOException {
        if (mBuffer.length() == 0)
            return;
        try {
            Dataholder status = mStream.runInstanceMethod("Write",
                    new Dataholder[] {new Dataholder(mBuffer.toString())}, 0);
            mStream.getDatabase().parseStatus(status);
        } catch (CacheException e) {
            throw new IOException("Failed to write stream: " + e.getMessage(), e);
        }
        // Cleared only after success, so text from a failed Write is resent with the next write or
        // flush.
        mBuffer.setLength(0);
    }

    public void close() throws IOException {
        // Flushes pending text but makes no call that closes the server stream.
        flush();
    }
}
