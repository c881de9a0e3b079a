/*
 * Base for per-class helpers that read and write an object's fields by index and use them to find
 * what the object points to and which targets must be persisted first. On first use
 * setUpDependencyCheck picks the fields worth inspecting and flags each one. prepareDependency
 * collects references, fills inverse fields of relationship collections and empties those
 * collections. calculateDependency records which targets have no id yet and marks required ones.
 * Embedded serial values are walked recursively through their own helpers, and subclasses supply
 * the indexed accessors and id and version handling.
 */
package com.privitec.runtime;

import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.privitec.ObjectManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

public abstract class JalapenoBasicHelper implements JalapenoHelperInterface {

    /**
     * Fields that can hold references, filled once by setUpDependencyCheck; stays null when the
     * class has none, and both entry points return before reading it when mDependencyCheck is 0.
     */
    private CacheField[] mFieldsToCheckForDeps;
    /**
     * Parallel to mFieldsToCheckForDeps: 1 relationship collection, 2 other collection or optional
     * reference, 3 required reference or non-literal serial value.
     */
    private int[]        mFieldsToCheckForDepsFlag;
    /**
     * -1 until set-up has run, 0 when no field needs checking, otherwise the highest flag; this
     * class only tests it against -1 and 0.
     */
    private int          mDependencyCheck = -1;
    /**
     * Set when any relationship collection exists; gates back-reference filling and relationship
     * clearing.
     */
    private boolean      mBackRefs = false;
    /**
     * Fixed true, so clearRelationships sets the field to null rather than emptying the collection
     * in place.
     */
    private static boolean NULLIFY_RELATIONSHIPS = true;

    protected CacheClass         mCacheClass;

    public JalapenoBasicHelper(CacheClass cacheClass) {
        mCacheClass = cacheClass;
    }

    // abstract method for get by field
    @Override
    abstract public Object get(Object pojo, int ii) throws Exception;
    @Override
    abstract public void   set(Object pojo, int ii, Object value) throws Exception;
    @Override
    abstract public Serializable getPojoId(Object pojo) throws Exception;
    @Override
    abstract public boolean setPojoId(Object pojo, Serializable pojoId) throws Exception;
    @Override
    abstract public Object getVersionProperty(Object pojo) throws Exception;
    @Override
    abstract public void setVersionProperty(Object pojo, Object version) throws Exception;
    @Override
    abstract public boolean hasIdPlaceholder() throws CacheException;    




    /**
     * Views an array as a list, passes a Collection through and takes a Map's values, so map keys
     * are never treated as references; anything else is rejected.
     */
    private static Collection toCollection(Object obj) {
        if (obj.getClass().isArray()) {
            Object[] objArray = (Object[])obj;
            return Arrays.asList(objArray);
        } else if (obj instanceof Collection) {
            return (Collection)obj;
        } else if (obj instanceof Map) {
            return ((Map)obj).values();
        } else {
            throw new IllegalArgumentException("Not a collection: "+obj.getClass().getName());
        }
    }

    /**
     * Fills each element's inverse field with self only when that field is empty, so an element
     * already pointing at another owner keeps it; each element is recorded as a reference either
     * way.
     */
    private void setBackReferences(Object self, CacheObjectManager objectManager, CacheField field, Collection collection, Dependency dep)
        throws Exception {

        if (!mBackRefs)
            return;

        // ii indexes the inverse field on the element class and is applied through each element's
        // own helper.
        int ii = objectManager.getInverseField(field).getII();
        Iterator iter = collection.iterator();
        while (iter.hasNext()) {
            Object object = iter.next();
            JalapenoHelperInterface helper = objectManager.getHelper(object);

            if (helper.get(object, ii)==null)
                helper.set(object, ii, self);
            dep.addReference(object);
        }

    }

    /**
     * Removes owner-side relationship collections after their elements got back-references. With
     * NULLIFY_RELATIONSHIPS true, changed becomes true for every relationship collection field,
     * even one that was already null.
     */
    private boolean clearRelationships(Object object) throws Exception {
        boolean changed = false;

        if (!mBackRefs)
            return changed;

        for (int i=0; i<mFieldsToCheckForDeps.length; i++) {
            CacheField field = mFieldsToCheckForDeps[i];
            if (field.isCollection() && field.isRelationship()) {
                if (NULLIFY_RELATIONSHIPS) {
                    set(object, field.getII(), null);
                } else {
                    Object coll = get(object, field.getII());
                    if (coll==null)
                        continue;
                    if (coll instanceof Collection) {
                        ((Collection)coll).clear();
                    } else if (coll instanceof Map) {
                        ((Map)coll).clear();
                    }
                }
                changed = true;
            }
        }
        return changed;

    }

