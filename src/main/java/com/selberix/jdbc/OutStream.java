package com.selberix.jdbc;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;

/**
 * This class provide outputStream with SysList. It can send SysList content to server, optionally logging it to a logfile.
 */
public final class OutStream {

    /**
     * Writes the SysList buffer to the server socket, optionally logging each packet.
     */
    LogFileStream logFile;
    public SysList wire; // container for outputStream
    private int protocolVersion = 45;

    OutputStream outputStream;  // socket stream to server
    private CacheConnection connection;

    /**
     * constructor used outside jdbc driver
     * @param outputStream - outputStream for sending messages to server
     * @param logFile - stream with fullJDBC logfile, null if logfile was not using
     */

    public OutStream(OutputStream outputStream, LogFileStream logFile) {
        this.outputStream = outputStream;
        this.logFile = logFile;
        this.wire = new SysList();
    }


    OutStream(CacheConnection connection) throws IOException {
        this.outputStream = connection.outputStream;
        this.wire = new SysList(); // create wire and initialize it
        this.connection = connection;
        // Protocol version is copied once here and refreshed only by setConnection.
        this.protocolVersion = this.connection.protocolVersion; // is unlikely to change but let's get it from Connection
        // set logFile
        this.logFile = this.connection.logFile;
    }

    public void setConnection(CacheConnection connection) {
        this.connection = connection;
        this.wire.setConnectionInfo(connection.connectionInfo);
        this.protocolVersion = this.connection.protocolVersion; // is unlikely to change but let's get it from Connection
    }

    /**
     * Send data to outputstream. Optionally it can log network packet.
     * @param  messageCount - Message identificator.
     */


    public final synchronized void send(int messageCount) throws SQLException {
      try {
          wire.dumpData(outputStream, messageCount, logFile);
          outputStream.flush();
        } catch (IOException e) { // write or flush error
        // An I/O failure on write or flush becomes SQLState 08S01, communication link failure.
        throw new SQLException("Communication link failure: " + e.getMessage(), "08S01", 461);
        }
    }

    /**
     * Use for wire caching. Set wire of Outputstream to specified value and return current
     * outputstream wire.
     * @param newValue - previously requested wire
     * @return current OutStream wire
     */
    final synchronized SysList setWire(SysList newValue) {
        // Swaps in a cached buffer and returns the previous one so the caller can reuse it.
        SysList current = wire;
        wire = newValue;
        return current;
    }
}
