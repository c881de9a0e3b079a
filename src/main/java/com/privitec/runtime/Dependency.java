package com.privitec.runtime;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * For one object to save: the objects it refers to, those of them not stored yet (its
 * dependencies, some of them required), and its save level. A level is -1 while unknown and -2
 * on a dependency cycle; one is kept over all dependencies and one over the required ones.
 */
public class Dependency {

    /** the dependency of an object that can refer to no other object */
    public static final Dependency LITERAL_OBJECT = new Dependency();

    /** a number the resolver gives the object, to keep its ordering stable */
    public int userNumber;

    /**
     * The collections stay null until the first add, and their getters return null until then.
     */
    private Collection mReferences;
    private Set mDependencies;
    private Set mRequiredDependencies;
    /**
     * Both levels stay -1 until setOrder is called.
     */
    private int mOrder = -1;
    private int mRequiredOrder = -1;
    private boolean mDirty;

    public void addReference(Object o) {
        if (mReferences == null)
            mReferences = new ArrayList();
        // References are kept in a list, so duplicates and insertion order are kept. Dependencies
        // are sets, so duplicates collapse.
        mReferences.add(o);
    }

    public void addReferences(Collection c) {
        if (mReferences == null)
            mReferences = new ArrayList();
        mReferences.addAll(c);
    }

    public void addDependency(Object o) {
        if (mDependencies == null)
            mDependencies = new HashSet();
        mDependencies.add(o);
    }

    public void addRequiredDependency(Object o) {
        if (mRequiredDependencies == null)
            mRequiredDependencies = new HashSet();
        mRequiredDependencies.add(o);
    }

    /** null when there are none */
    public Collection getReferences() {
        return mReferences;
    }

    public Set getDependencies() {
        return mDependencies;
    }

    public Set getRequiredDependencies() {
        return mRequiredDependencies;
    }

    /**
     * Passing true gives the level computed over required dependencies only.
     */
    public int getOrder(boolean requiredOnly) {
        return requiredOnly ? mRequiredOrder : mOrder;
    }

    /**
     * Each flag value writes only its own level and leaves the other unchanged.
     */
    public void setOrder(int order, boolean requiredOnly) {
        if (requiredOnly)
            mRequiredOrder = order;
        else
            mOrder = order;
    }

    /** whether preparing the object changed it (relationships cleared) */
    public boolean isDirty() {
        return mDirty;
    }

    public void setDirty(boolean dirty) {
        mDirty = dirty;
    }
}
