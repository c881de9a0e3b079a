/*
 * Checks each way the driver offers to get a connection, and what an open connection can do
 * besides SQL, against one CacheServer shared by the whole class. startServer creates the Item
 * table that every test reads or writes. JUnit sets no order for tests, so each test that inserts
 * rows deletes them again before it ends. dataSourcesAndPools therefore always finds Item empty.
 * The XA test names its branches with TestXid, and count is the shared helper that reads the
 * number of rows.
 */
package com.selberix.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Properties;

import javax.sql.PooledConnection;
import javax.sql.XAConnection;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.CacheServer;

/**
 * Ways to a connection (data sources, pools, XA, SSL) and what a connection offers besides SQL
 * (transactions, savepoints, client info, ping, namespaces).
 */
public class ConnectionsTest {

    /**
     * Set once in startServer and read by every test; the port is only known after the server has
     * started.
     */
    static CacheServer server;
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server choose a free port, which getPort reads back; every test logs in
        // with these same credentials.
        server = new CacheServer(0, "_SYSTEM", "sys").start();
        url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/CONNTEST";
        // Loads the driver class before the first DriverManager call that uses a jdbc:Cache URL.
        Class.forName("com.selberix.jdbc.CacheDriver");
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            // Item is created once for the whole class, so a test that adds rows must remove them,
            // because other tests assert a count of 0.
            c.createStatement().executeUpdate("CREATE TABLE Item (ID INT PRIMARY KEY, Name VARCHAR(20))");
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Reads the single COUNT(*) row of Item as seen by connection c. The statement and result set
     * are not closed here and are left to end with the connection.
     */
    private static int count(Connection c) throws Exception {
        ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM Item");
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void dataSourcesAndPools() throws Exception {
        // Builds the same target as url from host, port and namespace settings instead of a URL
        // string.
        CacheDataSource ds = new CacheDataSource();
        ds.setServerName("127.0.0.1");
        ds.setPortNumber(server.getPort());
        ds.setDatabaseName("CONNTEST");
        try (Connection c = ds.getConnection("_SYSTEM", "sys")) {
            assertEquals(0, count(c));
        }

        CacheConnectionPoolDataSource pool = new CacheConnectionPoolDataSource();
        pool.setURL(url);
        pool.setUser("_SYSTEM");
        pool.setPassword("sys");
        // One physical connection from the pool data source; pc.getConnection hands out a
        // connection for using it.
        PooledConnection pc = pool.getPooledConnection();
        Connection first = pc.getConnection();
        assertEquals(0, count(first));
        first.close();                      // back to the pool, still open
        // Closing the handle returned it to the pool, which now holds exactly one connection.
        assertEquals(1, pool.getPoolCount());
        Connection again = pool.getConnection();
        // assertSame shows that the pool gives back the very object that was closed above, not a
        // new connection.
        assertSame(first, again);
        assertFalse(again.isClosed());
        pool.restartConnectionPool();
    }

    @Test
    public void xaBranchesCommitAndRollBack() throws Exception {
        CacheXADataSource ds = new CacheXADataSource();
        ds.setURL(url);
        ds.setUser("_SYSTEM");
        ds.setPassword("sys");
        XAConnection xac = ds.getXAConnection();
        XAResource xa = xac.getXAResource();
        Connection c = xac.getConnection();
        // Each branch needs its own Xid; TestXid(1) and TestXid(2) differ only in their global
        // transaction id byte.
        Xid one = new TestXid(1);
        xa.start(one, XAResource.TMNOFLAGS);
        c.createStatement().executeUpdate("INSERT INTO Item VALUES (100, 'kept')");
        // end with TMSUCCESS ends the branch's work so that it can be prepared; XA_OK from prepare
        // allows the commit that follows.
        xa.end(one, XAResource.TMSUCCESS);
        assertEquals(XAResource.XA_OK, xa.prepare(one));
        // false selects the two-phase commit that matches the prepare call before it, rather than
        // a one-phase commit.
        xa.commit(one, false);
        Xid two = new TestXid(2);
        xa.start(two, XAResource.TMNOFLAGS);
        c.createStatement().executeUpdate("INSERT INTO Item VALUES (101, 'lost')");
        // TMFAIL marks the branch as failed, so it is rolled back without being prepared.
        xa.end(two, XAResource.TMFAIL);
        xa.rollback(two);
        // A separate connection sees only committed data: row 100 is present and row 101 is not.
        try (Connection other = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            ResultSet rs = other.createStatement().executeQuery("SELECT Name FROM Item WHERE ID >= 100");
            assertTrue(rs.next());
            assertEquals("kept", rs.getString(1));
            assertFalse(rs.next());
            // Empties Item so that tests running later still find it empty.
            other.createStatement().executeUpdate("DELETE FROM Item");
        }
        xac.close();
    }

    @Test
    public void transactionsAndSavepoints() throws Exception {
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            // Turns off auto-commit, so the inserts below stay in one transaction until commit or
            // rollback.
            c.setAutoCommit(false);
            c.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            Statement s = c.createStatement();
            s.executeUpdate("INSERT INTO Item VALUES (1, 'one')");
            assertTrue(((CacheConnection) c).inTransaction());
            Savepoint sp = c.setSavepoint("BEFORE_TWO");
            s.executeUpdate("INSERT INTO Item VALUES (2, 'two')");
            // Undoes only row 2; row 1 was inserted before the savepoint and is committed on the
            // next line.
            c.rollback(sp);
            c.commit();
            assertFalse(((CacheConnection) c).inTransaction());
            c.setSavepoint("BEFORE_TWO");       // the name ended with its transaction
            s.executeUpdate("INSERT INTO Item VALUES (3, 'three')");
            // A full rollback removes row 3 and keeps the committed row 1, so count returns 1.
            c.rollback();
            assertEquals(1, count(c));
            // With auto-commit back on, the delete is committed at once and Item is empty for the
            // other tests.
            c.setAutoCommit(true);
            s.executeUpdate("DELETE FROM Item");
        }
    }

