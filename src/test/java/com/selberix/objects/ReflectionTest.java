/*
 * Starts a CacheServer once for the class, creates the Sample.Person table over plain JDBC, then
 * reads that table's class description through ReadOnlyDatabase and JBindDatabase. Each test opens
 * its own database object on the shared url, so the tests share only the server and its schema.
 * The checks cover fields, methods, the candidate key from the unique index, the self-referencing
 * foreign key, table metadata and the superclass. One test switches to the older metadata reader
 * through a system property.
 */
package com.selberix.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selberix.cache.jbind.JBindDatabase;
import com.selberix.cache.jbind.ReadOnlyCacheClassNew;
import com.selberix.cache.jbind.ReadOnlyDatabase;
import com.selberix.cache.oldmetadata.ReadOnlyCacheClass;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheMethod;
import com.selberix.objects.reflect.TableMetadata;

import standin.CacheServer;

/**
 * Reflection on a server class (a table of the stand-in server) through a read-only database,
 * with the new metadata and, below reflection version 10, the old.
 */
public class ReflectionTest {

    static CacheServer server;
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new CacheServer(0, "_SYSTEM", "sys").start();
        // Loading the driver class lets DriverManager resolve the jdbc:Cache url built below.
        Class.forName("com.selberix.jdbc.CacheDriver");
        // The port is read back from the started server, so the url can only be built after
        // start().
        url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/REFLECTION";
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            Statement s = c.createStatement();
            s.executeUpdate("CREATE SCHEMA \"Sample\"");
            // Five columns, of which ID is the row id. The tests expect the other four as the
            // class's fields, Spouse as a foreign key to the table itself and the CLOB column
            // Notes as a stream.
            s.executeUpdate("CREATE TABLE \"Sample\".\"Person\" (\"ID\" INT AUTO_INCREMENT PRIMARY KEY, \"Name\" VARCHAR(50) NOT NULL,"
                    + " \"Age\" INT, \"Spouse\" INT REFERENCES \"Sample\".\"Person\"(\"ID\"), \"Notes\" CLOB)");
            // The tests expect this unique index on Name as the candidate key NameKey, opened
            // through the NameKeyOpen method.
            s.executeUpdate("CREATE UNIQUE INDEX \"NameKey\" ON \"Sample\".\"Person\"(\"Name\")");
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void describesClassOfTable() throws Exception {
        // The lower-case name still resolves to Sample.Person, as the assertions below check.
        CacheClass cls = new ReadOnlyDatabase(url, "_SYSTEM", "sys").getCacheClass("sample.person");
        assertTrue(cls instanceof ReadOnlyCacheClassNew);
        assertEquals("Sample.Person", cls.getName());
        assertEquals(4, cls.getFields().length);
        assertEquals("%Library.Integer", cls.getField("Age").getTypeName());
        assertTrue(cls.getField("Name").isRequired());
        assertEquals("Sample.Person", cls.getField("Spouse").getTypeName());
        assertTrue(cls.getField("Notes").isStream());
        assertNotNull(cls.getMethod("NameKeyOpen(String,Integer,Status)"));
        assertNotNull(cls.getMethod("%OpenId(String,Integer,Status)"));
        assertEquals("NameKeyOpen", cls.getBestCandidateKey().getOpenMethodName());
        assertEquals("Name", cls.getIndexInfo()[0].getProperties());
        assertEquals("Sample.Person", cls.getForeignKeyInfo()[0].getReferencedClass());
        TableMetadata table = cls.getSQLTableMetadata();
        assertEquals("Sample.Person", table.getFullName());
        // Column 1 is ID, the first column of the CREATE TABLE.
        assertEquals(1, table.getRowIdColumnNumber());
        assertEquals("%Library.Persistent", cls.getSuperclass().getName());
    }

    /** the same method read through another database is found in a set by its signature */
    @Test
    public void hashesMethodsBySignature() throws Exception {
        Set methods = new HashSet();
        methods.add(new ReadOnlyDatabase(url, "_SYSTEM", "sys").getCacheClass("Sample.Person").getMethod("%OpenId(String,Integer,Status)"));
        CacheMethod other = new ReadOnlyDatabase(url, "_SYSTEM", "sys").getCacheClass("Sample.Person").getMethod("%OpenId(String,Integer,Status)");
        // The two CacheMethod objects come from separate database objects, so contains succeeds
        // only through their equals and hashCode.
        assertTrue(methods.contains(other));
    }

    @Test
    public void describesClassOnObjectDatabase() throws Exception {
        JBindDatabase db = new JBindDatabase(url, "_SYSTEM", "sys");
        assertNotNull(new ReadOnlyCacheClassNew(db, "Sample.Person", false).getMethod("%OpenId(String,Integer,Status)"));
        db.close();
    }

    @Test
    public void readsOldMetadataBelowVersion10() throws Exception {
        // The property is set before the database is opened and cleared in finally, so tests run
        // after this one still get ReadOnlyCacheClassNew.
        System.setProperty("standin.reflectionVersion", "9");
        try {
            CacheClass cls = new ReadOnlyDatabase(url, "_SYSTEM", "sys").getCacheClass("Sample.Person");
            assertTrue(cls instanceof ReadOnlyCacheClass);
            assertEquals(4, cls.getFields().length);
            assertEquals(3, cls.getField("Age").getII());
            assertEquals("%Library.Persistent", cls.getCacheSuperclasses()[0].getName());
        } finally {
            System.clearProperty("standin.reflectionVersion");
        }
    }
}
