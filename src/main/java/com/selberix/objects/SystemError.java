package com.selberix.objects;

/**
 * An internal inconsistency of the client or of the protocol.
 */
public class SystemError extends CacheException {

    public SystemError(String message) {
        super(message);
    }

    /**
     * Keeps the cause so the underlying failure stays in the chain.
     */
    public SystemError(Throwable cause, String message) {
        super(cause, message);
    }
}
