package com.selberix.jdbc;

import java.io.InputStreamReader;

/**
 * Per-connection settings for the server protocol and character encoding; clone makes a shallow
 * copy.
 */
public final class ConnectionInfo implements Cloneable {

    int protocolVersion = 45;
    String serverLocale = "ISO8859_1";
    boolean isUnicodeServer = false;
    boolean useIEEEDouble = true;
    private static String defaultEncoding;
    int sqlEmptyString = 0;

    static {
        try {
            // System.in's reader encoding gives the default charset; Cp1252 is mapped to
            // ISO8859_1. Any failure still leaves ISO8859_1 as the default.
            defaultEncoding = new InputStreamReader(System.in).getEncoding();
            if (defaultEncoding.equals("Cp1252"))
                defaultEncoding = "ISO8859_1"; // ANSI encoding
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            if (defaultEncoding == null) {
               defaultEncoding = "ISO8859_1"; // fallback in case of some exception
            }
        }
    }


    /**
     * constructor for a Unicode server
     */
    public ConnectionInfo() {
        this.isUnicodeServer = true;
    }

    /**
     * constructor for connection info
     * @param useIEEEDouble
     * @param isUnicodeServer
     * @param serverLocale
     */
    public ConnectionInfo(boolean useIEEEDouble, boolean isUnicodeServer, String serverLocale) {
        this.isUnicodeServer = isUnicodeServer;
        this.useIEEEDouble = useIEEEDouble;
        setupLocale(serverLocale);
    }

    /**
     * Constructor for connection info
     * @param protocolVersion - Cache protocol version
     * @param serverLocale - locale of Cache server with default encoding
     * @param isUnicodeServer - is Cache server work with Ustrings
     */
    public ConnectionInfo(int protocolVersion, String serverLocale, boolean isUnicodeServer) {
        // A protocol version of 0 or less keeps the default 45.
        if (protocolVersion > 0) {
            this.protocolVersion = protocolVersion; // if it's positive it defines protocol used
        }
        // Protocol versions below 41 turn off IEEE doubles, and so does a non-positive value.
        if (protocolVersion < 41) {
            this.useIEEEDouble = false;
        } 
        this.isUnicodeServer = isUnicodeServer;
        setupLocale(serverLocale);
    }

    /**
     * define locale from server default encoding in case of non Unicode Server, or in case
     * of Unicode server make default encoding ISO8859_1
     * @param serverLocale - server default encoding
     */
    private final void setupLocale(String serverLocale) {
        // A Unicode server always uses ISO8859_1; any other server uses the given locale, or the
        // default encoding when it is null.
        if (!this.isUnicodeServer) {
                this.serverLocale = serverLocale != null ? serverLocale : defaultEncoding ; // default System encoding with all consequences
        } else {
            this.serverLocale = "ISO8859_1";
        }
    }

    public boolean isIEEEDoubleSupported() {
        return useIEEEDouble;
    }


    public Object clone() {
            try {
            return super.clone(); // shallow copy
            } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e); // cannot happen, class is Cloneable
            }
        }
}
