/*
 * Each test starts a CacheServer on a free port, creates the Sample schema and tables over plain
 * JDBC, then opens a CacheObjectManager in "full" mode on the same URL. The first test reads a
 * Person from XML, writes it back, builds an XML document, then counts, populates and kills the
 * Person extent; the second opens a Car whose Owner row exists only in the database. Each test
 * stops its own manager and server at the end.
 */
package com.privitec.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;

import org.junit.Test;

import com.privitec.ExtentManager;
import com.privitec.ObjectManager;

import Sample.Car;
import Sample.Person;
import standin.CacheServer;

/**
 * Over the stand-in server with a manager in full mode: POJOs read from XML and written to
 * XML through the server's XML reader and writer, and the extent of their class counted,
 * populated and killed.
 */
public class UtilitiesTest {

    @Test
    public void readsWritesPopulatesAndKills() throws Exception {
        // Port 0 lets the server pick a free port, which getPort then reports.
        CacheServer server = new CacheServer(0, "_SYSTEM", "sys").start();
        String url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/UTILITIES";
        // Loading the driver class lets DriverManager find it for jdbc:Cache URLs.
        Class.forName("com.selberix.jdbc.CacheDriver");
        // The setup connection is closed before the manager opens its own connection.
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            c.createStatement().executeUpdate("CREATE SCHEMA \"Sample\"");
            c.createStatement().executeUpdate(Person.TABLE);
        }
        ObjectManager om = new CacheObjectManager(url, "_SYSTEM", "sys", "full");
        String cy = "<Person><Name>Cy</Name><Age>30</Age><Spouse><Name>Dan</Name><Age>31</Age></Spouse>"
                + "<Tags><TagsItem>a</TagsItem><TagsItem>b</TagsItem></Tags></Person>";
        Person read = (Person) om.utilities().readFromXML(Person.class, cy);
        // Age is compared with the Integer 30 and Tags with a list of strings, so the XML values
        // come back as those types.
        assertEquals(Arrays.asList("Cy", 30, "Dan", Arrays.asList("a", "b")), Arrays.asList(read.Name, read.Age, read.Spouse.Name, read.Tags));
        // Writing the object back gives the same text, with elements in the order Name, Age,
        // Spouse, Tags and list items as TagsItem.
        assertEquals(cy, om.utilities().serializeToXML(read));
        // The namespace given here appears as the default xmlns of the People root element.
        Object doc = om.utilities().startXMLDocument("People", null, "urn:people");
        Person eve = new Person("Eve", 5);
        eve.Spouse = new Person("Fay", 6);
        om.utilities().addToXMLDocument(doc, eve);
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><People xmlns=\"urn:people\"><Person><Name>Eve</Name><Age>5</Age>"
                + "<Spouse><Name>Fay</Name><Age>6</Age></Spouse></Person></People>", om.utilities().closeXMLDocument(doc));
        ExtentManager extent = om.extentManager();
        // Cy and Dan from the read, Eve and Fay from the document.
        assertEquals(4, extent.getNumberOfInstances(Person.class));     // stored by the import and the export
        // populate returns the number it made, so 4 + 5 gives the 9 counted next.
        assertEquals(5, extent.populate(Person.class, 5));
        assertEquals(9, extent.getNumberOfInstances(Person.class));
        // killExtent returns true and leaves no instances.
        assertTrue(extent.killExtent(Person.class));
        assertEquals(0, extent.getNumberOfInstances(Person.class));
        om.close();
        server.stop();
    }

    @Test
    public void opensAnObjectWhoseReferenceIsNotLoaded() throws Exception {
        CacheServer server = new CacheServer(0, "_SYSTEM", "sys").start();
        String url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/REFERENCES";
        Class.forName("com.selberix.jdbc.CacheDriver");
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            c.createStatement().executeUpdate("CREATE SCHEMA \"Sample\"");
            c.createStatement().executeUpdate(Person.TABLE);
            c.createStatement().executeUpdate(Car.TABLE);
            c.createStatement().executeUpdate("INSERT INTO Sample.Person (ID, Name) VALUES (1, 'Gil')");
            // The Car's Owner column holds 1, the ID of the Person row Gil.
            c.createStatement().executeUpdate("INSERT INTO Sample.Car (ID, Plate, Owner) VALUES (1, 'G1', 1)");
        }
        ObjectManager om = new CacheObjectManager(url, "_SYSTEM", "sys", "full");
        // Opening the Car by its ID reaches the Owner's Name, so the reference is read from the
        // Person row.
        assertEquals("Gil", ((Car) om.openById(Car.class, "1")).Owner.Name);
        om.close();
        server.stop();
    }
}
