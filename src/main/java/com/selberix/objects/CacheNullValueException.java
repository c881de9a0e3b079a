package com.selberix.objects;

/**
 * A value asked for as a number is null.
 */
public class CacheNullValueException extends CacheException {

    public CacheNullValueException(String message) {
        // Carries no server code, so getCode() returns 0.
        super(message);
    }
}
