/*
 * Works out in what order a set of objects, and everything they reach, can be persisted. resolve
 * first walks references outward from the given objects in waves and asks each object's class
 * helper for a Dependency record. It then asks the helpers which referenced objects still lack an
 * id. processDependencies gives each object a level one above its deepest dependency and files it
 * in a sorted set for that level. Objects caught in a cycle are levelled again using required
 * dependencies only and are reported as unresolved; a cycle among required dependencies aborts,
 * and markAsDirty reads the map that resolve builds.
 */
package com.privitec.runtime;

import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

public class DependencyResolver  {

    private CacheObjectManager mObjectManager;
    private ObjectFactory mObjectFactory;

    /**
     * Maps each discovered object to its Dependency record; rebuilt by every resolve call and also
     * read by the comparator to break ties.
     */
    private Map mDependencyMap;

    /**
     * Highest level seen in the all-dependencies pass, or -1 while no object has been levelled
     * there; mMaxReqOrder plays the same role for the required-only pass.
     */
    private int mMaxOrder;
    private int mMaxReqOrder;
    /**
     * Index is the level and each slot holds a sorted set of the objects at that level; created
     * lazily, so it stays null until some object gets a level in the matching pass.
     */
    private Vector mOrderedObjects;
    private Vector mOrderedObjectsRequired;
    /**
     * Objects whose full dependency graph was circular and that were levelled by required
     * dependencies only; null when there are none.
     */
    private Set mUnresolvedObjects;
    
    /**
     * Stamps each discovered object with its discovery position for the comparator's tie-break;
     * not reset between resolve calls.
     */
    private int mSequenceNumber;
    private DependencyComparator mComparator;

    public DependencyResolver(CacheObjectManager objectManager)  {
        mObjectManager = objectManager;
        mObjectFactory = mObjectManager.manager().getObjectFactory();

        mMaxOrder = -1;
        mMaxReqOrder = -1;

        mSequenceNumber = 0;
        mComparator = new DependencyComparator();
    }

    public int getMaxOrder() {
        return mMaxOrder;
    }

    public int getMaxReqOrder() {
        return mMaxReqOrder;
    }

    public Set getOrderedObjects(int order) {
        return (Set)mOrderedObjects.get(order);
    }

    /**
     * Levels here count required dependencies only, so a slot below getMaxReqOrder() holds null
     * when no unresolved object has that level.
     */
    public Set getOrderedObjectsRequired(int order) {
        return (Set)mOrderedObjectsRequired.get(order);
    }

    public Set getUnresolvedObjects() {
        return mUnresolvedObjects;
    }

    /**
     * The map must be complete and every dependency calculated before levels are computed, hence
     * this call order.
     */
    public void resolve(Collection toPersist) throws Exception {
        createDependencyMap(toPersist);
        processDependencies();
    }

