package com.selberix.cache;

/**
 * Lock checks with what every Java version offers: only monitors (synchronized blocks) are
 * seen. LockAware refines them with the locks of java.util.concurrent.
 */
public class LockAware15 {

    /** Whether the current thread holds the monitor of this object. */
    public boolean isLockedByCurrentThread() {
        return isLockedByCurrentThread(this);
    }

    /** Whether the current thread holds the monitor of the given object. */
    public boolean isLockedByCurrentThread(Object attr) {
        // A null object never counts as held; Thread.holdsLock would throw NullPointerException on
        // it.
        return attr != null && Thread.holdsLock(attr);
    }
}
