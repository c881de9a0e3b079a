/*
 * Tests the field-access helpers, candidate key parsing, the ordering of objects for a cascaded
 * save, the quick-save check and string-to-field conversion, all against class metadata built from
 * dynamic proxies. meta turns a map of method names into a proxy of a metadata interface; field
 * and serial build field metadata that way, and define wraps the fields into class metadata stored
 * in CLASSES. The manager opened in openManager resolves classes only through CLASSES, so a class
 * must be defined before a helper or resolver looks it up. CLASSES and the manager are shared by
 * every test, and definitions added by one test stay for the rest of the run.
 */
package com.privitec.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.privitec.Settings;
import com.selberix.codegenerator.helpers.PojoHelperGen;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CandidateKeyInfoData;
import com.selberix.objects.reflect.SQLColumn;

/**
 * The field-access helpers and what saving rests on, with server class metadata made up here:
 * the manager runs over an H2 database with empty CACHE_SYS tables, so no object server is needed.
 */
public class HelpersTest {

    public static class Company {
        String name;
    }

    /**
     * Defined in openManager with name as a literal at index 1, company as a required reference at
     * index 2 and boss as an optional reference at index 3; name is private with a getter and
     * setter, while the references are package-private with no accessors.
     */
    public static class Emp {
        private String name;
        Company company;
        Emp boss;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
    }

    /**
     * Has no getters, and it has both an id and a rowId field, which setPojoId in
     * generatesHelperForKeyFieldWithoutGetter depends on.
     */
    public static class Badge {
        String code, id, rowId;
    }

    public static class Note {
        public String text;
    }

    /**
     * Holds a collection of Notes and one Note, both defined as serial properties in
     * quickSaveCheckKeepsNestedSerialPastItsList.
     */
    public static class Sheet {
        public List notes = new ArrayList();
        public Note first;
    }

    public static class Book {
        public Sheet sheet = new Sheet();
    }

    /**
     * The primitive int array is defined as a collection of datatype elements in
     * serialWithPrimitiveArrayHasNoReferences, not as a serial type.
     */
    public static class Tally {
        public int[] counts = {1, 2};
    }

    public static class Team {
        public Tally tally = new Tally();
    }

    /**
     * A boxed Long with no setter, filled by PojoOperations.setValueToField from a string.
     */
    public static class Ticket {
        Long number;
    }

    /**
     * Maps each Java class to its proxy class metadata; define writes it and findImplementation
     * and serial read it, so a class must be defined before it is named as a serial type.
     */
    static final Map CLASSES = new HashMap();
    /**
     * Shared by all tests; accessMethodChoosesHelper changes its settings.
     */
    static CacheObjectManager om;

    /** metadata answering the named methods (a Function of the arguments), false, 0 or null otherwise */
    static Object meta(Class type, final Map answers) {
        // Answers are looked up by method name only, so overloads of one name share one answer.
        return Proxy.newProxyInstance(HelpersTest.class.getClassLoader(), new Class[] {type}, (p, m, a) -> {
            Object answer = answers.get(m.getName());
            // The Function gets the raw argument array, which a proxy passes as null for a method
            // with no arguments.
            if (answer instanceof Function)
                return ((Function) answer).apply(a);
            if (answer != null)
                return answer;
            // A getField without its own answer is found by name in the getFields array, so such a
            // map needs getFields as well.
            if (m.getName().equals("getField"))
                for (CacheField f : (CacheField[]) answers.get("getFields"))
                    if (f.getName().equals(a[0]))
                        return f;
            // A proxy may not return null from a method with a primitive return type, so boolean
            // and int get false and 0; a method returning another primitive type must be answered
            // in the map.
            return m.getReturnType() == boolean.class ? (Object) false : m.getReturnType() == int.class ? (Object) 0 : null;
        });
    }

    /**
     * Literal fields are non-persistent and the rest persistent; the server and Java names are the
     * same.
     */
    static CacheField field(String name, int ii, boolean literal, boolean required) {
        Map m = new HashMap();
        m.put("getName", name);
        m.put("getJavaName", name);
        m.put("getII", ii);
        m.put("isLiteral", literal);
        m.put("isPersistent", !literal);
        m.put("isRequired", required);
        return (CacheField) meta(CacheField.class, m);
    }

    /** a serial property holding a c, or with many a collection of them */
    static CacheField serial(String name, int ii, Class c, boolean many) {
        Map m = new HashMap();
        m.put("getName", name);
        m.put("getJavaName", name);
        m.put("getII", ii);
        m.put("isSerial", true);
        m.put("isCollection", many);
        // The type is read from CLASSES when this field is built, so the element class must
        // already be defined or the type is null.
        m.put("getType", CLASSES.get(c));
        return (CacheField) meta(CacheField.class, m);
    }

