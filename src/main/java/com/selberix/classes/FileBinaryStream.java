package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheOutputStream;
import com.selberix.objects.Database;

import java.io.OutputStream;

/**
 * Java wrapper for %Library.FileBinaryStream, a binary stream kept in a file of the server.
 */
public class FileBinaryStream extends BinaryStream {

    private static String CACHE_CLASS_NAME = "%Library.FileBinaryStream";

    public FileBinaryStream(CacheObject internal) throws CacheException {
        super(internal);
    }

    public FileBinaryStream(Database db) throws CacheException {
        super(db, CACHE_CLASS_NAME);
    }

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }

    /** Makes the stream the content of the named server file (LinkToFile). */
    public void _linkToFile(String fileName) throws CacheException {
        // The status from LinkToFile goes to parseStatus rather than being dropped.
        getDatabase().parseStatus(mInternal.runInstanceMethod("LinkToFile", new Dataholder[] {new Dataholder(fileName)}, 0));
    }

    /** A stream that writes to this server stream; closing it flushes the data. */
    public OutputStream getOutputStream() {
        // Each call makes a new CacheOutputStream over this same stream; close each one so that
        // its data is flushed.
        return new CacheOutputStream(this);
    }
}
