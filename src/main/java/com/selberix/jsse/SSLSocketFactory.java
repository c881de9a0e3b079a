/*
 * Builds one TLS socket factory and hands out client sockets that check the server's host name.
 * The factory is either the platform default or one built from key and trust stores named in a
 * properties file. The constructor loads each optional store through load and sets up managers
 * only for the stores it finds.
 */
package com.selberix.jsse;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes the SSL sockets of connection security level 10. The SSL configuration name is the path
 * of a properties file giving keyStore, keyStorePassword, keyStoreType, trustStore,
 * trustStorePassword and trustStoreType; the key recovery password unlocks the private key of
 * the key store. Without a configuration the JSSE defaults (the javax.net.ssl system properties)
 * apply.
 */
public class SSLSocketFactory {

  private final javax.net.ssl.SSLSocketFactory factory;

  public SSLSocketFactory(String sslConfigurationName, String keyRecoveryPassword) throws IOException {
    if (sslConfigurationName == null || sslConfigurationName.length() == 0) {
      factory = (javax.net.ssl.SSLSocketFactory) javax.net.ssl.SSLSocketFactory.getDefault();
      return;
    }
    Properties config = new Properties();
    try (InputStream in = new FileInputStream(sslConfigurationName)) {
      config.load(in);
    }
    try {
      KeyManagerFactory kmf = null;
      KeyStore keys = load(config, "keyStore");
      if (keys != null) {
        kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // A given key recovery password replaces keyStorePassword for the private key, while load
        // opened the store itself with keyStorePassword.
        String password = (keyRecoveryPassword != null) ? keyRecoveryPassword : config.getProperty("keyStorePassword", "");
        kmf.init(keys, password.toCharArray());
      }
      TrustManagerFactory tmf = null;
      KeyStore trust = load(config, "trustStore");
      if (trust != null) {
        tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
      }
      SSLContext context = SSLContext.getInstance("TLS");
      // A null manager array leaves that side to the context's defaults, so a file naming only a
      // trust store still works.
      context.init(kmf == null ? null : kmf.getKeyManagers(), tmf == null ? null : tmf.getTrustManagers(), null);
      factory = context.getSocketFactory();
    } catch (IOException e) {
      // IOExceptions pass through unchanged; other security errors become an IOException naming
      // the configuration.
      throw e;
    } catch (Exception e) {
      throw new IOException("SSL configuration " + sslConfigurationName + ": " + e.getMessage());
    }
  }

  private static KeyStore load(Properties config, String name) throws Exception {
    String file = config.getProperty(name);
    if (file == null)
      return null;
    // The type and password keys are the name plus Type or Password, e.g. trustStoreType; they
    // default to the JVM's store type and an empty password.
    KeyStore store = KeyStore.getInstance(config.getProperty(name + "Type", KeyStore.getDefaultType()));
    try (InputStream in = new FileInputStream(file)) {
      store.load(in, config.getProperty(name + "Password", "").toCharArray());
    }
    return store;
  }

  public Socket createSocket(String host, int port) throws IOException {
    SSLSocket socket = (SSLSocket) factory.createSocket(host, port);
    SSLParameters params = socket.getSSLParameters();
    // Makes the handshake also check the server certificate against host.
    params.setEndpointIdentificationAlgorithm("HTTPS");
    socket.setSSLParameters(params);
    return socket;
  }
}
