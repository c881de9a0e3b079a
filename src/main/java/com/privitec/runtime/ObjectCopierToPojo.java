package com.privitec.runtime;

import com.selberix.cache.LazyList;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.CacheRootObject;
import com.selberix.classes.Persistent;
import com.selberix.classes.RelationshipObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Copies Cache objects into POJOs, recording each pair in the shared traversed map so that cycles
 * and repeated references resolve to a single POJO.
 */
public class ObjectCopierToPojo extends ObjectCopierUtil {

  /**
   * Sentinel that findPojo returns when no POJO exists and none may be created. It is distinct
   * from null, which means the Cache reference itself was null.
   */
  private static final Object NOT_FOUND = new Object();

  private boolean mAllowProxy;

  public ObjectCopierToPojo(DetachedObjectsManager manager,
                            boolean allowProxy,
                            ClassLoader classLoader,
                            Map traversed) {
    super(manager, classLoader, traversed);
    mAllowProxy = allowProxy;
  }

  /**
   * Returns the POJO already bound to the object's proxy if there is one. Otherwise it creates an
   * instance of the projected class and fills it.
   */
  public Object detach(final CacheRootObject inObject)
    throws Exception {
    Object proxy = inObject.getProxy().getPojo();
    if (proxy != null) {
      return proxy;
    }
    CacheClass cacheClass = getCacheClass(inObject);
    String pojoName = cacheClass.getJavaPojoName();
    if (pojoName == null) {
      throw new CacheException("POJO projection is not defned for class: "
              + cacheClass.getName());
    }
    Class pojoClass = null;
    try {
      pojoClass = Class.forName(pojoName, true, mLoader);
    } catch (ClassNotFoundException e) {
      // The thread context loader is tried only when it differs from mLoader. Retrying with the
      // same loader would fail the same way, so the original exception is rethrown instead.
      ClassLoader tryInStandard = Thread.currentThread().getContextClassLoader();
      if (mLoader.equals(tryInStandard)) {
        throw e;
      } else {
        pojoClass = Class.forName(pojoName, true, tryInStandard);
      }
    }
    Object outObject = factory().newPOJO(pojoClass, cacheClass, inObject, mAllowProxy);
    // Registered before copying so that a reference back to inObject met during the copy resolves
    // to this POJO instead of detaching it again.
    mTraversedObjects.put(inObject, outObject);
    // When proxies are allowed, depth 0 lets collections stay lazy. Otherwise 100 makes
    // allowLazyList return false, so every collection is copied eagerly.
    int depth = mAllowProxy ? 0 : 100;
    // A proxy POJO is not filled here; only a full POJO gets its fields copied now.
    if (!ObjectFactory.isProxy(outObject)) {
      copyTo(inObject, outObject, true, cacheClass, depth);
    }
    return outObject;
  }

  public void copyTo(CacheRootObject inObject, Object outObject)
          throws Exception {
    if (ObjectFactory.isUnswizzledShadow(outObject)) {
      return;
    }
    copyTo(inObject, outObject, mAllowProxy ? 0 : 100);
  }

  /**
   * ifnull is false on this path, so a referenced object with no known POJO goes through
   * mergeInto. That can reuse the POJO already held in the field.
   */
  public void copyTo(CacheRootObject inObject, Object outObject, final int depth)
          throws Exception {
    mTraversedObjects.put(inObject, outObject);
    copyTo(inObject, outObject, false, getCacheClass(inObject), depth);
  }

