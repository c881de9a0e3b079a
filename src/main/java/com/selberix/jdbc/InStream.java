package com.selberix.jdbc;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;

/**
 * This class provides the server's replies: it reads each message header and body from the
 * socket into its SysList, optionally logging the packet to a logfile.
 */
public final class InStream {

    LogFileStream logFile;
    public SysList wire;        // the body of the last message read

    InputStream inputStream;    // socket stream from server
    private DataInputStream dataStream;
    private CacheConnection connection;
    /**
     * Reused for every message. readHeader() reads the last message's type byte from it.
     */
    private final byte[] header = new byte[SysList.HEADER_SIZE];

    /**
     * constructor used outside jdbc driver
     * @param inputStream - inputStream for reading messages from server
     * @param logFile - stream with full JDBC logfile, null if no logfile is used
     */
    public InStream(InputStream inputStream, LogFileStream logFile) {
        this.inputStream = inputStream;
        this.dataStream = new DataInputStream(inputStream);
        this.logFile = logFile;
        this.wire = new SysList();
    }

    InStream(CacheConnection connection) throws IOException {
        this(connection.inputStream, connection.logFile);
        this.connection = connection;
    }

    public void setConnection(CacheConnection connection) {
        this.connection = connection;
        this.wire.setConnectionInfo(connection.connectionInfo);
    }

    /**
     * Reads one message: the 14-byte header (body length, message count, statement id, type or
     * status) and the body. Returns the status of a reply.
     */
    private int receive() throws IOException {
        dataStream.readFully(header);
        // The body length is at offset 0. A negative length is rejected before the buffer is
        // allocated.
        int len = SysList.readInt(header, 0);
        if (len < 0)
            throw new IOException("Invalid message length " + len);
        byte[] body = new byte[len];
        dataStream.readFully(body);
        // The packet is logged before the body is loaded into wire.
        if (logFile != null)
            logFile.dumpPacket("<<", header, body, len);
        wire.load(body, len);
        // Little-endian status from bytes 12 and 13, e.g. 0x05, 0x00 gives 5.
        return (header[12] & 0xff) | ((header[13] & 0xff) << 8);
    }

    /**
     * Reads the reply to a request. A status other than 0 goes to the connection, which returns
     * it when errorsAllowed allows it and otherwise throws the server's error.
     * @param statementId - statement the reply is for, 0 for connection messages
     * @param mode - 2 when the body is taken raw with getRawBytes
     * @param errorsAllowed - status that may be returned, -1 for any
     * @return the reply status
     */
    public int readHeader(int statementId, int mode, int errorsAllowed) throws SQLException {
        int code;
        try {
            code = receive();
        } catch (IOException e) {
            // Any I/O failure, including a closed socket, becomes SQLState 08S01.
            throw new SQLException("Communication link failure: " + e.getMessage(), "08S01", 461);
        }
        // Without a connection, a nonzero status is returned to the caller unchecked.
        if (code == 0 || connection == null)
            return code;
        return connection.processError(code, errorsAllowed);
    }

    /**
     * Reads a message sent to a gateway and returns its id: the second type byte less '0'.
     */
    public int readHeader() throws Exception {
        try {
            receive();
        } catch (EOFException e) {
            // An end of stream before a full message means the server closed the link.
            throw new IOException("Server closed communication device");
        }
        // e.g. a type byte '3' gives 3.
        return header[13] - '0';
    }

    /**
     * Reads a reply without checking its status, for messages sent without a connection.
     */
    public void quickReadHeader() throws IOException {
        receive();
    }

    /** the body of the last message */
    public byte[] getRawBytes() throws IOException {
        return wire.getBinaryData();
    }
}
