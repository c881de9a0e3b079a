/*
 * Checks the driver's wire rules against a local CacheServer that is started once and shared by
 * every test. The rules covered are the byte encoding and decoding of SysList items, the connect
 * URL with a log path and query-string credentials, and how queries behave across result blocks,
 * after a table change and on a server error. startServer must run before any test, because the
 * static url depends on the server's port, and stopServer runs after all tests. All tests share
 * the server's WIRETEST namespace.
 */
package com.selberix.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.CacheServer;

/**
 * The rules the driver's jobs rest on: the list encoding, the URL, and the reply statuses.
 */
public class WireTest {

    static CacheServer server;
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // The URL can only be built after start, because the port is read back from the running
        // server. The driver class is loaded so that the DriverManager lookups in the tests can
        // reach it.
        server = new CacheServer(0, "_SYSTEM", "sys").start();
        url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/WIRETEST";
        Class.forName("com.selberix.jdbc.CacheDriver");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Lets expected bytes be written as int literals, including values above 127. Each int is
     * narrowed by a cast, so 0xff becomes the byte -1.
     */
    private static byte[] bytes(int... b) {
        byte[] r = new byte[b.length];
        for (int i = 0; i < b.length; i++)
            r[i] = (byte) b[i];
        return r;
    }

    @Test
    public void encodesEachItemType() throws Exception {
        // Items are appended in order, and the reader must take them back in the same order
        // because it keeps a position.
        SysList l = new SysList();
        l.setNull();
        l.set("");
        l.set("ab");
        l.set(0);
        l.set(255);
        l.set(-1);
        l.set(-256);
        l.set(new BigDecimal("1.5"));
        l.set("\u20ac");
        // The expected bytes fix the exact encoding of the nine items set so far, in the order
        // they were set. Any change to the item format breaks this assertion.
        assertArrayEquals(bytes(1, 2, 1, 4, 1, 'a', 'b', 2, 4, 3, 4, 0xff, 3, 5, 0xff, 4, 5, 0, 0xff,
                                4, 6, 0xff, 15, 4, 2, 0xac, 0x20), l.getBinaryData());
        // These two items are added after the byte check, so only their round trip is tested: a
        // double, and a 300-character string.
        l.set(0.25);
        char[] big = new char[300];
        java.util.Arrays.fill(big, 'x');
        l.set(new String(big));

        // Decodes the buffer with a fresh ConnectionInfo. Each get call consumes the next item.
        SysList r = new SysList(l.getBinaryData(), new ConnectionInfo());
        // The first item came from setNull, so getString yields null and wasNull reports it. The
        // empty string that follows must not read as null.
        assertNull(r.getString());
        assertTrue(r.wasNull());
        assertEquals("", r.getString());
        assertFalse(r.wasNull());
        assertEquals("ab", r.getString());
        assertEquals(0, r.getInt());
        assertEquals(255, r.getInt());
        assertEquals(-1, r.getInt());
        assertEquals(-256L, r.getLong());
        assertEquals(new BigDecimal("1.5"), r.getBigDecimal());
        assertEquals("\u20ac", r.getString());
        assertEquals(0.25, r.getDouble(), 0);
        assertEquals(300, r.getString().length());
        // Eleven items were written and eleven read, so the reader must now be at the end.
        assertTrue(r.atEnd());
    }

    @Test
    public void readsADoubleAsTheDecimalItPrints() throws Exception {
        SysList l = new SysList();
        // 0.1 has no exact binary value. Reading it back as BigDecimal must give the printed
        // decimal "0.1", not the long binary expansion that new BigDecimal(double) would produce.
        l.set(0.1);
        assertEquals(new BigDecimal("0.1"), new SysList(l.getBinaryData(), new ConnectionInfo()).getBigDecimal());
    }

    @Test
    public void parsesTheURL() throws Exception {
        CacheDriver driver = new CacheDriver();
        // Under the JDBC contract, a URL meant for another driver is refused: acceptsURL is false
        // and connect returns null instead of throwing.
        assertFalse(driver.acceptsURL("jdbc:h2:mem:x"));
        assertNull(driver.connect("jdbc:h2:mem:x", new Properties()));

        File log = File.createTempFile("wire", ".log");
        // The log file path follows the namespace, and the credentials come from the query string,
        // so the empty Properties carries neither user nor password.
        String withLog = url + "/" + log.getPath() + "?username=_SYSTEM&password=sys";
        try (Connection c = driver.connect(withLog, new Properties())) {
            c.createStatement().executeQuery("SELECT 1").close();
        }
        // The log is read as ISO8859_1 so that every byte maps to one char. Only a marker written
        // while the query runs is looked for.
        String text = new String(Files.readAllBytes(log.toPath()), "ISO8859_1");
        assertTrue(text, text.contains("type DQ"));
        log.delete();
    }

    @Test
    public void followsTheReplyStatuses() throws Exception {
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            Statement s = c.createStatement();
            s.executeUpdate("CREATE TABLE Numbers (N INT)");
            // 250 rows, so the SELECT below cannot come back in a single block.
            for (int i = 0; i < 250; i++)
                s.executeUpdate("INSERT INTO Numbers VALUES (" + i + ")");

            // more rows than one block: the driver fetches until status 100
            int count = 0;
            // Each row must arrive in insert order, with no gap or repeat where one block ends and
            // the next begins.
            for (ResultSet rs = s.executeQuery("SELECT N FROM Numbers"); rs.next(); count++)
                assertEquals(count, rs.getInt(1));
            assertEquals(250, count);

            // the server forgets a cached statement when its table changes: status 404, prepared again
            s.executeUpdate("ALTER TABLE Numbers ADD COLUMN M INT DEFAULT 7");
            // The same query text run again after the ALTER must still succeed and return rows.
            ResultSet rs = s.executeQuery("SELECT N FROM Numbers");
            assertTrue(rs.next());
            rs.close();

            // an error status: the text comes from the server (OE)
            try {
                s.executeQuery("SELECT * FROM NoSuchTable");
                fail("query on a missing table");
            } catch (SQLException e) {
                // The message must name the table as the server spells it, in upper case, and the
                // SQLState must be S0002.
                assertTrue(e.getMessage(), e.getMessage().contains("NOSUCHTABLE"));
                assertEquals("S0002", e.getSQLState());
            }
        }
    }
}
