/*
 * Binds a compiled method definition to a JBindDatabase and runs calls against it. runMethodLow
 * chooses the call from the method's static modifier: static methods go to runClassMethod with
 * only the class name, and instance methods go to runMethod with the object reference.
 */
package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheModifier;

class JBindCacheMethod extends
                                com.selberix.cache.metadata.AbstractCacheMethod
{
  private JBindDatabase mDB;

  public JBindCacheMethod(JBindDatabase db, CacheClassMetadata classMetadata, CacheClassMetadata thisClass, JavaMethodDef methodDef)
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
    // objRef is ignored for static methods; clsName, mtdName and the argument arrays reach the
    // database unchanged in both branches.
    if (CacheModifier.isStatic(getModifiers()))

      return mDB.runClassMethod(clsName, mtdName, argsType, args, argsCount);
    else
      return mDB.runMethod(objRef, clsName, mtdName, argsType, args, argsCount);
  }
}
