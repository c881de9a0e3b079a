/*
 * Uses the driver through DriverManager against one CacheServer shared by the class, in the
 * DRIVERTEST namespace. One test round-trips typed values through a prepared insert and a query,
 * including a NULL and a leap-day date, and then checks the max field size cut-off. The other two
 * check that a wrong password is refused, and that credentials given in the query string of an
 * earlier URL are not reused by a later connection that supplies its own.
 */
package com.selberix.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.CacheServer;

/**
 * The driver connected to the stand-in server: connect by URL, update and query, with and
 * without parameters.
 */
public class DriverTest {

    static CacheServer server;
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CacheServer(0, "_SYSTEM", "sys").start();
        url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/DRIVERTEST";
        Class.forName("com.selberix.jdbc.CacheDriver");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void insertsAndReadsRowsBack() throws Exception {
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            Statement s = c.createStatement();
            // A CREATE TABLE statement returns an update count of 0.
            assertEquals(0, s.executeUpdate("CREATE TABLE Person (ID INT PRIMARY KEY, Name VARCHAR(40), Salary NUMERIC(10,2), Born DATE, Score DOUBLE)"));
            PreparedStatement ps = c.prepareStatement("INSERT INTO Person (ID, Name, Salary, Born, Score) VALUES (?, ?, ?, ?, ?)");
            ps.setInt(1, 1);
            ps.setString(2, "Ann");
            // The scale of 1234.50 must survive the round trip, because BigDecimal.equals also
            // compares scale, so 1234.5 would fail.
            ps.setBigDecimal(3, new BigDecimal("1234.50"));
            // 29 February 1980 checks that a leap-day date comes back unchanged.
            ps.setDate(4, java.sql.Date.valueOf("1980-02-29"));
            ps.setDouble(5, -2.5);
            assertEquals(1, ps.executeUpdate());
            // The prepared statement is reused; parameters keep their last values until they are
            // set again, so all five are set for row 2.
            ps.setInt(1, 2);
            ps.setString(2, "Bob");
            // setNull with the column's type sends SQL NULL for Salary.
            ps.setNull(3, Types.NUMERIC);
            ps.setDate(4, java.sql.Date.valueOf("1999-12-31"));
            ps.setDouble(5, 7);
            assertEquals(1, ps.executeUpdate());

            ResultSet rs = s.executeQuery("SELECT ID, Name, Salary, Born, Score FROM Person WHERE ID > 0 ORDER BY ID");
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
            assertEquals("Ann", rs.getString("NAME"));
            assertEquals(new BigDecimal("1234.50"), rs.getBigDecimal(3));
            assertEquals(java.sql.Date.valueOf("1980-02-29"), rs.getDate(4));
            assertEquals(-2.5, rs.getDouble(5), 0);
            assertTrue(rs.next());
            assertEquals("Bob", rs.getString(2));
            // getBigDecimal gives null for SQL NULL, and wasNull confirms that the last value read
            // was NULL.
            assertNull(rs.getBigDecimal(3));
            assertTrue(rs.wasNull());
            // getObject on a DOUBLE column gives a Double, so the 7 stored earlier compares equal
            // to 7.0.
            assertEquals(7.0, rs.getObject(5));
            assertFalse(rs.next());
            // The table name is reported in upper case, as stored for an unquoted identifier.
            assertEquals("PERSON", rs.getMetaData().getTableName(2));
            // A max field size of 2 cuts character values to two characters, so Ann becomes An.
            // ID's text "1" is within the limit either way.
            s.setMaxFieldSize(2);
            rs = s.executeQuery("SELECT Name, ID FROM Person WHERE ID = 1");
            assertTrue(rs.next());
            assertEquals("An", rs.getString(1));
            assertEquals("1", rs.getString(2));
        }
    }

    @Test
    public void refusesAWrongPassword() throws Exception {
        try {
            // Expected to throw; reaching fail means the login was accepted.
            DriverManager.getConnection(url, "_SYSTEM", "wrong");
            fail("connected with a wrong password");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Access Denied"));
            assertEquals("08S01", e.getSQLState());
        }
    }

    @Test
    public void forgetsTheCredentialsOfAnEarlierURL() throws Exception {
        // Credentials are passed in the URL's query string; this connection succeeds and is closed
        // at once.
        DriverManager.getConnection(url + "?username=_SYSTEM&password=sys").close();
        try {
            // The same base URL with explicit wrong credentials must fail, not reuse those from
            // the earlier query string.
            DriverManager.getConnection(url, "_SYSTEM", "wrong");
            fail("connected with the credentials of an earlier URL");
        } catch (SQLException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("Access Denied"));
        }
    }
}
