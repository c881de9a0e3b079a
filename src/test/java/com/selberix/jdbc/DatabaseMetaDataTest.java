/*
 * Checks DatabaseMetaData against a new table with a primary key, a NOT NULL column, a
 * NUMERIC(10,2) column and a secondary index. The test starts its own CacheServer and stops it in
 * finally, so it shares no server with other classes. It covers fixed driver values, then
 * getTables, getColumns, getPrimaryKeys, getIndexInfo and getTypeInfo. The table-type filter
 * reuses the type the server reported, not a fixed name.
 */
package com.selberix.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;

import org.junit.Test;

import com.selberix.VersionInfo;

import standin.CacheServer;

/**
 * DatabaseMetaData through the driver: the catalog calls answered by the stand-in server, the
 * rest by the driver.
 */
public class DatabaseMetaDataTest {

    @Test
    public void describesATableWithKeyAndIndex() throws Exception {
        CacheServer server = new CacheServer(0, "_SYSTEM", "sys").start();
        String url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/METATEST";
        Class.forName("com.selberix.jdbc.CacheDriver");
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            Statement s = c.createStatement();
            s.executeUpdate("CREATE TABLE Item (ID INT PRIMARY KEY, Code VARCHAR(20) NOT NULL, Price NUMERIC(10,2))");
            s.executeUpdate("CREATE INDEX ItemCode ON Item (Code)");
            DatabaseMetaData md = c.getMetaData();
            assertEquals("Cache", md.getDatabaseProductName());
            // getURL must return exactly the URL string used to connect.
            assertEquals(url, md.getURL());
            assertEquals(VersionInfo.getClientVersion(), md.getDriverVersion());
            assertTrue(md.supportsResultSetConcurrency(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_UPDATABLE));

            // Table and column names are given in upper case, the way unquoted identifiers are
            // stored; the null arguments apply no filter.
            ResultSet rs = md.getTables(null, null, "ITEM", null);
            assertTrue(rs.next());
            assertEquals("ITEM", rs.getString("TABLE_NAME"));
            String type = rs.getString("TABLE_TYPE");
            assertFalse(rs.next());
            // A type list that contains the reported type still finds the table, while a list with
            // only VIEW finds nothing.
            assertTrue(md.getTables(null, null, "ITEM", new String[] {"VIEW", type}).next());
            assertFalse(md.getTables(null, null, "ITEM", new String[] {"VIEW"}).next());

            // % matches every column, and the rows come back in table order: ID, CODE, PRICE.
            rs = md.getColumns(null, null, "ITEM", "%");
            assertTrue(rs.next());
            assertEquals("ID", rs.getString("COLUMN_NAME"));
            assertTrue(rs.next());
            assertEquals("CODE", rs.getString("COLUMN_NAME"));
            // NOT NULL on Code is reported as columnNoNulls.
            assertEquals(DatabaseMetaData.columnNoNulls, rs.getInt("NULLABLE"));
            assertTrue(rs.next());
            assertEquals(Types.NUMERIC, rs.getInt("DATA_TYPE"));
            // The scale 2 of NUMERIC(10,2) comes back as DECIMAL_DIGITS.
            assertEquals(2, rs.getInt("DECIMAL_DIGITS"));
            assertFalse(rs.next());

            rs = md.getPrimaryKeys(null, null, "ITEM");
            assertTrue(rs.next());
            assertEquals("ID", rs.getString("COLUMN_NAME"));
            assertFalse(rs.next());

            // The first false asks for non-unique indexes as well as unique ones; the second asks
            // for accurate rather than approximate values.
            rs = md.getIndexInfo(null, null, "ITEM", false, false);
            boolean found = false;
            // Other indexes, such as the key's, may add rows, so the loop picks ITEMCODE by name;
            // found takes its value from the last ITEMCODE row.
            while (rs.next())
                if ("ITEMCODE".equals(rs.getString("INDEX_NAME")))
                    found = rs.getBoolean("NON_UNIQUE") && "CODE".equals(rs.getString("COLUMN_NAME"));
            assertTrue(found);

            rs = md.getTypeInfo();
            found = false;
            // |= keeps found true once any row maps the INTEGER type name to Types.INTEGER.
            while (rs.next())
                found |= "INTEGER".equals(rs.getString("TYPE_NAME")) && rs.getInt("DATA_TYPE") == Types.INTEGER;
            assertTrue(found);
        } finally {
            server.stop();
        }
    }
}
