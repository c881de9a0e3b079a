package com.selberix.objects;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * Unchecked error of the collection classes, which implement java.util interfaces.
 */
public class CacheCollectionException extends RuntimeException {

    public CacheCollectionException(String message) {
        super(message);
    }

    public CacheCollectionException(Throwable cause) {
        super(cause);
    }

    /**
     * Prints the stack trace with the whole chain of causes.
     */
    public void printFullTrace(Writer out) {
        // The PrintWriter is flushed but not closed, so the caller's Writer stays open.
        // printStackTrace prints the causes.
        PrintWriter pw = new PrintWriter(out);
        printStackTrace(pw);
        pw.flush();
    }
}