    @Test
    public void clientInfoPingAndNamespaces() throws Exception {
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            c.setClientInfo("ApplicationName", "tests");
            assertEquals("tests", c.getClientInfo("ApplicationName"));
            // The argument to isValid is a timeout in seconds.
            assertTrue(c.isValid(5));
            assertTrue(((CacheConnection) c).ping(3) >= 0);
        }
        // Lists namespaces through a separate login by host and port, not through an open
        // connection; CONNTEST is the namespace in this class's url.
        String[] namespaces = CacheConnection.getNamespaces("127.0.0.1", server.getPort(), "_SYSTEM", "sys", null);
        // The array is used as the assertion message, so a failure shows which namespaces were
        // returned.
        assertTrue(Arrays.toString(namespaces), Arrays.asList(namespaces).contains("CONNTEST"));
    }

    @Test
    public void connectsWithSSL() throws Exception {
        // A new temporary directory holds the key store and the SSL settings file for this test
        // only.
        File dir = java.nio.file.Files.createTempDirectory("ssl").toFile();
        File keys = new File(dir, "keys.p12");
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Exit code 0 means the key store exists before the server tries to load it.
        assertEquals(0, p.waitFor());
        // A second server, apart from the shared one, that serves over SSL with the new key.
        CacheServer ssl = CacheServer.withSSL(0, "_SYSTEM", "sys", keys.getPath(), "secret").start();
        File config = new File(dir, "ssl.properties");
        try (FileWriter w = new FileWriter(config)) {
            // The server's own key store also serves as the client's trust store, because its
            // self-signed certificate is the one the server presents.
            w.write("trustStore=" + keys.getPath().replace('\\', '/') + "\ntrustStorePassword=secret\ntrustStoreType=PKCS12\n");
        }
        Properties props = new Properties();
        props.put("user", "_SYSTEM");
        props.put("password", "sys");
        props.put("connection security level", "10");
        // The path of the file written above is passed as the SSL configuration name.
        props.put("SSL configuration name", config.getPath());
        try (Connection c = DriverManager.getConnection("jdbc:Cache://127.0.0.1:" + ssl.getPort() + "/CONNTEST", props)) {
            assertEquals(0, count(c));
            // The same settings again, given through data source setters instead of connection
            // properties.
            CacheDataSource ds = new CacheDataSource();
            ds.setServerName("127.0.0.1");
            ds.setPortNumber(ssl.getPort());
            ds.setDatabaseName("CONNTEST");
            ds.setConnectionSecurityLevel(10);
            ds.setSSLConfigurationName(config.getPath());
            try (Connection d = ds.getConnection("_SYSTEM", "sys")) {
                assertEquals(0, count(d));
            }
        } finally {
            // Stops the SSL server even when an assertion above fails.
            ssl.stop();
        }
    }

    /**
     * A minimal Xid: the format id and branch qualifier are fixed, and the one-byte global id
     * comes from n. Because n is cast to a byte, n = 256 gives byte 0, the same id as n = 0.
     */
    static final class TestXid implements Xid {
        final int n;

        TestXid(int n) {
            this.n = n;
        }

        public int getFormatId() {
            return 1;
        }

        public byte[] getGlobalTransactionId() {
            return new byte[] {(byte) n};
        }

        public byte[] getBranchQualifier() {
            return new byte[] {1};
        }

        /**
         * Gives a readable name when the Xid is printed, for example in a failure message.
         */
        public String toString() {
            return "xid" + n;
        }
    }
}
