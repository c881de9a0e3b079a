/*
 * Binds a compiled method definition to a ReadOnlyDatabase, where only class methods can run.
 * runMethodLow sends static methods to runClassMethod and rejects instance methods with
 * CacheException, so objRef is never used.
 */
package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheModifier;

class ReadOnlyCacheMethod extends
                                com.selberix.cache.metadata.AbstractCacheMethod
{
  private ReadOnlyDatabase mDB;

  public ReadOnlyCacheMethod(ReadOnlyDatabase db, CacheClassMetadata classMetadata, CacheClassMetadata thisClass, JavaMethodDef methodDef)
          throws CacheException
  {
    super(classMetadata, thisClass, methodDef);
    mDB = db;
  }

  public com.selberix.objects.Database getDatabase()
  {
    return mDB;
  }

  public Dataholder[] runMethodLow(int objRef, String clsName, String mtdName,
                            int[] argsType, Dataholder[] args, int argsCount)
          throws CacheException
  {
    // The static modifier is the only test made; clsName, mtdName and the argument arrays are
    // passed to the database unchanged.
    if (CacheModifier.isStatic(getModifiers()))

      return mDB.runClassMethod(clsName, mtdName, argsType, args, argsCount);
     else
     throw new CacheException("Instance methods are not supported in read-only mode");
  }
}
