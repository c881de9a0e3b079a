/*
 * Exposes the client's fixed version, build, JDBC level, jar name and build timestamp as
 * compile-time constants through static getters, with no other state.
 */
package com.selberix;

public class VersionInfo {

	/**
	 * The dotted string is its own literal listing major, minor, patch and build in that order, so
	 * it must be edited together with the four int constants below, since nothing derives one from
	 * the other.
	 */
	private static final String	CLIENT_VERSION	= "2010.2.2.600";
	private static final int	MAJOR_VERSION	= 2010;
	private static final int	MINOR_VERSION	= 2;
	private static final int	BUILD_NUMBER	= 600;
private static final int	PATCH_NUMBER	= 2;

	private static final String JAR_FILE_NAME = "CacheDB" + ".jar";
	private static final String JDBC_VERSION = "3.0";
	private static final String COMPILED_AT = "Wed 12/08/2010 16:17:36.68";

    public static final String getJDBCVersion(){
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

	public static final String compiledAt() {
		return COMPILED_AT;
	}
}
