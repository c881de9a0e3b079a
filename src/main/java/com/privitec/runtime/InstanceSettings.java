/*
 * Presents one CacheObjectManager's policies as Settings by passing every getter and setter
 * straight to that manager. Nothing is stored here, so a read always shows the manager's current
 * value and a write changes the manager itself.
 */
package com.privitec.runtime;

import com.privitec.Settings;

/**
 * The settings of one object manager, read from and written to the manager itself. Built over
 * application settings, it starts with the values those have set.
 */
public class InstanceSettings implements Settings {

    private final CacheObjectManager mManager;

    public InstanceSettings(CacheObjectManager manager) {
        mManager = manager;
    }

    public InstanceSettings(CacheObjectManager manager, Settings defaults) {
        this(manager);
        // A negative number or a null loader means unset, as in ApplicationSettings, and leaves
        // the manager's own value. Any other value goes through this class's setters onto the
        // manager.
        if (defaults.getFetchPolicy() >= 0)
            setFetchPolicy(defaults.getFetchPolicy());
        if (defaults.getAccessMethod() >= 0)
            setAccessMethod(defaults.getAccessMethod());
        if (defaults.getClientCacheType() >= 0)
            setClientCacheType(defaults.getClientCacheType());
        if (defaults.getClassLoader() != null)
            setClassLoader(defaults.getClassLoader());
    }

    public int getFetchPolicy() {
        return mManager.getFetchPolicy();
    }

    public int setFetchPolicy(int policy) {
        // Hands back the manager's return value, which the Settings interface takes to be the
        // policy that was replaced.
        return mManager.setFetchPolicy(policy);
    }

    public int getAccessMethod() {
        return mManager.getAccessMethod();
    }

    public int setAccessMethod(int method) {
        return mManager.setAccessMethod(method);
    }

    public int getClientCacheType() {
        return mManager.getClientCacheType();
    }

    public int setClientCacheType(int type) {
        return mManager.setClientCacheType(type);
    }

    public ClassLoader getClassLoader() {
        return mManager.getClassLoader();
    }

    public void setClassLoader(ClassLoader loader) {
        mManager.setClassLoader(loader);
    }
}
