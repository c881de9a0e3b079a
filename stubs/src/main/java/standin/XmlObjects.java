/*
 * Part of the stand-in for the database server (see CacheServer): the server's XML writer and
 * reader (%XML.Writer, %XML.Reader) as objects the client makes with %New and runs by name, and
 * %Dictionary.CompiledClass, where the client looks up the subclasses of a class it reads.
 */
package standin;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.h2.tools.SimpleResultSet;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * An object is an element named by its class's short name (or the tag given), each property
 * with a value an element of the property's name: a datatype its text (a boolean true or false,
 * binary data in base64), a referenced or serial object its properties in turn (an object
 * already being written inside itself is left out), a list one element &lt;NameItem&gt; per
 * value (an empty list and an array are left out). The reader reads such elements back into new,
 * unsaved objects of the classes correlated with the element names. Methods answer a %Status
 * unless said otherwise. Public, as H2 calls compiledClasses.
 */
public final class XmlObjects {

    private XmlObjects() {
    }

    /** creates %Dictionary.CompiledClass; Metadata.install calls it once per namespace */
    static void install(Statement s) throws SQLException {
        s.execute("CREATE ALIAS IF NOT EXISTS \"%DICTIONARY\".COMPILEDCLASSES FOR 'standin.XmlObjects.compiledClasses'");
        s.execute("CREATE VIEW IF NOT EXISTS \"%DICTIONARY\".COMPILEDCLASS AS SELECT * FROM \"%DICTIONARY\".COMPILEDCLASSES()");
    }

    /** the rows of %Dictionary.CompiledClass: ID (the class name), SUPER (its superclasses, comma-separated) */
    public static ResultSet compiledClasses(Connection db) throws SQLException {
        SimpleResultSet rs = new SimpleResultSet();
        rs.addColumn("ID", Types.VARCHAR, 200, 0);
        rs.addColumn("SUPER", Types.VARCHAR, 200, 0);
        if (!db.getMetaData().getURL().startsWith("jdbc:columnlist"))
            for (String name : Classes.names(db)) {
                Classes.ClassDef c = Classes.find(db, name);
                if (c != null)
                    rs.addRow(c.name, String.join(",", c.supers()));
            }
        return rs;
    }

    /** %New of %XML.Writer and %XML.Reader (a handler of {@link Methods}) */
    static Object classMethod(Session s, String className, String method, Object[] args) {
        if (!method.equals("%New"))
            return Methods.NONE;
        return className.equalsIgnoreCase(Writer.CLASS) ? new Writer() : new Reader();
    }

    /** properties Charset, DefaultNamespace, NoXMLDeclaration, Indent (not used) */
    static final class Writer implements ObjectTable.Target {
        static final String CLASS = "%XML.Writer";
        final Map<String, Object> properties = new HashMap<>();
        final StringBuilder out = new StringBuilder();
        final List<String> open = new ArrayList<>();

        public String className() {
            return CLASS;
        }

        public Object get(Session s, String property) throws Exception {
            return properties.get(name(property));
        }

        public void set(Session s, String property, Object value) throws Exception {
            properties.put(name(property), value);
        }

        /* a property's name as the class spells it */
        private static String name(String property) throws Methods.Failure {
            Classes.Prop p = Classes.system(CLASS).prop(property);
            if (p == null)
                throw new Methods.Failure(5002, "Property '" + property + "' does not exist in class '" + CLASS + "'");
            return p.name;
        }

        public Object run(Session s, String method, Object[] args) throws Exception {
            switch (method) {
            case "OutputToString":
                out.setLength(0);
                return Binding.OK;
            case "StartDocument":
                declaration();
                return Binding.OK;
            case "RootElement":
                String tag = (String) args[0];
                out.append('<').append(tag).append(namespace(args.length > 1 ? args[1] : null)).append('>');
                open.add(tag);
                return Binding.OK;
            case "RootObject":
                declaration();
                write(s, (Binding.Instance) args[0], (String) args[1], namespace(args[2]), new HashSet<>());
                return Binding.OK;
            case "Object":
                if (open.isEmpty())
                    return Binding.status(6248, "Object written outside a root element");
                write(s, (Binding.Instance) args[0], (String) args[1], args[2] == null ? "" : namespace(args[2]), new HashSet<>());
                return Binding.OK;
            case "EndRootElement":
                if (open.isEmpty())
                    return Binding.status(6248, "No root element to end");
                out.append("</").append(open.remove(open.size() - 1)).append('>');
                return Binding.OK;
            case "EndDocument":
                return open.isEmpty() ? Binding.OK : Binding.status(6248, "Root element " + open.get(0) + " not ended");
            case "GetXMLString":
                args[0] = Binding.OK;
                return out.toString();
            default:
                return Methods.NONE;
            }
        }

        private void declaration() {
            Object no = properties.get("NoXMLDeclaration");
            if (no == null || no.toString().equals("0"))
                out.append("<?xml version=\"1.0\" encoding=\"").append(properties.getOrDefault("Charset", "UTF-8")).append("\"?>");
        }

        /* the xmlns attribute for a namespace, the default namespace when none is given */
        private String namespace(Object ns) {
            Object n = ns != null ? ns : properties.get("DefaultNamespace");
            return n == null || n.toString().isEmpty() ? "" : " xmlns=\"" + escape(n.toString()) + '"';
        }