    /**
     * Reports only objects whose helper cleared relationship fields (dirty), and skips those whose
     * all-dependency level is -2, so cyclic objects placed through required dependencies are not
     * marked.
     */
    public void markAsDirty(DetachedObjectsManager dom) throws CacheException {
        for (Iterator iter = mDependencyMap.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry)iter.next();
            Object object = entry.getKey();
            Dependency dep = (Dependency)entry.getValue();
            if (dep.isDirty()) {
                if (dep.getOrder(false)!=-2) {
                    dom.setDirty(object);
                }
            }
        }
    }

    private void createDependencyMap(Collection toPersist) throws Exception {
        mDependencyMap = new HashMap();

        // toCheckForWarmer holds the next wave: referenced objects from the current wave that are
        // neither mapped yet nor part of the current wave; the loop ends when a wave turns up
        // nothing new.
        Collection objects, toCheckForWarmer = toPersist;

       	while (toCheckForWarmer!=null && !toCheckForWarmer.isEmpty()) {
            objects = toCheckForWarmer;
            toCheckForWarmer = null;

            Iterator iter = objects.iterator();
            while (iter.hasNext()) {
                Object object = iter.next();

                Dependency dep = prepareDependency(object);
                if (dep == Dependency.LITERAL_OBJECT) // shared: each object needs its own number and order
                    dep = new Dependency();
                mDependencyMap.put(object, dep);

                // Discovery order: the first object of toPersist gets 0, the next gets 1, and
                // objects found in later waves follow.
                dep.userNumber = mSequenceNumber++;

                Collection refs = dep.getReferences();
                if (refs!=null) {
                    Iterator refsIter = refs.iterator();
                    while (refsIter.hasNext()) {
                        Object ref = refsIter.next();
                        // Unswizzled shadows are not followed, so the walk stops at them.
                        if (!ObjectFactory.isUnswizzledShadow(ref)) {
                            if (!mDependencyMap.containsKey(ref) && !objects.contains(ref)) {
                                if (toCheckForWarmer==null)
                                    toCheckForWarmer = new ArrayList();
                                toCheckForWarmer.add(ref);
                            }
                        }
                    }
                }
            }
        }

        // Runs only after every object has been prepared, because preparing one object can set
        // back-reference fields on others, which changes what their helpers read here.
        for (Iterator iter = mDependencyMap.keySet().iterator(); iter.hasNext();) {
            Object object = iter.next();
            calculateDependency(object);
        }        

    }

    private void processDependencies() throws Exception {

        Iterator iter = mDependencyMap.keySet().iterator();
        while (iter.hasNext()) {
            Object object = iter.next();
            // Levels are cached in each Dependency, so later objects reuse them; -2 means the
            // object reaches a cycle.
            int order = calculateOrder(object, new HashSet(), false);
            if (order == -2) {
                // Retry over required dependencies only; a cycle there cannot be broken by
                // ordering and is fatal.
                order = calculateOrder(object, new HashSet(), true);
                if (order == -2) {
                    throw new IllegalStateException("Objects in persistence context contain unresolvable circular dependency");
                } else {
                    if (mOrderedObjectsRequired==null)
                        mOrderedObjectsRequired = new Vector();

                    if (order > mMaxReqOrder) {
                        mMaxReqOrder = order;
                        // setSize pads with nulls: a first object at level 2 grows the vector to 3
                        // slots with 0 and 1 still empty, which is why the slot is checked for
                        // null below.
                        mOrderedObjectsRequired.setSize(mMaxReqOrder + 1);
                    }
                    Set orderedObjs = (Set)mOrderedObjectsRequired.get(order);
                    if (orderedObjs==null) {
                        orderedObjs = new TreeSet(mComparator); // keep objects deterministically ordered
                        mOrderedObjectsRequired.set(order, orderedObjs);
                    }
                    addToSet(orderedObjs, object);

                    if (mUnresolvedObjects==null)
                        mUnresolvedObjects = new HashSet();
                    mUnresolvedObjects.add(object);

                }
            } else {
                if (mOrderedObjects==null)
                    mOrderedObjects = new Vector();

                if (order > mMaxOrder) {
                    mMaxOrder = order;
                    mOrderedObjects.setSize(mMaxOrder + 1);
                }
                Set orderedObjs = (Set)mOrderedObjects.get(order);
                if (orderedObjs==null) {
                    orderedObjs = new TreeSet(mComparator); // keep objects deterministically ordered
                    mOrderedObjects.set(order, orderedObjs);
                }
                addToSet(orderedObjs, object);
            }
        }
    }

    // calculate order of object, taking into account required dependencies only
    // if containsRequired is set, otherwise all dependencies.
    // -1 means the order is not yet set, -2 marks a circular dependency.
    private int calculateOrder(Object object, Set circularCandidates, boolean containsRequired) {
        // Depth-first: level 0 with no dependencies, else 1 plus the highest dependency level,
        // e.g. A on B, B on C, C on nothing gives C=0, B=1, A=2. circularCandidates holds the
        // current path, so A->B->A marks B and then A as -2. Every dependency must itself be a key
        // of mDependencyMap.
        Dependency dep = (Dependency)mDependencyMap.get(object);
        int order = dep.getOrder(containsRequired);
        if (order!=-1) {
            return order;
        } else {
            Set deps = containsRequired ? dep.getRequiredDependencies() : dep.getDependencies();
            if (deps==null || deps.isEmpty()) {
                dep.setOrder(0, containsRequired);
                return 0;
            }
            int maxOrderOfDeps = 0;
            circularCandidates.add(object);
            Iterator iter = deps.iterator();
            while (iter.hasNext()) {
                Object depObject = iter.next();
                if (circularCandidates.contains(depObject)) {
                    dep.setOrder(-2, containsRequired);
                    return -2;
                }
                int depOrder = calculateOrder(depObject, circularCandidates, containsRequired);
                if (depOrder==-2) {
                    dep.setOrder(-2, containsRequired);
                    return -2;
                } else {
                    if (depOrder>maxOrderOfDeps) {
                        maxOrderOfDeps = depOrder;
                    }
                }
            }
            // Removed on the way back so a dependency shared by two paths (A->B, A->C, both ->D)
            // is not mistaken for a cycle.
            circularCandidates.remove(object);
            int ret = maxOrderOfDeps+1;
            dep.setOrder(ret, containsRequired);
            return ret;
        }
    }

    private Dependency prepareDependency(Object object) throws Exception {
        // Finds the class description for the object's runtime class and delegates to its helper,
        // with back-references enabled.
        CacheClass cacheClass =  mObjectManager.findImplementation(object.getClass());
        JalapenoHelperInterface helper = mObjectFactory.getHelper(cacheClass, mObjectManager.getClassLoader());
        return helper.prepareDependency(object, mObjectManager, true);
    }

    private void calculateDependency(Object object) throws Exception {
        Dependency dep = (Dependency)mDependencyMap.get(object);
        CacheClass cacheClass  =  mObjectManager.findImplementation(object.getClass());
        JalapenoHelperInterface helper = mObjectFactory.getHelper(cacheClass, mObjectManager.getClassLoader());
        helper.calculateDependency(object, dep, mObjectManager);
    }
    

    private synchronized void addToSet(Set set, Object object) {
        set.add(object);
    }

    private class DependencyComparator implements Comparator {

        @Override
        public int compare(Object o1, Object o2) {
            // Orders the per-level TreeSets stably: non-null before null, then by class name, then
            // by discovery number (-1 for objects not in the map), then by identity hash. Objects
            // equal by equals compare 0, so a set keeps only one of them.
            if (o1==null)
                return 2;
            else if (o2==null)
                return -2;
            else if (o1.equals(o2))
                return 0;
            else {
                String cname1 = o1.getClass().getName();
                String cname2 = o2.getClass().getName();
                if (!cname1.equals(cname2))
                    return cname1.compareTo(cname2);
                else {
                    int d1=-1, d2=-1;
                    Dependency dep1 = (Dependency)mDependencyMap.get(o1);
                    if (dep1!=null)
                        d1 = dep1.userNumber;
                    Dependency dep2 = (Dependency)mDependencyMap.get(o2);
                    if (dep2!=null)
                        d2 = dep2.userNumber;
                    if (d1!=d2)
                        return d1-d2;
                    else
                        return System.identityHashCode(o1)-System.identityHashCode(o2);
                }
            }
        }
    }

}
