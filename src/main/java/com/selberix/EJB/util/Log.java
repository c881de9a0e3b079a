package com.selberix.EJB.util;

/**
 * Error log of the EJB support: a line on System.err.
 */
public class Log {

    private Log() {
    }

    public static void logerror(String message) {
        // One line per message, prefixed to mark its source; no stack trace is printed.
        System.err.println("EJB error: " + message);
    }
}
