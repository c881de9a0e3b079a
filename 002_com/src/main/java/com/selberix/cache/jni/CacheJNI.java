package com.selberix.cache.jni;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The in-process call-in to the server, as native methods of the library "cachejni". A call
 * runs as: getLock(); native_PushMethod(oref, method, wantResult); InvokeMethod(nArgs);
 * PopString() or PopInt() for the result; releaseLock(). The call-in stack is one per process,
 * so the lock (reentrant, per thread) must be held for the whole sequence.
 * <p>
 * Natives (all static, all may throw CallinException with the server's error code):
 * <ul>
 * <li>native_PushMethod(int oref, String method, int wantResult) - pushes instance method
 * "method" of object oref; wantResult 1 when its return value is to be popped, 0 when not;</li>
 * <li>InvokeMethod(int nArgs) - runs the pushed method with the nArgs arguments pushed after it;</li>
 * <li>PopString(), PopInt() - pop the return value;</li>
 * <li>IncrementRefCount(int oref), CloseOref(int oref) - add or give back one reference to the
 * object; its last reference given back closes it;</li>
 * <li>ErrorMessage(int code) - the text of an error code.</li>
 * </ul>
 */
public class CacheJNI {

    private static final ReentrantLock LOCK = new ReentrantLock();

    static {
        try {
            System.loadLibrary("cachejni");
        } catch (UnsatisfiedLinkError e) {
            // no library: the lock still works, and each native call fails when it is made
        }
    }

    private CacheJNI() {
    }

    public static void getLock() {
        LOCK.lock();
    }

    /** Does nothing when the current thread does not hold the lock. */
    public static void releaseLock() {
        if (LOCK.isHeldByCurrentThread())
            LOCK.unlock();
    }

    public static native void native_PushMethod(int oref, String method, int wantResult) throws CallinException;

    public static native void InvokeMethod(int nArgs) throws CallinException;

    public static native String PopString() throws CallinException;

    public static native int PopInt() throws CallinException;

    public static native void IncrementRefCount(int oref) throws CallinException;

    public static native void CloseOref(int oref) throws CallinException;

    public static native String ErrorMessage(int code) throws CallinException;
}
