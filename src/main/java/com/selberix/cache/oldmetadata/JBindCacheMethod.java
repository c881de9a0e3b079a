package com.selberix.cache.oldmetadata;

import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.jbind.JBindDatabase;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheModifier;

import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;

/**
 * A method of a class of the old metadata on a live database. Its record in the reply of
 * CPPStoredProc_getClassMethods (see MethodIterator) goes on, after the number of arguments,
 * with: the Java return type, the return modifiers (CacheModifier bits: 8 a value is returned,
 * 16 it is a literal), then per argument: name, type, Java type, modifiers (2 by reference,
 * 4 has a default, 16 literal) and default value (undefined for none). The signature text of the
 * record is not used: signatures are built from the arguments (MethodHelper).
 */
class JBindCacheMethod extends AbstractCacheMethod {

    private JBindDatabase mDB;
    private CacheArgument[] mArguments;

    JBindCacheMethod(JBindDatabase db, CacheClass cls, String name, String retType, String signature,
                     int numArgs, Object sysList) throws SQLException {
        // The Java return type is the first item read from sysList, so this read must come before
        // every other read of the record.
        super(cls, retType, SysListProxy.getString(sysList), name);
        mDB = db;
        // The return modifiers are ORed with any bits already set.
        mModifiers |= SysListProxy.getInteger(sysList);
        mArguments = new CacheArgument[numArgs];
        // Numbers only the by-reference arguments, from 0. For arguments (a, b&, c&), b gets 0 and
        // c gets 1, and a keeps 0.
        int ref = 0;
        for (int i = 0; i < numArgs; i++) {
            // Five items per argument, read left to right in record order: name, type, Java type,
            // modifiers, default.
            Argument arg = new Argument(db, SysListProxy.getString(sysList), SysListProxy.getString(sysList),
                    SysListProxy.getString(sysList), SysListProxy.getInteger(sysList), SysListProxy.getString(sysList));
            if (arg.isByReference())
                arg.mRefOrdinal = ref++;
            mArguments[i] = arg;
        }
    }

    void setModifier(int modifier) {
        mModifiers |= modifier;
    }

    public Database getDatabase() {
        return mDB;
    }

    public CacheArgument[] getArgumentTypes() {
        // Returns a copy, so callers cannot change the arguments.
        return mArguments.clone();
    }

    public Iterator getArgumentIterator() {
        // The array is wrapped as a list, so remove on this iterator throws
        // UnsupportedOperationException.
        return Arrays.asList(mArguments).iterator();
    }

    public Dataholder[] runMethodLow(int objRef, String clsName, String mtdName, int[] argsType,
                                     Dataholder[] args, int argsCount) throws CacheException {
        // A static method runs as a class method, and objRef is not used.
        if (CacheModifier.isStatic(getModifiers()))
            return mDB.runClassMethod(clsName, mtdName, argsType, args, argsCount);
        return mDB.runMethod(objRef, clsName, mtdName, argsType, args, argsCount);
    }

    /**
     * One argument of the method.
     */
    static class Argument extends GeneralCacheDescription implements CacheArgument {

        private int mRefOrdinal;

        Argument(SysDatabase db, String name, String type, String javaType, int modifiers, String defaultValue) {
            mDB = db;
            mName = name;
            mTypeName = type;
            mJavaTypeName = javaType;
            mModifier = modifiers;
            mDefaultValue = defaultValue;
        }

        public int getRefOrdinal() {
            return mRefOrdinal;
        }
    }
}
