package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.ObjectClosedException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheMethod;
import com.privitec.runtime.DetachedObjectsManager;
import com.privitec.runtime.JalapenoHelperInterface;
import com.privitec.runtime.ObjectCopierToPojo;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Root of the Java projections of server classes. A projection works through its proxy
 * (mInternal) and holds one local count on it from construction until release().
 */
public abstract class CacheRootObject implements ObjectHandle {

    protected CacheObject mInternal;

    protected CacheRootObject(CacheObject internal) throws CacheException {
        // This count is given back only by release(), so each projection made needs one release.
        mInternal = internal;
        internal.increaseCount();
    }

    /**
     * Checks the slot constants of a projection against the server class (see
     * CacheGeneric.checkFieldsLimited).
     */
    public static void checkAllFieldsValid(Database db, String cacheClassName, Class javaClass) throws CacheException {
        try {
            CacheGeneric.checkFieldsLimited((SysDatabase) db, cacheClassName, javaClass);
        } catch (IllegalAccessException e) {
            throw new CacheException(e, "Can not check fields of " + javaClass.getName());
        }
    }

    /**
     * Checks that each public method of the projection whose name starts with '_' has a server
     * method: "_name" stands for "%Name" or "Name", in any case.
     */
    public static void checkAllMethods(Database db, String cacheClassName, Class javaClass) throws CacheException {
        CacheMethod[] methods = db.getCacheClass(cacheClassName).getMethods();
        StringBuffer missing = new StringBuffer();
        Method[] jm = javaClass.getMethods();
        for (int i = 0; i < jm.length; i++) {
            String name = jm[i].getName();
            // A lone '_' names no server method and is skipped.
            if (!name.startsWith("_") || name.length() < 2)
                continue;
            boolean found = false;
            for (int j = 0; j < methods.length && !found; j++) {
                String server = methods[j].getName();
                // _close, for example, is satisfied by Close or %Close in any case.
                found = server.equalsIgnoreCase(name.substring(1)) || server.equalsIgnoreCase("%" + name.substring(1));
            }
            // Overloads share a name, so each missing name is listed once, in the form " _name,"
            // that this search looks for.
            if (!found && missing.indexOf(" " + name + ",") < 0)
                missing.append(' ').append(name).append(',');
        }
        if (missing.length() > 0)
            throw new CacheException("Class " + cacheClassName + " has no method for" + missing + " of "
                    + javaClass.getName());
    }

    public Database getDatabase() {
        return mInternal.getDatabase();
    }

    public CacheObject getProxy() {
        return mInternal;
    }

    public int getOref() throws ObjectClosedException {
        return mInternal.getOref();
    }

    /** Gives back the local count this projection holds on its proxy. */
    public void release() throws CacheException {
        // A closed proxy keeps its count; release() on it does nothing.
        if (!mInternal.isClosed())
            mInternal.decreaseCount();
    }

    public void _close() throws CacheException {
        // Closes the proxy whatever counts other projections still hold on it.
        if (!mInternal.isClosed())
            mInternal.forceClose();
    }

    /**
     * A POJO with this object's state (see ObjectCopierToPojo.detach): the one registered for
     * this object, when there is one.
     */
    public Object detach(boolean allowProxy) throws Exception {
        // A POJO already registered for this object is returned without copying.
        Object pojo = manager().findPOJO(this, allowProxy);
        // Each detach starts with its own empty map of copied objects.
        return (pojo != null) ? pojo : copier(allowProxy, new HashMap()).detach(this);
    }

    /**
     * Copies this object's state into the POJO; copied maps each server object met to its POJO.
     */
    public void copyTo(Object pojo, Map copied, boolean allowProxy) throws Exception {
        copier(allowProxy, copied).copyTo(this, pojo);
    }

    /** Copies this object into the POJO and turns the POJO's proxy references into POJOs. */
    public void swizzleOneLevel(Object pojo) throws Exception {
        // The trailing 1 limits the copy to one level of references.
        copier(true, new HashMap()).copyTo(this, pojo, 1);
    }

    /**
     * Copies the POJO's state into this object. With deep set, the objects the POJO refers to
     * are attached too (a new server object for one that is not stored); otherwise a reference is
     * set only when its object is stored. Relationships are kept through their "one" side.
     * @return each POJO attached, mapped to its projection
     */
    public Map attach(Object pojo, boolean deep) throws Exception {
        Map attached = new LinkedHashMap();
        attach(pojo, deep, false, attached);
        return attached;
    }

