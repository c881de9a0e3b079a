package com.selberix.classes.XML;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.ObjectHandleHolder;
import com.selberix.objects.StatusCodeHolder;

/**
 * Java wrapper for %XML.Reader, which reads objects from XML. OpenString and Correlate return a
 * %Status, which is checked.
 */
public class Reader extends RegisteredObject {

    private static String CACHE_CLASS_NAME = "%XML.Reader";

    public Reader(CacheObject internal) throws CacheException {
        super(internal);
    }

    public Reader(Database db) throws CacheException {
        // The cast requires a SysDatabase; any other Database kind fails with ClassCastException.
        super(((SysDatabase) db).newCacheObject(CACHE_CLASS_NAME));
    }

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }

    public void OpenString(String xml, Object format) throws CacheException {
        // format goes through Dataholder.create, so its encoding follows its runtime type.
        getDatabase().parseStatus(mInternal.runInstanceMethod("OpenString",
                new Dataholder[] {new Dataholder(xml), Dataholder.create(format)}, 0));
    }

    /** Elements of that name are read as objects of the class. */
    public void Correlate(String element, String className) throws CacheException {
        getDatabase().parseStatus(mInternal.runInstanceMethod("Correlate",
                new Dataholder[] {new Dataholder(element), new Dataholder(className)}, 0));
    }

    /**
     * Reads the next correlated object into object (its Java instance: the class's projection, or
     * Persistent for a class without one); status is set to the read's status.
     * @return 1 when an object was read, 0 at the end
     */
    public int Next(ObjectHandleHolder object, StatusCodeHolder status) throws CacheException {
        // Arguments 1 and 2 are outputs. res[0] holds the return value of Next, res[1] the object
        // and res[2] the status.
        Dataholder[] res = mInternal.runInstanceMethod("Next", new int[] {1, 2},
                new Dataholder[] {new Dataholder(Dataholder.OBJECT, null), new Dataholder((String) null)}, 0);
        CacheObject co = res[1].getCacheObject();
        // At the end no object comes back and object.value is null; otherwise the proxy's class
        // chooses the Java type.
        object.value = (co == null) ? null : co.getCacheClass().newInstance(co);
        status.value = res[2].getStatusCode();
        // This status is not passed to parseStatus; the caller reads it from the holder.
        return res[0].getIntValue();
    }
}
