package com.selberix.objects;

/**
 * Holds a server object (an ObjectHandle) passed by reference: the method sets value.
 */
public class ObjectHandleHolder {
    public Object value;

    public ObjectHandleHolder(Object value) {
        this.value = value;
    }

    /**
     * Same as assigning value; the caller reads value after the call.
     */
    public void set(Object value) {
        this.value = value;
    }
}
