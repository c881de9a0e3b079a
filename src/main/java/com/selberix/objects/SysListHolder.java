package com.selberix.objects;

/**
 * Holds a %List value passed by reference: the method sets value.
 */
public class SysListHolder {
    public SList value;

    public SysListHolder(SList value) {
        this.value = value;
    }

    /**
     * Same as assigning value; the caller reads value after the call.
     */
    public void set(SList value) {
        this.value = value;
    }
}