  /**
   * Depth -1 copies only literals and collections of datatypes, so no new POJO is ever created.
   * Depth 1 forces traversal of proxy references. Depth 0 or more copies everything. Depth is
   * passed unchanged into list handling.
   */
  private void copyTo(final CacheRootObject inObject,
                      final Object outObject,
                      final boolean ifnull,
                      final CacheClass cacheClass,
                      final int depth)
          throws Exception {

    // Skipped when the object is unmodified and the manager already maps it to this very POJO.
    if (depth != 1) { // depth == 1 => forced traversal of Proxies
      if (!pojoUpdateRequired(inObject, outObject)) {
        return;
      }
    }

    // If true, only literals/collections of literals are traversed. Next depth will be -1
    final boolean datatypesOnly = (depth == -1);

    // None of the non-literal set methods are to be called at all if depth == -1
    // This means no new POJO objects are ever created...

    final CacheField[] fields = cacheClass.getFields();

    JalapenoHelperInterface helper = getHelper(inObject);

    for (int i = 0; i < fields.length; i++) {
      CacheField field = fields[i];
      // ignoreCalculated is true, so calculated fields are still copied; only non-collection
      // transient fields are skipped.
      if (isFieldTransient(field, true)) {
        continue;
      }
      final Object value = field.get(inObject);

      final String propertyName = field.getJavaName();

      if (field.isLiteral()) {
        // Don't overwrite non-null value in Java with null coming from Cache
        // unless it is actually an updateable field
        if (value != null || !field.isVersionField()) {
          helper.set(outObject, field.getII(), value);
        }
      } else if (field.isList()) {
        // Do, depth = 1 too (it will make its contents proxies)
        processListProperty(inObject, outObject, field, propertyName, value, depth);
      } else if (!datatypesOnly && field.isRelationship()) {
        List listObject = ((RelationshipObject) value).asList();
        // 1. First make sure that we have the existing set, or else create one.
        Collection set = (Collection) helper.get(outObject, field.getII());
        // needAdd stays true only when the POJO already held a non-empty collection. Such a
        // collection must be emptied before the lazy initializer takes over.
        boolean needAdd = true;
        if (set == null) {
          // We have not set the value yet...
          // Have to use class name from Java object - no just interface
          // Collection is an interface - we rely that its implementation is nice (e.g. HashSet or Vector)
          needAdd = false;
          Class javaClass = helper.getJavaType(field.getII());
          set = factory().newList(javaClass, allowLazyList(field, listObject, depth));
          helper.set(outObject, field.getII(), set);
        } else if (set.isEmpty()) {
          needAdd = false;
        }
        // At depth 1 or more a LazyList is filled eagerly through copyList instead.
        if ((set instanceof LazyList) && depth < 1) {
          if (needAdd) {
            set.clear();        // force lazy behavior
          }
          // 3. Delegate adding objects to lazy initializer
          LazyList lazySet = (LazyList) set;
          lazySet.setInitializer(listObject);

          // Elements are turned into POJOs as they are read from the lazy list.
          lazySet.setTransformer(new PojoTransformer());
          // Make sure that the Lazy List inside the POJO gets a read-only
          // data source (if possible), so that prefetching does not drag
          // the whole object space along.
          if (listObject instanceof LazyList) {
            factory().injectDatasource((LazyList) listObject);
          }
        } else {
          // 3. Add every one of the existing objects to this set
          copyList(listObject, set, field.isListOfDatatypes());
        }
      } else if (field.isArray() && (!datatypesOnly || field.isArrayOfDatatypes())) {
        Map map = (Map) helper.get(outObject, field.getII());
        if (map == null) {
          String javaTypeName = field.getJavaTypeName();
          // A declared type from the com.selberix packages is replaced by the Map interface,
          // leaving the implementation to newMap.
          if (javaTypeName == null || javaTypeName.startsWith("com.selberix")) {
            javaTypeName = Map.class.getName();
          }
          Class mapClass = PojoOperations.classForName(javaTypeName, mLoader);
          map = factory().newMap(mapClass);
          helper.set(outObject, field.getII(), map);
        }
        // copyMap clears the target first, so entries removed on the Cache side disappear from the
        // POJO too.
        copyMap((Map) value, map, field.isArrayOfDatatypes());
      } else if (!datatypesOnly && field.isStream()) {
        // The stream value is assigned as is, not copied.
        helper.set(outObject, field.getII(), value);
      } else {
        // 1. CR Object
        if (depth < 0 ||
            !(value instanceof CacheRootObject)) {
          // At depth -1 no POJO may be created, so object references are skipped entirely.
          continue;
        }
        CacheRootObject obj = (CacheRootObject) value;
        // 2.  Do only, if the state has changed
        // Maybe we will not need to traverse at all!
        // 2.1 The class has been changed?
        Object pv = findPojo(obj, ifnull, false);
        // Depth 1 fills proxy POJOs right away instead of leaving them to load later.
        if (depth == 1) {
          if (ObjectFactory.isProxy(pv)) {
            // Force the traversal only for proxies
            copyTo(obj, pv);
          }
        }
        // depth already checked not to be < 0
        if (pv == NOT_FOUND) {
          mergeInto(inObject, outObject, field.getII(), obj);
        } else {
          helper.set(outObject, field.getII(), pv);
        }
      }
    }
    // Only Persistent objects carry an Id to copy into the POJO.
    if (inObject instanceof Persistent) {
      setPojoId(inObject, outObject);
    }
    // This runs only after every field was copied. An exception earlier leaves the read state as
    // it was.
    inObject.getProxy().clearReadState();
  }