    /**
     * prepareDependency
     * Prepare object's dependency.
     * For all fields of object that can represent some dependency,
     * populate returned object with objects those fields represent.
     * Also set back-refs for all relationships if backrefs is set.
     */
    @Override
    public synchronized Dependency prepareDependency(Object self, ObjectManager objectManager, boolean backrefs) throws Exception {

        // Lazy set-up runs under this method's lock; calculateDependency calls it too, so either
        // may come first.
        setUpDependencyCheck();

        if (mDependencyCheck==0)
            return Dependency.LITERAL_OBJECT;

        Dependency dep = new Dependency();
        
    	// References are gathered without id checks: single values and collection elements are
    	// added directly, and serial values are searched for the objects inside them.
    	for (int i = 0; i < mFieldsToCheckForDeps.length; i++) {
            CacheField field = mFieldsToCheckForDeps[i];
            Object obj = get(self, field.getII());
            if (obj!=null) {
                if (field.isSerial()) {
                    calculateRefsForSerial(obj, objectManager, dep);
                } else if (field.isCollection()) {
                    Object old = null;
                    Collection collection = toCollection(obj);
                    // Relationship collections record their elements through setBackReferences,
                    // which also points each element back at self.
                    if (backrefs && field.isRelationship()) {
                        setBackReferences(self, (CacheObjectManager)objectManager, field, collection, dep);
                    } else {
                        dep.addReferences(collection);
                    }
                } else {
                    dep.addReference(obj);
                }
            }
        } 
        // Done after the loop so the collections are read before they are cleared; a dirty
        // Dependency later leads DependencyResolver.markAsDirty to flag the object.
        if (backrefs) {
            boolean changed = clearRelationships(self);
            if (changed) {
                dep.setDirty(changed);
            }
        }

        return dep;


    }

    /**
     * calculateDependency.
     * For all fields of objects that represent some dependency,
     * check whether those dependencies are still not persisted.
     * Assign the unpersisted ones to sets of required, or optional dependencies as needed.
     */
    @Override
    public synchronized void calculateDependency(Object self, Dependency dep, ObjectManager objectManager) throws Exception {

        setUpDependencyCheck();

        if (mDependencyCheck==0)
            return;

    	// Fields flagged 1 fail the flag test below and add no dependencies.
    	for (int i = 0; i < mFieldsToCheckForDeps.length; i++) {
            CacheField field = mFieldsToCheckForDeps[i];
            Object obj = get(self, field.getII());
            if (obj!=null) {
                if (field.isSerial()) {
                    calculateDepsForSerial(obj, objectManager, dep);
                } else {
                    Collection collection = null;
                    if (field.isCollection()) {
                        collection = toCollection(obj);
                    }
                    // A target counts only if getId returns null, meaning it has no id yet. A
                    // flag-3 required reference to an unsaved object becomes both a dependency and
                    // a required dependency; behind a flag-2 optional reference it is only a
                    // dependency.
                    if (mFieldsToCheckForDepsFlag[i]>=2) {
                        boolean depAdded = false;
                        if (field.isCollection()) {
                            Iterator iter = collection.iterator();
                            while (iter.hasNext()) {
                                Object element = iter.next();
                                if (objectManager.getId(element)==null) {
                                    dep.addDependency(element);
                                    depAdded = true;
                                }
                            }
                        } else {
                            if (objectManager.getId(obj)==null) {
                                dep.addDependency(obj);
                                depAdded = true;
                            }
                        }
                        // Collection fields are flagged at most 2, so this branch only marks
                        // single references as required.
                        if (depAdded && mFieldsToCheckForDepsFlag[i]>=3) {
                            dep.addRequiredDependency(obj);
                        }
                    }
                }
            }
        } 

    }


    /**
     * Walks an embedded serial value with its own helper: collection elements without an id become
     * plain dependencies, and persistent references without an id become dependencies, required
     * too when the field is required. Nested serial values are walked the same way.
     */
    private static void calculateDepsForSerial(Object serial, ObjectManager objectManager, Dependency dep) throws Exception {
        if (serial==null)
            return;
        CacheObjectManager objectManager2 = (CacheObjectManager)objectManager;
        CacheClass cacheClass = objectManager2.findImplementation(serial.getClass());
        JalapenoHelperInterface helper = objectManager2.getHelper(serial);
        CacheField[] fields = cacheClass.getFields();
    	for (int i = 0; i < fields.length; i++) {
            CacheField field = fields[i];
            if (field.isLiteral() || (field.isCollection() && field.isElementDatatype()))
                continue;
        	Object obj = helper.get(serial, field.getII());
        	if (obj != null) {
                if (field.isCollection()) {
                    Iterator iter = toCollection(obj).iterator();
                    while (iter.hasNext()) {
                        Object element = iter.next();
                        if (objectManager.getId(element)==null) {
                            dep.addDependency(element);
                        }
                    }
                } else if (field.isPersistent()) {
                    if (objectManager.getId(obj)==null ) {
                        dep.addDependency(obj);
                        if (field.isRequired()) {
                            dep.addRequiredDependency(obj);
                        }
                    }
                } else if (field.isSerial()) {
                    calculateDepsForSerial(obj, objectManager, dep);
                }
            }
        }
    }

