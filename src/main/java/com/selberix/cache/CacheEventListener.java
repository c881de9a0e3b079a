package com.selberix.cache;

import com.selberix.objects.CacheException;

import java.util.EventListener;

/**
 * User data of a proxy that wants to hear of its lifetime events (see CacheEvent).
 */
public interface CacheEventListener extends EventListener {

    /**
     * Gets DISCARDED, FORCE_CLOSED or CLOSED when set as a proxy's user data.
     */
    void handleEvent(CacheEvent event) throws CacheException;
}
