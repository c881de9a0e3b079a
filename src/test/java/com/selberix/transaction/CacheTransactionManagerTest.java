/*
 * Drives the thread-bound TransactionManager over one XA connection to a CacheServer and checks
 * the outcome through a second, ordinary connection. The XAResource of the work connection is
 * registered in ExecutionContext before any test runs. The tests insert through work and count
 * rows through other. Each test uses its own Item id, since the table and both connections are
 * shared by all tests.
 */
package com.selberix.transaction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.sql.XAConnection;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selberix.jdbc.CacheXADataSource;

import standin.CacheServer;

/** Transactions on the calling thread over the XA resource of a connection to the stand-in. */
public class CacheTransactionManagerTest {

    static CacheServer server;
    static Connection work;
    static Connection other;
    static TransactionManager tm = CacheTransactionManager.getTransactionManager();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CacheServer(0, "_SYSTEM", "sys").start();
        String url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/TXTEST";
        Class.forName("com.selberix.jdbc.CacheDriver");
        other = DriverManager.getConnection(url, "_SYSTEM", "sys");
        // Read committed, so committed() sees a row only after work's transaction has been
        // committed.
        other.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        other.createStatement().executeUpdate("CREATE TABLE Item (ID INT PRIMARY KEY)");
        CacheXADataSource ds = new CacheXADataSource();
        ds.setURL(url);
        ds.setUser("_SYSTEM");
        ds.setPassword("sys");
        XAConnection xac = ds.getXAConnection();
        work = xac.getConnection();
        ExecutionContext.getResources().add(xac.getXAResource());
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Counts the rows with the given id; ID is the primary key, so the result is 0 or 1.
     */
    private static int committed(int id) throws Exception {
        ResultSet rs = other.createStatement().executeQuery("SELECT COUNT(*) FROM Item WHERE ID = " + id);
        rs.next();
        return rs.getInt(1);
    }

    @Test
    public void commitsAfterSuspendAndResume() throws Exception {
        tm.begin();
        work.createStatement().executeUpdate("INSERT INTO Item VALUES (1)");
        // After suspend the thread has no transaction, and the insert stays uncommitted until the
        // resumed transaction commits.
        Transaction t = tm.suspend();
        assertNull(tm.getTransaction());
        assertEquals(0, committed(1));
        tm.resume(t);
        tm.commit();
        assertEquals(1, committed(1));
        assertNull(tm.getTransaction());
        assertEquals(Status.STATUS_NO_TRANSACTION, tm.getStatus());
    }

    @Test
    public void rollsBackOnlyAfterSetRollbackOnly() throws Exception {
        tm.begin();
        work.createStatement().executeUpdate("INSERT INTO Item VALUES (2)");
        try {
            // A rollback of a transaction not marked rollback-only is expected to fail with
            // SystemException, leaving it active.
            tm.rollback();
            fail("rollback of an active transaction");
        } catch (SystemException expected) {
        }
        tm.setRollbackOnly();
        try {
            tm.commit();
            fail("commit of a transaction marked for rollback");
        } catch (SystemException expected) {
        }
        // Only once the transaction is marked rollback-only does rollback succeed, so id 2 is
        // never committed.
        tm.rollback();
        assertNull(tm.getTransaction());
        assertEquals(0, committed(2));
    }
}
