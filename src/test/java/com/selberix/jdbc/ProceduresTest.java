/*
 * Covers statement and prepared batches and callable statements over one connection opened for the
 * whole class. startServer fills Item with three rows (a 1, b 2, c 3) and creates an empty Batch
 * table. It then registers the public static methods twice, items and two as H2 aliases, which the
 * server runs. When such a method declares a Connection as its first parameter, H2 supplies it and
 * the caller passes only the other arguments. Only the batch test writes, and only to Batch, while
 * the procedure tests read Item, so test order does not matter.
 */
package com.selberix.jdbc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.BatchUpdateException;
import java.sql.CallableStatement;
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
 * Batches and stored procedures against the stand-in server, whose procedures are H2 aliases of
 * the static methods below.
 */
public class ProceduresTest {

    static CacheServer server;
    /**
     * Shared by every test; stopServer closes it before it stops the server.
     */
    static Connection c;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CacheServer(0, "_SYSTEM", "sys").start();
        Class.forName("com.selberix.jdbc.CacheDriver");
        c = DriverManager.getConnection("jdbc:Cache://127.0.0.1:" + server.getPort() + "/PROCEDURESTEST", "_SYSTEM", "sys");
        Statement s = c.createStatement();
        s.executeUpdate("CREATE TABLE Item (Name VARCHAR(20) PRIMARY KEY, N INT)");
        s.executeUpdate("INSERT INTO Item VALUES ('a', 1), ('b', 2), ('c', 3)");
        s.executeUpdate("CREATE TABLE Batch (Name VARCHAR(20) PRIMARY KEY, N INT)");
        // Each alias names its method by fully qualified class and method name, so renaming or
        // moving a method breaks its procedure.
        s.executeUpdate("CREATE ALIAS Twice FOR \"com.selberix.jdbc.ProceduresTest.twice\"");
        s.executeUpdate("CREATE ALIAS Items FOR \"com.selberix.jdbc.ProceduresTest.items\"");
        s.executeUpdate("CREATE ALIAS Two FOR \"com.selberix.jdbc.ProceduresTest.two\"");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        c.close();
        server.stop();
    }

    /**
     * Gives the return value for the {? = call Twice(?)} escape: 21 gives 42.
     */
    public static int twice(int x) {
        return 2 * x;
    }

    /**
     * With min 2 the result set holds rows b and c, ordered by N; db is supplied by H2, not by the
     * caller.
     */
    public static ResultSet items(Connection db, int min) throws SQLException {
        PreparedStatement ps = db.prepareStatement("SELECT Name, N FROM Item WHERE N >= ? ORDER BY N");
        ps.setInt(1, min);
        return ps.executeQuery();
    }

    /**
     * Returns two result sets: the names whose N is at most max, then the total row count. With
     * max 2 that is a and b, then 3.
     */
    public static ResultSet[] two(Connection db, int max) throws SQLException {
        PreparedStatement names = db.prepareStatement("SELECT Name FROM Item WHERE N <= ? ORDER BY N");
        names.setInt(1, max);
        return new ResultSet[] {names.executeQuery(), db.createStatement().executeQuery("SELECT COUNT(*) FROM Item")};
    }

    @Test
    public void runsStatementAndPreparedBatches() throws Exception {
        Statement s = c.createStatement();
        s.addBatch("INSERT INTO Batch VALUES ('a', 1)");
        s.addBatch("INSERT INTO Batch VALUES ('b', 2)");
        s.addBatch("UPDATE Batch SET N = N + 10 WHERE N > 0");
        // One count for each insert and two for the update, which adds 10 to both rows, so a holds
        // 11 and b holds 12.
        assertArrayEquals(new int[] {1, 1, 2}, s.executeBatch());
        PreparedStatement ps = c.prepareStatement("INSERT INTO Batch VALUES (?, ?)");
        ps.setString(1, "c");
        ps.setInt(2, 3);
        ps.addBatch();
        // Clearing is allowed here because addBatch has already recorded the first parameter set.
        ps.clearParameters();
        ps.setString(1, "d");
        ps.setInt(2, 4);
        ps.addBatch();
        assertArrayEquals(new int[] {1, 1}, ps.executeBatch());
        // 'a' already exists, so the second insert breaks the primary key. The update counts show
        // that only e went in before the failure, and the count below shows that f was not
        // inserted.
        s.addBatch("INSERT INTO Batch VALUES ('e', 5)");
        s.addBatch("INSERT INTO Batch VALUES ('a', 6)");
        s.addBatch("INSERT INTO Batch VALUES ('f', 7)");
        try {
            s.executeBatch();
            fail();
        } catch (BatchUpdateException e) {
            assertArrayEquals(new int[] {1}, e.getUpdateCounts());
        }
        // Five rows a to e. The sum, 11 + 12 + 3 + 4 + 5 = 35, also shows that a and b kept the
        // +10 from the first batch.
        ResultSet rs = s.executeQuery("SELECT COUNT(*), SUM(N) FROM Batch");
        assertTrue(rs.next());
        assertEquals(5, rs.getInt(1));
        assertEquals(11 + 12 + 3 + 4 + 5, rs.getInt(2));
    }

    @Test
    public void callsProceduresWithReturnValueAndResultSet() throws Exception {
        // In the JDBC call escape, parameter 1 is the return value, so the input is parameter 2.
        CallableStatement cs = c.prepareCall("{? = call Twice(?)}");
        cs.registerOutParameter(1, Types.INTEGER);
        cs.setInt(2, 21);
        // execute returns false because the call gives no result set, only the out value.
        assertFalse(cs.execute());
        assertEquals(42, cs.getInt(1));
        // Running the call again with a new input updates the out value: 5 gives 10.
        cs.setInt(2, 5);
        cs.executeUpdate();
        assertEquals(10, cs.getInt(1));
        cs = c.prepareCall("{call Items(?)}");
        cs.setInt(1, 2);
        ResultSet rs = cs.executeQuery();
        assertTrue(rs.next());
        assertEquals("b", rs.getString(1));
        assertTrue(rs.next());
        assertEquals(3, rs.getInt("N"));
        assertFalse(rs.next());
    }

    @Test
    public void readsMultipleResultSets() throws Exception {
        CallableStatement cs = c.prepareCall("{call Two(?)}");
        cs.setInt(1, 2);
        // true means that the first result is a result set.
        assertTrue(cs.execute());
        ResultSet rs = cs.getResultSet();
        assertTrue(rs.next());
        assertEquals("a", rs.getString(1));
        assertTrue(rs.next());
        assertEquals("b", rs.getString(1));
        assertFalse(rs.next());
        assertTrue(cs.getMoreResults());
        rs = cs.getResultSet();
        assertTrue(rs.next());
        assertEquals(3, rs.getInt(1));
        // getMoreResults returns false when no result set follows, and an update count of -1 means
        // there are no results left at all.
        assertFalse(cs.getMoreResults());
        assertEquals(-1, cs.getUpdateCount());
    }
}
