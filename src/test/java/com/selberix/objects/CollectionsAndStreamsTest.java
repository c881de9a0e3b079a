/*
 * Exercises the object layer's collections, relationships, streams and file transfer against a
 * local CacheServer. Each change is checked through the Java objects and, where it matters, by
 * plain SQL on a separate connection. startServer builds the COLLECTIONS schema once, with
 * Customer rows Ann (ID 1) and Bob (ID 2) and a Purchase table whose Buyer column is tagged as a
 * relationship. Each test opens its own JBindDatabase, often a second one to read back what the
 * first saved, and closes them before it ends. The tests share rows, so one test may see data
 * another saved.
 */
package com.selberix.objects;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selberix.EJB.objects.EJBArrayOfObjects;
import com.selberix.EJB.objects.EJBDB;
import com.selberix.EJB.objects.EJBListOfObjects;
import com.selberix.cache.CacheFileLoader;
import com.selberix.cache.CacheObject;
import com.selberix.cache.jbind.JBindDatabase;
import com.selberix.classes.ArrayOfDataTypes;
import com.selberix.classes.ArrayOfObjects;
import com.selberix.classes.File;
import com.selberix.classes.ListOfDataTypes;
import com.selberix.classes.ListOfObjects;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.RegisteredObject;
import com.selberix.classes.RelationshipObject;

import standin.CacheServer;

/**
 * Collections, relationships and streams of objects against the stand-in server: class
 * Shop.Customer is table "Shop"."Customer" with a list of data types (an ARRAY column), a
 * character stream (CLOB) and a binary stream (BLOB); Shop.Purchase refers to a customer, and
 * the column's comment makes Purchases a relationship of Shop.Customer.
 */
public class CollectionsAndStreamsTest {

    static CacheServer server;
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // The driver class is loaded before the first getConnection. The URL uses the port read
        // back from the started server.
        server = new CacheServer(0, "_SYSTEM", "sys").start();
        Class.forName("com.selberix.jdbc.CacheDriver");
        url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/COLLECTIONS";
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            Statement s = c.createStatement();
            s.executeUpdate("CREATE SCHEMA \"Shop\"");
            // AUTO_INCREMENT gives the two rows inserted below IDs 1 and 2, which the tests open
            // as the strings "1" and "2".
            s.executeUpdate("CREATE TABLE \"Shop\".\"Customer\" (\"ID\" INT AUTO_INCREMENT PRIMARY KEY, \"Name\" VARCHAR(50),"
                    + " \"Tags\" VARCHAR(20) ARRAY, \"Notes\" CLOB, \"Photo\" BLOB)");
            s.executeUpdate("CREATE TABLE \"Shop\".\"Purchase\" (\"ID\" INT AUTO_INCREMENT PRIMARY KEY, \"Item\" VARCHAR(50),"
                    + " \"Buyer\" INT REFERENCES \"Shop\".\"Customer\"(\"ID\"))");
            s.executeUpdate("COMMENT ON COLUMN \"Shop\".\"Purchase\".\"Buyer\" IS 'Relationship Purchases'");
            s.executeUpdate("INSERT INTO \"Shop\".\"Customer\" (\"Name\") VALUES ('Ann'), ('Bob')");
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    /**
     * Reads a property through the class metadata. It takes either a CacheObject or an
     * ObjectHandle, using the handle's proxy, because collections hand back handles rather than
     * proxies.
     */
    static Object get(Object o, String field) throws CacheException {
        CacheObject co = o instanceof ObjectHandle ? ((ObjectHandle) o).getProxy() : (CacheObject) o;
        return co.getCacheClass().getField(field).get(co);
    }

