package com.privitec.runtime;

import com.selberix.classes.CacheRootObject;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * A map over the stored objects of a class: the keys are the objects' ids (as strings), the
 * values detached POJOs. get, put and remove go to the database; the entries are read afresh on
 * each entrySet(). A key that is not the id of the stored object put under it is refused.
 */
public class ObjectBackedMap extends AbstractMap {

    private final CacheObjectManager mManager;
    private final CacheClass mClass;

    public ObjectBackedMap(CacheObjectManager manager, CacheClass cc) {
        mManager = manager;
        mClass = cc;
    }

    public Object get(Object key) {
        if (key == null)
            return null;
        try {
            // The key may be an Id, a String, an Integer or any other object; toId turns it into
            // an Id, using the string form for anything else.
            CacheRootObject o = (CacheRootObject) mClass.openObject(PojoOperations.toId(key));
            return o.detach(mManager.allowProxy());
        } catch (CacheException e) {
            if (e.getCode() == 5809) // no such object
                return null;
            // Any other cache error fails the call, so a null result always means the object is
            // absent.
            throw new IllegalStateException("Failed to open " + mClass.getName() + " " + key + ": " + e.getMessage());
        } catch (Exception e) {
            throw new IllegalStateException("Failed to open " + mClass.getName() + " " + key + ": " + e);
        }
    }

    public boolean containsKey(Object key) {
        // Each call opens and detaches the whole object.
        return get(key) != null;
    }

    /** saves the POJO, which must be the stored object of that id */
    public Object put(Object key, Object pojo) {
        try {
            Serializable id = mManager.getId(pojo);
            // Key and id are compared as strings, so the Integer 5 and the String "5" both match
            // an id whose string form is "5".
            if (id == null || !id.toString().equals(String.valueOf(key)))
                throw new IllegalArgumentException("Key " + key + " is not the id of " + pojo);
            // The old value is read before the save, so it holds the stored state that this put
            // replaces, or null when there was none.
            Object old = get(key);
            mManager.save(pojo, true);
            return old;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Failed to save " + pojo + ": " + e);
        }
    }

    public Object remove(Object key) {
        Object old = get(key);
        if (old == null)
            return null;
        try {
            mClass.deleteObject(PojoOperations.toId(key));
            // The cached POJO is dropped only after the delete has succeeded.
            mManager.purgeFromMemory(old);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to delete " + mClass.getName() + " " + key + ": " + e);
        }
        return old;
    }

    public int size() {
        try {
            return (int) mManager.extentManager().getNumberOfInstances(mClass);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to count " + mClass.getName() + ": " + e);
        }
    }

    public Set entrySet() {
        // Built anew on every call, in query order, so changes to the returned set never reach the
        // database.
        Map entries = new LinkedHashMap();
        try {
            Iterator it = mManager.mDB.openByQuery(mClass.getName(), (String) null, (Object[]) null);
            while (it.hasNext()) {
                Object o = it.next();
                // The key uses the same string form of the id that put compares against.
                entries.put(((Persistent) o).getId().toString(), ((CacheRootObject) o).detach(mManager.allowProxy()));
            }
        } catch (Exception e) {
            throw new IllegalStateException("Failed to read " + mClass.getName() + ": " + e);
        }
        return entries.entrySet();
    }
}
