package com.selberix.objects;

import java.io.PrintWriter;

/**
 * Debug switches of the object binding, read once from system properties, and the writer the
 * debug output goes to (standard output).
 * <ul>
 * <li>com.selberix.debug - general debug output (true/false)</li>
 * <li>com.selberix.debug.cache - trace of the client object cache (true/false)</li>
 * <li>com.selberix.debug.refcount - reference count trace, level 0 (off) to 3 (all)</li>
 * <li>com.selberix.debug.transactions - log transaction state changes (true/false)</li>
 * </ul>
 */
public final class Logger {
    /**
     * Autoflush on println, so debug lines appear at once; public and not final, so the output can
     * be redirected.
     */
    public static PrintWriter out = new PrintWriter(System.out, true);

    /**
     * Read once at class load; later changes to the system properties have no effect.
     */
    private static final boolean DEBUG = Boolean.getBoolean("com.selberix.debug");
    private static final boolean DEBUG_CACHE = Boolean.getBoolean("com.selberix.debug.cache");
    /**
     * Integer.getInteger gives the default 0 when the property is missing or not a number.
     */
    private static final int REFCOUNT_LEVEL = Integer.getInteger("com.selberix.debug.refcount", 0).intValue();
    private static final boolean LOG_TRANSACTIONS = Boolean.getBoolean("com.selberix.debug.transactions");

    private Logger() {
    }

    public static boolean debugOn() {
        return DEBUG;
    }

    public static boolean getDebugCache() {
        return DEBUG_CACHE;
    }

    public static int getDebugReferenceCountLevel() {
        return REFCOUNT_LEVEL;
    }

    public static boolean logTransactionState() {
        return LOG_TRANSACTIONS;
    }
}
