/*
 * Checks how DefaultMappingTool turns Java classes and their properties into server class, table,
 * field and type names, using an AnnotationProvider for annotated classes and a
 * DefaultConfigurator for exclusions and the access level. A nested class that no provider
 * describes is named from its binary name, and characters the server does not allow are dropped or
 * replaced as set by setDefaultReplacement. The last test runs ClassMergeTool against a
 * CacheServer through a Database and reads class and property parameters back from the server's
 * definitions.
 */
package com.privitec.tools.objects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import com.privitec.annotations.CacheClass;
import com.privitec.annotations.Index;
import com.privitec.annotations.OneToMany;
import com.selberix.cache.ClassAnalizer;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.Database;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CacheRelationshipInfo;

import standin.CacheServer;

/**
 * The mapping of Java classes to server classes: annotations over the reflection defaults, set
 * up from a configurator, and the server's naming rules; the merge with the server's class
 * definitions.
 */
public class MappingToolTest {

    /** an annotated class; `AnnotationProvider.main` prints what it reads from it (README) */
    @CacheClass(name = "Person", packageName = "Shop", sqlTableName = "People")
    @Index(name = "NameIdx", properties = {"name"}, unique = true)
    public static class Person {
        private String name;
        private List<Address> addresses;
        private boolean vip;

        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        // The inverse names Address's owner property, which points back to Person.
        @OneToMany(inverse = "owner")
        public List<Address> getAddresses() { return addresses; }
        public void setAddresses(List<Address> addresses) { this.addresses = addresses; }
        /** sorts between the getters and isVip */
        public void init() { }
        public boolean isVip() { return vip; }
        public void setVip(boolean vip) { this.vip = vip; }
    }

    public static class Address {
        private Person owner;

        public Person getOwner() { return owner; }
        public void setOwner(Person owner) { this.owner = owner; }
    }

    public static class Odd_Thing {
        /**
         * The underscore and dollar in these names exercise the replacement rules.
         */
        int a_b;
        int c$d;
    }

    /**
     * Keys each PropertyDescriptor found at the tool's access level for c by its name, so tests
     * can look up "name", "vip" and so on.
     */
    private static Map properties(DefaultMappingTool tool, Class c) {
        Map result = new HashMap();
        for (Iterator it = ClassAnalizer.getGetSetPairs(c, tool.getAccessLevel(c), false).iterator(); it.hasNext();) {
            PropertyDescriptor pd = (PropertyDescriptor) it.next();
            result.put(pd.getName(), pd);
        }
        return result;
    }

    @Test
    public void mapsAnnotatedClassesAsConfigured() throws Exception {
        // Only the annotated Person is listed for persistence.
        DefaultConfigurator cfg = new DefaultConfigurator() {
            public Collection getJavaClassesToPersist() {
                return Arrays.asList(new Class[] {Person.class});
            }
        };
        cfg.setExcludeJava(true);
        // Optimistic concurrency is off in a default configurator.
        assertFalse(cfg.enableOptimisticConcurrency());
        Set deps = new HashSet();
        // deps collects the classes the tool meets along the way; Address ends up there through
        // Person's addresses list.
        DefaultMappingTool tool = new DefaultMappingTool(deps);
        tool.addMetadataProvider(new AnnotationProvider());
        tool.addExclusions(cfg.getExclusions());
        tool.setDefaultAccessLevel(cfg.getDefaultAccessLevel());
        // '$' becomes 'd', so the binary name MappingToolTest$Address turns into
        // MappingToolTestdAddress below.
        tool.setDefaultReplacement('$', "d");

        // The annotation's packageName and name join as Shop.Person; its sqlTableName gives
        // People.
        assertEquals("Shop.Person", tool.cacheClassNameFor(Person.class));
        assertEquals("People", tool.sqlTableNameFor(Person.class));
        CacheIndexInfo[] indices = tool.allIndicesFor(Person.class);
        assertEquals(1, indices.length);
        assertEquals("NameIdx", indices[0].getName());
        // getProperties returns the property list as one string, here the single name.
        assertEquals("name", indices[0].getProperties());
        assertTrue(indices[0].isUnique());

        // protected access (the configurator's default) reads the getter and setter pairs
        Map props = properties(tool, Person.class);
        // init, which pairs with no other accessor, is left out; isVip makes vip a property.
        assertEquals(new HashSet(Arrays.asList("name", "addresses", "vip")), props.keySet());
        assertEquals("%Library.String", tool.cacheFieldTypeFor(props.get("name")));
        assertEquals("%Library.Boolean", tool.cacheFieldTypeFor(props.get("vip")));

        Object addresses = props.get("addresses");
        String address = "com.privitec.tools.objects.MappingToolTestdAddress";
        assertEquals(address, tool.cacheClassNameFor(Address.class));
        // A List of Address takes Address's server class as its field type.
        assertEquals(address, tool.cacheFieldTypeFor(addresses));
        assertEquals(520, tool.getPropertyKind(addresses));
        CacheRelationshipInfo r = tool.relationshipFor(addresses);
        // The relationship points to the element class, not to List.
        assertEquals(address, tool.cacheClassName(r));
        assertEquals("owner", r.inverseField);
        assertTrue(r.pointsToManyOrChildren);
        // Address's owner refers back by the annotated name Shop.Person.
        assertEquals("Shop.Person", tool.cacheFieldTypeFor(properties(tool, Address.class).get("owner")));

        assertTrue(deps.contains(Address.class));
        // Registering String gives false, unlike Address, which was added to deps.
        assertFalse(tool.registerDependency(String.class));
    }

