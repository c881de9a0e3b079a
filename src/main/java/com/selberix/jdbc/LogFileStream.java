/*
 * Writes a connection's log as timestamped lines tagged with the job id: a connect line, API
 * calls, and packet dumps in hex and characters. The job id stays empty until setJobID is called.
 * Every writing method is synchronized on the instance and flushes before returning, so one call's
 * lines are not interleaved with another's and reach the writer at once. close closes a writer
 * this class opened from a file name and only flushes one handed in.
 */
package com.selberix.jdbc;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Log of a connection: API calls and the packets sent and received.
 */
public class LogFileStream {

    private PrintWriter writer;
    private boolean ownWriter;      /* a writer handed in by the caller is not closed here */
    private String jobID = "";

    public LogFileStream(String file) throws IOException {
        // The FileWriter appends to an existing file, and the PrintWriter flushes on each println.
        this.writer = new PrintWriter(new FileWriter(file, true), true);
        this.ownWriter = true;
    }

    /**
     * ownWriter keeps its default of false, so close will only flush this writer.
     */
    public LogFileStream(PrintWriter writer) throws IOException {
        this.writer = writer;
    }

    public synchronized void setJobID(String jobID) {
        this.jobID = jobID;
        writer.println(new Date() + " [" + jobID + "] connected");
        writer.flush();
    }

    public synchronized void logApi(String text) {
        writer.println(new Date() + " [" + jobID + "] " + text);
        writer.flush();
    }

    /**
     * Writes a packet: its direction, type, statement id and length, then its bytes in hex and
     * as characters, 16 a line.
     */
    synchronized void dumpPacket(String direction, byte[] header, byte[] body, int len) {
        StringBuffer sb = new StringBuffer();
        sb.append(new Date()).append(" [").append(jobID).append("] ").append(direction);
        sb.append(" type ").append(printable(header[12])).append(printable(header[13]));
        // The two type bytes also form the status number, low byte first, as InStream.receive
        // reads it; bytes 0x01 and 0x02 give 513.
        sb.append(" (").append((header[12] & 0xff) | ((header[13] & 0xff) << 8)).append(')');
        sb.append(" statement ").append(SysList.readInt(header, 8));
        sb.append(" count ").append(SysList.readInt(header, 4));
        sb.append(" length ").append(len);
        writer.println(sb);
        for (int line = 0; line < len; line += 16) {
            sb.setLength(0);
            StringBuffer chars = new StringBuffer();
            // Every line covers 16 positions, and three spaces fill each position past len so the
            // character column lines up; a 20-byte body prints 16 bytes, then 4 bytes and 12
            // blanks.
            for (int i = line; i < line + 16; i++) {
                if (i < len) {
                    String hex = Integer.toHexString(body[i] & 0xff);
                    sb.append(hex.length() == 1 ? "0" + hex : hex).append(' ');
                    chars.append(printable(body[i]));
                } else {
                    sb.append("   ");
                }
            }
            writer.println("    " + sb + " " + chars);
        }
        writer.flush();
    }

    private static char printable(byte b) {
        return (b >= 32 && b < 127) ? (char) b : '.';
    }

    public synchronized void close() {
        if (ownWriter)
            writer.close();
        else
            writer.flush();
    }
}
