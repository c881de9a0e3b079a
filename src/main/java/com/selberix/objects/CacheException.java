package com.selberix.objects;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.SQLException;

/**
 * Error reported by the object binding. It carries the server error code (0 when there is none);
 * an exception built around another one takes the code of that cause, e.g. the error code of an
 * SQLException.
 */
public class CacheException extends Exception {
    /**
     * Stays 0 when no code is given and when the cause is neither a CacheException nor an
     * SQLException.
     */
    private int mCode;

    public CacheException(String message) {
        super(message);
    }

    public CacheException(String message, int code) {
        super(message);
        mCode = code;
    }

    public CacheException(String message, int code, Throwable cause) {
        super(message, cause);
        mCode = code;
    }

    public CacheException(Throwable cause) {
        super(cause);
        mCode = codeOf(cause);
    }

    /**
     * The cause comes first; the message is the given text followed by the cause's message.
     */
    public CacheException(Throwable cause, String message) {
        // E.g. "Failed to execute query Q: " followed by the cause's message. With a null cause,
        // or a cause without a message, only the given text is used.
        super(cause == null || cause.getMessage() == null ? message : message + ": " + cause.getMessage(), cause);
        mCode = codeOf(cause);
    }

    /**
     * A null cause is not an instance of either type and gives 0.
     */
    private static int codeOf(Throwable cause) {
        if (cause instanceof CacheException)
            return ((CacheException) cause).getCode();
        if (cause instanceof SQLException)
            return ((SQLException) cause).getErrorCode();
        return 0;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * Prints the stack trace with the whole chain of causes.
     */
    public void printFullTrace(PrintStream out) {
        // printStackTrace already includes every "Caused by" in the chain.
        printStackTrace(out);
    }

    public void printFullTrace(PrintWriter out) {
        printStackTrace(out);
    }
}
