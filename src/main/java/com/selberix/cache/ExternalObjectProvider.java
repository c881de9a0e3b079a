package com.selberix.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the object providers of a database and asks them, in the order they were registered,
 * for the Java object behind the handle of an externally mapped class.
 */
public abstract class ExternalObjectProvider {

    /**
     * Providers in registration order, each asked in turn; every access goes through a
     * synchronized method on this object.
     */
    private final List mProviders = new ArrayList();

    public synchronized boolean hasObjectMapper() {
        return !mProviders.isEmpty();
    }

    /**
     * Returns the first object a provider gives for the handle, or null when none has one.
     */
    public synchronized Object getExternalObject(Object objectId) {
        // The first non-null answer wins, so an earlier provider shadows later ones for the same
        // handle.
        for (int i = 0; i < mProviders.size(); i++) {
            Object obj = ((ObjectProvider) mProviders.get(i)).getObject(objectId);
            if (obj != null)
                return obj;
        }
        return null;
    }

    /** A provider already registered is not added twice. */
    public synchronized void registerObjectProvider(ObjectProvider objectProvider) {
        if (objectProvider != null && !mProviders.contains(objectProvider))
            mProviders.add(objectProvider);
    }

    public synchronized void unRegisterObjectProvider(ObjectProvider objectProvider) {
        // Removing a provider that was never registered changes nothing.
        mProviders.remove(objectProvider);
    }
}
