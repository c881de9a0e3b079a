package com.privitec.annotations;

/**
 * The least visible members that are mapped: public ones only, protected and public ones, or all.
 */
public class AccessLevel {
    public static final int PUBLIC = 1;
    /**
     * Maps members of every visibility, and is the default level in Access.
     */
    public static final int PRIVATE = 2;
    public static final int PROTECTED = 4;
}
