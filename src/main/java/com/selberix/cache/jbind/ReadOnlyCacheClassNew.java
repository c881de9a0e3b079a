/*
 * Class metadata for read-only access, built either by name from the database or from a compiled
 * class definition. Each instance registers itself with the SysDatabase on construction and hands
 * that same database to the classes and fields it creates, so related metadata shares one
 * database. The methods it creates run against a read-only database, and arguments are built by
 * introspection over this class.
 */
package com.selberix.cache.jbind;

import com.selberix.cache.SysDatabase;
import com.selberix.cache.metadata.AbstractCacheClass;
import com.selberix.cache.metadata.CacheArgumentIntrospector;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.classes.Compiler.LG.JavaMtdArgDef;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheMethod;

public class ReadOnlyCacheClassNew extends AbstractCacheClass
{
  private SysDatabase mDB;
  protected int mReferences;

  /**
   * The name-based form reads metadata through the read-only view of db and checks the fields;
   * when lazyEs is true it also runs the lazy initializers immediately.
   */
  public ReadOnlyCacheClassNew(SysDatabase db, String clsName, boolean lazyEs) throws CacheException
  {
    super(db.getReadOnlyDatabase(), clsName, lazyEs, false);
    db.addClass(this, null);
    mDB = db;
    checkFields();
    if (lazyEs)
      forceLazyInitializers();
  }

  public ReadOnlyCacheClassNew(SysDatabase db, JavaClassDef cd) throws CacheException
  {
    super(cd);
    db.addClass(this, null);
    mDB = db;
  }

  public SysDatabase getDatabase()
  {
    return mDB;
  }

  public CacheClass createClass(JavaClassDef cd) throws CacheException
  {
    return new ReadOnlyCacheClassNew(mDB, cd);
  }

  /**
   * Classes created by name are built with lazyEs false, so their lazy initializers are not
   * forced.
   */
  public CacheClass createClass(String clsName) throws CacheException
  {
    return new ReadOnlyCacheClassNew(mDB, clsName, false);
  }

  public CacheField createField(JavaPropDef pd) throws CacheException
  {
    return new JBindCacheField(mDB, this, pd);
  }

  public CacheMethod createMethod(CacheClassMetadata thisClassMetadata, JavaMethodDef md) throws CacheException
  {
    // The method is given mDB itself when it is read-only, else the read-only view of mDB.
    CacheMethod cmi = new ReadOnlyCacheMethod(mDB instanceof ReadOnlyDatabase ? (ReadOnlyDatabase) mDB : mDB.getReadOnlyDatabase(), thisClassMetadata, this, md);
    return cmi;
  }


  public CacheArgument createArgument(JavaMtdArgDef arg) throws CacheException
  {
    return new CacheArgumentIntrospector(this, arg);
  }


  /**
   * Only decrements the reference counter; nothing else is released.
   */
  public void close()
  {
    mReferences--;
  }
}
