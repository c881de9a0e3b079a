package com.selberix.cache;

import java.util.EventObject;

/**
 * Lifetime event of a proxy, sent to its user data when that is a CacheEventListener.
 */
public class CacheEvent extends EventObject {

    /** The local count fell to zero and the object was discarded. */
    public static final int DISCARDED = 100;
    /** The object was closed by forceClose. */
    public static final int FORCE_CLOSED = 200;
    /** The object was closed by closeAllObjects. */
    public static final int CLOSED = 300;

    /**
     * Holds DISCARDED, FORCE_CLOSED, CLOSED or any other int; the constructor does not check it.
     */
    private int mEventId;

    public CacheEvent(int eventId, Object source) {
        super(source);
        mEventId = eventId;
    }

    public int getEventId() {
        return mEventId;
    }

    public String toString() {
        // Prints the raw id, for example CacheEvent[100,...] for DISCARDED.
        return "CacheEvent[" + mEventId + "," + getSource() + "]";
    }
}
