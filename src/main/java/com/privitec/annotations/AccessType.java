package com.privitec.annotations;

/**
 * How the members of a class are read and written: by field, by getter, or by getter and setter.
 */
public class AccessType {
    public static final int FIELD = 12001;
    public static final int GETTERS = 12002;
    /**
     * Members are read through getters and written through setters.
     */
    public static final int GETTERS_AND_SETTERS = 12006;
}
