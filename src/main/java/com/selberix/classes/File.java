package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;

/**
 * Java wrapper for %Library.File, a file of the server. Its property Name is read and set by
 * name (slot -1).
 */
public class File extends RegisteredObject {

    private static String CACHE_CLASS_NAME = "%Library.File";

    public File(CacheObject internal) throws CacheException {
        super(internal);
    }

    public File(Database db) throws CacheException {
        // The cast requires the Database to be a SysDatabase; any other kind fails here with
        // ClassCastException.
        super(((SysDatabase) db).newCacheObject(CACHE_CLASS_NAME));
    }

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }

    /** Whether the server has a file of that name (class method Exists). */
    public static boolean exists(Database db, String name) throws CacheException {
        return ((SysDatabase) db).runClassMethod(CACHE_CLASS_NAME, "Exists", new Dataholder[] {new Dataholder(name)}, 0)
                .getBooleanValue();
    }

    /** Deletes the server file of that name (class method Delete). */
    public static void delete(Database db, String name) throws CacheException {
        ((SysDatabase) db).runClassMethod(CACHE_CLASS_NAME, "Delete", new Dataholder[] {new Dataholder(name)}, 0);
    }

    public String get_name() throws CacheException {
        return mInternal.getProperty(-1, 0, 0, "Name").getString();
    }

    public void set_name(String name) throws CacheException {
        mInternal.setProperty(-1, 0, 0, 0, "Name", new Dataholder(name));
    }

    /**
     * Opens the file; mode letters as the server defines them ("WSN": write, stream, new).
     * @throws CacheException when the server can not open it
     */
    public void open(String mode) throws CacheException {
        // A false result from Open becomes an exception; building its message calls get_name,
        // which is one more property read.
        if (!mInternal.runInstanceMethod("Open", new Dataholder[] {new Dataholder(mode)}, 0).getBooleanValue())
            throw new CacheException("Can not open file " + get_name() + " with mode " + mode);
    }

    public void _write(String data) throws CacheException {
        // The status Write returns goes to parseStatus rather than being dropped.
        getDatabase().parseStatus(mInternal.runInstanceMethod("Write", new Dataholder[] {new Dataholder(data)}, 0));
    }

    public void close() throws CacheException {
        // The result of Close is not checked, unlike the status of Write.
        mInternal.runInstanceMethod("Close", new Dataholder[0], 3);
    }
}
