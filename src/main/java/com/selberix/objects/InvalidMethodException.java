package com.selberix.objects;

/**
 * No method of a class matches the name and arguments asked for; the message lists the variants.
 */
public class InvalidMethodException extends CacheException {

    /**
     * The caller builds the message; it reaches CacheException as given.
     */
    public InvalidMethodException(Database db, String className, String method, String message) {
        super(message);
    }
}