  /**
   * Decides whether the POJO collection may be lazy. Example: with depth 0, a fetch policy other
   * than 1 or 2, and an already loaded list, 150 elements stay lazy while 100 elements are copied.
   */
  private static boolean allowLazyList(CacheField field, List listObject, int depth) throws CacheException {
    // 1. If losing depth, don't allow new lazy lists, ever
    if (depth > 0) {
      return false;
    }
    int fetchPolicy = field.getFetchPolicy();
    if (fetchPolicy == 1) {
      return false;
    }
    if ((listObject instanceof LazyList) && !((LazyList) listObject).isLoaded()) {
      // 2. Always OK to copy unloaded LazyList (i.e. it has not been read from the Database yet)
      return true;
    } else if (fetchPolicy == 2) {
      return true;
    } else {
      // 3.  We have a situation when we have been requested to collapse an existing
      //     Lazy List into that on POJO. Do not do that if the number of items is
      //     too big. 100 is arbitrary
      return (listObject.size() > 100);
    }
  }

  /**
   * Fills a list property, creating the POJO collection or array if it is still null. At depth -1
   * only lists of datatypes are handled.
   */
  private void processListProperty(CacheRootObject inObject,
                                   Object outObject,
                                   CacheField field,
                                   String propertyName,
                                   Object value,
                                   int depth)
          throws Exception {
    boolean ignore = (depth == -1);
    if (ignore) {
      // Ignore this property unless  explicitly requested
      if (!field.isListOfDatatypes()) {
        return;
      } else {
        // Depth 1 rules out a lazy list, so the datatype values are copied at once.
        depth = 1;
      }
    }

    Collection objectValues = null;
    Object current = getHelper(inObject).get(outObject, field.getII());
    // Can be null when this is the first call for new Object
    List listObject = (List) value;
    boolean allowLazyList = allowLazyList(field, listObject, depth);
    if (current instanceof Collection) {
      // The common case: List is a collection...
      objectValues = (Collection) current;
      // A collection that already holds elements is overwritten by copying and is never made lazy.
      if (!objectValues.isEmpty()) {
        allowLazyList = false;
      }

    } else if (current == null) {
      // The next best interesting case - no value is initialized yet in POJO
      // (Not a user-initialized Collection value!!!)
      // TODO: Again this fragment is messy. Make a method in ObjectFactory reused
      String javaTypeName = field.getJavaTypeName();
      if (javaTypeName == null || javaTypeName.startsWith("com.selberix")) {
        // Maybe this is even a problem: if we specify interface Collection,
        // we should never look at stuff as array
        // We assume here that non-collection is not requested...
        javaTypeName = List.class.getName();
      }
      Class listClass = PojoOperations.classForName(javaTypeName, mLoader);
      // Primitive component types get a freshly built array. Object component types get an array
      // of the source size, wrapped by the fixed-size Arrays.asList. Since the sizes match,
      // copyList only calls set on it.
      if (listClass.isArray()) {
        // Assume that collection properties demand array types.
        // Otherwise can throw exception
        Class componentClass = listClass.getComponentType();
        if (componentClass.isPrimitive()) {
          setPrimitiveArray(inObject, outObject, field.getII(), listObject, componentClass);
          return;
        }
        current = Array.newInstance(componentClass, listObject.size());
        getHelper(inObject).set(outObject, field.getII(), current);
        objectValues = Arrays.asList((Object[]) current);
      } else if (List.class.isAssignableFrom(listClass)) {

        objectValues = factory().newList(listClass, allowLazyList);
        getHelper(inObject).set(outObject, field.getII(), objectValues);
      } else {
        // Any other collection class is created through its no-argument constructor.
        objectValues = (Collection) listClass.newInstance();
        getHelper(inObject).set(outObject, field.getII(), objectValues);
      }

    } else if (current.getClass().isArray()) {
      // We have inited property with array. Have to find the wrapper for it
      // The best list we search for is the Cache List, since it delegates to appropriate methods
      objectValues = PojoOperations.arrayToList(current);
    } else {
      // Not a list yet it claims to be -- exception
      throw new IllegalArgumentException("Unsupported type for List property " +
              outObject.getClass().getName() + "." + propertyName +
              ": " + current.getClass().getName());
    }
    if (allowLazyList && (objectValues instanceof LazyList)) {
      LazyList lazySet = (LazyList) objectValues;
      // no copy. We are LAZY now
      lazySet.setInitializer(listObject);
      // Only persistent elements need turning into POJOs; datatype elements are handed over as
      // read.
      if (field.isElementPersistent()) {
        lazySet.setTransformer(new PojoTransformer());
      }
      if (listObject instanceof LazyList) {
        factory().injectDatasource((LazyList) listObject);
      }
    } else {

      copyList(
          listObject,
          objectValues,
          field.isListOfDatatypes()
      );
    }
  }

