/*
 * Exercises an ObjectManager created over one shared JDBC connection to a CacheServer, then checks
 * its work with plain SQL on that connection, or on a second connection where transaction
 * visibility matters. The server, the connection and the three tables are created once per class
 * and shared by every test, so rows written by one test remain for later ones, and each test uses
 * names of its own. A fresh manager is opened before each test and closed after it. Person rows
 * are opened by primary key through their name and Car rows through their plate.
 */
package com.privitec.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.privitec.ApplicationContext;
import com.privitec.ObjectManager;
import com.privitec.Settings;
import com.selberix.objects.CacheException;
import com.selberix.objects.Id;

import Sample.Car;
import Sample.Person;
import Sample.Pet;
import standin.CacheServer;

/**
 * The object manager in light mode over the stand-in server: POJOs saved, opened, removed and
 * refreshed as rows of the tables of their server classes. The manager works on the test's own
 * connection, whose queries therefore see what the manager wrote before it commits.
 */
public class CacheObjectManagerTest {

    /**
     * Shared by every test; started once in startServer and stopped in stopServer.
     */
    static CacheServer server;
    static String url;
    /**
     * The one connection used both by each manager in om and by the SQL checks in value; it is
     * closed only after all tests.
     */
    static Connection c;
    /**
     * Recreated for each test by open, so no manager state carries over from one test to the next.
     */
    ObjectManager om;

    @BeforeClass
    public static void startServer() throws Exception {
        // The port passed is 0 and the URL is built from getPort, so no port is hard-coded.
        server = new CacheServer(0, "_SYSTEM", "sys").start();
        url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/MANAGER";
        // Loads the driver class so that DriverManager can resolve the jdbc:Cache URL.
        Class.forName("com.selberix.jdbc.CacheDriver");
        c = DriverManager.getConnection(url, "_SYSTEM", "sys");
        // The schema must exist before the CREATE TABLE statements that place tables in it.
        c.createStatement().executeUpdate("CREATE SCHEMA \"Sample\"");
        c.createStatement().executeUpdate(Person.TABLE);
        c.createStatement().executeUpdate(Car.TABLE);
        // Pet's table refers to itself through Mate, which
        // refreshKeepsTheReferencedPojoOfTheSameId relies on.
        c.createStatement().executeUpdate(Pet.TABLE);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // The connection is closed before the server it talks to is stopped.
        c.close();
        server.stop();
    }

    @Before
    public void open() throws Exception {
        // Each manager wraps the shared connection c rather than opening its own.
        om = ApplicationContext.createObjectManager(c);
    }

    @After
    public void close() throws Exception {
        // Runs after every test, even a failing one, so each manager is closed.
        om.close();
    }

    /** the first column of the first row, as a string; null when there is none */
    static String value(Connection on, String sql, Object... args) throws Exception {
        // Parameters are bound by position, args[0] to the first ?, so args must match the
        // placeholders in count and order; for SELECT COUNT(*) the returned string is the count,
        // e.g. "1".
        PreparedStatement ps = on.prepareStatement(sql);
        for (int i = 0; i < args.length; i++)
            ps.setObject(i + 1, args[i]);
        ResultSet rs = ps.executeQuery();
        return rs.next() ? rs.getString(1) : null;
    }

    static String age(String name) throws Exception {
        // Null when no row has that name, which the tests use to show that a row was removed or
        // rolled back.
        return value(c, "SELECT Age FROM Sample.Person WHERE Name = ?", name);
    }

    @Test
    public void savesInsertsAndUpdates() throws Exception {
        Person ann = new Person("Ann", 40);
        // Saving without cascade returns the new row's id, used just below to query by ID.
        Serializable id = om.save(ann, false);
        ann.Age = 41;
        // Update writes the changed Age to the existing row, which reads back as the string "41".
        om.update(ann, false);
        assertEquals("41", value(c, "SELECT Age FROM Sample.Person WHERE ID = ?", id));
        Person bob = new Person("Bob", 30);
        bob.Spouse = new Person("Cleo", 31);
        // Tags is a list property; opening Bob by key below gives it back in the same order.
        bob.Tags = new ArrayList(Arrays.asList("a", "b"));
        om.save(bob, true);         // Cleo first: Bob's row refers to hers
        // Bob's Spouse column holds Cleo's ID, so the cascade stored Cleo as a row of her own.
        assertEquals(value(c, "SELECT ID FROM Sample.Person WHERE Name = 'Cleo'"), value(c, "SELECT Spouse FROM Sample.Person WHERE Name = 'Bob'"));
        assertEquals(Arrays.asList("a", "b"), ((Person) om.openByPrimaryKey(Person.class, "Bob")).Tags);
        List people = Arrays.asList(new Person("Dan", 1), new Person("Eve", 2));
        // Insert and update also take a list and handle each element as its own object.
        om.insert(people, false);
        ((Person) people.get(0)).Age = 3;
        om.update(people, false);
        assertEquals("3", age("Dan"));
        assertEquals("2", age("Eve"));
        om.save(Arrays.asList(new Car("A1", "Ford"), new Car("B2", "Fiat")), false);
        om.save(Arrays.asList(new Car("A1", "Ford T")), false);     // by its primary key: stored again
        assertEquals("Ford T", value(c, "SELECT Model FROM Sample.Car WHERE Plate = 'A1'"));
        // The count is 1: the second save replaced the row for plate A1 instead of adding another.
        assertEquals("1", value(c, "SELECT COUNT(*) FROM Sample.Car WHERE Plate = 'A1'"));
    }

