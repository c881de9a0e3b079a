/*
 * Collects the errors of one operation under a single CacheException whose own code stays 0. Both
 * printFullTrace overloads print its own trace and then each collected error's trace, in
 * collection order.
 */
package com.selberix.objects;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Several errors raised by one operation, e.g. while closing a Database; printFullTrace prints
 * each of them.
 */
public class CacheMultiException extends CacheException {
    private List mExceptions;

    public CacheMultiException(String message, Collection exceptions) {
        super(message);
        // Copies the collection, so later changes by the caller are not printed.
        mExceptions = new ArrayList(exceptions);
    }

    public void printFullTrace(PrintStream out) {
        printStackTrace(out);
        for (Iterator i = mExceptions.iterator(); i.hasNext();)
            ((Throwable) i.next()).printStackTrace(out);
    }

    public void printFullTrace(PrintWriter out) {
        printStackTrace(out);
        for (Iterator i = mExceptions.iterator(); i.hasNext();)
            ((Throwable) i.next()).printStackTrace(out);
    }
}