    /**
     * Runs one query on a new JDBC connection and returns the first column of the first row as a
     * string, or null when there are no rows. This checks server state apart from the
     * JBindDatabase under test.
     */
    static String query(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            ResultSet rs = c.createStatement().executeQuery(sql);
            return rs.next() ? rs.getString(1) : null;
        }
    }

    /** lists and arrays of data types and of objects, through java.util.List and Map */
    @Test
    public void listsAndArrays() throws Exception {
        JBindDatabase db = new JBindDatabase(url, "_SYSTEM", "sys");
        CacheObject ann = db.openCacheObject("Shop.Customer", "1");
        // Edits made through this List reach Ann's Tags column once ann is saved.
        List tags = (List) get(ann, "Tags");
        // Traced: [red, blue, green], then set(0) gives [pink, blue, green], remove(1) drops blue,
        // and add(1, "grey") gives [pink, grey, green].
        tags.addAll(Arrays.asList("red", "blue", "green"));
        tags.set(0, "pink");
        tags.remove(1);
        tags.add(1, "grey");
        ann.save(true);
        assertEquals("[pink, grey, green]", query("SELECT CAST(\"Tags\" AS VARCHAR) FROM \"Shop\".\"Customer\" WHERE ID = 1"));
        // A second database opens the row afresh, so the list it shows comes from the server and
        // not from db's own objects.
        JBindDatabase other = new JBindDatabase(url, "_SYSTEM", "sys");
        assertEquals(Arrays.asList("pink", "grey", "green"), new ArrayList<>((List) get(other.openCacheObject("Shop.Customer", "1"), "Tags")));
        other.close();

        // ArrayOfDataTypes works as a string-keyed Map. toString lists 9, 10, ink, pen: numeric
        // keys come first and compare as numbers, since as text "10" would sort before "9".
        Map prices = new ArrayOfDataTypes(db);
        Map given = new HashMap();
        given.put("pen", 2);
        given.put("10", 5);
        given.put("9", 7);
        prices.putAll(given);
        prices.put("ink", 3);
        assertEquals("{9=7, 10=5, ink=3, pen=2}", prices.toString());
        // remove returns the old value. It is read through toString so the check does not depend
        // on its Java type.
        assertEquals(5, Integer.parseInt(prices.remove("10").toString()));
        assertFalse(prices.containsKey("10"));

        CacheObject bob = db.openCacheObject("Shop.Customer", "2");
        // ListOfObjects stores handles. Each newJavaInstance call makes a separate handle, yet
        // get(1) resolves to the same bob proxy, and ann may appear twice.
        List people = new ListOfObjects(db);
        people.addAll(Arrays.asList(ann.newJavaInstance(), bob.newJavaInstance()));
        people.add(ann.newJavaInstance());
        assertEquals(3, people.size());
        assertSame(bob, ((ObjectHandle) people.get(1)).getProxy());
        assertEquals("Ann", get(people.get(2), "Name"));

        ArrayOfObjects byName = new ArrayOfObjects(db);
        Map named = new HashMap();
        named.put("ann", ann.newJavaInstance());
        named.put("bob", bob.newJavaInstance());
        byName.putAll(named);
        // _count gives the number of keys, and _find looks up by value and returns that value's
        // key.
        assertEquals(Integer.valueOf(2), byName._count());
        assertEquals("bob", byName._find(bob.newJavaInstance()));
        // _getNext takes the current key in a StringHolder and advances it in place: from "ann" it
        // moves to "bob" and returns the element stored there.
        StringHolder key = new StringHolder("ann");
        assertSame(bob, ((ObjectHandle) byName._getNext(key)).getProxy());
        assertEquals("bob", key.value);
        assertEquals("Bob", get(byName.get("bob"), "Name"));
        db.close();
    }

    /** a relationship is kept from both sides: the parent's relationship and the children's reference */
    @Test
    public void keepsRelationshipsFromBothSides() throws Exception {
        JBindDatabase db = new JBindDatabase(url, "_SYSTEM", "sys");
        CacheObject ann = db.openCacheObject("Shop.Customer", "1");
        // Purchases is read from the parent side. Inserting a purchase there must also set that
        // purchase's Buyer to ann.
        RelationshipObject purchases = (RelationshipObject) get(ann, "Purchases");
        CacheObject pen = db.newCacheObject("Shop.Purchase");
        pen.getCacheClass().getField("Item").set(pen, "pen");
        purchases.insert((RegisteredObject) pen.newJavaInstance());
        assertSame(ann, ((ObjectHandle) get(pen, "Buyer")).getProxy());
        // seen is taken once and checked again after ink is added, so it must reflect later
        // changes rather than act as a snapshot.
        List seen = purchases.asList();
        assertSame(pen, ((ObjectHandle) seen.get(0)).getProxy());
        CacheObject ink = db.newCacheObject("Shop.Purchase");
        // Setting Buyer from the child side adds ink to ann's Purchases without any call on
        // purchases.
        ink.getCacheClass().getField("Buyer").set(ink, ann);
        assertEquals(2, purchases.size());
        assertSame(ink, ((ObjectHandle) seen.get(1)).getProxy());
        ann.save(true);
        // Saving ann also writes both new purchases, so the server counts two rows with Buyer 1.
        assertEquals("2", query("SELECT COUNT(*) FROM \"Shop\".\"Purchase\" WHERE \"Buyer\" = 1"));
        // _unRelate clears the child's Buyer. After the next save only ink still points at ann, so
        // the count drops to 1.
        purchases._unRelate((RegisteredObject) pen.newJavaInstance());
        assertNull(get(pen, "Buyer"));
        ann.save(true);
        assertEquals("1", query("SELECT COUNT(*) FROM \"Shop\".\"Purchase\" WHERE \"Buyer\" = 1"));
        try {
            // A list that mixes a new Purchase with a Customer must be rejected with
            // CacheCollectionException.
            purchases.addAll(Arrays.asList(db.newCacheObject("Shop.Purchase").newJavaInstance(), ann.newJavaInstance()));
            fail();
        } catch (CacheCollectionException expected) {
        }
        db.close();
    }

    /** a list longer than a page is read a page at a time, in order */
    @Test
    public void pagesLongLists() throws Exception {
        JBindDatabase db = new JBindDatabase(url, "_SYSTEM", "sys");
        // The values are 0, 3, …, 747. They are read back through toString, so the check does not
        // depend on the element type the list returns.
        List numbers = new ListOfDataTypes(db);
        List<Integer> given = new ArrayList<>();
        for (int i = 0; i < 250; i++)
            given.add(i * 3);
        numbers.addAll(given);
        List<Integer> read = new ArrayList<>();
        for (Object n : numbers)
            read.add(Integer.valueOf(n.toString()));
        assertEquals(given, read);
        db.close();
    }

    /** stream properties through the stream classes, an upload, files sent to the server and back */
    @Test
    public void streams() throws Exception {
        JBindDatabase db = new JBindDatabase(url, "_SYSTEM", "sys");
        CacheObject bob = db.openCacheObject("Shop.Customer", "2");
        // The text ends with a non-ASCII character, so the round trip tests character handling and
        // not only bytes.
        bob.getCacheClass().getField("Notes").set(bob, "Likes tea \u263a");
        // The bytes include 255, which is -1 as a Java byte.
        bob.getCacheClass().getField("Photo").set(bob, new byte[] {1, 2, (byte) 255});
        bob.save(true);
        assertEquals("Likes tea \u263a", query("SELECT \"Notes\" FROM \"Shop\".\"Customer\" WHERE ID = 2"));
        JBindDatabase other = new JBindDatabase(url, "_SYSTEM", "sys");
        CacheObject again = other.openCacheObject("Shop.Customer", "2");
        char[] text = new char[20];
        // read returns 11: the ten characters of "Likes tea " plus the smiley, which is a single
        // char because it lies in the Basic Multilingual Plane.
        assertEquals(11, other.getReader(((ObjectHandle) get(again, "Notes")).getProxy()).read(text));
        assertEquals("Likes tea \u263a", new String(text, 0, 11));
        byte[] photo = new byte[3];
        other.getInputStream(((ObjectHandle) get(again, "Photo")).getProxy()).read(photo);
        assertArrayEquals(new byte[] {1, 2, (byte) 255}, photo);
        other.close();

        // The Notes property's oref identifies the server stream, and sendCharacterStream fills it
        // from the Reader, with -1 passed as the length argument.
        int notes = ((ObjectHandle) get(bob, "Notes")).getOref();
        db.sendCharacterStream(Integer.toString(notes), new StringReader("uploaded"), -1);
        bob.save(true);
        assertEquals("uploaded", query("SELECT \"Notes\" FROM \"Shop\".\"Customer\" WHERE ID = 2"));
        JBindDatabase third = new JBindDatabase(url, "_SYSTEM", "sys");
        CacheObject ann = third.openCacheObject("Shop.Customer", "1");
        CacheObject copied = third.openCacheObject("Shop.Customer", "2");
        // Setting Ann's stream properties from Bob's Reader and InputStream copies the content.
        // After save, Ann's row holds "uploaded" and the bytes 01 02 ff.
        ann.getCacheClass().getField("Notes").set(ann, third.getReader(((ObjectHandle) get(copied, "Notes")).getProxy()));
        ann.getCacheClass().getField("Photo").set(ann, third.getInputStream(((ObjectHandle) get(copied, "Photo")).getProxy()));
        ann.save(true);
        assertEquals("uploaded", query("SELECT \"Notes\" FROM \"Shop\".\"Customer\" WHERE ID = 1"));
        assertEquals("0102ff", query("SELECT RAWTOHEX(\"Photo\") FROM \"Shop\".\"Customer\" WHERE ID = 1"));
        third.close();

        Path local = Files.createTempFile("standin", ".bin");
        // Each byte is (byte) i, a pattern that repeats every 256 bytes over 40000 bytes, so a
        // dropped or reordered piece changes the result.
        byte[] data = new byte[40000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        Files.write(local, data);
        // sendFile returns the server-side name. receiveFile writes that file back over the same
        // local path, so the final comparison shows a full round trip.
        String name = CacheFileLoader.sendFile(db, local.toString());
        CacheFileLoader.receiveFile(db, name, local.toString());
        assertArrayEquals(data, Files.readAllBytes(local));
        CacheFileLoader.removeFile(db, name);
        // After removeFile, the server name must no longer exist.
        assertFalse(File.exists(db, name));
        // sendStream uploads characters from a Reader. The é must come back encoded as UTF-8 bytes
        // in the received file.
        name = CacheFileLoader.sendStream(db, new StringReader("caf\u00e9"));
        CacheFileLoader.receiveFile(db, name, local.toString());
        assertEquals("caf\u00e9", new String(Files.readAllBytes(local), "UTF-8"));
        CacheFileLoader.removeFile(db, name);
        Files.delete(local);
        db.close();
    }

    /** the EJB wrappers load from and store to server collections */
    @Test
    public void ejbWrappers() throws Exception {
        JBindDatabase db = new JBindDatabase(url, "_SYSTEM", "sys");
        // EJBDB wraps db. Each wrapper makes its server collection with _newCacheObject,
        // serialLoad fills the wrapper from that collection, and serialStore writes the wrapper
        // back into it.
        EJBDB ejb = new EJBDB(db);
        Object ann = db.openCacheObject("Shop.Customer", "1").newJavaInstance();
        Object bob = db.openCacheObject("Shop.Customer", "2").newJavaInstance();
        EJBListOfObjects list = new EJBListOfObjects();
        List people = (List) list._newCacheObject(ejb);
        people.addAll(Arrays.asList(ann, bob));
        list.serialLoad(ejb, people);
        // Copies bob over ann in the wrapper. After serialStore the server list reads [Bob, Bob],
        // and its size stays 2.
        list.set(0, list.get(1));
        list.serialStore(ejb, people);
        assertEquals("Bob", get(people.get(0), "Name"));
        assertEquals(2, people.size());

        EJBArrayOfObjects array = new EJBArrayOfObjects();
        Map byName = (Map) array._newCacheObject(ejb);
        byName.put("ann", ann);
        array.serialLoad(ejb, byName);
        // list.get(1) is bob. After the store both keys are present, so the ann entry loaded
        // earlier is kept alongside the new one.
        array.put("bob", list.get(1));
        array.serialStore(ejb, byName);
        assertEquals("Bob", get(byName.get("bob"), "Name"));
        assertEquals("Ann", get(byName.get("ann"), "Name"));
        db.close();
    }
}