    @Test
    public void replacesDollarAndUnderscoreInNames() throws Exception {
        // A tool with no providers and no replacements, so only the default naming applies.
        DefaultMappingTool tool = new DefaultMappingTool();
        PropertyDescriptor ab = new PersistentPropertyDescriptor(Odd_Thing.class, Odd_Thing.class.getDeclaredField("a_b"));
        PropertyDescriptor cd = new PersistentPropertyDescriptor(Odd_Thing.class, Odd_Thing.class.getDeclaredField("c$d"));
        // neither is allowed in a server name: dropped by default ...
        assertEquals("com.privitec.tools.objects.MappingToolTestOddThing", tool.cacheClassNameFor(Odd_Thing.class));
        assertEquals("ab", tool.cacheFieldNameFor(ab));
        assertEquals("cd", tool.cacheFieldNameFor(cd));
        // ... or replaced as set, in class and property names alike
        tool.setDefaultReplacement('$', "d");
        tool.setDefaultReplacement('_', "u");
        // MappingToolTest$Odd_Thing becomes MappingToolTestdOdduThing: '$' to "d" and '_' to "u".
        assertEquals("com.privitec.tools.objects.MappingToolTestdOdduThing", tool.cacheClassNameFor(Odd_Thing.class));
        assertEquals("aub", tool.cacheFieldNameFor(ab));
        // c$d becomes cdd, with '$' replaced by "d".
        assertEquals("cdd", tool.cacheFieldNameFor(cd));
    }

    @Test
    public void mergesWithTheServerClassDefinitions() throws Exception {
        // This test starts a server of its own and stops it at the end.
        CacheServer server = new CacheServer(0, "_SYSTEM", "sys").start();
        Class.forName("com.selberix.jdbc.CacheDriver");
        Connection c = DriverManager.getConnection("jdbc:Cache://127.0.0.1:" + server.getPort() + "/MERGE", "_SYSTEM", "sys");
        c.createStatement().executeUpdate("CREATE SCHEMA \"Sample\"");
        c.createStatement().executeUpdate(Sample.Person.TABLE);
        // A parameter row is added to the server's class dictionary so the merge has a class
        // parameter to find.
        c.createStatement().executeUpdate("INSERT INTO %Dictionary.ParameterDefinition (Parent, Name, DefaultValue)"
                + " VALUES ('Sample.Person', 'EXTENTSIZE', '100')");
        Database db = CacheDatabase.getDatabase(c);
        ClassMergeTool tool = new ClassMergeTool(db, new DefaultMappingTool());
        tool.classMapped("Sample.Person", "Sample.Person", true);
        Field name = Sample.Person.class.getField("Name");
        // Asking for the field name also collects that property's server parameters into the
        // merged data.
        tool.cacheFieldNameFor(name);
        Java2DBMapping merged = tool.getCollectedDataProvider();
        assertEquals(Collections.singletonMap("EXTENTSIZE", "100"), merged.getClassParameters(Sample.Person.class));
        // The Name property's parameters hold MAXLEN 50 from the server's definition.
        assertEquals(Collections.singletonMap("MAXLEN", "50"), merged.getPropertyParameters(name));
        // Closed in the reverse order of opening: database, connection, then server.
        db.close();
        c.close();
        server.stop();
    }
}
