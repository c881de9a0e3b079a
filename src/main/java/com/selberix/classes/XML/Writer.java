package com.selberix.classes.XML;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Persistent;
import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.StatusCodeHolder;

/**
 * Java wrapper for %XML.Writer, which writes objects as XML. Its properties are set by name
 * (slot -1); its methods return a %Status, which is checked.
 */
public class Writer extends RegisteredObject {

    private static String CACHE_CLASS_NAME = "%XML.Writer";

    public Writer(CacheObject internal) throws CacheException {
        super(internal);
    }

    public Writer(Database db) throws CacheException {
        // The cast requires a SysDatabase; any other Database kind fails with ClassCastException.
        super(((SysDatabase) db).newCacheObject(CACHE_CLASS_NAME));
    }

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }

    public void setCharset(String charset) throws CacheException {
        mInternal.setProperty(-1, 0, 0, 0, "Charset", new Dataholder(charset));
    }

    public void setDefaultNamespace(String namespace) throws CacheException {
        mInternal.setProperty(-1, 0, 0, 0, "DefaultNamespace", new Dataholder(namespace));
    }

    public void setNoXMLDeclaration(Boolean noDeclaration) throws CacheException {
        mInternal.setProperty(-1, 0, 0, 0, "NoXMLDeclaration", new Dataholder(noDeclaration));
    }

    /** Sends the output to a string, read back with GetXMLString. */
    public void OutputToString() throws CacheException {
        // Every void call here goes through run, so each returned status reaches parseStatus.
        run("OutputToString", new Dataholder[0]);
    }

    public void StartDocument() throws CacheException {
        run("StartDocument", new Dataholder[0]);
    }

    public void RootElement(String tag, Object namespace) throws CacheException {
        // namespace goes through Dataholder.create, as do tag, namespace and local below, so each
        // encoding follows the argument's runtime type.
        run("RootElement", new Dataholder[] {new Dataholder(tag), Dataholder.create(namespace)});
    }

    /** Writes the object as the document's root element. */
    public void RootObject(Persistent object, Object tag, Object namespace, Object local) throws CacheException {
        // The object is wrapped with new Dataholder(object), while the three optional arguments go
        // through create.
        run("RootObject", new Dataholder[] {new Dataholder(object), Dataholder.create(tag),
                Dataholder.create(namespace), Dataholder.create(local)});
    }

    /** Writes the object as an element inside the root element. */
    public void Object(Persistent object, Object tag, Object namespace, Object local) throws CacheException {
        run("Object", new Dataholder[] {new Dataholder(object), Dataholder.create(tag),
                Dataholder.create(namespace), Dataholder.create(local)});
    }

    public void EndRootElement() throws CacheException {
        run("EndRootElement", new Dataholder[0]);
    }

    public void EndDocument() throws CacheException {
        run("EndDocument", new Dataholder[0]);
    }

    /** The XML written so far; status is set to the call's status. */
    public String GetXMLString(StatusCodeHolder status) throws CacheException {
        // Argument 1 is an output; res[0] holds the XML string and res[1] the status.
        Dataholder[] res = mInternal.runInstanceMethod("GetXMLString", new int[] {1},
                new Dataholder[] {new Dataholder((String) null)}, 0);
        // Unlike run, this status is not passed to parseStatus; the caller must check the holder.
        status.value = res[1].getStatusCode();
        return res[0].getString();
    }

    private void run(String method, Dataholder[] args) throws CacheException {
        // Every method returning a %Status goes through here except GetXMLString.
        getDatabase().parseStatus(mInternal.runInstanceMethod(method, args, 0));
    }
}
