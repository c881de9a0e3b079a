package com.selberix.jdbc;

import java.io.IOException;
import java.io.Writer;
import java.sql.SQLException;

/**
 * Buffers characters written into a RealStream of characters starting at pos; flush sends them
 * and moves the position past them.
 */
public class CacheWriter extends Writer
{
    private RealStream stream;
    private StringBuilder buffer = new StringBuilder();
    private long streamPosition;

    public CacheWriter(RealStream stream, long pos)
    {
        this.stream = stream;
        streamPosition = pos;
    }

    public void write(char[] c, int off, int len) throws IOException
    {
        // Only write checks for a closed stream; flush sends regardless.
        if (stream.closed)
            throw new IOException("This stream object is closed");
        buffer.append(c, off, len);
    }

    public void flush() throws IOException
    {
        try
        {
            // Encoded with the platform's default charset.
            byte[] b = buffer.toString().getBytes();
            // The position advances by the count sendBytes returns. The buffer is cleared only
            // after a successful send.
            streamPosition += stream.sendBytes(streamPosition, b, 0, b.length);
            buffer.setLength(0);
        }
        catch (SQLException e)
        {
            // Only the message of the SQLException is carried over.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * Sends what is buffered; the Clob stays open.
     */
    public void close() throws IOException
    {
        flush();
    }
}