    /**
     * The server name is "Demo." plus the simple name and the POJO name is the binary class name,
     * so defining a class again replaces its metadata.
     */
    static void define(Class c, CacheField... fields) {
        Map m = new HashMap();
        m.put("getName", "Demo." + c.getSimpleName());
        m.put("getJavaPojoName", c.getName());
        m.put("getFields", fields);
        CLASSES.put(c, meta(CacheClass.class, m));
    }

    @BeforeClass
    public static void openManager() throws Exception {
        define(Company.class, field("name", 1, true, false));
        // The indexes 1 and 2 given here are the ones accessMethodChoosesHelper passes to set and
        // get.
        define(Emp.class, field("name", 1, true, false), field("company", 2, false, true), field("boss", 3, false, false));
        // A named in-memory H2 database that lives as long as this connection is open.
        Connection c = DriverManager.getConnection("jdbc:h2:mem:helperstest");
        c.createStatement().execute("CREATE SCHEMA CACHE_SYS;"
            + "CREATE TABLE CACHE_SYS.LG_CLASSES(CLASS_NAME VARCHAR(200), CLASS_METADATA VARBINARY(1000));"
            + "CREATE TABLE CACHE_SYS.METADATA(CLASS_NAME VARCHAR(200), CLASS_METADATA VARBINARY(1000),"
            + " TABLE_NAME VARCHAR(200), CLASS_SEQUENCE INT, CLASS_JAVA_NAME VARCHAR(200));"
            + "CREATE TABLE CACHE_SYS.HIERARCHY(CLASS_VIEW VARCHAR(200), CLASS_BASE_TABLE VARCHAR(200))");
        // The override makes the manager take class metadata from CLASSES instead of reading it
        // from the empty CACHE_SYS tables.
        om = new CacheObjectManager(c, (Settings) null) {
            public CacheClass findImplementation(Class k) {
                return (CacheClass) CLASSES.get(k);
            }
        };
    }

    @AfterClass
    public static void closeManager() throws Exception {
        om.close();
    }

    @Test
    public void accessMethodChoosesHelper() throws Exception {
        Emp e = new Emp();
        Company acme = new Company();
        // 256 comes last, so the setting is left at 256, which the check after the loop expects.
        for (int method : new int[] {1024, 256}) {
            om.settings().setAccessMethod(method);
            JalapenoHelperInterface h = om.getHelper(e);
            // Only access method 256 gives a helper whose class name ends in the generated-helper
            // suffix.
            assertEquals(method == 256, h.getClass().getName().endsWith("$$$$Helper$$GeneratedByJalapeno"));
            Emp made = (Emp) h.newInstance();
            // Index 1 is the private name field, and the assertion below reads it back through
            // getName.
            h.set(made, 1, "ann");
            h.set(made, 2, acme);
            assertEquals("ann", made.getName());
            assertEquals(acme, h.get(made, 2));
            // The Java type of index 2 is the declared type of company.
            assertEquals(Company.class, h.getJavaType(2));
        }
        assertEquals(256, om.settings().getAccessMethod());
    }

    static CandidateKeyInfoData keyInfo(String name) {
        // The first name argument becomes the key name that CandidateKey's toString prints before
        // the brackets, as NameCity and ByTown show below.
        return new CandidateKeyInfoData(false, true, true, name, "Name,City", name, "index", name + "Open", "Emp", "Name,City", 2);
    }

    @Test
    public void parsesPrimaryKeyStrings() throws Exception {
        Map m = new HashMap();
        m.put("getName", "Demo.Emp");
        // A key string with a class and braces goes to createKey: for
        // "Demo.Emp:ByTown{[Smith||Boston]}" the key name ByTown and the bracketed value come back
        // as ByTown[Smith||Boston].
        m.put("createKey", (Function<Object[], Object>) a -> new CandidateKey(keyInfo((String) a[0]), (String) a[1]));
        // A bare value with no class and no braces goes to the best candidate key; "Jones" fills
        // only the first part, giving NameCity[Jones||].
        m.put("createBestCandidateKey", (Function<Object[], Object>) a -> new CandidateKey(keyInfo("NameCity")));
        CacheClass cc = (CacheClass) meta(CacheClass.class, m);

        assertEquals("ByTown[Smith||Boston]", ProxyManager.parseKeyString(cc, "Demo.Emp:ByTown{[Smith||Boston]}").toString());
        assertEquals("NameCity[Jones||]", ProxyManager.parseKeyString(cc, "Jones").toString());
        // a colon without braces is part of a bare value
        assertEquals("NameCity[12:30||]", ProxyManager.parseKeyString(cc, "12:30").toString());
        // The first names a class other than getName's Demo.Emp; the second has braces without
        // brackets inside; each must throw CacheException.
        String[] wrong = {"Demo.Other:NameCity{[Smith]}", "Demo.Emp:NameCity{Smith}"};
        for (int i = 0; i < wrong.length; i++) {
            try {
                ProxyManager.parseKeyString(cc, wrong[i]);
                fail(wrong[i]);
            } catch (CacheException expected) {
            }
        }
    }

