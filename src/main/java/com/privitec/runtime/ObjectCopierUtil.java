/*
 * Holds the state shared by the object copiers: a detached-objects manager, a class loader and a
 * map of objects already traversed, which the caller supplies. Subclasses use it to resolve Cache
 * class metadata for Cache objects and POJOs, and to get per-class helpers from the manager's
 * object factory.
 */
package com.privitec.runtime;

import com.selberix.classes.CacheRootObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Logger;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;

import java.util.Map;

/**
 * encapsulates common properties of the object copiers
 */
public class ObjectCopierUtil {
  protected DetachedObjectsManager mManager;
  protected ClassLoader mLoader;
  protected Map mTraversedObjects;

  public ObjectCopierUtil(DetachedObjectsManager manager,
                          ClassLoader loader,
                          Map traversed) {
    mLoader = loader;
    // A null loader falls back to the current thread's context class loader, read once at
    // construction.
    if (mLoader == null) {
      mLoader = Thread.currentThread().getContextClassLoader();
    }
    mManager = manager;
    // The map is stored as given rather than copied, so copiers built on one map share entries,
    // and reset clears them for all of them.
    mTraversedObjects = traversed;
  }

  public void reset() {
    mTraversedObjects.clear();
  }

  /**
   * Finds CacheClass corresponding to the given POJO.
   *
   * @param value
   * @throws com.selberix.objects.CacheException
   *
   */
  protected CacheClass cacheClassFor(Object value)
          throws CacheException {
    try {
      // The lookup goes by the POJO's runtime class. A ClassNotFoundException is wrapped in a
      // CacheException naming that class, and its stack trace is printed only when debug logging
      // is on.
      return mManager.findImplementation(value.getClass());
    } catch (ClassNotFoundException e) {
      if (Logger.debugOn()) {
        e.printStackTrace(Logger.out);
      }
      throw new CacheException(e, "Can not find Cache class corresponding to Java class " + value.getClass().getName());
    }
  }

  protected static boolean isFieldTransient(CacheField field, boolean ignoreCalculated) {
    // A calculated field counts only when ignoreCalculated is false. A transient field counts only
    // if it is not a collection, so a transient collection with ignoreCalculated true gives false.
    return (!ignoreCalculated && field.isCalculated()) || (field.isTransient() && !field.isCollection());
  }

  protected static CacheClass getCacheClass(CacheRootObject pojo)
          throws CacheException {
    return pojo.getProxy().getCacheClass();
  }

  protected JalapenoHelperInterface getHelper(CacheRootObject inObject) throws Exception {
    // Each helper is keyed by the object's Cache class together with this copier's loader.
    return factory().getHelper(getCacheClass(inObject), mLoader);
  }

  protected ObjectFactory factory() {
    return mManager.getObjectFactory();
  }
}
