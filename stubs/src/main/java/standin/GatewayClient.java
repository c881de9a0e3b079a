/*
 * Stand-in for the database server's side of the gateway protocol. It is not the real server: it
 * connects to a running JavaGateway or JDBCGateway on the loopback address, sends the server's Y
 * messages with the project's own OutStream, InStream and SysListProxy, prints each reply, and
 * answers the requests the gateway sends back while it works (Y9 new object, YT timestamp).
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.selberix.jdbc.InStream;
import com.selberix.jdbc.OutStream;
import com.selberix.jdbc.SysListProxy;

/**
 * A gateway session.
 * <p>
 * {@code java standin.GatewayClient port demo [jar]}: a Java Gateway session (objects, methods,
 * fields, class path, classes of a jar, the JUnit jar by default).
 * {@code java standin.GatewayClient port sql h2url}: a JDBC Gateway session on that database.
 */
public class GatewayClient implements Closeable {

    private final Socket socket;
    private final OutStream out;
    private final InStream in;
    private int orefs = 0;
    /** where replies are printed: the console of the start, not what a gateway in this JVM captures */
    private final PrintStream console = System.out;
    /** Server class name to the timestamp of its proxy class, answered to YT; none by default. */
    public final Map<String, String> timestamps = new HashMap<>();

    public GatewayClient(int port) throws IOException {
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        out = new OutStream(socket.getOutputStream(), null);
        in = new InStream(socket.getInputStream(), null);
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
            List<Object> reply = new ArrayList<>();
            reply.add("Y" + (char) ('0' + in.readHeader()));
            while (!SysListProxy.atEnd(in.wire))
                reply.add(SysListProxy.getObject(in.wire));
            if (reply.get(0).equals("Y9")) {        // objects the gateway returns get server orefs
                SysListProxy.writeHeader(out.wire, new byte[] { 'Y', '9' });
                for (int i = 0; i < (Integer) reply.get(1); i++)
                    SysListProxy.setString(out.wire, ++orefs + "@" + reply.get(2));
            } else if (reply.get(0).equals("YT")) { // the server's timestamp of a proxy class
                SysListProxy.writeHeader(out.wire, new byte[] { 'Y', 'T' });
                SysListProxy.setString(out.wire, timestamps.get(reply.get(1)));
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
        return send("Y0", 45, 1, "UTF8", "1", "USER", 0, !captureOutput, false, 30);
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
        if (args.length < 2 || args[1].equals("sql") && args.length < 3) {
            System.out.println("usage: GatewayClient port demo [jar] | port sql h2url");
            return;
        }
        try (GatewayClient c = new GatewayClient(Integer.parseInt(args[0]))) {
            if (args[1].equals("sql"))
                c.sqlDemo(args[2]);
            else
                c.demo(args.length > 2 ? args[2]
                        : org.junit.Test.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        }
    }
}
