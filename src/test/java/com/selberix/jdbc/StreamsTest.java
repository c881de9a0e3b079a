/*
 * Checks stream parameters and LOBs. uploadsReadsAndChangesLobs sends a multi-byte text and a
 * 70000-byte array, both larger than one 32000-byte piece, then reads and edits them through Clob,
 * Blob and streams. bindsBytesAbove127AsTheyAre checks that bytes with the high bit set survive a
 * round trip. closeSendsTheBufferedBytes needs no server: it subclasses RealStream to capture what
 * CacheOutputStream passes to sendBytes. The server and URL are shared by the two tests that
 * connect.
 */
package com.selberix.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.CacheServer;

/**
 * Stream parameters and LOBs against the stand-in server: CLOB and BLOB values longer than one
 * 32000-byte piece are uploaded, read back through Clob, Blob and streams, and changed.
 */
public class StreamsTest {

    static CacheServer server;
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CacheServer(0, "_SYSTEM", "sys").start();
        url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/STREAMSTEST";
        Class.forName("com.selberix.jdbc.CacheDriver");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void uploadsReadsAndChangesLobs() throws Exception {
        StringBuilder sb = new StringBuilder();
        // Numbered lines, each with an e-acute and a euro sign, are added until the text has at
        // least 40000 characters; the non-ASCII characters make its encoded length differ from its
        // character count.
        for (int i = 0; sb.length() < 40000; i++)
            sb.append("line ").append(i).append(" \u00e9\u20ac\n");
        String text = sb.toString();
        byte[] bytes = new byte[70000];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) (i * 7);
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            c.createStatement().executeUpdate("CREATE TABLE Doc (ID INT PRIMARY KEY, Title VARCHAR(40), Body CLOB, Data BLOB)");
            PreparedStatement ps = c.prepareStatement("INSERT INTO Doc (ID, Title, Body, Data) VALUES (?, ?, ?, ?)");
            ps.setInt(1, 1);
            // Title is a VARCHAR column but is sent as an ASCII stream with an explicit length of
            // 5.
            ps.setAsciiStream(2, new ByteArrayInputStream("Notes".getBytes()), 5);
            // With no length given, the reader is read to its end.
            ps.setCharacterStream(3, new StringReader(text));
            ps.setBinaryStream(4, new ByteArrayInputStream(bytes));
            assertEquals(1, ps.executeUpdate());

            ResultSet rs = c.createStatement().executeQuery("SELECT Title, Body, Data FROM Doc");
            assertTrue(rs.next());
            assertEquals("Notes", rs.getString(1));
            Clob clob = rs.getClob(2);
            // Clob length counts characters, so it equals text.length(), not the encoded byte
            // count.
            assertEquals(text.length(), clob.length());
            // Clob positions start at 1: position 6 for 15 characters covers text indexes 5 to 19.
            assertEquals(text.substring(5, 20), clob.getSubString(6, 15));
            // position returns a 1-based index, hence the + 1 on indexOf.
            assertEquals(text.indexOf("line 999 ") + 1, clob.position("line 999 ", 1));
            // A new character stream on the same column still yields the whole text after the Clob
            // reads above.
            Reader r = rs.getCharacterStream(2);
            StringBuilder read = new StringBuilder();
            for (int ch; (ch = r.read()) >= 0; )
                read.append((char) ch);
            assertEquals(text, read.toString());
            // setString at position 1 replaces the first three characters, which read back as
            // written.
            clob.setString(1, "\u00e9\u20ac!");
            assertEquals("\u00e9\u20ac!", clob.getSubString(1, 3));

            Blob blob = rs.getBlob(3);
            assertEquals(bytes.length, blob.length());
            // getBytes(33001, 10) is 1-based, so it matches array indexes 33000 to 33009, in the
            // second 32000-byte piece.
            assertArrayEquals(Arrays.copyOfRange(bytes, 33000, 33010), blob.getBytes(33001, 10));
            // i * 7 repeats every 256 bytes, so bytes 500..502 are first found at 244
            assertEquals(245, blob.position(Arrays.copyOfRange(bytes, 500, 503), 1));
            assertArrayEquals(bytes, rs.getBytes(3));
            // Writes 1 and 2 at positions 3 and 4; truncate(5) then keeps five bytes: the two
            // original bytes, 1, 2 and the fifth original byte.
            blob.setBytes(3, new byte[] {1, 2});
            blob.truncate(5);
            assertEquals(5, blob.length());
            assertArrayEquals(new byte[] {bytes[0], bytes[1], 1, 2, bytes[4]}, blob.getBinaryStream().readAllBytes());
            blob.free();
        }
    }

    @Test
    public void closeSendsTheBufferedBytes() throws Exception {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // The anonymous subclass overrides sendBytes to record the bytes instead of sending them,
        // and returns len to report every byte as sent.
        RealStream lob = new RealStream(null, null, null, 0, 0, Types.LONGVARBINARY, 0) {
            int sendBytes(long pos, byte[] b, int off, int len) {
                sent.write(b, off, len);
                return len;
            }
        };
        OutputStream out = new CacheOutputStream(lob, 1);
        out.write(new byte[] {5, 6, 7});
        // close must pass on the bytes still buffered, since the assertion finds all three bytes
        // in sent only after close.
        out.close();
        assertArrayEquals(new byte[] {5, 6, 7}, sent.toByteArray());
    }

    @Test
    public void bindsBytesAbove127AsTheyAre() throws Exception {
        // (byte) 250 is -6 as a Java byte and must be stored and read back as the same byte.
        byte[] bytes = {1, 2, 3, (byte) 250};
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            c.createStatement().executeUpdate("CREATE TABLE Bytes (ID INT PRIMARY KEY, Data VARBINARY(10))");
            PreparedStatement ps = c.prepareStatement("INSERT INTO Bytes (ID, Data) VALUES (?, ?)");
            ps.setInt(1, 1);
            ps.setBytes(2, bytes);
            assertEquals(1, ps.executeUpdate());
            ResultSet rs = c.createStatement().executeQuery("SELECT Data FROM Bytes");
            assertTrue(rs.next());
            assertArrayEquals(bytes, rs.getBytes(1));
        }
    }
}
