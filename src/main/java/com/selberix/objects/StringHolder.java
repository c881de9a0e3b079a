package com.selberix.objects;

/**
 * Holds a String value passed by reference: the method sets value.
 */
public class StringHolder {
    public String value;

    public StringHolder(String value) {
        this.value = value;
    }

    /**
     * Same as assigning value; the caller reads value after the call.
     */
    public void set(String value) {
        this.value = value;
    }
}
