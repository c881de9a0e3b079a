/*
 * Part of the stand-in for the database server (see CacheServer): collections (the lists and
 * arrays of objects and of data types, relationships), their methods and the collection
 * messages M1 to M8.
 */
package standin;

import java.math.BigInteger;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.selberix.jdbc.SysList;

/**
 * A collection is a {@link Coll} of the session's object table: a list (its keys the positions
 * 1, 2, ...) or an array (string keys in the server's order: integers by value, then the other
 * keys), of data type values or of objects. The value of a collection property (an ARRAY column,
 * a list of data types) is a collection made from the row's value, which the object's %Save
 * writes back ({@link #wrap}, {@link #unwrap}).
 * <p>
 * A relationship is a property of the class a foreign key refers to: a column that refers to the
 * ID of another class's table and has the comment "Relationship Name" makes Name a relationship
 * (one to many) of that other class, its elements the objects whose column refers to the object,
 * in the table and open in the session, by id. Insert and Relate set the child's reference,
 * UnRelate, RemoveAt and Clear empty it; the parent's %Save saves the children it changed.
 * <p>
 * Messages (positions from 1, "to" included; key "" pages in key order, another key gives that
 * entry alone): M1 oref, from, to &rarr; size, count, the values; M2 oref, key, from, to &rarr; a
 * list of size, count, key and value each; M5 oref, count, values (added) and M6 oref, count,
 * value and key each (set) &rarr; nothing. With P, and R and C in the reply: M3 oref, from, to
 * &rarr; size, count, "oref@Class" each; M4 oref, key, from, to &rarr; size, count, key and
 * "oref@Class" each; M7 oref, count, orefs (added) and M8 oref, count, oref and key each (set)
 * &rarr; 1. Listing an element adds no reference.
 */
final class CollectionObjects {

    private static final Pattern RELATIONSHIP = Pattern.compile("(?i)relationship\\s+(\\w+)\\s*");
    /**
     * Only integers count as numbers in this stub, so a key such as 1.5 sorts among the strings,
     * unlike the server's collation, which puts every canonical number, decimals included, in
     * numeric order before the strings.
     */
    private static final Pattern INTEGER = Pattern.compile("-?(0|[1-9][0-9]*)");

    /** the server's key order: integers by value first, then the other keys */
    static final Comparator<String> ORDER = (a, b) -> {
        boolean x = INTEGER.matcher(a).matches();
        boolean y = INTEGER.matcher(b).matches();
        return x && y ? new BigInteger(a).compareTo(new BigInteger(b)) : x != y ? (x ? -1 : 1) : a.compareTo(b);
    };

    /** an object that stands for a column's value: a collection or a stream */
    interface Wrapped {
        /** the value to store in the column */
        Object value();

        /** takes a column's value */
        void load(Object value);
    }

    /** a collection: its entries in key order, and the collection methods on them */
    abstract static class Coll implements ObjectTable.Target, Wrapped {
        final String className;
        String elementType;
        Binding.Instance owner;         /* the object whose property this is, null for none */
        String property;

        Coll(String className) {
            this.className = className;
        }

        public String className() {
            return className;
        }

        /** key and element of each entry, in key order */
        abstract Map<String, Object> entries(Session s) throws Exception;

        abstract void setAt(Session s, String key, Object element) throws Exception;

        /** inserts an element at a position from 1 to the count + 1 */
        abstract void insertAt(Session s, int position, Object element) throws Exception;

        /** removes the entry of a key; its element, null for none */
        abstract Object removeAt(Session s, String key) throws Exception;

        /** tells the owner its property changed */
        void changed() {
            if (owner != null) {
                owner.values.put(property, this);
                owner.modified.add(property);
            }
        }

