package com.selberix.cache.jbind;

/**
 * Call counts of one object: server calls, property reads and writes served by the client, and
 * those served locally since its last server call.
 */
class StatisticObject {

    private String mClassName;
    private int mCacheCalls;
    private int mJavaCalls;
    /**
     * Only this count is ever reset; server and client call counts grow for the object's lifetime.
     */
    private int mLocalCalls;

    StatisticObject(String className) {
        mClassName = className;
    }

    /**
     * Called at the object's server call, so local calls count only since then.
     */
    void clearLocalCalls() {
        mLocalCalls = 0;
    }

    void incrementCacheCalls() {
        mCacheCalls++;
    }

    void incrementJavaCalls() {
        mJavaCalls++;
    }

    void incrementLocalCalls() {
        mLocalCalls++;
    }

    String getClassName() {
        return mClassName;
    }

    int getCacheCalls() {
        return mCacheCalls;
    }

    int getJavaCalls() {
        return mJavaCalls;
    }

    int getLocalCalls() {
        return mLocalCalls;
    }
}