    @Test
    public void ordersCascadeSaveByDependencies() throws Exception {
        Company acme = new Company();
        acme.name = "acme";
        Emp x = new Emp(), a = new Emp(), b = new Emp();
        // Every Emp requires acme through company, so acme is saved first.
        x.company = a.company = b.company = acme;
        a.boss = b;
        b.boss = a; // a cycle through optional references only
        DependencyResolver r = new DependencyResolver(om);
        // Resolving x, a and b reaches acme through their references.
        r.resolve(Arrays.asList(new Object[] {x, a, b}));

        // Two levels: acme alone at 0, x alone at 1; a and b are on neither level because their
        // boss references form a cycle.
        assertEquals(1, r.getMaxOrder());
        assertEquals(new HashSet(Arrays.asList(new Object[] {acme})), r.getOrderedObjects(0));
        assertEquals(new HashSet(Arrays.asList(new Object[] {x})), r.getOrderedObjects(1));
        // the cycle is levelled again by its required references
        assertNull(r.getOrderedObjectsRequired(0));
        assertEquals(new HashSet(Arrays.asList(new Object[] {a, b})), r.getOrderedObjectsRequired(1));
        // a and b also stay unresolved after being levelled by their required references.
        assertEquals(new HashSet(Arrays.asList(new Object[] {a, b})), r.getUnresolvedObjects());
    }

    @Test
    public void generatesHelperForKeyFieldWithoutGetter() throws Exception {
        final CacheField code = field("code", 1, true, false);
        Map m = new HashMap();
        m.put("getName", "Demo.Badge");
        m.put("getJavaPojoName", Badge.class.getName());
        m.put("getFields", new CacheField[] {code, field("id", 2, true, false), field("rowId", 3, true, false)});
        // The anonymous subclass supplies the key's columns, a single column whose field is code,
        // so the key value is read from code.
        m.put("getBestCandidateKey", new CandidateKeyInfoData(false, true, true, "Code", "code", "Code", "index", "CodeOpen", "Badge", "code", 1) {
            public SQLColumn[] getColumns() {
                return new SQLColumn[] {(SQLColumn) meta(SQLColumn.class, Collections.singletonMap("getField", code))};
            }
        });
        JalapenoHelperInterface h = PojoHelperGen.getHelper((CacheClass) meta(CacheClass.class, m), getClass().getClassLoader());
        Badge b = new Badge();
        b.code = "B7";
        // With no getter, code is read straight from the field, giving Code[B7].
        assertEquals("Code[B7]", h.getPrimaryKey(b).toString());
        assertFalse(h.setPojoId(b, "1")); // both id and rowId: no id to set
    }

    @Test
    public void quickSaveCheckKeepsNestedSerialPastItsList() throws Exception {
        // Note is defined before Sheet and Sheet before Book, because serial reads each element
        // type from CLASSES when it is built.
        define(Note.class, field("text", 1, true, false));
        define(Sheet.class, serial("notes", 1, Note.class, true), serial("first", 2, Note.class, false));
        define(Book.class, serial("sheet", 1, Sheet.class, false));
        JalapenoHelperInterface h = PojoHelperGen.getHelper((CacheClass) CLASSES.get(Book.class), getClass().getClassLoader());
        // A new Book holds a Sheet with an empty notes list and a null first Note, and the check
        // still returns true.
        assertTrue(h.eligibleForQuickSave(new Book(), om, false, false));
    }

    @Test
    public void serialWithPrimitiveArrayHasNoReferences() throws Exception {
        // Built by hand, since field and serial set neither isElementDatatype nor a missing type:
        // a collection of datatype elements with no getType answer.
        Map counts = new HashMap();
        counts.put("getName", "counts");
        counts.put("getJavaName", "counts");
        counts.put("getII", 1);
        counts.put("isCollection", true);
        counts.put("isElementDatatype", true);
        define(Tally.class, (CacheField) meta(CacheField.class, counts));
        define(Team.class, serial("tally", 1, Tally.class, false));
        Team t = new Team();
        DependencyResolver r = new DependencyResolver(om);
        r.resolve(Arrays.asList(new Object[] {t}));
        // Only the Team is ordered, at level 0; the int elements of counts add no referenced
        // objects.
        assertEquals(new HashSet(Arrays.asList(new Object[] {t})), r.getOrderedObjects(0));
    }

    @Test
    public void setsNumericStringIntoBoxedField() throws Exception {
        Ticket t = new Ticket();
        // The string "42" is converted to the Long that the field declares.
        PojoOperations.setValueToField(t, "42", Ticket.class.getDeclaredField("number"));
        assertEquals(Long.valueOf(42), t.number);
    }
}
