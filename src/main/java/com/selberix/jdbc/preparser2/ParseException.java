package com.selberix.jdbc.preparser2;

/**
 * Thrown when the pre-parser gives up on a statement.
 */
public class ParseException extends Exception {

    /**
     * Carries no message or cause.
     */
    public ParseException() {
        super();
    }
}
