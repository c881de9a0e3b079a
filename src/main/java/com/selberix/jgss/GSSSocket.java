/*
 * Wraps a client TCP connection whose constructor completes a GSS-API security context handshake
 * before the object can be used. After that, the stream getters either hand back the plain socket
 * streams or return cached wrappers that share the established context. Bytes written to the
 * output wrapper are held until flush or close and then sent as a single protected token. The
 * input wrapper unwraps one token at a time and serves reads from it. If the handshake fails, the
 * socket is closed and IOException is thrown.
 */
package com.selberix.jgss;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A socket authenticated with Kerberos through GSS-API. Security level 1 authenticates only;
 * level 2 also protects each message's integrity and level 3 encrypts it. Tokens and messages
 * travel as a 4-byte length and the bytes. The client's credentials come from the Kerberos login
 * of the process (its ticket cache); user and password name that login.
 */
public class GSSSocket extends Socket {

  private static final String KERBEROS_V5 = "1.2.840.113554.1.2.2";

  private final GSSContext context;
  private final int securityLevel;
  private InputStream in;
  private OutputStream out;

  public GSSSocket(String host, int port, String servicePrincipal, int securityLevel, String user, String password) throws IOException {
    super(host, port);
    this.securityLevel = securityLevel;
    try {
      GSSManager manager = GSSManager.getInstance();
      Oid kerberos = new Oid(KERBEROS_V5);
      GSSName server = manager.createName(servicePrincipal, null);
      context = manager.createContext(server, kerberos, null, GSSContext.DEFAULT_LIFETIME);
      // With mutual authentication requested, the context counts as established only after the
      // server's own token has been processed.
      context.requestMutualAuth(true);
      context.requestConf(securityLevel == 3);
      context.requestInteg(securityLevel >= 2);

      DataInputStream din = new DataInputStream(super.getInputStream());
      DataOutputStream dout = new DataOutputStream(super.getOutputStream());
      byte[] token = new byte[0];
      // Starts from an empty input token. initSecContext returns null when it has nothing to send,
      // and a reply is read only while the context is still not established, so the loop ends
      // without waiting for one more frame.
      while (!context.isEstablished()) {
        token = context.initSecContext(token, 0, token.length);
        if (token != null) {
          dout.writeInt(token.length);
          dout.write(token);
          dout.flush();
        }
        if (!context.isEstablished()) {
          token = new byte[din.readInt()];
          din.readFully(token);
        }
      }
    } catch (GSSException e) {
      close();
      throw new IOException("Kerberos authentication failed for " + user + ": " + e.getMessage());
    }
  }

  /**
   * Below level 2 the plain stream is returned on each call. Otherwise one wrapper is created and
   * reused, so every caller shares its buffered frame.
   */
  public InputStream getInputStream() throws IOException {
    if (securityLevel < 2)
      return super.getInputStream();
    if (in == null)
      in = new UnwrappingInputStream(new DataInputStream(super.getInputStream()));
    return in;
  }

  public OutputStream getOutputStream() throws IOException {
    if (securityLevel < 2)
      return super.getOutputStream();
    if (out == null)
      out = new WrappingOutputStream(new DataOutputStream(super.getOutputStream()));
    return out;
  }

  /**
   * Pending bytes are flushed as a final wrapped message first. The finally clause closes the
   * socket even when that flush throws.
   */
  public void close() throws IOException {
    try {
      if (out != null)
        out.flush();
    } finally {
      super.close();
    }
  }

  /** collects what is written and sends it as one protected message on flush or close */
  private final class WrappingOutputStream extends OutputStream {
    private final DataOutputStream socketOut;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    WrappingOutputStream(DataOutputStream socketOut) {
      this.socketOut = socketOut;
    }

    public void write(int b) {
      pending.write(b);
    }

    public void write(byte[] b, int off, int len) {
      pending.write(b, off, len);
    }

    /**
     * An empty buffer sends nothing, so no zero-length token is ever written. The buffer is reset
     * before wrapping, so the same bytes are never sent twice.
     */
    public void flush() throws IOException {
      if (pending.size() == 0)
        return;
      byte[] data = pending.toByteArray();
      pending.reset();
      try {
        // QOP 0 asks for the default protection, and privacy is requested only at level 3.
        byte[] token = context.wrap(data, 0, data.length, new MessageProp(0, securityLevel == 3));
        socketOut.writeInt(token.length);
        socketOut.write(token);
        socketOut.flush();
      } catch (GSSException e) {
        throw new IOException(e.getMessage());
      }
    }

    public void close() throws IOException {
      flush();
      socketOut.close();
    }
  }

  /** reads protected messages and hands out their contents */
  private final class UnwrappingInputStream extends InputStream {
    private final DataInputStream socketIn;
    private ByteArrayInputStream current = new ByteArrayInputStream(new byte[0]);

    UnwrappingInputStream(DataInputStream socketIn) {
      this.socketIn = socketIn;
    }

    /**
     * Loops while the current frame is used up. A token that unwraps to zero bytes causes another
     * read. End of stream exactly at a length prefix returns false, but end of stream inside a
     * token throws from readFully.
     */
    private boolean fill() throws IOException {
      while (current.available() == 0) {
        int len;
        try {
          len = socketIn.readInt();
        } catch (java.io.EOFException e) {
          return false;
        }
        byte[] token = new byte[len];
        socketIn.readFully(token);
        try {
          current = new ByteArrayInputStream(context.unwrap(token, 0, len, new MessageProp(0, securityLevel == 3)));
        } catch (GSSException e) {
          throw new IOException(e.getMessage());
        }
      }
      return true;
    }

    public int read() throws IOException {
      return fill() ? current.read() : -1;
    }

    /**
     * Returns at most what is left of the current frame, so a read can be short even when more
     * frames follow.
     */
    public int read(byte[] b, int off, int len) throws IOException {
      return fill() ? current.read(b, off, len) : -1;
    }
  }
}
