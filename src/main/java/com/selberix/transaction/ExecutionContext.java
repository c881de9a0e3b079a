package com.selberix.transaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import javax.transaction.Transaction;

/**
 * The transaction state of the calling thread: named properties (the current transaction is
 * "transaction"), the XA resources a new transaction enlists and starts, and the stack of
 * suspended transactions, innermost first.
 */
public class ExecutionContext {
    /**
     * Each thread gets its own context on first use, so properties, resources and suspended
     * transactions are never shared between threads.
     */
    private static final ThreadLocal contexts = new ThreadLocal() {
        protected Object initialValue() {
            return new ExecutionContext();
        }
    };

    private final HashMap properties = new HashMap();
    private final ArrayList resources = new ArrayList();
    private final LinkedList suspended = new LinkedList();

    private static ExecutionContext current() {
        return (ExecutionContext) contexts.get();
    }

    /** The thread's list of XA resources; add to it the resources begin should enlist. */
    public static ArrayList getResources() {
        return current().resources;
    }

    public static Object getProperty(String name) {
        return current().properties.get(name);
    }

    public static void setProperty(String name, Object value) {
        current().properties.put(name, value);
    }

    public static void removeProperty(String name) {
        current().properties.remove(name);
    }

    /** Takes the current transaction, if any, off the thread and pushes it on the suspended stack. */
    public static void suspendTransaction() {
        // Removing rather than reading leaves the thread with no current transaction; a thread
        // that has none pushes nothing, so the stack never holds null.
        Object txn = current().properties.remove("transaction");
        if (txn != null)
            current().suspended.addFirst(txn);
    }

    /**
     * Makes txn the thread's transaction again if it is the innermost suspended one.
     * @return 0 resumed, 1 nothing is suspended, 2 txn is suspended but not innermost, 3 txn is
     * not suspended here
     */
    public static int resumeTransaction(Transaction txn) {
        LinkedList suspended = current().suspended;
        if (suspended.isEmpty())
            return 1;
        // Compared by identity, so only the very object suspended last can be resumed.
        if (suspended.getFirst() != txn)
            return suspended.contains(txn) ? 2 : 3;
        // This replaces any transaction the thread set after the suspend.
        setProperty("transaction", suspended.removeFirst());
        return 0;
    }
}