        private void write(Session s, Binding.Instance o, String tag, String xmlns, Set<Object> path) throws Exception {
            String name = tag != null && !tag.isEmpty() ? tag : o.cls.name.substring(o.cls.name.lastIndexOf('.') + 1);
            // Output is never indented here, even with Indent set, unlike %XML.Writer, which
            // indents nested elements when Indent is 1.
            out.append('<').append(name).append(xmlns).append('>');
            path.add(o);
            for (Classes.Prop p : o.cls.props) {
                Object v = CollectionObjects.unwrap(p.kind == 'o' || p.kind == 's' ? o.get(s, p.name) : o.values.get(p.name));
                if (v instanceof Binding.Instance) {
                    if (!path.contains(v))
                        write(s, (Binding.Instance) v, p.name, "", path);
                } else if (v instanceof Object[]) {
                    if (((Object[]) v).length == 0)
                        continue;
                    out.append('<').append(p.name).append('>');
                    for (Object e : (Object[]) v)
                        if (e != null)
                            out.append('<').append(p.name).append("Item>").append(text(e)).append("</").append(p.name).append("Item>");
                    out.append("</").append(p.name).append('>');
                } else if (v != null && !(v instanceof Map)) {
                    out.append('<').append(p.name).append('>').append(text(v)).append("</").append(p.name).append('>');
                }
            }
            path.remove(o);
            out.append("</").append(name).append('>');
        }

        private static String text(Object v) {
            if (v instanceof byte[])
                return Base64.getEncoder().encodeToString((byte[]) v);
            return escape(v.toString());
        }

        private static String escape(String t) {
            return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
        }
    }

    /** OpenString(xml), Correlate(element, class), Next(.object, .status) &rarr; 1, or 0 at the end */
    static final class Reader implements ObjectTable.Target {
        static final String CLASS = "%XML.Reader";
        Element document;
        final Map<String, String> correlated = new HashMap<>();
        List<Element> found;

        public String className() {
            return CLASS;
        }

        /**
         * Every property fails with 5002 in this stub, unlike %XML.Reader, which has properties
         * such as Format.
         */
        public Object get(Session s, String property) throws Exception {
            throw new Methods.Failure(5002, "Property '" + property + "' does not exist in class '" + CLASS + "'");
        }

        public void set(Session s, String property, Object value) throws Exception {
            get(s, property);
        }

        public Object run(Session s, String method, Object[] args) throws Exception {
            switch (method) {
            case "OpenString":
                try {
                    document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                            .parse(new InputSource(new StringReader(String.valueOf(args[0])))).getDocumentElement();
                } catch (Exception e) {
                    return Binding.status(6301, "SAX XML Parser Error: " + e.getMessage());
                }
                found = null;
                return Binding.OK;
            case "Correlate":
                if (Classes.find(s.db, (String) args[1]) == null)
                    return Binding.status(5351, "Class '" + args[1] + "' does not exist");
                correlated.put((String) args[0], (String) args[1]);
                return Binding.OK;
            case "Next":
                if (document == null)
                    return Binding.status(6300, "No XML document open");
                if (found == null) {
                    found = new ArrayList<>();
                    find(document);
                }
                Binding.Instance o = found.isEmpty() ? null : read(s, found.get(0), correlated.get(local(found.remove(0))));
                args[0] = o;
                args[1] = Binding.OK;
                return o == null ? 0 : 1;
            default:
                return Methods.NONE;
            }
        }

        /* the correlated elements, in document order, not looking inside those found */
        private void find(Element e) {
            if (correlated.containsKey(local(e))) {
                found.add(e);
                return;
            }
            for (Element c : children(e))
                find(c);
        }

        /* a new object of the class from an element */
        private static Binding.Instance read(Session s, Element e, String className) throws Exception {
            Binding.Instance o = new Binding.Instance(Classes.find(s.db, className));
            for (Element c : children(e)) {
                Classes.Prop p = o.cls.prop(local(c));
                if (p == null)
                    throw new Methods.Failure(6237, "Unexpected tag <" + local(c) + "> in class " + className);
                Object v;
                if (p.kind == 'o' || p.kind == 's') {
                    v = read(s, c, p.type);
                } else if (p.collection != null) {
                    List<Object> items = new ArrayList<>();
                    for (Element i : children(c))
                        items.add(value(i.getTextContent(), (Integer) Classes.datatype(p.type)[2]));
                    v = items.toArray();
                } else {
                    v = value(c.getTextContent(), p.jdbcType);
                }
                o.set(s, p.name, v);
            }
            return o;
        }

        /* the value of a text for a JDBC type */
        private static Object value(String t, int jdbcType) {
            switch (jdbcType) {
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
            case Types.BIGINT:
                return Long.valueOf(t.trim());
            case Types.NUMERIC:
            case Types.DECIMAL:
                return new BigDecimal(t.trim());
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return Double.valueOf(t.trim());
            case Types.BIT:
            case Types.BOOLEAN:
                return t.trim().equals("true") || t.trim().equals("1");
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                return Base64.getDecoder().decode(t.trim());
            default:
                return t;
            }
        }

        private static String local(Element e) {
            return e.getTagName().substring(e.getTagName().indexOf(':') + 1);
        }

        private static List<Element> children(Element e) {
            List<Element> l = new ArrayList<>();
            for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element)
                    l.add((Element) n);
            return l;
        }
    }
}
