package com.selberix.gateway;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Takes the place of System.out while a gateway session runs, so that what a Java method prints
 * is sent back to the server with the method's reply instead of going to the console.
 */
public class JGPrintStream extends PrintStream {

    private final ByteArrayOutputStream buffer;

    public JGPrintStream() {
        this(new ByteArrayOutputStream());
    }

    private JGPrintStream(ByteArrayOutputStream buffer) {
        // Autoflush is on, so println output reaches the buffer at once.
        super(buffer, true);
        this.buffer = buffer;
    }

    /** Whether anything was printed since the text was last taken. */
    public synchronized boolean wasWrittenTo() {
        // Flushes first so that text still held by the print stream is counted.
        flush();
        return buffer.size() > 0;
    }

    /** Returns the text printed since the text was last taken, and clears it. */
    public synchronized String getWire() {
        flush();
        String text = buffer.toString();
        buffer.reset();
        return text;
    }
}
