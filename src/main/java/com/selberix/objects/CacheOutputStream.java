package com.selberix.objects;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.classes.BinaryStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes to a server binary stream. What each write call gets is sent at once (callers such as
 * StreamAccessHelper never flush) through the stream's instance method Write(data), which
 * returns a %Status.
 */
public class CacheOutputStream extends OutputStream {
    private final CacheObject mStream;
    private final ByteArrayOutputStream mBuffer = new ByteArrayOutputStream();

    public CacheOutputStream(BinaryStream stream) {
        mStream = stream.getProxy();
    }

    public void write(int b) throws IOException {
        mBuffer.write(b);
        flush();
    }

    public void write(byte[] b, int off, int len) throws IOException {
        mBuffer.write(b, off, len);
        flush();
    }

    public void flush() throws IOException {
        if (mBuffer.size() == 0)
            return;
        try {
            Dataholder status = mStream.runInstanceMethod("Write",
                    new Dataholder[] {new Dataholder(mBuffer.toByteArray())}, 0);
            mStream.getDatabase().parseStatus(status);
        } catch (CacheException e) {
            throw new IOException("Failed to write stream: " + e.getMessage(), e);
        }
        mBuffer.reset();
    }

    public void close() throws IOException {
        flush();
    }
}
