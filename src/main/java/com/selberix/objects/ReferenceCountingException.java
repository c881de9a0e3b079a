package com.selberix.objects;

/**
 * A reference count of a server object went wrong, e.g. below zero.
 */
public class ReferenceCountingException extends CacheException {

    public ReferenceCountingException(String message) {
        super(message);
    }

    /**
     * Keeps the cause in the exception chain.
     */
    public ReferenceCountingException(Throwable cause, String message) {
        super(cause, message);
    }
}
