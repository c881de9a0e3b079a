/*
 * Checks ReadOnlyDatabase against a CacheServer filled once per class with a Person table that has
 * a self reference, a double and a row-typed column, plus a Code table keyed by a string. Objects
 * are opened by class name and id, their fields are read through CacheField, and references are
 * followed with getProperty to further objects. Failed opens and queries, closeAllObjects and
 * existsObject are covered as well. Each test opens its own ReadOnlyDatabase from the shared URL.
 */
package com.selberix.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selberix.cache.CacheObject;
import com.selberix.cache.jbind.ReadOnlyDatabase;
import com.selberix.objects.reflect.CacheField;

import standin.CacheServer;

/**
 * The read-only database: objects opened by id are snapshots of rows of the stand-in server.
 */
public class ReadOnlyDatabaseTest {

    static CacheServer server;
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CacheServer(0, "_SYSTEM", "sys").start();
        Class.forName("com.selberix.jdbc.CacheDriver");
        url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/READONLY";
        // The setup connection is closed once the data is in; every test connects afresh through
        // ReadOnlyDatabase.
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            Statement s = c.createStatement();
            s.executeUpdate("CREATE SCHEMA \"Sample\"");
            // The Address domain is a row type, read back as an embedded object in
            // readsDoubleAndSerialProperties.
            s.executeUpdate("CREATE DOMAIN \"Sample\".\"Address\" AS ROW(\"Street\" VARCHAR(50), \"Zip\" INT)");
            s.executeUpdate("CREATE TABLE \"Sample\".\"Person\" (\"ID\" INT AUTO_INCREMENT PRIMARY KEY, \"Name\" VARCHAR(50),"
                    + " \"Age\" INT, \"Spouse\" INT REFERENCES \"Sample\".\"Person\"(\"ID\"), \"Weight\" DOUBLE, \"Home\" \"Sample\".\"Address\")");
            s.executeUpdate("INSERT INTO Sample.Person (Name, Age, Weight, Home) VALUES ('Ann', 40, 61.5, ROW('Main St', 2134))");
            // Bob's Spouse is 1, which is Ann's ID as the first row inserted.
            s.executeUpdate("INSERT INTO Sample.Person (Name, Age, Spouse) VALUES ('Bob', 41, 1)");
            // Code has a string key, so existsObject can be tried with a non-numeric id.
            s.executeUpdate("CREATE TABLE \"Sample\".\"Code\" (\"ID\" VARCHAR(10) PRIMARY KEY, \"Name\" VARCHAR(50))");
            s.executeUpdate("INSERT INTO Sample.Code (ID, Name) VALUES ('A1', 'first')");
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void opensObjectById() throws Exception {
        ReadOnlyDatabase db = new ReadOnlyDatabase(url, "_SYSTEM", "sys");
        // Ids are passed as strings; Bob is row 2.
        CacheObject bob = db.openCacheObject("Sample.Person", "2");
        assertEquals("2", bob.getId().toString());
        CacheField name = bob.getCacheClass().getField("Name");
        assertEquals("Bob", name.get(bob));
        // Age reads as the number 41, not as a string.
        assertEquals(41, bob.getCacheClass().getField("Age").get(bob));
        CacheField spouse = bob.getCacheClass().getField("Spouse");
        // Following Spouse gives Ann as a CacheObject; Ann has no Spouse, so the same call on her
        // gives null.
        CacheObject ann = bob.getProperty(spouse.getII(), 0, 1, "Spouse").getCacheObject();
        assertEquals("Ann", name.get(ann));
        assertNull(ann.getProperty(spouse.getII(), 0, 1, "Spouse").getCacheObject());
        try {
            db.openCacheObject("Sample.Person", "3");
            fail();
        } catch (CacheException e) {
            // There is no row 3, and the message says so with "not found".
            assertEquals(true, e.getMessage().contains("not found"));
        }
    }

    @Test
    public void opensTheNextObjectAfterAFailedLoadOrClosingAll() throws Exception {
        ReadOnlyDatabase db = new ReadOnlyDatabase(url, "_SYSTEM", "sys");
        try {
            db.openCacheObject("Sample.Person", "3");
            fail();
        } catch (CacheException e) {
        }
        try {
            // Nope is not a column, so the query fails.
            db.openByQuery("Sample.Person", "Nope = 1");
            fail();
        } catch (CacheException e) {
        }
        // After both failures the same database still opens objects.
        CacheObject ann = db.openCacheObject("Sample.Person", "1");
        CacheField name = ann.getCacheClass().getField("Name");
        assertEquals("Ann", name.get(ann));
        assertEquals("Bob", name.get(db.openCacheObject("Sample.Person", "2")));
        db.closeAllObjects();
        // closeAllObjects leaves the database usable, and Bob opens again.
        assertEquals("Bob", name.get(db.openCacheObject("Sample.Person", "2")));
    }

    @Test
    public void findsObjectsByTheirIds() throws Exception {
        ReadOnlyDatabase db = new ReadOnlyDatabase(url, "_SYSTEM", "sys");
        // existsObject returns false for an absent id instead of throwing.
        assertFalse(db.existsObject("Sample.Person", new Id("3")));
        assertTrue(db.existsObject("Sample.Code", new Id("A1")));
    }

    @Test
    public void readsDoubleAndSerialProperties() throws Exception {
        ReadOnlyDatabase db = new ReadOnlyDatabase(url, "_SYSTEM", "sys");
        CacheObject ann = db.openCacheObject("Sample.Person", "1");
        // Weight reads as the double 61.5.
        assertEquals(61.5, ann.getCacheClass().getField("Weight").get(ann));
        CacheField home = ann.getCacheClass().getField("Home");
        // The Home row value opens as an object of its own, with the domain's fields.
        CacheObject address = ann.getProperty(home.getII(), 0, 1, "Home").getCacheObject();
        assertEquals("Main St", address.getCacheClass().getField("Street").get(address));
    }
}
