package com.privitec.runtime;

import com.selberix.cache.LazyList;
import com.selberix.classes.CacheRootObject;
import com.selberix.codegenerator.helpers.PojoHelperGen;
import com.selberix.objects.Database;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.Adaptor;
import com.privitec.runtime.dynamic.Shadow;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * Makes the Java side of detached objects for one object manager: POJOs, their collections, and
 * the field-access helper of each server class. Helpers are generated (PojoHelperGen) when
 * mGenerateHelpers is set - and when that fails, unless mRequireASM is set, done by reflection -
 * otherwise, and whenever value adaptors are set, they work by reflection.
 * <p>
 * This factory builds every POJO filled (never a Shadow proxy); a Shadow made elsewhere counts
 * as unswizzled until unswizzle() has fetched its data.
 */
public class ObjectFactory {

    /** shadows whose data has been fetched */
    private static final Map FETCHED = Collections.synchronizedMap(new WeakHashMap());

    boolean mGenerateHelpers = true;
    boolean mRequireASM = false;

    private final Database mDB;
    private final Set mAdaptors = new LinkedHashSet();
    /** server class name, class loader and whether helpers are generated, to helper */
    private final Map mHelpers = new HashMap();

    public ObjectFactory(Database db) {
        mDB = db;
    }

    public static boolean isProxy(Object o) {
        return o instanceof Shadow;
    }

    /**
     * FETCHED holds its keys weakly, so a marked shadow leaves the map once it is no longer
     * referenced.
     */
    public static boolean isUnswizzledShadow(Object o) {
        return isProxy(o) && !FETCHED.containsKey(o);
    }

    /** the POJO class behind a proxy class */
    public static Class getOriginalClass(Class c) {
        // This walks past every Shadow level, so a proxy of a proxy still yields the POJO class; a
        // null argument gives null.
        while (c != null && Shadow.class.isAssignableFrom(c))
            c = c.getSuperclass();
        return c;
    }

    /** fetches the data of a proxy */
    public static void unswizzle(Object o) {
        if (!isProxy(o))
            return;
        ((Shadow) o).shadowObject_fetchData();
        // The shadow is marked only after the fetch returns, so a failed fetch leaves it
        // unswizzled.
        FETCHED.put(o, Boolean.TRUE);
    }

    public synchronized JalapenoHelperInterface getHelper(CacheClass cc, ClassLoader loader) throws Exception {
        // Lists compare by their elements, so calls with an equal name, loader and flag share one
        // cached helper.
        List key = new ArrayList(2);
        key.add(cc.getName());
        key.add(loader);
        key.add(Boolean.valueOf(mGenerateHelpers)); // a changed access method takes effect at once
        JalapenoHelperInterface helper = (JalapenoHelperInterface) mHelpers.get(key);
        if (helper != null)
            return helper;
        // The generated helper is given no adaptors, so any adaptor forces the reflection helper.
        if (mGenerateHelpers && mAdaptors.isEmpty()) {
            try {
                helper = PojoHelperGen.getHelper(cc, loader);
            } catch (Throwable e) {
                // Errors are caught as well; with mRequireASM they are rethrown unchanged,
                // otherwise the reflection helper is used.
                if (mRequireASM) {
                    if (e instanceof Exception)
                        throw (Exception) e;
                    throw (Error) e;
                }
            }
        }
        if (helper == null)
            helper = new JalapenoReflectionHelper(cc, loader, mAdaptors);
        // A reflection fallback is cached under the same key, so generation is not tried again
        // until the helpers are cleared.
        mHelpers.put(key, helper);
        return helper;
    }

    /** a new, empty instance of the POJO class; its state is copied in by the caller */
    public Object newPOJO(Class pojoClass, CacheClass cc, CacheRootObject source, boolean allowProxy) throws Exception {
        // The POJO class needs a no-argument constructor, which may be private; without one this
        // throws NoSuchMethodException.
        Constructor c = pojoClass.getDeclaredConstructor();
        c.setAccessible(true);
        return c.newInstance();
    }

    /** a list for a collection member of the given class; lazy when allowed and the class fits */
    public List newList(Class listClass, boolean lazy) throws Exception {
        // A LazyList is used only when the member's declared type can hold one, such as List or
        // Collection.
        if (lazy && listClass.isAssignableFrom(LazyList.class))
            return new LazyList();
        // Interfaces, abstract classes and non-List types all get an ArrayList.
        if (listClass.isInterface() || Modifier.isAbstract(listClass.getModifiers()) || !List.class.isAssignableFrom(listClass))
            return new ArrayList();
        return (List) listClass.newInstance();
    }

    public Map newMap(Class mapClass) throws Exception {
        if (mapClass.isInterface() || Modifier.isAbstract(mapClass.getModifiers()))
            return SortedMap.class.isAssignableFrom(mapClass) ? (Map) new TreeMap() : new HashMap();
        return (Map) mapClass.newInstance();
    }

    /** lazy lists of a POJO load their elements from this manager's database */
    public void injectDatasource(LazyList list) {
        list.injectInitializerData(mDB);
    }

    public synchronized void setAdaptor(Adaptor adaptor) {
        mAdaptors.add(adaptor);
        // Cached helpers were built with the old adaptor set, so all of them are dropped.
        mHelpers.clear();
    }

    public synchronized boolean removeAdaptor(Adaptor adaptor) {
        mHelpers.clear();
        return mAdaptors.remove(adaptor);
    }

    public synchronized void removeAllAdaptors() {
        mAdaptors.clear();
        mHelpers.clear();
    }
}
