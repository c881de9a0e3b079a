/*
 * Tests the object database layer over JDBC against a local CacheServer. It covers how databases
 * are opened and shared, the object lifecycle in each cache mode, method calls with plain and
 * by-reference arguments, query opening, nested transactions, serial objects read as struct
 * values, console output, status errors and server references. startServer builds the OBJECTS
 * schema once, with the single row Ann (ID 1, age 40), and registers an alias for homeOf. The get
 * and set helpers reach properties through class metadata. Each test opens and closes its own
 * database, and rows one test saves may be seen by another.
 */
package com.selberix.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.jbind.JBindDatabase;
import com.selberix.cache.jbind.ReadOnlyDatabase;
import com.selberix.classes.ObjectHandle;
import com.selberix.jdbc.SysList;

import Shop.Address;
import Shop.Customer;
import standin.CacheServer;

/**
 * The full object database against the stand-in server: class Shop.Customer is table
 * "Shop"."Customer", its objects the rows; its property Home is of serial class Shop.Address, the
 * ROW domain "Shop"."Address".
 */
public class ObjectDatabaseTest {

    static CacheServer server;
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CacheServer(0, "_SYSTEM", "sys").start();
        Class.forName("com.selberix.jdbc.CacheDriver");
        url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/OBJECTS";
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            Statement s = c.createStatement();
            s.executeUpdate("CREATE SCHEMA \"Shop\"");
            s.executeUpdate("CREATE DOMAIN \"Shop\".\"Address\" AS ROW(\"Zip\" INT, \"Street\" VARCHAR(50))");
            // Name is NOT NULL and carries the unique index NameKey, which openByKey and
            // NameKeyExists use. Spouse refers back to Customer, and Home takes the ROW domain.
            s.executeUpdate("CREATE TABLE \"Shop\".\"Customer\" (\"ID\" INT AUTO_INCREMENT PRIMARY KEY, \"Name\" VARCHAR(50) NOT NULL,"
                    + " \"Age\" INT, \"Spouse\" INT REFERENCES \"Shop\".\"Customer\"(\"ID\"), \"Home\" \"Shop\".\"Address\")");
            s.executeUpdate("CREATE UNIQUE INDEX \"NameKey\" ON \"Shop\".\"Customer\"(\"Name\")");
            s.executeUpdate("INSERT INTO \"Shop\".\"Customer\" (\"Name\", \"Age\", \"Home\") VALUES ('Ann', 40, ROW(2134, 'Main St'))");
            // The CallableStatement in readsSerialObjectsAndStructValues reaches homeOf through
            // this alias.
            s.executeUpdate("CREATE ALIAS HOMEOF FOR 'com.selberix.objects.ObjectDatabaseTest.homeOf'");
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /** a stored procedure giving a customer's home: a serial object, as its oid [state, class] */
    public static Object homeOf(Connection c, int id) throws Exception {
        // Home is a ROW value, read as a nested ResultSet with one row whose columns are Zip, then
        // Street.
        ResultSet rs = c.createStatement().executeQuery("SELECT \"Home\" FROM \"Shop\".\"Customer\" WHERE ID = " + id);
        rs.next();
        ResultSet row = (ResultSet) rs.getObject(1);
        row.next();
        // The serial state is a list of the row's fields in domain order, each added as a string
        // with setParameter. The oid wraps that list, followed by the class name.
        SysList state = new SysList();
        state.setParameter(row.getString(1));
        state.setParameter(row.getString(2));
        SysList oid = new SysList();
        oid.set(state);
        oid.set("Shop.Address");
        // ISO-8859-1 maps each byte to one char, so the oid bytes pass through the String
        // unchanged. The caller reads the result back as an Address.
        return new String(oid.getBinaryData(), "ISO-8859-1");
    }

    static Object get(Object o, String field) throws CacheException {
        CacheObject co = o instanceof ObjectHandle ? ((ObjectHandle) o).getProxy() : (CacheObject) o;
        return co.getCacheClass().getField(field).get(co);
    }