    /** Like attach, copying only the required properties. */
    public Map attachRequiredProperties(Object pojo) throws Exception {
        Map attached = new LinkedHashMap();
        attach(pojo, false, true, attached);
        return attached;
    }

    private void attach(Object pojo, boolean deep, boolean requiredOnly, Map attached) throws Exception {
        // Registered before the fields are walked, so a POJO that refers back to this one resolves
        // to this projection instead of being attached again.
        attached.put(pojo, this);
        CacheClass cls = mInternal.getCacheClass();
        JalapenoHelperInterface helper = manager().getObjectFactory().getHelper(cls, loader());
        CacheField[] fields = cls.getFields();
        for (int i = 0; i < fields.length; i++) {
            CacheField f = fields[i];
            // Transient collections are still copied; in required-only mode every non-required
            // property is left as it is.
            if (f.isCalculated() || f.isReadOnly() || (f.isTransient() && !f.isCollection())
                    || (requiredOnly && !f.isRequired()))
                continue;
            // The helper reads the POJO's value by the property's ii slot.
            Object value = helper.get(pojo, f.getII());
            // Literals, streams and collections of datatypes take the POJO value as it is.
            if (f.isLiteral() || f.isStream() || (f.isCollection() && f.isElementDatatype())) {
                f.set(this, value);
            } else if (f.isCollection()) {
                Object elements = toProjections(value, deep, attached);
                // A relationship collection is never set from this side, and a null result leaves
                // the property unchanged.
                if (!f.isRelationship() && elements != null)
                    f.set(this, elements);
            } else if (value == null || value instanceof ObjectHandle) {
                f.set(this, value);
            } else {
                Object ref = toProjection(value, deep, attached);
                // A reference with no projection leaves the property unchanged.
                if (ref != null)
                    f.set(this, ref);
            }
        }
    }

    /** The projection of a referenced POJO, attached first when deep; null when there is none. */
    private Object toProjection(Object value, boolean deep, Map attached) throws Exception {
        if (value instanceof ObjectHandle)
            return value;
        // A POJO met earlier in this attach gets the same projection, which ends cycles.
        Object ref = attached.get(value);
        if (ref != null)
            return ref;
        ref = manager().findProxy(value, true);
        // Only deep attach makes a new server object for a POJO with no proxy.
        if (ref == null && deep)
            ref = manager().findImplementation(value.getClass()).newInstance((String) null);
        // With deep set, a proxy that was found is filled from its POJO as well, not only a new
        // one.
        if (ref != null && deep)
            ((CacheRootObject) ref).attach(value, true, false, attached);
        return ref;
    }

    /**
     * The collection with each element POJO replaced by its projection; null when an element
     * has none.
     */
    private Object toProjections(Object value, boolean deep, Map attached) throws Exception {
        if (value instanceof Map) {
            Map res = new LinkedHashMap();
            for (Iterator it = ((Map) value).entrySet().iterator(); it.hasNext();) {
                Map.Entry e = (Map.Entry) it.next();
                // A null element, or one with no projection, makes the whole result null, so no
                // partial collection is ever set.
                Object ref = (e.getValue() == null) ? null : toProjection(e.getValue(), deep, attached);
                if (ref == null)
                    return null;
                res.put(e.getKey(), ref);
            }
            return res;
        }
        if (value instanceof Collection) {
            List res = new ArrayList();
            for (Iterator it = ((Collection) value).iterator(); it.hasNext();) {
                Object e = it.next();
                Object ref = (e == null) ? null : toProjection(e, deep, attached);
                if (ref == null)
                    return null;
                res.add(ref);
            }
            return res;
        }
        // A value that is neither a Map nor a Collection gives null.
        return null;
    }

    private DetachedObjectsManager manager() {
        return ((SysDatabase) getDatabase()).getDetachedObjectsManager();
    }

    private ClassLoader loader() {
        return ((SysDatabase) getDatabase()).getClassLoader();
    }

    private ObjectCopierToPojo copier(boolean allowProxy, Map copied) {
        return new ObjectCopierToPojo(manager(), allowProxy, loader(), copied);
    }
}
