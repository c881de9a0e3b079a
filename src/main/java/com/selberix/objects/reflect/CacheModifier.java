package com.selberix.objects.reflect;

/**
 * Bits of the modifier of an element or method: 1 static (class method), 2 by reference,
 * 4 has a default value, 8 returns a value, 16 literal (the old metadata also marks private
 * methods with 16), 32 returns an oref (server-only for the old metadata), 64 read-only.
 */
public final class CacheModifier {
    public static final int STATIC = 1;
    public static final int BY_REFERENCE = 2;
    public static final int HAS_DEFAULT = 4;
    public static final int RETURNS_VALUE = 8;
    /**
     * For the old metadata 16 also marks private methods, so a set bit alone does not prove a
     * literal.
     */
    public static final int LITERAL = 16;
    /**
     * For the old metadata this bit means server-only; isServerOnly tests the same bit.
     */
    public static final int SERVER_ONLY = 32;
    public static final int READ_ONLY = 64;

    /**
     * Only constants and static tests; never instantiated.
     */
    private CacheModifier() {
    }

    /**
     * e.g. 9 = STATIC | RETURNS_VALUE: a class method that returns a value.
     */
    public static boolean isStatic(int modifiers) {
        return (modifiers & STATIC) != 0;
    }

    public static boolean byReference(int modifiers) {
        return (modifiers & BY_REFERENCE) != 0;
    }

    public static boolean hasDefault(int modifiers) {
        return (modifiers & HAS_DEFAULT) != 0;
    }

    public static boolean returnsValue(int modifiers) {
        return (modifiers & RETURNS_VALUE) != 0;
    }

    public static boolean isLiteral(int modifiers) {
        return (modifiers & LITERAL) != 0;
    }

    public static boolean isServerOnly(int modifiers) {
        return (modifiers & SERVER_ONLY) != 0;
    }

    public static boolean isReadOnly(int modifiers) {
        return (modifiers & READ_ONLY) != 0;
    }
}
