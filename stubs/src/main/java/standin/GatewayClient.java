/*
 * Stand-in for the database server's side of the gateway protocol. It is not the real server: it
 * connects to a running JavaGateway or JDBCGateway on the loopback address, sends the server's Y
 * messages with the project's own OutStream, InStream and SysListProxy, prints each reply, and
 * answers the requests the gateway sends back while it works (Y9 new object, YT timestamp). Given
 * a stand-in server (CacheServer), it logs in to it and relays the gateway's object-binding
 * messages to that session, as the server's own session would answer them.
 */
package standin;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.selberix.jdbc.InStream;
import com.selberix.jdbc.OutStream;
import com.selberix.jdbc.SysList;
import com.selberix.jdbc.SysListProxy;

/**
 * A gateway session.
 * <p>
 * {@code java standin.GatewayClient port demo [jar]}: a Java Gateway session (objects, methods,
 * fields, class path, classes of a jar, the JUnit jar by default).
 * {@code java standin.GatewayClient port sql h2url}: a JDBC Gateway session on that database.
 * {@code java standin.GatewayClient port generate class serverPort [namespace [user password]]}:
 * the proxy classes of a Java class made into that namespace of the stand-in server (USER,
 * _SYSTEM, sys by default).
 */
public class GatewayClient implements Closeable {

    private final Socket socket;
    private final OutStream out;
    private final DataInputStream in;
    private int orefs = 0;
    /** where replies are printed: the console of the start, not what a gateway in this JVM captures */
    private final PrintStream console = System.out;
    /** the session on the stand-in server the gateway's other messages go to, null for none */
    private Socket server;
    /** the same namespace through the driver: the dictionary that YT is answered from */
    private Connection dictionary;
    private String namespace = "USER";

