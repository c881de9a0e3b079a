package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.ByteArrayHolder;
import com.selberix.objects.CacheException;
import com.selberix.objects.ObjectHandleHolder;
import com.selberix.objects.SList;
import com.selberix.objects.StringHolder;
import com.selberix.objects.SysListHolder;

/**
 * Java wrapper for the class methods of %Library.CPPStoredProc that give the client its class
 * metadata. Arguments passed by reference (".") are set in the holders; each method returns a
 * %Status.
 * <pre>
 * getJavaClassDef(className, .javaClassDef, b1, b2, flags, b3, .serialState, b4, aggDecls)
 * getJavaClassDefByTable(tableName, ...the same)
 *     javaClassDef: a %Compiler.LG.JavaClassDef (an object), serialState: its serialized image
 * getLGMeta(.meta, .error)
 *     meta: %List of records: class name, n, then n x (property name, slot)
 * </pre>
 */
public class CPPStoredProc extends RegisteredObject {

    private static String CACHE_CLASS_NAME = "%Library.CPPStoredProc";

    public CPPStoredProc(CacheObject internal) throws CacheException {
        super(internal);
    }

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }

    public static void getJavaClassDef(SysDatabase db, String className, ObjectHandleHolder javaClassDef,
            boolean b1, boolean b2, String flags, boolean b3, ByteArrayHolder serialState, boolean b4,
            boolean aggDecls) throws CacheException {
        classDef(db, "getJavaClassDef", className, javaClassDef, b1, b2, flags, b3, serialState, b4, aggDecls);
    }

    public static void getJavaClassDefByTable(SysDatabase db, String tableName, ObjectHandleHolder javaClassDef,
            boolean b1, boolean b2, String flags, boolean b3, ByteArrayHolder serialState, boolean b4,
            boolean aggDecls) throws CacheException {
        classDef(db, "getJavaClassDefByTable", tableName, javaClassDef, b1, b2, flags, b3, serialState, b4, aggDecls);
    }

    public static void getLGMeta(SysDatabase db, SysListHolder meta, StringHolder error) throws CacheException {
        Dataholder[] args = new Dataholder[] {new Dataholder(Dataholder.LIST, meta.value), new Dataholder(error.value)};
        // Positions 1 and 2 are by reference; res[0] is the status and res[1], res[2] their new
        // values, in that order.
        Dataholder[] res = db.runClassMethod(CACHE_CLASS_NAME, "getLGMeta", new int[] {1, 2}, args, 0);
        byte[] data = res[1].getBinary();
        // A reply without binary data sets meta to null.
        meta.set(data == null ? null : new SList(SysListProxy.createSysList(data, db.getConnectionInfo())));
        error.set(res[2].getString());
        // The status is parsed last, so both holders are already set when it throws.
        db.parseStatus(res[0]);
    }

    private static void classDef(SysDatabase db, String method, String name, ObjectHandleHolder javaClassDef,
            boolean b1, boolean b2, String flags, boolean b3, ByteArrayHolder serialState, boolean b4,
            boolean aggDecls) throws CacheException {
        // javaClassDef is output only, so its place holds a null OBJECT argument, while
        // serialState passes the holder's current bytes in.
        Dataholder[] args = new Dataholder[] {new Dataholder(name), new Dataholder(Dataholder.OBJECT, null),
                new Dataholder(b1), new Dataholder(b2), new Dataholder(flags), new Dataholder(b3),
                new Dataholder(serialState.value), new Dataholder(b4), new Dataholder(aggDecls)};
        // Positions 2 and 7 are javaClassDef and serialState; res[1] and res[2] follow that order,
        // and res[0] is the status.
        Dataholder[] res = db.runClassMethod(CACHE_CLASS_NAME, method, new int[] {2, 7}, args, 0);
        CacheObject def = res[1].getCacheObject();
        javaClassDef.set(def == null ? null : def.newJavaInstance());
        serialState.set(res[2].getBinary());
        // As in getLGMeta, the holders are set before the status can throw.
        db.parseStatus(res[0]);
    }
}