        public Object run(Session s, String method, Object[] args) throws Exception {
            Map<String, Object> entries = entries(s);
            List<String> keys = new ArrayList<>(entries.keySet());
            String key = key(args.length > 0 ? args[0] : null);
            switch (method) {
            case "Count":
                return keys.size();
            case "GetAt":
                return entries.get(key);
            case "IsDefined":
                return entries.containsKey(key) ? 1 : 0;
            case "Next":
            case "Previous":
                return step(keys, key, method.equals("Next"));
            case "GetNext":
            case "GetPrevious":
                args[0] = step(keys, key, method.equals("GetNext"));
                return entries.get(args[0]);
            case "Find":
                String after = key(args.length > 1 ? args[1] : null);
                for (String k : keys)
                    if ((after.isEmpty() || ORDER.compare(k, after) > 0) && same(entries.get(k), args[0]))
                        return k;
                return "";
            case "SetAt":
                setAt(s, key(args[1]), args[0]);
                break;
            case "InsertAt":
                insertAt(s, position(key(args[1])), args[0]);
                break;
            case "Insert":
                insertAt(s, keys.size() + 1, args[0]);
                break;
            case "RemoveAt":
                Object removed = removeAt(s, key);
                changed();
                return removed;
            case "Clear":
                for (int i = keys.size() - 1; i >= 0; i--)
                    removeAt(s, keys.get(i));
                break;
            default:
                return Methods.NONE;
            }
            changed();
            return Binding.OK;
        }

        public Object get(Session s, String property) throws Methods.Failure {
            if (!property.equalsIgnoreCase("ElementType"))
                throw new Methods.Failure(5002, "Property '" + property + "' does not exist in class '" + className + "'");
            return elementType;
        }

        public void set(Session s, String property, Object value) throws Methods.Failure {
            get(s, property);
            elementType = value == null ? null : value.toString();
        }
    }

    /** a list, its keys the positions */
    static final class ListColl extends Coll {
        final List<Object> elements = new ArrayList<>();

        ListColl(String className) {
            super(className);
        }

