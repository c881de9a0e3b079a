/*
 * Starts JavaGateway and JDBCGateway from their main methods on daemon threads once for the class,
 * then drives them through GatewayClient connections. The Java gateway tests call Java methods and
 * objects by message, generate proxy classes into a CacheServer's namespace and skip methods whose
 * names clash by case; the JDBC gateway tests run SQL on in-memory H2 databases and check the
 * failure state it keeps. Each port is picked by binding and releasing a ServerSocket, so a
 * gateway may not be listening yet when a test connects, and client retries until it is.
 */
package com.selberix.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.PrintStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selberix.jdbc.SysListProxy;

import com.selberix.objects.CacheDatabase;
import com.selberix.objects.Database;
import com.selberix.objects.reflect.CacheClass;

import standin.CacheServer;
import standin.GatewayClient;

/**
 * Both gateways started from their main in this JVM, driven by the stand-in server's client.
 */
public class GatewaysTest {

    static int javaPort;
    static int jdbcPort;

    interface Main {
        void run(String[] args) throws Exception;
    }

    /**
     * Binds port 0 to learn a free port, releases it and passes it to main as the only argument;
     * the thread is a daemon so it does not keep the JVM running.
     */
    static int start(Main main) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Thread t = new Thread(() -> {
            try {
                main.run(new String[] { "" + port });
            } catch (Exception e) {
                // A failure in main is only printed, so start returns the port whether or not the
                // gateway is listening.
                e.printStackTrace();
            }
        });
        t.setDaemon(true);
        t.start();
        return port;
    }

    @BeforeClass
    public static void startGateways() throws Exception {
        javaPort = start(JavaGateway::main);
        jdbcPort = start(JDBCGateway::main);
    }

    /**
     * Retries a refused connection every 100 ms and rethrows on attempt 51, about five seconds.
     */
    static GatewayClient client(int port) throws Exception {
        for (int i = 0;; i++) {
            try {
                return new GatewayClient(port);
            } catch (ConnectException e) {
                if (i == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void runsJavaObjectsForTheServer() throws Exception {
        // System.out is put back in finally, since the session below calls println on it through
        // the gateway.
        PrintStream console = System.out;
        try (GatewayClient c = client(javaPort)) {
            assertEquals(List.of("YQ"), c.send("YQ"));
            assertEquals(List.of("Y0", 45, 45), c.connect(true));
            // toHexString(255) comes back at index 2 as "ff".
            assertEquals("ff", c.send("Y1", 0, "java.lang.Integer", "toHexString", -1, 255).get(2));
            // A java.awt.Point built from the int arguments 3 and 4 is kept under the handle
            // "1@P".
            assertEquals(Arrays.asList("Y3", null), c.send("Y3", 0, "1@P", "java.awt.Point", 2, "int", 3, "int", 4));
            assertEquals(List.of("Y1"), c.send("Y1", 0, "1@P", "setx", 7));
            c.send("Y1", 0, "1@P", "translate", -1, 1, 1);
            // x was set to 7 and translated by 1, so getx returns 8.
            assertEquals(List.of("Y1", "%Library.Integer", 8), c.send("Y1", 0, "1@P", "getx"));
            List<Object> out = c.send("Y1", 0, "java.lang.System", "getout");
            // The PrintStream handle returned at index 2 is passed to println below.
            assertEquals(List.of("Y1", "java.io.PrintStream", "1@java.io.PrintStream"), out);
            assertEquals(Arrays.asList("Y1", null, "hi\n"), c.send("Y1", 1, "1@P", out.get(2), "println", 1, "java.lang.String", "hi"));
            assertEquals("Y5", c.send("Y1", 0, "1@P", "getx").get(0));
            // The path of the JUnit jar; the reply for it includes org.junit.Test.
            String junit = Test.class.getProtectionDomain().getCodeSource().getLocation().getPath();
            assertTrue(c.send("YC", junit).contains("org.junit.Test"));
            assertEquals(List.of("YZ"), c.send("YZ", "org.junit.Test"));
            assertEquals(List.of("Y4"), c.send("Y4"));
        } finally {
            System.setOut(console);
        }
    }

    /** proxied by proxy generation: a class, its super and a class of its signatures */
    public static class Tally {
        public int total() {
            return 0;
        }
    }

    /**
     * Reached from Counter: Tally as its superclass and Note as the return type of add.
     */
    public static class Counter extends Tally {
        public static final int LIMIT = 10;

        public Note add(int n) {
            return new Note();
        }
    }

    public static class Note {
        public String text;
    }

    @Test
    public void makesProxyClassesInTheServersNamespace() throws Exception {
        CacheServer server = new CacheServer(0, "_SYSTEM", "sys").start();
        String[] made = { Counter.class.getName(), Tally.class.getName(), Note.class.getName() };
        for (int session = 0; session < 2; session++) {
            try (GatewayClient c = client(javaPort)) {
                c.relayTo(server.getPort(), "PROXIES", "_SYSTEM", "sys");
                c.connect(false);
                // The reply from index 2 on lists the classes made.
                List<Object> reply = c.generate(made[0]);
                // the second session finds them up to date (YT) and makes none
                assertEquals(session == 0 ? Set.of(made) : Set.of(), new HashSet<>(reply.subList(2, reply.size())));
            }
        }
        Database db = CacheDatabase.getDatabase("jdbc:Cache://127.0.0.1:" + server.getPort() + "/PROXIES", "_SYSTEM", "sys");
        try {
            CacheClass counter = db.getCacheClass(TypeMap.getCacheClassName(made[0]));
            // Counter's proxy extends Tally's proxy, which extends %Net.Remote.Proxy.
            assertEquals(TypeMap.getCacheClassName(made[1]), counter.getSuperclass().getName());
            assertEquals("%Net.Remote.Proxy", counter.getSuperclass().getSuperclass().getName());
            // Object parameters appear as ObjectHandle, and Note's public field text gets a
            // settext method.
            assertNotNull(counter.getMethod("add(ObjectHandle)"));
            assertNotNull(counter.getMethod("total()"));
            assertNotNull(db.getCacheClass(TypeMap.getCacheClassName(made[2])).getMethod("settext(ObjectHandle)"));
        } finally {
            db.close();
            server.stop();
        }
    }

    /** add is overloaded and differs from Add only by case, so neither is imported */
    public static class Twins {
        public void add(int a) {
        }

        public void add(int a, int b) {
        }

        public void Add() {
        }

        public int size() {
            return 0;
        }
    }

    @Test
    public void skipsOverloadsWhoseNameClashesByCase() throws Exception {
        CacheServer server = new CacheServer(0, "_SYSTEM", "sys").start();
        try (GatewayClient c = client(javaPort)) {
            c.relayTo(server.getPort(), "TWINS", "_SYSTEM", "sys");
            c.connect(false);
            List<Object> reply = c.generate(Twins.class.getName());
            // Twins itself is still made, as the only class in the reply.
            assertEquals(Set.of(Twins.class.getName()), new HashSet<>(reply.subList(2, reply.size())));
        } finally {
            server.stop();
        }
    }

    @Test
    public void needsAPortToStart() {
        // Both mains throw GatewayException without a port argument.
        assertThrows(GatewayException.class, () -> JavaGateway.main(new String[0]));
        assertThrows(GatewayException.class, () -> JDBCGateway.main(new String[0]));
    }

    @Test
    public void runsSqlOnAJdbcDatabaseForTheServer() throws Exception {
        try (GatewayClient c = client(jdbcPort)) {
            assertEquals("ohohx", c.sql(1000, "x"));
            // The value this returns is the connection handle that later calls take.
            Object con = c.sql(11, "jdbc:h2:mem:gatewaystest", "sa", "");
            assertEquals("H2", c.sql(54, con));
            assertEquals(0, c.sql(10, c.sql(33, con, "CREATE TABLE T (ID INT PRIMARY KEY, Name VARCHAR(20), Note CLOB)")));
            Object st = c.sql(33, con, "INSERT INTO T VALUES (?, ?, ?)");
            Object values = SysListProxy.createSysList();
            for (Object item : new Object[] { "1", 4, "apple", 12 })
                SysListProxy.setObject(values, item);
            assertEquals(0, c.sql(37, st, 2, values));
            c.sql(69, st);
            c.sql(73, st, "sweet and round");
            assertEquals(0, c.sql(71, st, 3));
            assertEquals(1, c.sql(10, st));
            c.sql(4, st, 1, "2", 4);
            c.sql(3, st, 2, "pear");
            c.sql(4, st, 3, null, 2005);
            // The two executions insert ID 1 named apple with the note "sweet and round", and ID 2
            // named pear with no note, as the SELECT below reads back.
            assertEquals(1, c.sql(10, st));

            st = c.sql(33, con, "SELECT ID, Name, Note FROM T ORDER BY ID");
            assertEquals(0, c.sql(13, st));
            // H2 reports unquoted column names in upper case.
            assertEquals("NAME", c.sql(23, st, 2));
            assertEquals(1, c.sql(7, st));
            assertEquals("apple", c.sql(2, st, 2));
            // The first five characters of the CLOB note are "sweet".
            assertEquals("sweet", c.sql(68, st, c.sql(67, st, 3), 1, 5));
            // The reply carries 3 and the next row, ID 2 with pear and no note.
            assertEquals(Arrays.asList("YM", 3, "2", "pear", null, -1), c.send("YM", 36, st));
            assertEquals("ID", c.send("YM", 35, c.sql(16, con, null, null, "T"), 1).get(5));
            assertEquals(0, c.sql(28, con));
            assertEquals(List.of("Y4"), c.send("Y4"));
        }
    }

    @Test
    public void keepsTheLastSqlFailureUntilTheNextCall() throws Exception {
        try (GatewayClient c = client(jdbcPort)) {
            Object con = c.sql(11, "jdbc:h2:mem:gatewaysfail", "sa", "");
            // A SELECT on a missing table returns -1.
            assertEquals(-1, c.sql(33, con, "SELECT Name FROM Nowhere"));
            assertEquals(1, c.sql(6));
            // H2 upper-cases the unquoted table name in its error text.
            assertTrue(((String) c.sql(1)).contains("NOWHERE"));
            assertEquals(-1, c.sql(13, 99));
            assertTrue(((String) c.sql(1)).contains("99"));
            assertEquals(0, c.sql(29, con, false));
            // After the successful call 29, call 6 gives 0 instead of 1, so the failure is kept
            // only until a later call replaces it.
            assertEquals(0, c.sql(6));
        }
    }
}
