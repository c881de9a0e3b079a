/*
 * Exposes fixed build metadata for the client library through static getters, each returning one
 * private constant, so no instance, shared state or call order is involved.
 */
package com.selberix;

public class VersionInfo {

  /**
   * This string is not built from the numeric constants below, so each must be edited by hand to
   * keep them consistent.
   */
  private static final String CLIENT_VERSION = "2008.2.1.902";
  private static final int MAJOR_VERSION = 2008;
  private static final int MINOR_VERSION = 2;
  private static final int BUILD_NUMBER = 902;
  private static final int PATCH_NUMBER = 1;
  private static final String JAR_FILE_NAME = "CacheDB.jar";
  private static final String JDBC_VERSION = "3.0";
  private static final String COMPILED_AT = "Thu 01/22/2009  8:40:41.40";

  public static final String getJDBCVersion() {
    return JDBC_VERSION;
  }

  public static final int getMinorVersion() {
    return MINOR_VERSION;
  }

  public static final int getMajorVersion() {
    return MAJOR_VERSION;
  }

  public static final int getBuildNumber() {
    return BUILD_NUMBER;
  }

  public static final int getPatchNumber() {
    return PATCH_NUMBER;
  }

  public static final String getClientVersion() {
    return CLIENT_VERSION;
  }

  public static final String getJarFileName() {
    return JAR_FILE_NAME;
  }

  /**
   * Returns fixed text held in a constant, not the time this class was loaded or run.
   */
  public static final String compiledAt() {
    return COMPILED_AT;
  }
}
