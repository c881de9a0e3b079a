package com.selberix.cache;

/**
 * Supplies the Java objects behind the handles of externally mapped classes.
 */
public interface ObjectProvider {

    /** Returns the object registered for the handle, or null if this provider has none. */
    Object getObject(Object objectId);
}