  /**
   * Always builds a new array of the list's size and replaces the property value. An element not
   * already of the component type goes through tryConvertValue first.
   */
  private void setPrimitiveArray(CacheRootObject inObject,
                                 Object outObject,
                                 int iid,
                                 List listObject,
                                 Class componentClass) throws Exception {
    int size = listObject.size();
    Object newArray = Array.newInstance(componentClass, size);
    for (int i = 0; i < size; i++) {
      Object listValue = listObject.get(i);
      if (!componentClass.isInstance(listValue)) {
        // Perform unnecessary transformation,
        // if the object is already of valid type
        listValue = PojoOperations.tryConvertValue(componentClass, listValue, null);
      }
      Array.set(newArray, i, listValue);
    }
    getHelper(inObject).set(outObject, iid, newArray);
  }

  /**
   * Dumps contents of listObject into objectValues  (see below...) .
   * <p/>
   * listObject - CacheObjects Collection or proxy
   * objectValues - can be either a collection or an element of array, which can be a proxy or CacheObject
   *
   * @param listObject
   * @param objectValues
   * @param listOfDatatypes
   */
  private void copyList(List listObject,
                        Collection objectValues,
                        boolean listOfDatatypes)
          throws Exception {
    // The target is reused in place only when it is a List of the same size. Otherwise it is
    // cleared and, if it is a List, padded with nulls so set(i) works. Example: 3 elements into an
    // empty ArrayList give 3 nulls, then 3 sets. Datatype lists are added as they are, without
    // transforming.
    if (listObject.size() != objectValues.size() || !(objectValues instanceof List)) {
      objectValues.clear();
      if (listOfDatatypes) {
        objectValues.addAll(listObject);
        return;
      }
      if (objectValues instanceof List) {
        for (int i = 0; i < listObject.size(); i++) {
          objectValues.add(null);
        }
      }
    }

    int i = 0;
    // Each element goes through PojoTransformer, so persistent elements become POJOs, detaching
    // them if needed.
    LazyList.Transformer t = new PojoTransformer();

    for (Object listValue : listObject) {
      Object transformed = t.transform(listValue);
      if (objectValues instanceof List) {
        ((List) objectValues).set(i, transformed);
      } else {
        objectValues.add(transformed);
      }
      i++;
    }
  }


