package com.selberix.objects;

/**
 * A class is unknown to the server or its metadata can not be read.
 */
public class InvalidClassException extends CacheException {

    public InvalidClassException(String message) {
        super(message);
    }

    /**
     * Only the message reaches CacheException.
     */
    public InvalidClassException(String className, String message) {
        super(message);
    }

    /**
     * The code and cause go to CacheException together with the message.
     */
    public InvalidClassException(Database db, String className, String message, int code, Throwable cause) {
        super(message, code, cause);
    }
}