    public GatewayClient(int port) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        out = new OutStream(socket.getOutputStream(), null);
        in = new DataInputStream(socket.getInputStream());
    }

    /**
     * Logs in to the stand-in server as the driver does (HS, CN); from then on the gateway's
     * messages other than Y? go to that session, and a thread sends its replies, unchanged (type,
     * statement id, status), back to the gateway.
     */
    public void relayTo(int serverPort, String namespace, String user, String password) throws Exception {
        Socket s = new Socket(InetAddress.getLoopbackAddress(), serverPort);
        OutStream o = new OutStream(s.getOutputStream(), null);
        InStream i = new InStream(s.getInputStream(), null);
        o.wire.writeHeader(new byte[] { 'H', 'S' });
        o.wire.set2ByteInt(45);
        o.send(0);
        i.quickReadHeader();
        o.wire.writeHeader(new byte[] { 'C', 'N' });
        o.wire.set(namespace);
        o.wire.set(CacheServer.encode(user));
        o.wire.set(CacheServer.encode(password));
        for (String item : new String[] { System.getProperty("user.name"), "localhost", "standin.GatewayClient",
                System.getProperty("os.name"), "127.0.0.1", "" })
            o.wire.set(item);
        o.wire.set(1);                      // autocommit
        o.wire.set(1);                      // read committed
        o.send(0);
        if (i.readHeader(0, 0, -1) != 0)
            throw new IOException(i.wire.getString());
        DataInputStream replies = new DataInputStream(s.getInputStream());
        Thread pump = new Thread(() -> {
            try {
                while (true) {
                    byte[] m = read(replies);
                    synchronized (out) {    // whole messages, between those send writes
                        socket.getOutputStream().write(m);
                    }
                }
            } catch (IOException e) {
                // the server or the gateway closed
            }
        }, "GatewayClient relay");
        pump.setDaemon(true);
        pump.start();
        server = s;
        this.namespace = namespace;
        Class.forName("com.selberix.jdbc.CacheDriver");
        dictionary = DriverManager.getConnection("jdbc:Cache://127.0.0.1:" + serverPort + "/" + namespace, user, password);
    }

    /** one message: its 14-byte header (body length first) and its body */
    private static byte[] read(DataInputStream in) throws IOException {
        byte[] m = new byte[14];
        in.readFully(m);
        int len = (m[0] & 0xff) | (m[1] & 0xff) << 8 | (m[2] & 0xff) << 16 | (m[3] & 0xff) << 24;
        m = Arrays.copyOf(m, 14 + len);
        in.readFully(m, 14, len);
        return m;
    }

    /** the IMPORTTIMESTAMP of the server's class, null when it has none */
    private String timestamp(String className) throws SQLException {
        if (dictionary == null)
            return null;
        try (PreparedStatement ps = dictionary.prepareStatement(
                "SELECT DefaultValue FROM %Dictionary.ParameterDefinition WHERE Parent = ? AND Name = ?")) {
            ps.setString(1, className);
            ps.setString(2, "IMPORTTIMESTAMP");
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /**
     * Sends a message ("YQ", "Y1", ...) with its items (Integer, String, Boolean, byte[], a list
     * from SysListProxy, null for undefined) and returns the reply: its code, then its items.
     */
    public List<Object> send(String code, Object... items) throws Exception {
        SysListProxy.writeHeader(out.wire, code.getBytes("ISO8859_1"));
        for (Object item : items)
            SysListProxy.setObject(out.wire, item);
        out.send(0);
        String sent = code.equals("YM") ? "YM " + items[0] : code;
        while (true) {
            byte[] m = read(in);
            String type = new String(m, 12, 2, "ISO8859_1");
            if (m[12] != 'Y') {                     // the gateway's object binding, answered by the server
                if (server == null)
                    throw new IOException("No server to relay " + type + " to");
                console.println(sent + " >> " + type);
                server.getOutputStream().write(m);
                continue;
            }
            List<Object> reply = new ArrayList<>();
            reply.add(type);
            SysList wire = new SysList(Arrays.copyOfRange(m, 14, m.length), null);
            while (!SysListProxy.atEnd(wire))
                reply.add(SysListProxy.getObject(wire));
            if (reply.get(0).equals("Y9")) {        // objects the gateway returns get server orefs
                SysListProxy.writeHeader(out.wire, new byte[] { 'Y', '9' });
                for (int i = 0; i < (Integer) reply.get(1); i++)
                    SysListProxy.setString(out.wire, ++orefs + "@" + reply.get(2));
            } else if (reply.get(0).equals("YT")) { // the server's timestamp of a proxy class
                SysListProxy.writeHeader(out.wire, new byte[] { 'Y', 'T' });
                SysListProxy.setString(out.wire, timestamp((String) reply.get(1)));
            } else {
                console.println(sent + " -> " + (reply.size() > 12 ? reply.subList(0, 12) + "... ("
                        + (reply.size() - 1) + " items)" : reply));
                return reply;
            }
            console.println(sent + " <- " + reply);
            out.send(0);
        }
    }

    /** Sends a YM message of the SQL gateway and returns the reply's first item. */
    public Object sql(int msgId, Object... items) throws Exception {
        Object[] all = new Object[items.length + 1];
        all[0] = msgId;
        System.arraycopy(items, 0, all, 1, items.length);
        List<Object> reply = send("YM", all);
        if (!reply.get(0).equals("YM"))
            throw new IOException(String.valueOf(reply.get(1)));
        return reply.get(1);
    }

    /** Y0: protocol 45, a Unicode server, no class path; captureOutput sends what Java prints back. */
    public List<Object> connect(boolean captureOutput) throws Exception {
        return send("Y0", 45, 1, "UTF8", "1", namespace, 0, !captureOutput, false, 30);
    }

    /** Y2: makes proxy classes of a Java class, or of every class of a jar, minus the exclusions. */
    public List<Object> generate(String classOrJar, String... exclusions) throws Exception {
        Object[] items = new Object[exclusions.length + 3];
        items[0] = classOrJar;
        items[1] = 0;
        items[2] = exclusions.length;
        System.arraycopy(exclusions, 0, items, 3, exclusions.length);
        return send("Y2", items);
    }

    public void close() throws IOException {
        socket.close();
        if (server != null)
            server.close();
        try {
            if (dictionary != null)
                dictionary.close();
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    /** A Java Gateway session: every kind of member, the class path and the classes of a jar. */
    void demo(String jar) throws Exception {
        send("YQ");
        connect(true);
        send("YZ", "java.util.ArrayList");
        send("Y1", 0, "java.lang.Integer", "toHexString", -1, 255);
        String point = ++orefs + "@java.awt.Point";
        send("Y3", 0, point, "java.awt.Point", 2, "int", 3, "int", 4);
        send("Y1", 0, point, "getx");
        send("Y1", 0, point, "setx", 7);
        send("Y1", 0, point, "translate", -1, 1, 1);
        send("Y1", 0, point, "toString", -1);
        String stdout = (String) send("Y1", 1, point, "java.lang.System", "getout").get(2);
        send("Y1", 0, stdout, "println", 1, "java.lang.String", "printed in the gateway");
        send("YP", 1, jar);
        List<Object> classes = send("YC", jar);
        if (classes.size() > 2)
            send("YZ", classes.get(2));
        send("Y4");
    }

    /** A JDBC Gateway session on the database at url: table, rows, LOBs, metadata, a failure. */
    void sqlDemo(String url) throws Exception {
        send("YQ");
        sql(1000, "test");
        Object con = sql(11, url, "sa", "");
        sql(54, con);
        Object st = sql(33, con, "CREATE TABLE Fruit (ID INT PRIMARY KEY, Name VARCHAR(20), Note CLOB, Pic BLOB)");
        sql(10, st);
        sql(25, st);
        st = sql(33, con, "INSERT INTO Fruit (ID, Name, Note, Pic) VALUES (?, ?, ?, ?)");
        Object values = SysListProxy.createSysList();
        for (Object item : new Object[] { "1", 4, "apple", 12 })
            SysListProxy.setObject(values, item);
        sql(37, st, 2, values);
        sql(69, st);
        sql(73, st, "sweet and round");
        sql(71, st, 3);
        sql(69, st);
        sql(72, st, new byte[] { 'P', 'N', 'G' });
        sql(70, st, 4);
        sql(74, st);
        sql(10, st);
        sql(4, st, 1, "2", 4);
        sql(3, st, 2, "pear");
        sql(4, st, 3, null, 2005);
        sql(4, st, 4, null, 2004);
        sql(10, st);
        sql(25, st);
        st = sql(33, con, "SELECT ID, Name, Note, Pic FROM Fruit ORDER BY ID");
        sql(19, st);
        sql(13, st);
        sql(23, st, 3);
        sql(44, st, 3);
        sql(7, st);
        sql(2, st, 2);
        Object lob = sql(67, st, 3);
        sql(68, st, lob, 1, 5);
        sql(64, st, lob);
        lob = sql(65, st, 4);
        sql(66, st, lob, 1, 10);
        sql(36, st);
        sql(26, st);
        sql(25, st);
        Object rs = sql(16, con, null, null, "FRUIT");
        sql(35, rs, 1);
        sql(26, rs);
        sql(33, con, "SELECT Color FROM Fruit");
        sql(6);
        sql(1);
        sql(28, con);
        send("Y4");
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || args[1].equals("sql") && args.length < 3 || args[1].equals("generate") && args.length < 4) {
            System.out.println("usage: GatewayClient port demo [jar] | port sql h2url"
                    + " | port generate class serverPort [namespace [user password]]");
            return;
        }
        try (GatewayClient c = new GatewayClient(Integer.parseInt(args[0]))) {
            if (args[1].equals("sql")) {
                c.sqlDemo(args[2]);
            } else if (args[1].equals("generate")) {
                c.relayTo(Integer.parseInt(args[3]), args.length > 4 ? args[4] : "USER",
                        args.length > 6 ? args[5] : "_SYSTEM", args.length > 6 ? args[6] : "sys");
                c.connect(false);
                c.generate(args[2]);
                c.send("Y4");
            } else {
                c.demo(args.length > 2 ? args[2]
                        : org.junit.Test.class.getProtectionDomain().getCodeSource().getLocation().getPath());
            }
        }
    }
}
