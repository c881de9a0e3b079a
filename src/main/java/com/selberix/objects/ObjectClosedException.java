package com.selberix.objects;

/**
 * A proxy was used after its server object was closed; the object may be null.
 */
public class ObjectClosedException extends CacheException {

    public ObjectClosedException(Object obj, int orefBeforeClose) {
        // A null obj leaves out the class name, e.g. "Object with oref 5 is closed".
        super("Object " + (obj == null ? "" : obj.getClass().getName() + " ") + "with oref " + orefBeforeClose + " is closed");
    }

    public ObjectClosedException(Object obj, String message) {
        super(message);
    }
}
