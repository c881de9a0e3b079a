/*
 * Part of the stand-in for the database server (see CacheServer): the class definitions loaded
 * into a namespace (the proxy classes a gateway makes), their compiling and their dictionary.
 */
package standin;

import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The procedures %SYSTEM.OBJ_LoadString(xml, flags), OBJ_Compile(name, flags) and
 * OBJ_Delete(name), H2 aliases in schema "%SYSTEM", each returning a %Status. LoadString keeps
 * each class of a class-export document (as the gateway's XMLClassGenerator writes it) in the
 * table "%DICTIONARY".CLASSDEFS (NAME, XML, COMPILED), replacing the class's earlier definition,
 * and its parameters in "%DICTIONARY".PARAMETERDEFINITION (PARENT, NAME, DEFAULTVALUE). Compile
 * marks a kept class compiled once each of its supers is a class; with flag r it first compiles
 * the kept classes among them. A compiled class is a registered class of the class model
 * ({@link #find}): its first super, its methods from FormalSpec, ReturnType and ClassMethod. The
 * root of proxy classes, %Net.Remote.Proxy, is a registered class with no members of its own.
 * %Dictionary.ClassDefinition lists the kept classes. Delete of a class with a table drops the
 * table. Public, as H2 calls the procedures.
 */
public final class Proxies {

    static final String ROOT = "%Net.Remote.Proxy";

    private Proxies() {
    }

    /** creates the procedures and tables; Metadata.install calls it once per namespace */
    static void install(Statement s) throws SQLException {
        s.execute("CREATE SCHEMA IF NOT EXISTS \"%SYSTEM\"");
        for (String[] a : new String[][] {{"OBJ_LOADSTRING", "loadString"}, {"OBJ_COMPILE", "compile"}, {"OBJ_DELETE", "deleteClass"}})
            s.execute("CREATE ALIAS IF NOT EXISTS \"%SYSTEM\"." + a[0] + " FOR 'standin.Proxies." + a[1] + "'");
        s.execute("CREATE TABLE IF NOT EXISTS \"%DICTIONARY\".CLASSDEFS (NAME VARCHAR(250) PRIMARY KEY, XML CLOB, COMPILED BOOLEAN)");
        s.execute("CREATE TABLE IF NOT EXISTS \"%DICTIONARY\".PARAMETERDEFINITION (PARENT VARCHAR(250), NAME VARCHAR(250),"
                + " DEFAULTVALUE VARCHAR(32000), PRIMARY KEY (PARENT, NAME))");
    }

    public static byte[] loadString(Connection db, String xml, String flags) throws SQLException {
        List<Element> classes;
        try {
            classes = classes(xml);
        } catch (Exception e) {
            return Binding.status(6301, "XML import error: " + e.getMessage());
        }
        for (Element c : classes) {
            String name = c.getAttribute("name");
            delete(db, name);
            update(db, "INSERT INTO \"%DICTIONARY\".CLASSDEFS (NAME, XML, COMPILED) VALUES (?, ?, FALSE)", name, xml);
            for (Element p : children(c, "Parameter")) {
                List<Element> value = children(p, "Default");
                update(db, "INSERT INTO \"%DICTIONARY\".PARAMETERDEFINITION (PARENT, NAME, DEFAULTVALUE) VALUES (?, ?, ?)",
                        name, p.getAttribute("name"), value.isEmpty() ? null : value.get(0).getTextContent());
            }
        }
        return Binding.OK.getBytes();
    }

    public static byte[] compile(Connection db, String name, String flags) throws SQLException {
        Element c = definition(db, name, false);
        if (c == null)
            return Binding.status(5351, "Class '" + name + "' does not exist");
        for (String s : supers(c)) {
            if (flags != null && flags.contains("r") && definition(db, s, false) != null) {
                byte[] status = compile(db, s, flags);
                if (status[0] == '0')
                    return status;
            }
            if (Classes.find(db, s) == null)
                return Binding.status(5373, "Class '" + s + "', used by '" + name + "', does not exist");
        }
        update(db, "UPDATE \"%DICTIONARY\".CLASSDEFS SET COMPILED = TRUE WHERE UPPER(NAME) = UPPER(?)", name);
        return Binding.OK.getBytes();
    }

    public static byte[] deleteClass(Connection db, String name) throws SQLException {
        Classes.ClassDef c = Classes.find(db, name);
        if (c == null || c.table == null)
            return delete(db, name);
        update(db, "DROP TABLE " + c.sqlTable());
        return Binding.OK.getBytes();
    }

    public static byte[] delete(Connection db, String name) throws SQLException {
        if (update(db, "DELETE FROM \"%DICTIONARY\".CLASSDEFS WHERE UPPER(NAME) = UPPER(?)", name) == 0)
            return Binding.status(5351, "Class '" + name + "' does not exist");
        update(db, "DELETE FROM \"%DICTIONARY\".PARAMETERDEFINITION WHERE UPPER(PARENT) = UPPER(?)", name);
        return Binding.OK.getBytes();
    }

    /** the names of the kept classes */
    static List<String> names(Connection db) throws SQLException {
        List<String> names = new ArrayList<>();
        try (Statement s = db.createStatement(); ResultSet rs = s.executeQuery("SELECT NAME FROM \"%DICTIONARY\".CLASSDEFS ORDER BY NAME")) {
            while (rs.next())
                names.add(rs.getString(1));
        }
        return names;
    }

    /** the compiled class of that name (any case), or the root class; null for none */
    static Classes.ClassDef find(Connection db, String name) throws SQLException {
        Classes.ClassDef def = new Classes.ClassDef();
        def.kind = Classes.REGISTERED;
        if (name.equalsIgnoreCase(ROOT)) {
            def.name = def.javaClass = ROOT;
            def.superName = "%Library.RegisteredObject";
            return def;
        }
        Element c = definition(db, name, true);
        if (c == null)
            return null;
        def.name = def.javaClass = c.getAttribute("name");
        List<String> supers = supers(c);
        def.superName = supers.isEmpty() ? null : supers.get(0);
        for (Element m : children(c, "Method")) {
            Classes.Method method = new Classes.Method();
            method.name = m.getAttribute("name");
            method.declaredIn = def.name;
            method.classMethod = "1".equals(text(m, "ClassMethod"));
            method.returnType = text(m, "ReturnType");
            String spec = text(m, "FormalSpec");
            for (String a : spec == null ? new String[0] : spec.split(",")) {
                Classes.Arg arg = new Classes.Arg();
                arg.byRef = a.startsWith("&");
                int colon = a.indexOf(':');
                int eq = a.indexOf('=');
                arg.name = a.substring(arg.byRef ? 1 : 0, colon < 0 ? a.length() : colon);
                arg.type = colon < 0 ? "%Library.String" : a.substring(colon + 1, eq < 0 ? a.length() : eq);
                arg.defaultValue = eq < 0 ? null : a.substring(eq + 1);
                method.args.add(arg);
            }
            def.methods.add(method);
        }
        return def;
    }

    /* the Class element of a kept class, null when there is none (or it is not compiled) */
    private static Element definition(Connection db, String name, boolean compiled) throws SQLException {
        String xml = null;
        try (PreparedStatement ps = db.prepareStatement("SELECT NAME, XML FROM \"%DICTIONARY\".CLASSDEFS WHERE UPPER(NAME) = UPPER(?)"
                + (compiled ? " AND COMPILED" : ""))) {
            ps.setString(1, name);
            ResultSet rs = ps.executeQuery();
            if (!rs.next())
                return null;
            name = rs.getString(1);
            xml = rs.getString(2);
        }
        try {
            for (Element c : classes(xml))
                if (c.getAttribute("name").equals(name))
                    return c;
        } catch (Exception e) {
            throw new SQLException("Kept definition of " + name + " unreadable: " + e, "S1000", 0, e);
        }
        return null;
    }

    /* the Class elements of a class-export document */
    private static List<Element> classes(String xml) throws Exception {
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(xml))).getElementsByTagName("Class");
        List<Element> classes = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++)
            classes.add((Element) nodes.item(i));
        return classes;
    }

    private static List<String> supers(Element c) {
        List<String> supers = new ArrayList<>();
        String list = text(c, "Super");
        if (list != null)
            for (String s : list.split(","))
                supers.add(s.trim());
        return supers;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> found = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(tag))
                found.add((Element) n);
        return found;
    }

    private static String text(Element parent, String tag) {
        List<Element> found = children(parent, tag);
        return found.isEmpty() ? null : found.get(0).getTextContent();
    }

    private static int update(Connection db, String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                ps.setObject(i + 1, values[i]);
            return ps.executeUpdate();
        }
    }
}
