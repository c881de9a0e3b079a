package com.selberix.cache.metadata;

import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.reflect.CacheMethod;

/**
 * A method that MethodHelper.invokeLow can run: it sends the call to its database.
 */
public interface MethodInvocator extends CacheMethod {

    /**
     * The database that runMethodLow sends the call to; MethodHelper.invokeLow gets it from here.
     */
    Database getDatabase();

    /**
     * Runs the method on the object objRef (ignored for class methods).
     * @param argsType 1-based positions of the by-reference arguments
     * @param argsCount the return mode: 0 a literal, 1 an object, 3 nothing is returned
     * @return the return value, then the value of each by-reference argument
     */
    Dataholder[] runMethodLow(int objRef, String clsName, String mtdName, int[] argsType,
                              Dataholder[] args, int argsCount) throws CacheException;
}