    @Test
    public void opensByIdKeyAndQuery() throws Exception {
        // Rows are inserted with SQL rather than through the manager, so the opens below load rows
        // the manager never wrote.
        c.createStatement().executeUpdate("INSERT INTO Sample.Person (Name, Age) VALUES ('Fay', 50)");
        c.createStatement().executeUpdate("INSERT INTO Sample.Car (Plate, Model) VALUES ('C3', 'Opel')");
        String id = value(c, "SELECT ID FROM Sample.Person WHERE Name = 'Fay'");
        // openById accepts the ID as the string that value read back.
        assertEquals("Fay", ((Person) om.openById(Person.class, id)).Name);
        // Age comes back as an Integer, not as the string that value returns.
        assertEquals(Integer.valueOf(50), ((Person) om.openByPrimaryKey(Person.class, "Fay")).Age);
        // The key may also be given as a one-element Object array.
        assertEquals("Opel", ((Car) om.openByPrimaryKey(Car.class, new Object[] {"C3"})).Model);
        List names = new ArrayList();
        // This form takes a class and a WHERE condition with ? parameters; the next takes a full
        // query that selects IDs.
        for (Iterator it = om.openByQuery(Person.class, "Age = ?", new Object[] {50}); it.hasNext();)
            names.add(((Person) it.next()).Name);
        for (Iterator it = om.openByQuery("SELECT ID FROM Sample.Person WHERE Name = ?", new Object[] {"Fay"}); it.hasNext();)
            names.add(((Person) it.next()).Name);
        // Each query finds the one Fay row, so each loop adds one name.
        assertEquals(Arrays.asList("Fay", "Fay"), names);
    }

    @Test
    public void removesRefreshesAttachesAndFlushes() throws Exception {
        Person gus = new Person("Gus", 60);
        om.insert(Arrays.asList(gus), false);
        gus.Age = 61;
        // refresh overwrites the change in memory with the stored row, so Age goes back from 61 to
        // 60.
        om.refresh(gus);
        assertEquals(Integer.valueOf(60), gus.Age);
        gus.Age = 62;
        // After attach and flush the row holds the in-memory Age, 62.
        om.attach(gus, false);
        om.flush();
        assertEquals("62", age("Gus"));
        // detach returns the very same instance.
        assertSame(gus, om.detach(gus));
        // Opening by query after detach still hands back gus itself.
        assertSame(gus, om.openByQuery(Person.class, "Name = 'Gus'", null).next());
        // The id is taken before removal so the removed row can be tried by it.
        Serializable id = om.getId(gus);
        om.removeFromDatabase(gus);
        try {
            om.openById(Person.class, id);
            fail();
        } catch (CacheException e) {
            // Opening a removed id fails with code 5809, the same code the update of a deleted row
            // gives further down.
            assertEquals(5809, e.getCode());
        }
        om.save(new Car("D4", "VW"), false);
        // Removal by primary key takes the plate alone; no D4 row is left.
        om.removeFromDatabaseByPrimaryKey(Car.class, "D4");
        assertEquals(null, value(c, "SELECT Model FROM Sample.Car WHERE Plate = 'D4'"));
    }

    @Test
    public void detachKeepsThePojoOfACascadeSave() throws Exception {
        Person rae = new Person("Rae", 1);
        rae.Spouse = new Person("Sam", 2);
        // The cascade also stores Sam, and detaching Rae must still return Rae herself.
        om.save(rae, true);
        assertSame(rae, om.detach(rae));
    }

