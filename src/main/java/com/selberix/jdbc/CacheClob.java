/*
 * Exposes a server-side character large object through the JDBC Clob interface and hands storage
 * work to the inherited RealStream. The object is identified either by an OID string or by a byte
 * handle plus cursor number. Its size is fetched once at construction and cached in size. Readers
 * and input streams are built from whichever identifier is present. Writes go through sendBytes
 * directly, or through buffering output wrappers bound to this object.
 */
package com.selberix.jdbc;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public class CacheClob extends RealStream implements Clob
{

	/**
	 * Handle-based construction; the size is looked up at once so length() can answer from the
	 * cached field.
	 */
	CacheClob(CacheConnection conn, byte[] h, int cursor, int type, int freq) throws SQLException
	{
		super(conn, null, h, cursor, type, freq, 0);
		getStreamSize();
	}

	/**
	 * OID-based construction; here the size comes from getSize rather than getStreamSize.
	 */
	CacheClob(CacheConnection conn, String o, int cursor, int type, int freq) throws SQLException
	{
		super(conn, o, null, cursor, type, freq, 0);
		getSize();
	}

	CacheClob(CacheConnection conn, byte[] h, int cursor) throws SQLException
	{
		super(conn, null, h, cursor, 0, -1, 0);
		getStreamSize();
	}

	public long length() throws SQLException
	{
		if (closed)
			throw new SQLException("This stream object is closed", "08003");
		return size;
	}

	/**
	 * Characters are decoded from the fetched bytes with the platform default charset.
	 */
	public synchronized String getSubString(long pos, int length) throws SQLException
	{
		return new String(getByteStream(pos, length));
	}

	public synchronized Reader getCharacterStream() throws SQLException
	{
		if (closed)
			throw new SQLException("This stream object is closed", "08003");

		// When an OID is set it takes precedence over the handle.
		if (streamOID != null) return (Reader)(new CacheReader(connection, streamOID, cursorNumber, sqlType, 0));

		else return (Reader) new CacheReader(connection, streamHandle, cursorNumber);
	}

	public synchronized InputStream getAsciiStream() throws SQLException
	{
		if (closed)
			throw new SQLException("This stream object is closed", "08003");
		if (streamOID != null) return (new CacheInputStream(connection, streamOID, cursorNumber, 0, sqlType, 0));
		else return new CacheInputStream(connection, streamHandle, cursorNumber, 0);
	}

	public synchronized long position(String pattern, long start) throws SQLException
	{
		return getPosition(pattern.getBytes(), start);
	}

	public synchronized long position(Clob clob, long start) throws SQLException
	{
		return getPosition(clob.getSubString(0, (int) clob.length()).getBytes(), start);
	}

	public int setString(long pos, String str) throws SQLException
	{
		return setString(pos, str, 0, str.getBytes().length);
	}

	/**
	 * offset and len index the byte array from getBytes, not the characters of str, so for
	 * multi-byte text they count bytes.
	 */
	public int setString(long pos, String str, int offset, int len) throws SQLException
	{
		return sendBytes(pos, str.getBytes(), offset, len);
	}

	public OutputStream setAsciiStream(long pos) throws SQLException
	{
		return new CacheOutputStream(this, pos);
	}

	public Writer setCharacterStream(long pos) throws SQLException
	{
		return new CacheWriter(this, pos);
	}

	public void truncate(long len) throws SQLException
	{
		truncateStream(len);
	}

	/**
	 * Any failure from close, including unchecked ones, is rethrown as an SQLException with state
	 * S1000.
	 */
	public void free() throws SQLException
	{
            try {
                close();
            }
            catch (Exception e) {
                throw new SQLException("Error freeing clob " + e.getMessage(), "S1000");

            }
	}

    public Reader getCharacterStream(long pos, long length) throws SQLException
    {
        // The requested range is read in full up front and then served from memory.
        return new CacheReader(this.getSubString(pos,(int) length));
   }

}