  /**
   * populate map with elements of collection array 
   * and clear existing contents of the map
   *
   * @param values
   * @param target
   * @throws java.lang.Exception
   */
  private void copyMap(Map values, Map target, boolean primitive) throws Exception {
    target.clear();
    if (primitive) {
      target.putAll(values);
    } else {
      for (Object o : values.entrySet()) {
        Map.Entry entry = (Map.Entry) o;
        Object key = entry.getKey();
        Object val = entry.getValue();

        if (val instanceof CacheRootObject) {
          // sendreq is true, so a proxy found in the manager is filled unless proxies are allowed.
          val = findPojo((CacheRootObject) val, true, true);
          target.put(key, val);
        } else if (val instanceof List) {
          //  not reusing code for copyList() to avoid requirement
          //  of TIP trasformer to support non-CR collections
          List collection = new ArrayList();
          copyList((List) val, collection, false);
          target.put(key, collection);
        } else if (val instanceof Map) {
          Map inner = new HashMap();
          copyMap((Map) val, inner, false);
          target.put(key, inner);
        } else {
          target.put(key, val);
        }
      }
    }
  }


  /**
   * Does hashtable lookup and returns value from the table.
   * If the value was absent in the table, it creates new POJO (if so indicated)
   *
   * @param outer  Cache Object
   * @param ifnull true, if the new POJO is to be created in case it has not been
   *               found in the hashtable
   * @return POJO mapped to the given Cache Object, NOT_FOUND if POJO has not been
   *         found in the table or this POJO object ( the latter case applies only
   *         if <code>ifnull</code> parameter is true)
   */
  public Object findPojo(CacheRootObject outer, boolean ifnull, boolean sendreq)
          throws Exception {
    if (outer == null) {
      return null;
    }
    // Make sure the object InActive ???
    if (outer.getProxy().isClosed()) {
      throw new Exception();
    }

    // Lookup order: the traversed map, then the manager, then a new detach if ifnull is true.
    Object answer = mTraversedObjects.get(outer);
    if (answer != null) {
      return answer;
    }

    answer = mManager.findPOJO(outer, mAllowProxy);

    if (answer != null) {
      // With sendreq false, or when proxies are allowed, a proxy is returned unfilled; anything
      // else is refreshed through copyTo.
      if ((!sendreq || mAllowProxy) && ObjectFactory.isProxy(answer)) {
        // Return the answer as it is
        return answer;
      }
      copyTo(outer, answer);
      return answer;
    } else if (ifnull) {
      // This call should set also the new POJO to the table
      answer = detach(outer);
      if (outer instanceof Persistent) {
        mManager.register((Persistent) outer, answer);
      }
      return answer;
    } else {
      return NOT_FOUND;
    }
  }

  /**
   * Subroutine of CopyFromPOJO
   * Administrates the proxy uniqueness.
   * Pre conditions: value is collectible
   * Verifies if POJO is already detached. If it has been detached, make
   * sure that it has same Oid as the <code>value</code>. No need to make
   * that for proxies (since they must have been created based on Oid)
   * If the pojo has been detached, copyFromPOJO() this POJO.
   * If not, detach it.
   *
   * @param inObject
   * @param outObject
   * @param iid
   * @param value
   */
  private void mergeInto(CacheRootObject inObject,
                         Object outObject,
                         int iid,
                         CacheRootObject value)
          throws Exception {

    // Reuses the POJO already in the field when same() returns true; otherwise it detaches value
    // and stores the new POJO in the field.
    JalapenoHelperInterface helper = getHelper(inObject);
    Object current = helper.get(outObject, iid);
    if (current != null && same(inObject, current, value)) {
      copyTo(value, current);
    } else {
      Object pojo = detach(value);
      if (value instanceof Persistent) {
        mManager.register((Persistent) value, pojo);
      }
      helper.set(outObject, iid, pojo);
    }

  }

