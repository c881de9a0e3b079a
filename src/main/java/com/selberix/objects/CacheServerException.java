package com.selberix.objects;

/**
 * A server round trip failed, usually an SQLException from the connection.
 */
public class CacheServerException extends CacheException {

    public CacheServerException(String message) {
        super(message);
    }

    public CacheServerException(Throwable cause) {
        super(cause);
    }

    public CacheServerException(Throwable cause, String message) {
        // The message is the given text, then ": " and the cause's message. The code comes from
        // the cause.
        super(cause, message);
    }
}