    static void set(CacheObject o, String field, Object value) throws CacheException {
        o.getCacheClass().getField(field).set(o, value);
    }

    @Test
    public void opensDatabaseByUrlAndOnConnection() throws Exception {
        // Opened by URL, the database has its own connection, and close leaves isOpen false.
        Database db = CacheDatabase.getDatabase(url, "_SYSTEM", "sys");
        assertEquals("OBJECTS", db.getServerInfo().namespace);
        assertEquals(2008, db.getServerInfo().getMajorObjectVersion());
        db.close();
        assertFalse(db.isOpen());
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            // On an existing Connection, getDatabase returns the same Database each time, and each
            // call needs its own close. After the first close it is still open, after the second
            // it is closed, and the Connection itself stays open.
            Database shared = CacheDatabase.getDatabase(c);
            assertSame(shared, CacheDatabase.getDatabase(c));
            shared.close();
            assertTrue(shared.isOpen());
            shared.close();
            assertFalse(shared.isOpen());
            assertFalse(c.isClosed());
        }
    }

    /** in each cache mode: none, the object cache, the lazy cache */
    @Test
    public void createsOpensSavesAndDeletesObjects() throws Exception {
        // Each pass uses its own name, Bob0 to Bob2, so the passes never clash on the unique
        // NameKey index.
        for (int mode = 0; mode <= 2; mode++) {
            JBindDatabase db = new JBindDatabase(url, "_SYSTEM", "sys", mode);
            CacheObject ann = db.openCacheObject("Shop.Customer", "1");
            CacheObject bob = db.newCacheObject("Shop.Customer");
            set(bob, "Name", "Bob" + mode);
            set(bob, "Spouse", ann);
            assertEquals("Bob" + mode, get(bob, "Name"));
            assertEquals(1, bob.save(true));
            Id id = bob.getId();
            // Opening by id, by oid and by a NameKey key must each give back the very same proxy
            // in every mode.
            assertSame(bob, db.openCacheObject("Shop.Customer", id.toString()));
            assertSame(bob, db.openCacheObject(bob.getOid(), -1, -1));
            assertSame(bob, db.openByKey("Shop.Customer", bob.getCacheClass().createKey("NameKey", "Bob" + mode), -1));
            // Spouse was set to the ann proxy. It reads back as a reference whose Name can be
            // fetched.
            assertEquals("Ann", get(get(bob, "Spouse"), "Name"));
            set(bob, "Age", 7);
            bob.save(true);
            assertTrue(db.existsObject("Shop.Customer", id));
            // Deleted by oid. existsObject then checks using an Oid built afresh from the id and
            // class name.
            db.deleteObject(bob.getOid());
            assertFalse(db.existsObject(new Oid(id, "Shop.Customer")));
            db.close();
        }
        // After all passes no Bob row remains, which shows each delete reached the server.
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM Shop.Customer WHERE Name LIKE 'Bob%'");
            rs.next();
            assertEquals(0, rs.getInt(1));
        }
    }

    @Test
    public void runsClassAndInstanceMethods() throws Exception {
        JBindDatabase db = new JBindDatabase(url, "_SYSTEM", "sys");
        // Populate returns 3 here for an argument of 3, and %IsA returns 1 for
        // %Library.Persistent.
        assertEquals(3, db.runClassMethod("Shop.Customer", "Populate", new Dataholder[] {new Dataholder(3)}, 0).getIntValue());
        assertEquals(1, db.runClassMethod("Shop.Customer", "%IsA", new Dataholder[] {new Dataholder("%Library.Persistent")}, 0).getIntValue());
        CacheObject ann = db.openCacheObject("Shop.Customer", "1");
        assertEquals("Customer", ann.runInstanceMethod("%ClassName", new Dataholder[] {new Dataholder(false)}, 0).getString());
        // %IsModified goes from 0 to 1 once a property is set, and the generated Customer class's
        // _isModified agrees.
        assertEquals(0, ann.runInstanceMethod("%IsModified", new Dataholder[0], 0).getIntValue());
        set(ann, "Age", 41);
        assertEquals(1, ann.runInstanceMethod("%IsModified", new Dataholder[0], 0).getIntValue());
        assertTrue(((Customer) ann.newJavaInstance())._isModified().intValue() == 1);
        db.close();
    }

    @Test
    public void opensObjectsByQuery() throws Exception {
        JBindDatabase db = new JBindDatabase(url, "_SYSTEM", "sys");
        List<Object> names = new ArrayList<>();
        // The ? placeholders are filled from the Object array. Only Ann matches, so the single age
        // 40 is collected.
        for (Iterator it = db.openByQuery("Shop.Customer", "Name = ? OR Name = ?", new Object[] {"Ann", "Nobody"}); it.hasNext();)
            names.add(get(it.next(), "Age"));
        assertEquals("[40]", names.toString());
        // A full SELECT that returns IDs also opens objects, which come back as instances of the
        // generated Customer class.
        Iterator it = db.openByQuery("SELECT ID FROM Shop.Customer WHERE Name = 'Ann'");
        assertTrue(it.next() instanceof Customer);
        assertFalse(it.hasNext());
        db.close();
    }

    @Test
    public void startsCommitsAndRollsBackTransactions() throws Exception {
        JBindDatabase db = new JBindDatabase(url, "_SYSTEM", "sys");
        // Two starts nest to level 2. The commit lowers the level to 1 without ending the outer
        // transaction, and the rollback at level 1 undoes the saved Tx, so it no longer exists.
        db.transactionStart();
        db.transactionStart();
        CacheObject tx = db.newCacheObject("Shop.Customer");
        set(tx, "Name", "Tx");
        tx.save(true);
        assertEquals(2, db.transactionLevel(true));
        db.transactionCommit();
        assertEquals(1, db.transactionLevel(true));
        db.transactionRollback();
        assertEquals(0, db.transactionLevel(true));
        assertFalse(db.existsObject("Shop.Customer", tx.getId()));
        db.close();
    }

    @Test
    public void readsSerialObjectsAndStructValues() throws Exception {
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            Database db = CacheDatabase.getDatabase(c);
            CacheObject ann = ((JBindDatabase) db).openCacheObject("Shop.Customer", "1");
            Address home = (Address) get(ann, "Home");
            assertEquals("Main St", get(home, "Street"));
            set(home.getProxy(), "Street", "Elm St".repeat(9));
            try {
                ann.save(true);
                fail();
            } catch (CacheException e) {
                assertTrue(e.getMessage().contains("Value too long"));
            }
            set(home.getProxy(), "Street", "Elm St");
            ann.save(true);
            // Registering the out parameter as STRUCT lets getObject return an Address built from
            // the string homeOf returns.
            CallableStatement cs = c.prepareCall("{ ? = call HOMEOF(?) }");
            cs.registerOutParameter(1, Types.STRUCT);
            cs.setInt(2, 1);
            cs.execute();
            Address struct = (Address) cs.getObject(1);
            assertEquals("Elm St", get(struct, "Street"));
            // The Street written by ann.save is returned, and Zip comes back equal to the Integer
            // 2134.
            assertEquals(2134, get(struct, "Zip"));
            db.close();
        }
    }

    @Test
    public void sendsConsoleOutputToListenersAndProfiles() throws Exception {
        JBindDatabase db = new JBindDatabase(url, "_SYSTEM", "sys", 1, true);
        List<String> messages = new ArrayList<>();
        db.addListener((MessageListener) messages::add);
        db.setConsoleOutput(null);
        db.setProfileOn(0);
        db.runClassMethod("Shop.Customer", "Populate", new Dataholder[] {new Dataholder(2), new Dataholder(1)}, 0);
        // Populate's console message reaches the listener as exactly one entry.
        assertEquals("[2 objects of class Shop.Customer saved]", messages.toString());
        // With profiling on, the Populate call counts as exactly one server call.
        assertEquals(1, db.getNumberOfServerCalls(0));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        db.printStatistics(new PrintStream(out));
        assertTrue(out.size() > 0);
        db.close();
    }

    /** an error %Status comes back as a CacheException with its code and text, alike on both databases */
    @Test
    public void decomposesStatusAndReportsErrors() throws Exception {
        JBindDatabase db = new JBindDatabase(url, "_SYSTEM", "sys");
        // Both database types must turn the encoded %Status into a CacheException with the same
        // code and text, while the success status "1" returns 1.
        StatusCode status = new StatusCode(5809, "Gone");
        for (Database d : new Database[] {db, new ReadOnlyDatabase(url, "_SYSTEM", "sys")}) {
            try {
                d.parseStatus(new Dataholder(status.getBytes()));
                fail();
            } catch (CacheException e) {
                assertEquals(5809, e.getCode());
                assertEquals("Gone", e.getMessage());
            }
            assertEquals(1, d.parseStatus(new Dataholder("1")));
        }
        try {
            // A Customer saved without a Name fails on save, and a missing id fails on open. The
            // error code of each is checked.
            db.newCacheObject("Shop.Customer").save(true);
            fail();
        } catch (CacheException e) {
            assertEquals(5659, e.getCode());
        }
        try {
            db.openCacheObject("Shop.Customer", "999");
            fail();
        } catch (CacheException e) {
            assertEquals(5809, e.getCode());
        }
        db.close();
    }

    /** one server reference for each object the client is given; closing gives them all back */
    @Test
    public void countsAndReleasesReferences() throws Exception {
        for (int mode = 0; mode <= 1; mode++) {
            JBindDatabase db = new JBindDatabase(url, "_SYSTEM", "sys", mode);
            CacheObject ann = db.openCacheObject("Shop.Customer", "1");
            // Opening twice gives one proxy, and one closeObject releases it. After flush, a
            // method call on the old oref fails with "not open".
            assertSame(ann, db.openCacheObject("Shop.Customer", "1"));
            int oref = ann.getOref();
            db.closeObject(oref);
            db.flush();
            try {
                db.runMethod(oref, "", "%Id", new int[0], new Dataholder[0], 0);
                fail();
            } catch (CacheException e) {
                assertTrue(e.getMessage().contains("not open"));
            }
            // Opening the same id afterwards still succeeds.
            assertEquals("1", db.openCacheObject("Shop.Customer", "1").getId().toString());
            db.close();
        }
    }

    @Test
    public void passesArgumentsByReference() throws Exception {
        JBindDatabase db = new JBindDatabase(url, "_SYSTEM", "sys");
        // The int array gives the 1-based positions of by-reference arguments, here the third. The
        // result holds the return value first, then those arguments, so open[1] is the status that
        // was passed back.
        Dataholder[] open = db.runClassMethod("Shop.Customer", "%OpenId", new int[] {3},
                new Dataholder[] {new Dataholder("999"), new Dataholder(-1), Dataholder.create(null)}, 1);
        // No object has id 999, so the return value holds no object and the returned status
        // decodes to error 5809.
        assertNull(open[0].getCacheObject());
        try {
            db.parseStatus(open[1]);
            fail();
        } catch (CacheException e) {
            assertEquals(5809, e.getCode());
        }
        Dataholder[] exists = db.runClassMethod("Shop.Customer", "NameKeyExists", new int[] {2},
                new Dataholder[] {new Dataholder("Ann"), Dataholder.create(null)}, 0);
        // With position 2 by reference, exists[0] is the return value, true for Ann, and exists[1]
        // is Ann's id, "1".
        assertTrue(exists[0].getBooleanValue());
        assertEquals("1", exists[1].getString());
        CacheObject ann = db.openCacheObject("Shop.Customer", "1");
        Dataholder[] clone = ann.runInstanceMethod("%ConstructClone", new int[] {2},
                new Dataholder[] {new Dataholder(0), new Dataholder(Dataholder.OBJECT, null)}, 1);
        // The clone comes back both as the return value and in the by-reference OBJECT argument,
        // and both resolve to one proxy.
        assertSame(clone[0].getCacheObject(), clone[1].getCacheObject());
        assertEquals("Ann", get(clone[1].getCacheObject(), "Name"));
        db.close();
    }
}
