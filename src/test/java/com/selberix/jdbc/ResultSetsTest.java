/*
 * Checks cursor moves on a scroll-insensitive result set, and row changes through an updatable
 * forward-only result set, over one connection shared by the class. Each test creates its own
 * table in the RESULTSETSTEST namespace, Num or Item, so neither depends on the other's data or on
 * test order.
 */
package com.selberix.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.CacheServer;

/**
 * Scrollable and updatable result sets against the stand-in server.
 */
public class ResultSetsTest {

    static CacheServer server;
    static Connection c;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CacheServer(0, "_SYSTEM", "sys").start();
        Class.forName("com.selberix.jdbc.CacheDriver");
        c = DriverManager.getConnection("jdbc:Cache://127.0.0.1:" + server.getPort() + "/RESULTSETSTEST", "_SYSTEM", "sys");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        c.close();
        server.stop();
    }

    @Test
    public void scrollsInsensitiveResultSet() throws Exception {
        Statement s = c.createStatement();
        s.executeUpdate("CREATE TABLE Num (N INT)");
        PreparedStatement ps = c.prepareStatement("INSERT INTO Num VALUES (?)");
        for (int i = 1; i <= 25; i++) {
            ps.setInt(1, i);
            ps.executeUpdate();
        }
        // The values 1 to 25 in order, so each row number equals its value and every move can be
        // checked by the value read.
        ResultSet rs = c.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY).executeQuery("SELECT N FROM Num ORDER BY N");
        assertTrue(rs.absolute(15));
        assertEquals(15, rs.getInt(1));
        // From row 15, previous lands on 14 and next goes back to 15.
        assertTrue(rs.previous());
        assertEquals(14, rs.getInt(1));
        assertTrue(rs.next());
        assertEquals(15, rs.getInt(1));
        assertTrue(rs.last());
        assertEquals(25, rs.getInt(1));
        assertEquals(25, rs.getRow());
        // A negative position counts from the end: -1 is row 25, so -3 is row 23.
        assertTrue(rs.absolute(-3));
        assertEquals(23, rs.getInt(1));
        assertTrue(rs.first());
        assertEquals(1, rs.getInt(1));
        // Beyond the last row, absolute returns false and leaves the cursor after the last row.
        assertFalse(rs.absolute(26));
        assertTrue(rs.isAfterLast());
    }

    @Test
    public void updatesInsertsAndDeletesRows() throws Exception {
        Statement s = c.createStatement();
        s.executeUpdate("CREATE TABLE Item (Name VARCHAR(20), N INT)");
        s.executeUpdate("INSERT INTO Item VALUES ('a', 1), ('b', 2), ('c', 3)");
        // Item has no primary key here, yet the update, insert and delete below must still act on
        // the right rows.
        ResultSet rs = c.createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE).executeQuery("SELECT Name, N FROM Item ORDER BY N");
        assertEquals(2, rs.getMetaData().getColumnCount());
        assertTrue(rs.next());
        assertEquals("a", rs.getString(1));
        rs.updateString("Name", "A");
        // After updateRow the current row reads A, and N keeps its value 1.
        rs.updateRow();
        assertEquals("A", rs.getString(1));
        assertEquals(1, rs.getInt(2));
        // The insert row is a separate buffer; moveToCurrentRow returns to row a, so the next call
        // moves on to b.
        rs.moveToInsertRow();
        rs.updateString(1, "d");
        rs.updateInt(2, 4);
        rs.insertRow();
        rs.moveToCurrentRow();
        assertTrue(rs.next());
        assertEquals("b", rs.getString("Name"));
        // After b is deleted, next reaches c and then stops, because the inserted d is not among
        // this cursor's rows.
        rs.deleteRow();
        assertTrue(rs.next());
        assertEquals("c", rs.getString(1));
        assertFalse(rs.next());
        rs = s.executeQuery("SELECT Name FROM Item ORDER BY N");
        StringBuilder names = new StringBuilder();
        while (rs.next())
            names.append(rs.getString(1));
        // A from the update, c unchanged and d from the insert, ordered by N as 1, 3, 4; b is
        // gone.
        assertEquals("Acd", names.toString());
    }
}
