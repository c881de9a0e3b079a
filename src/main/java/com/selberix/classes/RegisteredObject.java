/*
 * Base Java wrapper around a server object handle held in the inherited mInternal field. It can
 * wrap an existing CacheObject or create a new one of the class %Library.RegisteredObject through
 * a SysDatabase. Each underscore method packs its arguments into a Dataholder array, runs the
 * named server method on the handle or on the class, and unwraps the result as a String, Integer
 * or CacheObject.
 */
package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.jbind.JBindCacheObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.StringHolder;
import com.selberix.objects.reflect.CacheClass;

import java.io.Serializable;

public class RegisteredObject extends CacheRootObject implements Serializable {

    private static String CACHE_CLASS_NAME = "%Library.RegisteredObject";

    public RegisteredObject(CacheObject internal) throws CacheException {
        super(internal);
    }

    public RegisteredObject(Database dbc) throws CacheException {
        // Creates a new server object of this class; dbc must be a SysDatabase or the cast fails.
        super(((SysDatabase) dbc).newCacheObject(CACHE_CLASS_NAME));
    }

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }

    public CacheClass getCacheClass() throws CacheException {
        return mInternal.getCacheClass();
    }

    public final Object getZRef() throws CacheException {
        return mInternal.getZRef();
    }

    /**
     * Both checks pass this class's server name and Java class to the shared CacheRootObject
     * routines.
     */
    public static void checkAllFieldsValid(Database db) throws CacheException {
        CacheRootObject.checkAllFieldsValid(db, CACHE_CLASS_NAME, RegisteredObject.class);
    }

    public static void checkAllMethods(Database db) throws CacheException {
        CacheRootObject.checkAllMethods(db, CACHE_CLASS_NAME, RegisteredObject.class);
    }

    public String _className() throws CacheException {
        Dataholder[] inargs = new Dataholder[0];
        Dataholder result = mInternal.runInstanceMethod("%ClassName", inargs, 0);
        return result.getString();
    }

    public String _className(Boolean quoted) throws CacheException {
        Dataholder[] inargs = new Dataholder[1];
        inargs[0] = new Dataholder(quoted);
        Dataholder result = mInternal.runInstanceMethod("%ClassName", inargs, 0);
        return result.getString();
    }

    /**
     * The db argument is not used; the target is cloned shallowly with a holder whose value is
     * null.
     */
    public static RegisteredObject _constructClone(Database db, RegisteredObject target) throws CacheException {
        return target.constructClone(false, new StringHolder(null));
    }

    public RegisteredObject _constructClone() throws CacheException {
        return constructClone();
    }

    public RegisteredObject constructClone() throws CacheException {
        return constructClone(false, new StringHolder(null));
    }

    public static RegisteredObject _constructClone(Database db, RegisteredObject target, Boolean deep, StringHolder location) throws CacheException {
        // A null deep flag is treated as false.
        return target.constructClone(deep == null ? false : deep.booleanValue(), location);
    }

    /**
     * Sends deep and location.value as the two arguments. The updated location string comes back
     * in status[1] and is stored in the holder, and status[0] holds the clone. A null CacheObject
     * gives null; otherwise newJavaInstance builds the Java wrapper.
     */
    public RegisteredObject constructClone(boolean deep, StringHolder location) throws CacheException
       {
          Dataholder[] inargs = new Dataholder[] {new Dataholder(deep), new Dataholder(location.value)};
          int[] byRefArgs = new int[] {2};
          Dataholder[] status = mInternal.runInstanceMethod("%ConstructClone", byRefArgs, inargs, 1);
          location.set(status[1].getString());
          CacheObject co = status[0].getCacheObject();
          if (co == null) {
          return null;
          } else {
          return (RegisteredObject) co.newJavaInstance();
          }
       }

    /**
     * A class method run against %Library.RegisteredObject itself, not against the runtime class
     * of any instance.
     */
    public static Integer _isA(Database db, String className) throws CacheException {
        Dataholder[] inargs = new Dataholder[1];
        inargs[0] = new Dataholder(className);
        Dataholder result = ((SysDatabase) db).runClassMethod(CACHE_CLASS_NAME, "%IsA", inargs,
                0);
        return result.getInteger();
    }

    public Integer _isModified() throws CacheException {
        Dataholder[] inargs = new Dataholder[0];
        Dataholder result = mInternal.runInstanceMethod("%IsModified", inargs, 0);
        return result.getInteger();
    }

    /**
     * The result of this call is not read; _validateObject below does the same.
     */
    public void _normalizeObject() throws CacheException {
        Dataholder[] inargs = new Dataholder[0];
        mInternal.runInstanceMethod("%NormalizeObject", inargs, 3);
    }

    public String _packageName() throws CacheException {
        Dataholder[] inargs = new Dataholder[0];
        Dataholder result = mInternal.runInstanceMethod("%PackageName", inargs, 0);
        return result.getString();
    }

    public void _validateObject() throws CacheException {
        Dataholder[] inargs = new Dataholder[0];
        mInternal.runInstanceMethod("%ValidateObject", inargs, 3);
    }

    public void _validateObject(Integer force) throws CacheException {
        Dataholder[] inargs = new Dataholder[1];
        inargs[0] = new Dataholder(force);
        mInternal.runInstanceMethod("%ValidateObject", inargs, 3);
    }

    /**
     * Returns debugging strings
     *
     * @return String[]
     */
    public String[] dumpZobjVal() throws Exception {
        return dumpZobjVal(false);
    }

    /**
     * Returns debugging strings
     *
     * @param dereferenced boolean
     * @return String[], or null if the internal object is not a JBindCacheObject
     */
    public String[] dumpZobjVal(boolean dereferenced) throws Exception {
        // Only a JBindCacheObject handle can produce the dump; any other handle gives null.
        if (mInternal instanceof JBindCacheObject) {
            JBindCacheObject jco = (JBindCacheObject) mInternal;
            return jco.dumpZobjVal(dereferenced);
        }
        return null;
    }

}
