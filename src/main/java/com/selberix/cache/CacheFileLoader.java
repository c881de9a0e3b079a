package com.selberix.cache;

import com.selberix.MachineInfo;
import com.selberix.classes.File;
import com.selberix.classes.FileBinaryStream;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.Database;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

/** 
 * Transfers files and streams between the client and the Caché server
 * (see {@link #sendFile(Database, String) sendFile()} and
 * {@link #receiveFile(Database, String, String) receiveFile()}).
 */
public class CacheFileLoader
{	
	/** Default constructor. */
	public CacheFileLoader() {}

	/**
	 * Sends file contents to a temporary file on the Caché server
	 * and returns its name.
	 * @param fileName local file name
	 * @return temporary name for file
	 */
	static public String sendFile(Database db, String fileName)
		throws CacheException, IOException 
	{
		// Only the base name of the local path is used for the server-side temporary name.
		File tio = createTempFile(db, new java.io.File(fileName).getName());
		InputStream is = new FileInputStream(fileName);
		transfer(is, tio);
		return tio.get_name();
	}

	static public String sendStream(Database db, Reader r)
		throws CacheException, IOException
	{
		File tio = createTempFile(db, MachineInfo.getExeName());
		transfer(r, tio);
		return tio.get_name();
	}

	static public void receiveFile(Database db, String name, String fileName)
		throws CacheException, IOException
	{
		OutputStream os = new FileOutputStream(fileName);
		FileBinaryStream fb = new FileBinaryStream(db);
		fb._linkToFile(name);
		InputStream is = new CacheInputStream(fb);
		transfer(is, os);
		os.close();
	}

	static public void removeFile(Database db, String fileName)
		throws CacheException
	{
		File.delete(db, fileName);
	}

	private static void transfer(Reader r, File tio) 
		throws CacheException, IOException
	{
		final int SIZE = 16000; // chunk size
		tio.open("WSN");
		char[] buf = new char[SIZE];
		for (;;) {
			int count = r.read(buf);
			if (count < 0)
			break;
			// only the characters actually read are written
			if (count < SIZE) {
				// For example, 40000 characters go out as 16000, 16000 and 8000.
				tio._write(new String(buf, 0, count));
			} else {
				tio._write(new String(buf));
			}
		}
		tio.close();
	}

    private static void transfer(InputStream is, File tio) 
		throws CacheException, IOException
	{
		FileBinaryStream fb = new FileBinaryStream(tio.getDatabase());
		fb._linkToFile(tio.get_name());
		OutputStream os = fb.getOutputStream();
		transfer(is, os);
		tio.close();
	}

	private static void transfer(InputStream is, OutputStream os) throws IOException {
		int available = is.available();
		// available() may return 0 when the size is unknown, and then a 16000-byte buffer is used.
		if (available < 1) {
			available = 16000; // unknown
		} else {
			// The buffer is capped at half the free heap and at 1024000 bytes; 5000000 available
			// with 10 MB free gives 1024000.
			long max = Runtime.getRuntime().freeMemory() / 2;
			if (max > 1024000)
			max = 1024000;
			if (available > max)
			available = (int)max;
		}
		byte[] buf = new byte[available];
		for (;;) {
			int count = is.read(buf, 0, available);
			if (count < 0)
			break;
			os.write(buf, 0, count);
		}
		// Both streams are closed here, so callers must not reuse them.
		os.flush();
		os.close();
		is.close();
	}
	
	public static String createTempFileName(Database db, 
											String fileName)
		throws CacheException
	{
		File f = createTempFile(db, fileName);
		return f.get_name();
	}

	public static File createTempFile(Database db, 
									  String fileName)
		throws CacheException
	{
		// the suffix goes before the last dot, if any
		int dotIdx =  fileName.lastIndexOf('.');
		String newName;
		do {
			// retry until the name is not used on the server
			long suffix = java.lang.System.currentTimeMillis() % 10000;
			if (dotIdx > 0) {
				newName = fileName.substring(0, dotIdx) + suffix + fileName.substring(dotIdx);
			} 
			else {
				newName = fileName + suffix;
			}
		} while (File.exists(db, newName));

		// create the new temporary file
		File file = new File(db);
		file.set_name(newName);
		return file;
	}
}
