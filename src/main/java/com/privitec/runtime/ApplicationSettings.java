package com.privitec.runtime;

import com.privitec.Settings;

/**
 * Settings of an application context: values only, handed to each manager the context builds.
 * A value never set is -1 (null for the class loader) and leaves the manager's own value.
 */
public class ApplicationSettings implements Settings {

    /**
     * -1 marks each int setting as unset. Nothing here checks ranges, so any int is stored as
     * given.
     */
    private int mFetchPolicy = -1;
    private int mAccessMethod = -1;
    private int mClientCacheType = -1;
    private ClassLoader mClassLoader;

    public int getFetchPolicy() {
        return mFetchPolicy;
    }

    /**
     * Each setter returns the value it replaces, so a caller can put it back later.
     */
    public int setFetchPolicy(int policy) {
        int old = mFetchPolicy;
        mFetchPolicy = policy;
        return old;
    }

    public int getAccessMethod() {
        return mAccessMethod;
    }

    public int setAccessMethod(int method) {
        int old = mAccessMethod;
        mAccessMethod = method;
        return old;
    }

    public int getClientCacheType() {
        return mClientCacheType;
    }

    public int setClientCacheType(int type) {
        int old = mClientCacheType;
        mClientCacheType = type;
        return old;
    }

    public ClassLoader getClassLoader() {
        return mClassLoader;
    }

    public void setClassLoader(ClassLoader loader) {
        mClassLoader = loader;
    }
}