        Map<String, Object> entries(Session s) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < elements.size(); i++)
                m.put(Integer.toString(i + 1), elements.get(i));
            return m;
        }

        void setAt(Session s, String key, Object element) throws Methods.Failure {
            elements.set(check(position(key), elements.size()) - 1, element);
        }

        void insertAt(Session s, int position, Object element) throws Methods.Failure {
            elements.add(check(position, elements.size() + 1) - 1, element);
        }

        Object removeAt(Session s, String key) {
            int i = position(key);
            return i >= 1 && i <= elements.size() ? elements.remove(i - 1) : null;
        }

        public Object value() {
            return elements.toArray();
        }

        public void load(Object value) {
            elements.clear();
            if (value instanceof Object[])
                elements.addAll(Arrays.asList((Object[]) value));
            else if (value instanceof List)
                elements.addAll((List<?>) value);
        }
    }

    /** an array, its keys in the server's order */
    static final class ArrayColl extends Coll {
        final TreeMap<String, Object> entries = new TreeMap<>(ORDER);

        ArrayColl(String className) {
            super(className);
        }

        Map<String, Object> entries(Session s) {
            return new LinkedHashMap<>(entries);
        }

        void setAt(Session s, String key, Object element) {
            entries.put(key, element);
        }

        void insertAt(Session s, int position, Object element) throws Methods.Failure {
            throw new Methods.Failure(5002, "An array has no positions: use SetAt");
        }

        Object removeAt(Session s, String key) {
            return entries.remove(key);
        }

        public Object value() {
            return new LinkedHashMap<>(entries);
        }

        public void load(Object value) {
            entries.clear();
            if (value instanceof Map)
                for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
                    entries.put(key(e.getKey()), e.getValue());
        }
    }

    /** the many side of a relationship: the children whose reference is the parent, by position */
    static final class Relationship extends Coll {
        final Binding.Instance parent;
        final Classes.ClassDef child;
        final String inverse;           /* the children's reference property, also its column */
        final Set<Binding.Instance> touched = new LinkedHashSet<>();    /* related or unrelated here, not saved */

        Relationship(Binding.Instance parent, Classes.ClassDef child, String inverse) {
            super("%Library.RelationshipObject");
            this.parent = parent;
            this.child = child;
            this.inverse = inverse;
            elementType = child.name;
        }

        /* whether a child refers to the parent */
        boolean relates(Object o) {
            if (!(o instanceof Binding.Instance) || !((Binding.Instance) o).cls.name.equals(child.name))
                return false;
            Object v = ((Binding.Instance) o).values.get(inverse);
            Object id = v instanceof Binding.Instance ? ((Binding.Instance) v).id : v;
            return v == parent || (parent.id != null && id != null && id.toString().equals(parent.id.toString()));
        }

        Map<String, Object> entries(Session s) throws SQLException {
            List<Object> found = new ArrayList<>();
            String id = child.idColumn == null ? "_ROWID_" : '"' + child.idColumn + '"';
            try (PreparedStatement ps = s.db.prepareStatement("SELECT " + id + " FROM " + child.sqlTable() + " WHERE \"" + inverse + "\" = ? ORDER BY 1")) {
                ps.setObject(1, parent.id);
                ResultSet rs = ps.executeQuery();
                while (parent.id != null && rs.next()) {
                    String row = rs.getString(1);
                    Object o = touched.stream().filter(c -> c.id != null && c.id.toString().equals(row)).findFirst().orElse(null);
                    found.add(o != null ? o : Binding.open(s, child, rs.getObject(1)));
                }
            }
            List<Object> open = ObjectTable.of(s).objects();
            open.addAll(touched);
            for (Object o : open)
                if (!found.contains(o))
                    found.add(o);
            Map<String, Object> m = new LinkedHashMap<>();
            for (Object o : found)
                if (relates(o))
                    m.put(Integer.toString(m.size() + 1), o);
            return m;
        }

        void setAt(Session s, String key, Object element) throws Methods.Failure {
            throw new Methods.Failure(5002, "A relationship has no keys to set: use Insert");
        }

        void insertAt(Session s, int position, Object element) throws Exception {
            if (!(element instanceof Binding.Instance) || !((Binding.Instance) element).cls.name.equals(child.name))
                throw new Methods.Failure(5002, "Not an object of class " + child.name + ": " + element);
            ((Binding.Instance) element).set(s, inverse, parent);
            touched.add((Binding.Instance) element);
        }

        Object removeAt(Session s, String key) throws Exception {
            Object element = entries(s).get(key);
            if (element != null) {
                ((Binding.Instance) element).set(s, inverse, null);
                touched.add((Binding.Instance) element);
            }
            return element;
        }

        public Object run(Session s, String method, Object[] args) throws Exception {
            if (!method.equals("Relate") && !method.equals("UnRelate"))
                return super.run(s, method, args);
            Object element = args[0] instanceof Number ? ObjectTable.of(s).get(((Number) args[0]).intValue()) : args[0];
            if (method.equals("Relate"))
                insertAt(s, 0, element);
            else if (relates(element))
                removeAt(s, entries(s).entrySet().stream().filter(e -> e.getValue() == element).findFirst().get().getKey());
            return null;
        }

        public Object value() {
            return null;
        }

        public void load(Object value) {
        }
    }

    private CollectionObjects() {
    }

    /** the %New of the collection classes */
    static void register() {
        for (String name : new String[] {"%Library.ListOfObjects", "%Library.ListOfDataTypes", "%Library.ArrayOfObjects",
            "%Library.ArrayOfDataTypes"})
            Methods.register(name, (s, c, method, args) -> !method.equals("%New") ? Methods.NONE
                    : name.contains("List") ? new ListColl(name) : new ArrayColl(name));
    }

    /** a key as the client sends it: a string or a number; "" for none */
    static String key(Object k) {
        return k == null ? "" : k.toString();
    }

    private static int position(String key) {
        return INTEGER.matcher(key).matches() && key.length() < 10 ? Integer.parseInt(key) : 0;
    }

    private static int check(int position, int last) throws Methods.Failure {
        if (position < 1 || position > last)
            throw new Methods.Failure(5002, "Position " + position + " is not between 1 and " + last);
        return position;
    }

    /* the key after (or before) a key, the first (or last) for "", "" for none */
    private static String step(List<String> keys, String key, boolean next) {
        String found = "";
        for (String k : keys) {
            int c = key.isEmpty() ? 0 : ORDER.compare(k, key);
            if (next && c >= 0 && !k.equals(key))
                return k;
            if (!next && c <= 0 && !k.equals(key))
                found = k;
        }
        return found;
    }

    /* the same object, or equal data type values */
    private static boolean same(Object a, Object b) {
        if (a instanceof ObjectTable.Target || b instanceof ObjectTable.Target || a == null || b == null)
            return a == b;
        return String.valueOf(Binding.literal(a)).equals(String.valueOf(Binding.literal(b)));
    }

    /** the value of a property as the client gets it: an object for a collection or stream property */
    static Object wrap(Session s, Binding.Instance owner, Classes.Prop p, Object v) {
        boolean stream = p.kind == 'c' || p.kind == 'b';
        if ((p.collection == null && !stream) || v instanceof Wrapped)
            return v;
        Wrapped w;
        if (stream) {
            ObjectStreams.Stream st = new ObjectStreams.Stream(s, p.type);
            st.owner = owner;
            st.property = p.name;
            w = st;
        } else {
            boolean list = p.collection.equals("list");
            Coll c = list ? new ListColl("%Library.ListOf" + (p.kind == 'd' ? "DataTypes" : "Objects"))
                    : new ArrayColl("%Library.ArrayOf" + (p.kind == 'd' ? "DataTypes" : "Objects"));
            c.elementType = p.type;
            c.owner = owner;
            c.property = p.name;
            w = c;
        }
        w.load(v);
        owner.values.put(p.name, w);
        return w;
    }

    /** the value to store for a property's value */
    static Object unwrap(Object v) {
        return v instanceof Wrapped ? ((Wrapped) v).value() : v;
    }

    /** %Save of an object: its own, then the changed children of its relationships and those it unrelated */
    static Object save(Session s, Binding.Instance i) throws Exception {
        for (Object v : new ArrayList<>(i.values.values()))
            if (v instanceof ObjectStreams.Stream)
                ((ObjectStreams.Stream) v).absorb();
        Set<Binding.Instance> saving = new java.util.HashSet<>();
        Object status = i.save(s, saving);
        for (Object v : new ArrayList<>(i.values.values())) {
            if (!(v instanceof Relationship) || status != Binding.OK)
                continue;
            Set<Object> children = new LinkedHashSet<>(((Relationship) v).touched);
            children.addAll(((Relationship) v).entries(s).values());
            ((Relationship) v).touched.clear();
            for (Object c : children)
                if (status == Binding.OK && ((Binding.Instance) c).isModified())
                    status = ((Binding.Instance) c).save(s, saving);
        }
        return status;
    }

    /**
     * The relationships of a class, as properties: name, kind 'o', collection "array", type the
     * class of the children, column the children's reference column, slots after the columns'.
     */
    static List<Classes.Prop> relationships(java.sql.Connection db, Classes.ClassDef c) throws SQLException {
        List<Classes.Prop> found = new ArrayList<>();
        if (c.table == null)
            return found;
        int slot = c.idSlot;
        for (Classes.Prop p : c.props)
            slot = Math.max(slot, p.slot);
        DatabaseMetaData md = db.getMetaData();
        try (ResultSet rs = md.getExportedKeys(null, c.schema, c.table)) {
            while (rs.next()) {
                if (!rs.getString("PKCOLUMN_NAME").equalsIgnoreCase("ID"))
                    continue;
                String schema = rs.getString("FKTABLE_SCHEM");
                String table = rs.getString("FKTABLE_NAME");
                String column = rs.getString("FKCOLUMN_NAME");
                try (ResultSet col = md.getColumns(null, schema, table, column)) {
                    Matcher m = RELATIONSHIP.matcher(col.next() && col.getString("REMARKS") != null ? col.getString("REMARKS") : "");
                    if (!m.matches())
                        continue;
                    Classes.Prop p = new Classes.Prop();
                    p.name = m.group(1);
                    p.kind = 'o';
                    p.collection = "array";
                    p.type = schema + "." + table;
                    p.column = column;
                    p.slot = ++slot;
                    p.jdbcType = Types.OTHER;
                    found.add(p);
                }
            }
        }
        return found;
    }

    /** the relationship of an object, by name */
    static Relationship relationship(Session s, Binding.Instance parent, String name) throws Exception {
        for (Object v : parent.values.values())
            if (v instanceof Relationship && ((Relationship) v).property.equalsIgnoreCase(name))
                return (Relationship) v;
        for (Classes.Prop p : relationships(s.db, parent.cls)) {
            if (p.name.equalsIgnoreCase(name)) {
                Relationship r = new Relationship(parent, Classes.find(s.db, p.type), p.column);
                r.property = p.name;
                parent.values.put(p.name, r);
                return r;
            }
        }
        throw new Methods.Failure(5002, "Property '" + name + "' does not exist in class '" + parent.cls.name + "'");
    }

    /*  --------------------------------------  messages  --------------------------------------  */

    /** answers M1, M2, M5 and M6; false for another code */
    static boolean dispatch(Session s, String code, SysList msg) throws Exception {
        if (!code.equals("M1") && !code.equals("M2") && !code.equals("M5") && !code.equals("M6"))
            return false;
        Coll c = coll(s, msg.getInt());
        SysList reply = s.list();
        if (code.equals("M1") || code.equals("M2")) {
            SysList page = code.equals("M1") ? reply : s.list();
            page(s, c, page, code.equals("M2") ? msg.getString() : null, msg.getInt(), msg.getInt());
            if (page != reply)
                reply.set(page);
        } else {
            for (int n = msg.getInt(); n > 0; n--) {
                Object v = msg.getObject();
                if (code.equals("M5"))
                    c.insertAt(s, c.entries(s).size() + 1, v);
                else
                    c.setAt(s, key(msg.getObject()), v);
            }
            c.changed();
        }
        s.send(Session.OK, reply);
        return true;
    }

    /** M3, M4, M7 and M8 (requests with P): writes the first items of the reply */
    static void objects(Session s, String code, SysList msg, SysList head) throws Exception {
        Coll c = coll(s, msg.getInt());
        if (code.equals("M3") || code.equals("M4")) {
            page(s, c, head, code.equals("M4") ? msg.getString() : null, msg.getInt(), msg.getInt());
            return;
        }
        for (int n = msg.getInt(); n > 0; n--) {
            Object e = ObjectTable.of(s).get(msg.getInt());
            if (code.equals("M7"))
                c.insertAt(s, c.entries(s).size() + 1, e);
            else
                c.setAt(s, key(msg.getObject()), e);
        }
        c.changed();
        head.set(1);
    }

    private static Coll coll(Session s, int oref) throws Methods.Failure {
        Object o = ObjectTable.of(s).get(oref);
        if (!(o instanceof Coll))
            throw new Methods.Failure(5002, "Oref " + oref + " is not an open collection");
        return (Coll) o;
    }

    /*
     * size, count and the entries of a page (key null: a list's; "": an array's) or of one key:
     * the element of each, after its key for an array; an object as "oref@Class"
     */
    private static void page(Session s, Coll c, SysList l, String key, int from, int to) throws Exception {
        Map<String, Object> entries = c.entries(s);
        List<String> keys = new ArrayList<>(entries.keySet());
        List<String> page = new ArrayList<>();
        for (int i = Math.max(from, 1); (key == null || key.isEmpty()) && i <= Math.min(to, keys.size()); i++)
            page.add(keys.get(i - 1));
        if (key != null && entries.containsKey(key))
            page.add(key);
        l.set(keys.size());
        l.set(page.size());
        ObjectTable t = ObjectTable.of(s);
        for (String k : page) {
            if (key != null)
                l.set(k);
            Object e = entries.get(k);
            if (e instanceof ObjectTable.Target) {
                int oref = t.find(o -> o == e);
                l.set(t.orefString(oref != 0 ? oref : t.put(((ObjectTable.Target) e).className(), e)));
            } else {
                l.setParameter(c.className.contains("Objects") || c instanceof Relationship ? "" : Binding.literal(e));
            }
        }
    }
}
