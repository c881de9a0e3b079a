package com.selberix.jdbc.preparser2;

/**
 * The pre-parser's output text. Static and unsynchronized like PreparserA itself: callers
 * serialize whole parses (see PreparserInterface).
 */
public class StaticStringBuffer {

    /** a buffer grown past this is dropped by clear() instead of being kept */
    private static final int KEEP_CAPACITY = 65536;

    /**
     * Shared by every caller; the String from getString is a copy, so it stays valid after clear.
     */
    private static StringBuilder buffer = new StringBuilder(256);

    public static void clear() {
        // A large array would otherwise stay alive for every later parse; smaller buffers are
        // reused.
        if (buffer.capacity() > KEEP_CAPACITY)
            buffer = new StringBuilder(256);
        else
            buffer.setLength(0);
    }

    public static void append(char c) {
        buffer.append(c);
    }

    public static void append(String s) {
        buffer.append(s);
    }

    /**
     * Appends the token's text as written in the statement.
     */
    public static void append(Token t) {
        buffer.append(t.toString());
    }

    public static boolean isEmpty() {
        return buffer.length() == 0;
    }

    public static String getString() {
        return buffer.toString();
    }
}