    /**
     * Same walk as calculateDepsForSerial, but every non-null target is recorded as a reference
     * with no id check, so the resolver can reach objects held inside embedded values.
     */
    private static void calculateRefsForSerial(Object serial, ObjectManager objectManager, Dependency dep) throws Exception {
        if (serial==null)
            return;
        CacheObjectManager objectManager2 = (CacheObjectManager)objectManager;
        CacheClass cacheClass = objectManager2.findImplementation(serial.getClass());
        JalapenoHelperInterface helper = objectManager2.getHelper(serial);
        CacheField[] fields = cacheClass.getFields();
    	for (int i = 0; i < fields.length; i++) {
            CacheField field = fields[i];
            if (field.isLiteral() || (field.isCollection() && field.isElementDatatype()))
                continue;
        	Object obj = helper.get(serial, field.getII());
        	if (obj != null) {
                if (field.isCollection()) {
                    dep.addReferences(toCollection(obj));
                } else if (field.isPersistent()) {
                    dep.addReference(obj);
                } else if (field.isSerial()) {
                    calculateRefsForSerial(obj, objectManager, dep);
                }
            }
        }
    }

    /**
     * Runs once per helper, since later calls return at the first test. Literals and collections
     * of plain data elements are skipped, and serial fields count only when their type holds more
     * than literals.
     */
    private void setUpDependencyCheck() throws CacheException {
        if (mDependencyCheck>=0)
            return;

        ArrayList temp = new ArrayList();

    	CacheField[] fields = mCacheClass.getFields();
    	for (int i = 0; i < fields.length; i++) {
            CacheField field = fields[i];
            if (field.isLiteral() || (field.isCollection() && field.isElementDatatype()))
                continue;
            if (field.isCollection()) {
                temp.add(field);
            } else if (field.isPersistent()) {
                temp.add(field);
            } else if (field.isSerial() && !checkIfSerialObjectLiteral(field.getType())) {
                temp.add(field);
            }
        }
        
        // With no such field the class is marked 0 and prepareDependency returns the shared
        // LITERAL_OBJECT.
        if (temp.isEmpty()) {
            mDependencyCheck = 0;
            return;
        }

        int size = temp.size();

        mFieldsToCheckForDeps = new CacheField[size];
        mFieldsToCheckForDeps = (CacheField[])temp.toArray(mFieldsToCheckForDeps);

        mFieldsToCheckForDepsFlag = new int[size];
        for (int i=0; i<size; i++) {
            CacheField field = mFieldsToCheckForDeps[i];
            if (field.isCollection()) {
                if (field.isRelationship()) {
                    mFieldsToCheckForDepsFlag[i] = 1;
                    mBackRefs = true;
                } else 
                    mFieldsToCheckForDepsFlag[i] = 2;
            } else if (field.isPersistent()) {
                mFieldsToCheckForDepsFlag[i] = field.isRequired() ? 3 : 2;
            } else if (field.isSerial()) {
                mFieldsToCheckForDepsFlag[i] = 3;
            }
        }

        // mDependencyCheck ends as the highest flag, and the loop stops at the first 3 since no
        // flag is higher: flags [2,1] give 2, and [1,3,2] give 3.
        for (int i=0; i<size; i++) {
            int flag = mFieldsToCheckForDepsFlag[i];
            if (flag>mDependencyCheck) {
                mDependencyCheck = flag;
            }
            if (flag==3) {
                return;
            }
        }

    }

    /**
     * checkIfSerialObjectLiteral
     * Check if serial class is 'literal' (contains only literal fields
     * and serial fields that are literal themselves)
     */
    public static boolean checkIfSerialObjectLiteral(CacheClass serialClass) throws CacheException {
        
    	// A class with no fields or only literal fields counts as literal; any non-serial,
    	// non-literal field makes it non-literal, and serial fields are checked by recursing into
    	// their types.
    	CacheField[] fields = serialClass.getFields();
    	for (int i = 0; i < fields.length; i++) {
            CacheField field = fields[i];
            if (field.isLiteral())
                continue;
            if (!field.isSerial())
                return false;
            else {
                if (!checkIfSerialObjectLiteral(field.getType()))
                    return false;
            }
        } 
        return true;
    }

}
