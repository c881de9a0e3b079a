package com.selberix.objects;

/**
 * Holds a binary value passed by reference: the method sets value.
 */
public class ByteArrayHolder {
    /**
     * May be null; set replaces the array reference.
     */
    public byte[] value;

    public ByteArrayHolder(byte[] value) {
        this.value = value;
    }

    public void set(byte[] value) {
        this.value = value;
    }
}
