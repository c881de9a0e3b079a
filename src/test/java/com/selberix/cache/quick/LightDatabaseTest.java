/*
 * Starts one CacheServer for the class, with the Sample schema and Person table made over a shared
 * connection c, and tests the light database on it: opening objects by query and by id, partly
 * read character and binary streams, a new database after the connection's server job changes, and
 * closing one of two references. worksOnAnotherDatabase then fills CACHE_SYS tables in an
 * in-memory H2 database with class definitions and serial layouts serialized from the server's
 * light database, and saves and opens Persons through an object manager over H2 alone.
 */
package com.selberix.cache.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import java.io.BufferedReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.privitec.ApplicationContext;
import com.privitec.ObjectManager;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.metadata.CacheClassIntrospector;
import com.selberix.cache.serial.CacheMetadataFactory;
import com.selberix.classes.Persistent;
import com.selberix.jdbc.CacheConnection;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.reflect.CacheClass;

import Sample.Person;
import standin.CacheServer;

/**
 * The light database: over the stand-in server (the QUICK messages), and over a plain H2
 * database whose CACHE_SYS tables hold the class metadata the project serializes from the
 * stand-in's.
 */
public class LightDatabaseTest {

    static CacheServer server;
    static Connection c;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CacheServer(0, "_SYSTEM", "sys").start();
        Class.forName("com.selberix.jdbc.CacheDriver");
        c = DriverManager.getConnection("jdbc:Cache://127.0.0.1:" + server.getPort() + "/LIGHT", "_SYSTEM", "sys");
        c.createStatement().executeUpdate("CREATE SCHEMA \"Sample\"");
        c.createStatement().executeUpdate(Person.TABLE);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        c.close();
        server.stop();
    }

    /** the names of the objects an iterator gives */
    static List names(CacheClass cc, Iterator it) throws Exception {
        // Reads the Name field of each object through the class metadata.
        List names = new ArrayList();
        while (it.hasNext())
            names.add(cc.getField("Name").get(it.next()));
        return names;
    }

    @Test
    public void opensObjectsByQuery() throws Exception {
        LightDatabase db = (LightDatabase) CacheDatabase.getLightDatabase(c);
        CacheClass cc = db.getCacheClass("Sample.Person");
        for (String name : new String[] {"Ann", "Bob"}) {
            Persistent p = (Persistent) cc.newInstance((String) null);
            cc.getField("Name").set(p, name);
            // Ann and Bob both have three letters, so both get Age 30 and both match Age = 30
            // below.
            cc.getField("Age").set(p, name.length() * 10);
            p.save();
        }
        assertEquals(Arrays.asList("Ann", "Bob"), names(cc, db.openByQuery("Sample.Person", "Age = ?", new Object[] {30})));
        // A full SELECT returning IDs can stand in place of a class name and where clause.
        assertEquals(Arrays.asList("Bob"), names(cc, db.openByQuery("SELECT ID FROM Sample.Person WHERE Name = ?", new Object[] {"Bob"})));
        assertEquals(Arrays.asList("Ann"), names(cc, db.openByQuery("Sample.Person", "Name = 'Ann'")));
        // Opens two objects by the ids 1 and 2.
        assertEquals(2, db.openObjects("Sample.Person", Arrays.asList("1", "2"), 0).size());
        db.close();
    }

    /** a character stream read in part keeps and counts the text read before */
    @Test
    public void keepsTextReadBefore() throws Exception {
        QuickReaderObject notes = new QuickReaderObject(null, null);
        notes.runInstanceMethod("Write", new Dataholder[] {new Dataholder("abc")}, 0);
        // Reading one character takes "a".
        notes.runInstanceMethod("Read", new Dataholder[] {new Dataholder(1)}, 0);
        // The size still counts the text already read: 3.
        assertEquals(3, notes.runInstanceMethod("SizeGet", new Dataholder[0], 0).getIntValue());
        assertEquals("b", notes.runInstanceMethod("Read", new Dataholder[] {new Dataholder(1)}, 0).getString());
        notes.runInstanceMethod("MoveToEnd", new Dataholder[0], 0);
        // After MoveToEnd, the reader handed out holds the whole "abc", including the part read
        // before.
        assertEquals("abc", new BufferedReader(notes.getInForSetting()).readLine());
    }

    /** a binary stream read in part keeps and counts the bytes read before */
    @Test
    public void keepsBytesReadBefore() throws Exception {
        QuickStreamObject photo = new QuickStreamObject(null, null);
        photo.runInstanceMethod("Write", new Dataholder[] {new Dataholder(new byte[] {1, 2, 3})}, 0);
        photo.runInstanceMethod("Read", new Dataholder[] {new Dataholder(1)}, 0);
        assertEquals(3, photo.runInstanceMethod("SizeGet", new Dataholder[0], 0).getIntValue());
        photo.runInstanceMethod("MoveToEnd", new Dataholder[0], 0);
        // The stream handed out still offers all three bytes, including the one read before.
        assertEquals(3, photo.getInForSetting().available());
    }

    /** a connection whose server job changed gets a new database */
    @Test
    public void opensAgainAfterTheServerJobChanged() throws Exception {
        // A separate connection, so changing its job ID leaves the shared c alone.
        Connection d = DriverManager.getConnection("jdbc:Cache://127.0.0.1:" + server.getPort() + "/LIGHT", "_SYSTEM", "sys");
        LightDatabase db = (LightDatabase) CacheDatabase.getLightDatabase(d);
        ((CacheConnection) d).setCacheJobID(((CacheConnection) d).getCacheJobID() + "1");
        LightDatabase again = (LightDatabase) CacheDatabase.getLightDatabase(d);
        assertNotSame(db, again);
        again.close();
        db.close();
        d.close();
    }

    /** without an object cache, closing one of two references keeps the database open */
    @Test
    public void closesOneReferenceWithoutCache() throws Exception {
        // Cleared in finally so the other tests run with the default cache type.
        System.setProperty("com.selberix.cache.type", "0");
        try {
            LightDatabase db = (LightDatabase) CacheDatabase.getLightDatabase(c);
            CacheDatabase.getLightDatabase(c);
            // The first close returns an empty collection; the second reference is closed next.
            assertEquals(0, db.close().size());
            db.close();
        } finally {
            System.clearProperty("com.selberix.cache.type");
        }
    }

    @Test
    public void worksOnAnotherDatabase() throws Exception {
        Connection h2 = DriverManager.getConnection("jdbc:h2:mem:thirdparty", "sa", "");
        Statement s = h2.createStatement();
        s.executeUpdate("CREATE SCHEMA Sample");
        // Person.TABLE quotes its identifiers for the server; the quotes are stripped for H2.
        s.executeUpdate(Person.TABLE.replace("\"", ""));
        s.executeUpdate("CREATE SCHEMA CACHE_SYS");
        s.executeUpdate("CREATE TABLE CACHE_SYS.LG_CLASSES (CLASS_NAME VARCHAR(200), CLASS_METADATA VARBINARY)");
        s.executeUpdate("CREATE TABLE CACHE_SYS.METADATA (CLASS_NAME VARCHAR(200), TABLE_NAME VARCHAR(200),"
                + " CLASS_METADATA VARBINARY, CLASS_SEQUENCE VARCHAR(200), CLASS_JAVA_NAME VARCHAR(200))");
        s.executeUpdate("CREATE TABLE CACHE_SYS.HIERARCHY (CLASS_VIEW VARCHAR(200), CLASS_BASE_TABLE VARCHAR(200))");
        // the class definitions, and the serial layouts of the definition classes, as the stand-in gives them
        SysDatabase source = (SysDatabase) CacheDatabase.getLightDatabase(c);
        PreparedStatement ps = h2.prepareStatement("INSERT INTO CACHE_SYS.METADATA (CLASS_NAME, TABLE_NAME, CLASS_METADATA) VALUES (?, ?, ?)");
        for (String name : new String[] {"Sample.Person", "%Library.Persistent", "%Library.Populate", "%Library.RegisteredObject", "%Library.ListOfDataTypes"}) {
            ps.setString(1, name);
            ps.setString(2, name);
            // Each class definition is stored in METADATA as the bytes CacheClassIntrospector
            // serializes.
            ps.setBytes(3, new CacheClassIntrospector(source, name, true).serialize());
            ps.executeUpdate();
        }
        CacheMetadataFactory layouts = new CacheMetadataFactory(source, c);
        ps = h2.prepareStatement("INSERT INTO CACHE_SYS.LG_CLASSES VALUES (?, ?)");
        for (String name : new String[] {"JavaClassDef", "MetaClassDef", "JavaClassDefPointer", "MetaElemDef", "JavaElemDef", "JavaPropDef",
                "JavaMethodDef", "JavaMtdArgDef", "JavaColumnDef", "JavaIndexDef", "JavaForeignKeyDef", "JavaConstraintDef", "JavaTableDef", "MetaQueryDef"}) {
            ps.setString(1, "%Compiler.LG." + name);
            // Each definition class's serial layout is stored in LG_CLASSES under its %Compiler.LG
            // name.
            ps.setBytes(2, layouts.getSerialInfo("%Compiler.LG." + name));
            ps.executeUpdate();
        }
        ps.setString(1, "%Compiler.LG.___VERSION");
        // The reflection version is stored as the decimal digits of the number, in a row of its
        // own.
        ps.setBytes(2, Integer.toString(((QuickDatabase) source).getReflectionVersion()).getBytes());
        ps.executeUpdate();
        ((LightDatabase) source).close();

        // From here on only H2 is used; the server is not involved.
        ObjectManager om = ApplicationContext.createObjectManager(h2);
        Person bob = new Person("Bob", 40);
        bob.Spouse = new Person("Cat", 39);
        bob.Tags = new ArrayList(Arrays.asList("hairy", "calm"));
        // Saving Bob with true also stores his Spouse Cat, whom openById reaches below.
        Object id = om.save(bob, true);
        om.save(Arrays.asList(new Person("Dan", 1), new Person("Eve", 2)), false);
        assertEquals("Cat", ((Person) om.openById(Person.class, id)).Spouse.Name);
        assertEquals(Integer.valueOf(2), ((Person) om.openByPrimaryKey(Person.class, "Eve")).Age);
        List names = new ArrayList();
        // Age < 39 leaves out Bob at 40 and Cat at 39, so only Dan and Eve remain.
        for (Iterator it = om.openByQuery(Person.class, "Age < ?", new Object[] {39}); it.hasNext();)
            names.add(((Person) it.next()).Name);
        assertEquals(Arrays.asList("Dan", "Eve"), names);
        om.close();
        // A new manager reads Tags again from H2.
        om = ApplicationContext.createObjectManager(h2);
        assertEquals(Arrays.asList("hairy", "calm"), ((Person) om.openById(Person.class, id)).Tags);
        om.close();
        // Only Bob has a Spouse, so the count is 1.
        ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM Sample.Person WHERE Spouse IS NOT NULL");
        rs.next();
        assertEquals(1, rs.getInt(1));
        h2.close();
    }
}
