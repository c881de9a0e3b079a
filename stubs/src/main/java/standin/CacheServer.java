/*
 * Stand-in for the database server. It is not the real server: it speaks the server's side of
 * the driver's wire protocol on the loopback address and keeps every namespace in an H2
 * in-memory database (jdbc:h2:mem:<NAMESPACE>), so the project's client code can run against it.
 */
package standin;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Listens for connections, one thread (a {@link Session}) each.
 * <p>
 * {@code java standin.CacheServer [port [user password]] [-ssl keystore storepassword]}: port 1972,
 * user _SYSTEM and password sys by default; with -ssl it listens with SSL, using the key of the
 * given key store.
 */
public class CacheServer implements Runnable {

    public static final String VERSION = "Cache Objects Version 2008.2.1.902 (stand-in server, protocol 45)";

    private final ServerSocket listener;
    private final byte[] user;
    private final byte[] password;
    private final Set<String> namespaces = new TreeSet<>(Arrays.asList("%SYS", "SAMPLES", "USER"));
    private int jobs = 0;

    public CacheServer(int port, String user, String password) throws IOException {
        this(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), user, password);
    }

    CacheServer(ServerSocket listener, String user, String password) {
        this.listener = listener;
        this.user = encode(user);
        this.password = encode(password);
    }

    /** a server listening with SSL, its key taken from a key store */
    public static CacheServer withSSL(int port, String user, String password, String keyStore, String storePassword) throws IOException {
        try (FileInputStream in = new FileInputStream(keyStore)) {
            KeyStore keys = KeyStore.getInstance(KeyStore.getDefaultType());
            keys.load(in, storePassword.toCharArray());
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, storePassword.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(kmf.getKeyManagers(), null, null);
            ServerSocket s = context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress());
            return new CacheServer(s, user, password);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        int port = 1972;
        String user = "_SYSTEM";
        String password = "sys";
        String keyStore = null;
        String storePassword = null;
        int n = args.length;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-ssl") && i + 2 < args.length) {
                keyStore = args[i + 1];
                storePassword = args[i + 2];
                n = i;
                break;
            }
        }
        if (n > 0)
            port = Integer.parseInt(args[0]);
        if (n > 2) {
            user = args[1];
            password = args[2];
        }
        CacheServer server = (keyStore != null) ? withSSL(port, user, password, keyStore, storePassword) : new CacheServer(port, user, password);
        System.out.println(VERSION + " listening on " + server.getAddress() + ":" + server.getPort() + (keyStore != null ? " (SSL)" : ""));
        server.run();
    }

    /** serves in a background thread; returns this server */
    public CacheServer start() {
        Thread t = new Thread(this, "CacheServer " + getPort());
        t.setDaemon(true);
        t.start();
        return this;
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public String getAddress() {
        return listener.getInetAddress().getHostAddress();
    }

    public void stop() throws IOException {
        listener.close();
    }

    public void run() {
        while (!listener.isClosed()) {
            try {
                Socket socket = listener.accept();
                Thread t = new Thread(new Session(this, socket, nextJob()), "Session " + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!listener.isClosed())
                    e.printStackTrace();
            }
        }
    }

    synchronized int nextJob() {
        return ++jobs;
    }

    boolean checkLogin(byte[] encodedUser, byte[] encodedPassword) {
        return Arrays.equals(user, encodedUser) && Arrays.equals(password, encodedPassword);
    }

    synchronized void addNamespace(String namespace) {
        namespaces.add(namespace);
    }

    synchronized String[] getNamespaces() {
        return namespaces.toArray(new String[0]);
    }

    /**
     * The client's encoding of a user name or password: byte i of the text goes to place
     * len-1-i, XORed with 0xA7, plus its place, rotated left by 5 bits. null for no text.
     */
    static byte[] encode(String text) {
        if (text == null || text.length() == 0)
            return null;
        byte[] in = text.getBytes();
        int len = text.length();
        byte[] out = new byte[len];
        for (int i = 0; i < len; i++) {
            int place = len - 1 - i;
            int v = (((in[i] ^ 0xA7) & 0xff) + place) & 0xff;
            out[place] = (byte) ((v << 5) | (v >> 3));
        }
        return out;
    }

    /** the H2 database of a namespace */
    static String databaseURL(String namespace) {
        return "jdbc:h2:mem:" + namespace.replace('%', '_') + ";DB_CLOSE_DELAY=-1;CASE_INSENSITIVE_IDENTIFIERS=TRUE";
    }
}