    @Test
    public void refreshKeepsTheReferencedPojoOfTheSameId() throws Exception {
        Pet rex = new Pet();
        rex.Name = "Rex";
        Pet kit = rex.Mate = new Pet();
        kit.Name = "Kit";
        // The cascade stores Kit too and fills her rowId, which the copy below takes over.
        om.save(rex, true);
        // Kit is purged from the manager's memory, so no cached object stands for her id.
        om.purgeFromMemory(kit);
        Pet copy = rex.Mate = new Pet();
        // A new Pet carrying Kit's id replaces the reference before the refresh.
        copy.rowId = kit.rowId;
        // refresh keeps the object in Mate when its id matches the stored reference and loads
        // Kit's name into it instead of putting another instance there.
        om.refresh(rex);
        assertSame(copy, rex.Mate);
        assertEquals("Kit", copy.Name);
    }

    @Test
    public void mapsObjectsByTheirIds() throws Exception {
        Serializable id = om.save(new Person("Max", 7), false);
        // The map is keyed by the string form of each id and is backed by the Person rows.
        Map people = new CacheMapFactory((CacheObjectManager) om).getMap(Person.class);
        Person max = (Person) people.get(id.toString());
        assertEquals("Max", max.Name);
        max.Age = 8;
        // put stores the changed object, and the row then reads age 8.
        people.put(id.toString(), max);
        assertEquals("8", age("Max"));
        // remove deletes the row as well as the map entry, so age gives null afterwards.
        people.remove(id.toString());
        assertFalse(people.containsKey(id.toString()));
        assertEquals(null, age("Max"));
    }

    @Test
    public void commitsAndRollsBack() throws Exception {
        // A second connection at read committed sees only committed rows, unlike c, which the
        // manager itself writes through.
        Connection other = DriverManager.getConnection(url, "_SYSTEM", "sys");
        other.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
        om.startTransaction();
        om.save(new Person("Hal", 1), false);
        // Both the single save and the list save happen inside the open transaction.
        om.save(Arrays.asList(new Person("Hub", 1)), false);
        assertTrue(om.isInTransaction());
        // Before the commit, Hal is not visible on the other connection.
        assertEquals(null, value(other, "SELECT Age FROM Sample.Person WHERE Name = 'Hal'"));
        // Rollback drops both Hal and Hub, even as seen on c.
        om.rollback();
        assertEquals(null, age("Hal"));
        assertEquals(null, age("Hub"));
        om.startTransaction();
        om.save(new Person("Ida", 1), false);
        om.commit();
        assertFalse(om.isInTransaction());
        // After the commit the other connection sees Ida.
        assertEquals("1", value(other, "SELECT Age FROM Sample.Person WHERE Name = 'Ida'"));
        other.close();
    }

    @Test
    public void savesAfterACascadeSaveOutliveTheManager() throws Exception {
        // A manager that opens its own connection from the URL, with null settings; its writes are
        // checked on c after it is closed.
        ObjectManager own = new CacheObjectManager(url, "_SYSTEM", "sys", (Settings) null);
        Person ned = new Person("Ned", 1);
        ned.Spouse = new Person("Ola", 2);
        own.save(ned, true);
        // These saves follow a cascade save and must still be stored once the manager closes.
        own.save(new Person("Pat", 3), false);
        own.save(Arrays.asList(new Person("Quin", 4)), false);
        own.close();
        assertEquals("3", age("Pat"));
        assertEquals("4", age("Quin"));
    }

    @Test
    public void insertOfStoredObjectIsRefused() throws Exception {
        Serializable id = om.save(new Person("Jan", 1), false);
        try {
            // Inserting an object opened from the server is refused with IllegalArgumentException.
            om.insert(((CacheObjectManager) om).open("Sample.Person", new Id(id.toString())), false);
            fail();
        } catch (IllegalArgumentException storedObject) {
        }
        try {
            // A new Person whose name is already stored fails with CacheException.
            om.insert(new Person("Jan", 2), false);
            fail();
        } catch (CacheException storedKey) {
        }
        // Neither refused insert added a row: only the first Jan exists.
        assertEquals("1", value(c, "SELECT COUNT(*) FROM Sample.Person WHERE Name = 'Jan'"));
    }

    @Test
    public void updateOfMissingObjectIsRefused() throws Exception {
        try {
            // Updating an object that was never saved is refused with IllegalArgumentException.
            om.update(new Person("Kim", 1), false);
            fail();
        } catch (IllegalArgumentException neverStored) {
        }
        Person lou = new Person("Lou", 1);
        om.save(lou, false);
        // The row is deleted through SQL, without the manager.
        c.createStatement().executeUpdate("DELETE FROM Sample.Person WHERE Name = 'Lou'");
        lou.Age = 2;
        try {
            om.update(lou, false);
            fail();
        } catch (CacheException deleted) {
            // The update of a deleted row fails with code 5809, as opening a removed id does.
            assertEquals(5809, deleted.getCode());
        }
        // The failed update did not write the row back.
        assertEquals(null, age("Lou"));
    }
}
