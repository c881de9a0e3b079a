package com.selberix.jdbc.preparser2;

/**
 * Helpers for literal values taken from a statement.
 */
public class Util {

    /**
     * Negates a literal that followed a minus sign: an Integer, or a number held as a String
     * ("1.5" gives "-1.5", "-3" gives "3", "+2" gives "-2"). null stays null; other values are
     * returned unchanged.
     */
    public static Object negate(Object literal) {
        if (literal instanceof Integer) {
            int i = ((Integer) literal).intValue();
            // Negating Integer.MIN_VALUE overflows int, so -2147483648 becomes Long 2147483648
            // instead.
            if (i == Integer.MIN_VALUE)
                return Long.valueOf(-(long) i);
            return Integer.valueOf(-i);
        }
        if (literal instanceof String) {
            String s = (String) literal;
            // A sign is dropped or flipped rather than added, so "-3" never becomes "--3".
            if (s.startsWith("-"))
                return s.substring(1);
            if (s.startsWith("+"))
                return "-" + s.substring(1);
            return "-" + s;
        }
        return literal;
    }
}
