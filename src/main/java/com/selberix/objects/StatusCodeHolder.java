package com.selberix.objects;

/**
 * Holds a %Status value passed by reference: the method sets value.
 */
public class StatusCodeHolder {
    public StatusCode value;

    public StatusCodeHolder(StatusCode value) {
        this.value = value;
    }

    /**
     * Same as assigning value; the caller reads value after the call.
     */
    public void set(StatusCode value) {
        this.value = value;
    }
}
