package com.selberix;

import java.net.InetAddress;

/**
 * Facts about the client machine and process, sent to the server when a connection is made.
 */
public class MachineInfo {

  /**
   * The numeric address of a host name or address; the text given when it cannot be resolved.
   */
  public static String getIPAddress(String host) {
    try {
      // Resolving may involve a DNS lookup and can block. Any failure returns the input unchanged.
      return InetAddress.getByName(host).getHostAddress();
    } catch (Exception e) {
      return host;
    }
  }

  public static String getUserName() {
    // Empty string, not null, when the property is unset.
    return System.getProperty("user.name", "");
  }

  public static String getMachineName() {
    try {
      return InetAddress.getLocalHost().getHostName();
    } catch (Exception e) {
      // Falls back to a fixed name when the local host cannot be resolved.
      return "localhost";
    }
  }

  /**
   * The main class or jar the Java process was started with.
   */
  public static String getExeName() {
    String command = System.getProperty("sun.java.command");
    // Not every JVM sets this property; when it is absent or blank, the result is "java".
    if (command == null || command.trim().length() == 0)
      return "java";
    command = command.trim();
    // The property holds the main class or jar followed by the program arguments. Only the first
    // word is kept, e.g. "app.jar -v" gives "app.jar".
    int space = command.indexOf(' ');
    return (space < 0) ? command : command.substring(0, space);
  }

  public static String getOSInfo() {
    return System.getProperty("os.name", "") + " " + System.getProperty("os.version", "") + " " + System.getProperty("os.arch", "");
  }
}
