/*
 * Buffers bytes written to a large stream object and sends them to the server in batches through
 * RealStream.sendBytes, starting at the position given at construction. The buffer grows to fit
 * each write. Once it holds more than ten million bytes it is sent, and the write position moves
 * past it. flush and close push out whatever remains.
 */
package com.selberix.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

public class CacheOutputStream extends OutputStream
{
    private RealStream stream;
    private byte[] buffer = null;
    private int currentPosition = 0;
    private int capacity;
    private long streamPosition;

    public CacheOutputStream(RealStream stream, long pos)
    {
        this.stream = stream;
        streamPosition = pos;
    }

    public void write(byte b[], int off, int len) throws IOException
    {
        if (stream.closed)
            throw new IOException("This stream object is closed");

        if (buffer == null)
        {
            // The first write sizes the buffer exactly to len.
            capacity = len;
            buffer = new byte[capacity];
            System.arraycopy(b, off, buffer, 0, len);
            currentPosition = len;

        }
        else
            if (currentPosition + len > capacity)
            {
                // Growth is exact, not doubled: 100 buffered bytes plus a 50-byte write give a
                // 150-byte array, and each later overflow copies again.
                capacity = currentPosition + len;
                byte[] temp = new byte[capacity];
                System.arraycopy(buffer, 0, temp, 0, currentPosition);
                System.arraycopy(b, off, temp, currentPosition, len);
                buffer = temp;
                currentPosition = capacity;

            }
            else
            {
                System.arraycopy(b, off, buffer, currentPosition, len);
                currentPosition += len;
            }
        if (currentPosition > 10000000)
        {
            try
            {
                stream.sendBytes(streamPosition, buffer, 0, currentPosition);
                streamPosition += currentPosition;
                // After a batch the buffer is reused from index 0 and keeps its capacity.
                currentPosition = 0;
            }
            catch (SQLException e)
            {
                throw new IOException(e.getMessage());

            }
        }

    }

    public void write(int b) throws IOException
    {
        byte[] temp = new byte[1];
        temp[0] = (byte) b;
        this.write(temp, 0, 1);

    }

    /**
     * Unsent buffered bytes are sent before the stream is closed.
     */
    public void close() throws IOException
    {
        if (!stream.closed && currentPosition > 0)
            flush();
        stream.close();
    }

    public void flush() throws IOException
    {

        try
        {
            stream.sendBytes(streamPosition, buffer, 0, currentPosition);
            // Refreshes the stream's cached size after the bytes are sent.
            stream.getStreamSize();
        }
        catch (SQLException e)
        {
            throw new IOException(e.getMessage());

        }

    }
}
