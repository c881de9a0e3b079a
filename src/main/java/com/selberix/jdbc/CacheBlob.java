/*
 * Exposes a database binary value through the JDBC Blob interface, delegating reads, pattern
 * searches, writes and truncation to inherited RealStream helpers. Each constructor stores either
 * a byte-array handle or a string OID, then calls a size query. Stream readers are built from
 * whichever identifier is present.
 */
package com.selberix.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public class CacheBlob extends RealStream implements Blob {
	/**
	 * The byte-array identifier goes in the handle slot with the string slot null, and this form
	 * uses getStreamSize.
	 */
	CacheBlob(CacheConnection con, byte[] oid, int currIndex, int ncols, int sqlType) throws SQLException {
        super(con, null, oid, currIndex, ncols, sqlType, 0);
        getStreamSize();
	}	
	
	/**
	 * The string OID form uses getSize instead.
	 */
	CacheBlob(CacheConnection con, String oid, int currIndex, int ncols, int sqlType) throws SQLException {
        super(con, oid, null, currIndex, ncols, sqlType, 0);
        getSize();
	}

    CacheBlob(CacheConnection con, byte oid[], int currIndex) throws SQLException 
    {
        // Defaults to a single LONGVARBINARY column.
        super(con, null, oid, currIndex, 1, java.sql.Types.LONGVARBINARY, 0);
        getStreamSize();
    }
	
    public long length() throws SQLException  
    {
	    // A closed blob fails here with SQLState 08003 rather than returning a stale size.
	    if (closed)
            throw new SQLException("This stream object is closed", "08003");
        return size;
    }

	public synchronized byte[] getBytes(long start, int len) throws SQLException
	{
		return getByteStream(start, len);
	}
	
    public synchronized java.io.InputStream getBinaryStream() throws SQLException 
    {
        if (closed)
            throw new SQLException("This stream object is closed", "08003");
	    
        if(streamOID != null)
            return new CacheInputStream(connection, streamOID, cursorNumber, 1, sqlType, 0);
        else
            return new CacheInputStream(connection, streamHandle, cursorNumber, 1);
    }
	
    public synchronized long position(byte[] pattern, long start) throws SQLException 
    {
        return getPosition(pattern, start);
    }

    public synchronized long position(Blob b, long start) throws SQLException 
    {
        // Copies the whole other blob starting at offset 0, with its length narrowed to int.
        return getPosition(b.getBytes((long)0, (int)b.length()), start);
    }

    public OutputStream setBinaryStream(long pos) throws SQLException 
    {
    	return new CacheOutputStream(this, pos);
    }

	public int setBytes(long pos, byte[] bytes) throws SQLException 
	{
		return setBytes(pos, bytes, 0, bytes.length);
	}
	
	public int setBytes(long pos, byte[] bytes, int start, int len) throws SQLException
	{
		return sendBytes(pos, bytes, start, len);
	}

    public void truncate(long len) throws SQLException 
    {
        truncateStream(len);
    }

    public void free() throws SQLException
	{
		try
		{
			close();
		}
		catch(Exception e)
		{
			// Any close failure is rethrown with SQLState S1000.
			throw new SQLException("Error freeing blob "+e.getMessage(), "S1000");
		}
	}
	
	public java.io.InputStream getBinaryStream(long pos, long len) throws SQLException
	{
		// Reads the requested range into memory through getBytes first, then wraps that array.
		return new CacheInputStream(getBytes(pos, (int)len), 1, sqlType, 0);
	}
}
