package com.selberix.cache.util;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Tells which database product a JDBC connection leads to.
 */
public class ConnectionAnalyzer {

    /** Oracle, which gives binary values as Blobs */
    public static final int ORACLE = 3;

    private ConnectionAnalyzer() {
    }

    /**
     * The product type from the product name of the connection: ORACLE, or 0 for the others.
     */
    public static int getProductType(Connection conn) throws SQLException {
        String name = conn.getMetaData().getDatabaseProductName();
        // Case-insensitive prefix match, so any product name starting with "Oracle" counts; a null
        // name gives 0.
        return name != null && name.toLowerCase().startsWith("oracle") ? ORACLE : 0;
    }
}