  private boolean same(CacheRootObject inObject, Object current, CacheRootObject value)
          throws Exception {
    if (current == null) {
      return (value == null);
    } else if (value == null) {
      return false;
    } else if (!(value instanceof Persistent)) {
      return false;
    }
    Id id1 = ((Persistent) value).getId();
    if (id1 == null) {
      return false;
    }
    Id id2 = null;
    JalapenoHelperInterface helper;
    try {
      SysDatabase db = ((SysDatabase) inObject.getDatabase());
      ClassLoader loader = db.getClassLoader();
      CacheClass cacheClass = cacheClassFor(current);
      helper = factory().getHelper(cacheClass, loader);
      Serializable pojoId = helper.hasIdPlaceholder() ? helper.getPojoId(current) : null;
      if (pojoId != null)
        id2 = PojoOperations.toId(pojoId);
    } catch (Exception e) {
      throw new CacheException(e, "Failed to get Id of a POJO");
    }
    return id1.equals(id2);
  }

  /**
   * Must get ID fields
   *
   * @param inObject
   * @param outObject
   */
  private void setPojoId(CacheRootObject inObject,
                         Object outObject)
          throws Exception {

    // Todo: make sure that inObject is in fact an Id-able object
    Id id = ((Persistent) inObject).getId();
    // A Persistent without an Id passes null to setPojoId.
    String strId = id == null ? null : id.toString();

    getHelper(inObject).setPojoId(outObject, strId);
  }

  private boolean pojoUpdateRequired(CacheRootObject value, Object answer) {
    // If the POJO has R/W status - we need update I don't care about any
    // flags
    int state = value.getProxy().getState();
    // Any of the low four state bits set means an update is needed, whatever the mapping. Example:
    // state 0x10 sets none of them, so the manager lookup decides.
    boolean xc = (state & 0xf) != 0;
    if (xc) {
      return true;
    }
    // Inefficient measures to find attached POJO ????

    boolean same = false;
    try {
      same = mManager.findPOJO(value, mAllowProxy) == answer;
    } catch (Exception e) {
      // When the lookup fails, the method errs toward copying.
      return true;
    }
    return !same;
  }

  /**
   * Lazy sets should be initialized with the POJOs that are already detached.
   * Can not bind collections in AOP.
   * If that is done, the collection must know that none of the objects
   * have been updated.
   */

  private class PojoTransformer implements LazyList.Transformer {

    private Map mMasterTraversedObjects;

    public PojoTransformer() {
      // Snapshot of the mappings known when the lazy list was set up. It is merged back on the
      // first transform, so those mappings survive a reset() of the shared map in between.
      mMasterTraversedObjects = new HashMap(mTraversedObjects);
    }

    public Object transform(Object objectValue) throws Exception {
      // The merge runs only once. Synchronizing on the shared map keeps two transformers from
      // merging into it at the same time.
      synchronized (mTraversedObjects) {
        if (mMasterTraversedObjects != null) {
          mTraversedObjects.putAll(mMasterTraversedObjects);
          mMasterTraversedObjects = null;
        }
      }


      if (objectValue instanceof CacheRootObject) {
        return findPojo((CacheRootObject) objectValue, true, true);
      } else if (objectValue instanceof List) {
        // We cannot use LazyList because it assumes only persistent
        // values
        List list = factory().newList(List.class, false);
        copyList((List) objectValue, list, false);
        return list;
      } else if (objectValue instanceof Map) {
        HashMap map = new HashMap();
        copyMap((Map) objectValue, map, false);
        return map;
      } else {
        return objectValue;
      }
    }
  }
}
