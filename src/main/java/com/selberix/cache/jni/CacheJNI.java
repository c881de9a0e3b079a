package com.selberix.cache.jni;

import java.util.concurrent.locks.ReentrantLock;

/**
 * The in-process call-in to the server, through the library "cachejni". A call
 * runs as: getLock(); native_PushMethod(oref, method, wantResult); InvokeMethod(nArgs);
 * PopString() or PopInt() for the result; releaseLock(). The call-in stack is one per process,
 * so the lock (reentrant, per thread) must be held for the whole sequence.
 * <p>
 * Calls (all static, all may throw CallinException with the server's error code):
 * <ul>
 * <li>native_PushMethod(int oref, String method, int wantResult) - pushes instance method
 * "method" of object oref; wantResult 1 when its return value is to be popped, 0 when not;</li>
 * <li>PushString(String value) - pushes an argument of the pushed method;</li>
 * <li>InvokeMethod(int nArgs) - runs the pushed method with the nArgs arguments pushed after it;</li>
 * <li>PopString(), PopInt() - pop the return value;</li>
 * <li>IncrementRefCount(int oref), CloseOref(int oref) - add or give back one reference to the
 * object; its last reference given back closes it;</li>
 * <li>ErrorMessage(int code) - the text of an error code.</li>
 * </ul>
 * How the calls are answered: each static method hands its call on to one {@link Callin}. When
 * the system property com.selberix.cache.jni.callin names a class implementing Callin, an
 * instance of that class answers and no library is loaded (so the test stand-in
 * standin.CallinLibrary is plugged in where no native library can be had); otherwise the natives
 * of {@link Library} answer, from the library "cachejni".
 */
public class CacheJNI {

    /**
     * One lock for all threads in the process. It is reentrant, so nested getLock calls need the
     * same number of releaseLock calls before another thread can enter.
     */
    private static final ReentrantLock LOCK = new ReentrantLock();
    /**
     * Chosen once, when the class is initialized, so the property must be set before CacheJNI is
     * first used. A failure here surfaces as ExceptionInInitializerError, and later uses fail with
     * NoClassDefFoundError.
     */
    private static final Callin CALLIN = callin();

    /** The natives of the call-in; CacheJNI's static methods hand each call on to one of these. */
    public interface Callin {
        void pushMethod(int oref, String method, int wantResult) throws CallinException;
        void pushString(String value) throws CallinException;
        void invokeMethod(int nArgs) throws CallinException;
        String popString() throws CallinException;
        int popInt() throws CallinException;
        void incrementRefCount(int oref) throws CallinException;
        void closeOref(int oref) throws CallinException;
        String errorMessage(int code) throws CallinException;
    }

    /** The native library. */
    static final class Library implements Callin {
        public native void pushMethod(int oref, String method, int wantResult) throws CallinException;
        public native void pushString(String value) throws CallinException;
        public native void invokeMethod(int nArgs) throws CallinException;
        public native String popString() throws CallinException;
        public native int popInt() throws CallinException;
        public native void incrementRefCount(int oref) throws CallinException;
        public native void closeOref(int oref) throws CallinException;
        public native String errorMessage(int code) throws CallinException;
    }

    private static Callin callin() {
        String name = System.getProperty("com.selberix.cache.jni.callin");
        if (name != null) {
            try {
                // The named class needs a no-argument constructor. A class that does not implement
                // Callin fails with ClassCastException, which is not caught here.
                return (Callin) Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot use " + name + " for the call-in", e);
            }
        }
        try {
            // The name is mapped to the platform's file name and looked up on java.library.path.
            System.loadLibrary("cachejni");
        } catch (UnsatisfiedLinkError e) {
            // no library: the lock still works, and each native call fails when it is made
        }
        return new Library();
    }

    private CacheJNI() {
    }

    public static void getLock() {
        LOCK.lock();
    }

    /** Does nothing when the current thread does not hold the lock. */
    public static void releaseLock() {
        // The check lets catch blocks release without an IllegalMonitorStateException when the
        // lock was never taken or was already released. Each call drops one hold.
        if (LOCK.isHeldByCurrentThread())
            LOCK.unlock();
    }

    public static void native_PushMethod(int oref, String method, int wantResult) throws CallinException {
        CALLIN.pushMethod(oref, method, wantResult);
    }

    public static void PushString(String value) throws CallinException {
        CALLIN.pushString(value);
    }

    public static void InvokeMethod(int nArgs) throws CallinException {
        CALLIN.invokeMethod(nArgs);
    }

    public static String PopString() throws CallinException {
        return CALLIN.popString();
    }

    public static int PopInt() throws CallinException {
        return CALLIN.popInt();
    }

    public static void IncrementRefCount(int oref) throws CallinException {
        CALLIN.incrementRefCount(oref);
    }

    public static void CloseOref(int oref) throws CallinException {
        CALLIN.closeOref(oref);
    }

    public static String ErrorMessage(int code) throws CallinException {
        return CALLIN.errorMessage(code);
    }
}
