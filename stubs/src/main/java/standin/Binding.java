/*
 * Part of the stand-in for the database server (see CacheServer): the object-binding messages of
 * the client's full object database (B0 to BM, M9, MZ and FS; M1 to M8 in CollectionObjects) and
 * the system methods of the classes (%New, %Save, %OpenId, ..., Populate, key Open and Exists) on
 * the rows of their tables.
 */
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;

import com.selberix.jdbc.SysList;

/**
 * An object is an {@link Instance}: a row of its class's table (its id null until the first
 * save), with the values of its properties, loaded from the row and changed by the client until
 * %Save writes them; an object property holds the referenced row's id until it is read, then the
 * referenced object. A serial object (its class a ROW domain, see Classes) has no table: its
 * container's %Save writes it into its column. The session's {@link ObjectTable} holds them.
 * <p>
 * B0 (version, cache mode, 2 flags) is answered with: version supported, the server's protocol
 * version, Unicode, namespace, system and object version, process id. With cache mode 1 or 2 a
 * request of the object protocol starts with P: property writes (number of objects, number of
 * writes, each oref, node, index, name, is an object, value), then reference decrements (number,
 * each oref and count); its reply goes on, after its own first items, with R (number of console
 * messages, the messages, then E: error code, and its text when not 0) and C (number of objects,
 * each oref, oid [id, class], number of nodes, each node: slot and value; the datatype properties
 * of the objects the request returned or changed). Mode 0 has neither P nor C; B1 (close) always
 * ends with the reference decrements. Replies: B7/B8 "", R, C, return value, by-reference values
 * (an object as "oref@Class"); B9/BG/BH/M9 a list (the object, or the value), R, C; BI one item,
 * R, C; BB a list [$TLEVEL], R, C; BM an empty list, R, C; BA E and a %Status; BJ E, code
 * (undefined for success) and text; MZ node count, list of the property names by node, list of
 * modified flags by node; B1 "OK"; FS the serial image [state, class] of the serial oid it is
 * given.
 * <p>
 * Every object written to a reply as "oref@Class" gets one reference (the client counts one);
 * listing a list's elements (M3) adds none. A %Status is "1", or "0 " and a list of [code, text].
 */
final class Binding {

    /** the protocol version of the object binding */
    static final double VERSION = 3.02;
    static final String OK = "1";

    /** what a session keeps for the object binding */
    private static final class State {
        int cacheMode;
        double agreed = VERSION;
        int level;                                          /* $TLEVEL */
        final List<String> output = new ArrayList<>();      /* console output of the request */
        final Set<Object> touched = new LinkedHashSet<>();  /* objects whose nodes the reply carries */
    }

    private static final Map<Session, State> states = Collections.synchronizedMap(new WeakHashMap<>());

    /** the body of a request with P: writes its own first items (head) and last items (tail) */
    private interface Body {
        void run(SysList head, SysList tail) throws Exception;
    }

    /** an object of a class with a table or a serial class */
    static final class Instance implements ObjectTable.Target {
        final Classes.ClassDef cls;
        Object id;
        final Map<String, Object> values = new HashMap<>();
        final Set<String> modified = new HashSet<>();

        Instance(Classes.ClassDef cls) {
            this.cls = cls;
        }

        public String className() {
            return cls.name;
        }

        boolean isModified() {
            for (Object v : values.values())
                if (v instanceof Instance && ((Instance) v).cls.kind == Classes.SERIAL && ((Instance) v).isModified())
                    return true;
            return (id == null && cls.table != null) || !modified.isEmpty();
        }

        public Object run(Session s, String method, Object[] args) throws Exception {
            switch (method) {
            case "%Save":
                return cls.table == null ? Methods.NONE : CollectionObjects.save(s, this);
            case "%Id":
                return id == null ? "" : id.toString();
            case "%Oid":
                return cls.table == null ? image(s, this).getBinaryData() : id == null ? null : oid(s, id.toString(), cls.name).getBinaryData();
            case "%IsModified":
                return isModified() ? 1 : 0;
            // This checks only that required properties have a value, while the server's
            // %ValidateObject also validates the property values against their datatypes.
            case "%ValidateObject":
                return validate();
            // These return success and change nothing, while the server's own methods normalize
            // property values or change the object's concurrency.
            case "%NormalizeObject":
            case "%DowngradeConcurrency":
            case "%UpgradeConcurrency":
                return OK;
            case "%Reload":
                if (id != null)
                    load(s);
                state(s).touched.add(this);
                return OK;
            case "%ConstructClone":
                Instance clone = new Instance(cls);
                clone.values.putAll(values);
                clone.modified.addAll(values.keySet());
                if (args.length > 1)
                    args[1] = clone;
                return clone;
            default:
                return Methods.NONE;
            }
        }

        public Object get(Session s, String property) throws Exception {
            if (cls.prop(property) == null && cls.table != null)
                return CollectionObjects.relationship(s, this, property);
            Classes.Prop p = prop(property);
            Object v = values.get(p.name);
            if (p.kind == 'o' && v != null && !(v instanceof Instance)) {
                v = open(s, Classes.find(s.db, p.type), v);
                values.put(p.name, v);
            } else if (p.kind == 's' && v == null) {
                v = new Instance(Classes.find(s.db, p.type));
                values.put(p.name, v);
            }
            return CollectionObjects.wrap(s, this, p, v);
        }

        public void set(Session s, String property, Object value) throws Exception {
            Classes.Prop p = prop(property);
            values.put(p.name, value);
            modified.add(p.name);
        }

        private Classes.Prop prop(String property) throws Methods.Failure {
            Classes.Prop p = cls.prop(property);
            if (p == null)
                throw new Methods.Failure(5002, "Property '" + property + "' does not exist in class '" + cls.name + "'");
            return p;
        }

        /** reads the row; false when there is none */
        boolean load(Session s) throws SQLException {
            try (PreparedStatement ps = s.db.prepareStatement("SELECT * FROM " + cls.sqlTable() + " WHERE " + idColumn(cls) + " = ?")) {
                ps.setObject(1, id);
                ResultSet rs = ps.executeQuery();
                if (!rs.next())
                    return false;
                id = rs.getObject(cls.idColumn == null ? "_ROWID_" : cls.idColumn);
                read(s, rs);
            }
            modified.clear();
            return true;
        }

        /*
         * the values of the properties from a row or a ROW value (its fields by position); the
         * objects of unchanged references and the serial objects are kept
         */
        void read(Session s, ResultSet rs) throws SQLException {
            for (Classes.Prop p : cls.props) {
                int column = cls.table == null ? p.slot : rs.findColumn(p.column);
                Object v = rs.getObject(column);
                Object old = values.get(p.name);
                if (v instanceof ResultSet && p.kind == 's')
                    v = serial(s, old instanceof Instance ? (Instance) old : new Instance(Classes.find(s.db, p.type)), (ResultSet) v);
                else if (old instanceof Instance && ((Instance) old).id != null && ((Instance) old).id.toString().equals(String.valueOf(v)))
                    v = old;
                else if (v instanceof java.sql.Clob)
                    v = rs.getString(column);
                else if (v instanceof java.sql.Blob)
                    v = rs.getBytes(column);
                else if (v instanceof java.sql.Array)
                    v = ((java.sql.Array) v).getArray();
                values.put(p.name, v);
            }
        }

        /** an error %Status for a required property without value, else "1" */
        Object validate() {
            for (Classes.Prop p : cls.props)
                if (p.required && values.get(p.name) == null)
                    return status(5659, "Property '" + cls.name + "::" + p.name + "' required");
            return OK;
        }

        /* %Save: the objects this one refers to first, then an insert or update of the row; a %Status */
        Object save(Session s, Set<Instance> saving) throws SQLException {
            Object status = validate();
            if (!saving.add(this) || status != OK)
                return status;
            for (Object v : values.values())
                if (v instanceof Instance && ((Instance) v).cls.table != null && ((Instance) v).isModified()
                        && (status = ((Instance) v).save(s, saving)) != OK)
                    return status;
            if (!isModified())
                return OK;
            List<String> names = new ArrayList<>();
            List<String> marks = new ArrayList<>();
            List<Object> params = new ArrayList<>();
            try {
                boolean identity = id != null || identity(s);
                if (!identity) {
                    names.add(idColumn(cls));
                    marks.add("?");
                    params.add(nextId(s));
                }
                for (Classes.Prop p : cls.props) {
                    Object v = values.get(p.name);
                    if (p.column != null && (id == null ? v != null : modified.contains(p.name) || v instanceof Instance)) {
                        names.add('"' + p.column + '"');
                        marks.add(placeholder(v));
                        bind(params, v);
                    }
                }
                String sql = "INSERT INTO " + cls.sqlTable() + (names.isEmpty() ? " DEFAULT VALUES"
                        : " (" + String.join(", ", names) + ") VALUES (" + String.join(", ", marks) + ")");
                if (id != null) {
                    StringBuilder set = new StringBuilder();
                    for (int i = 0; i < names.size(); i++)
                        set.append(i > 0 ? ", " : "").append(names.get(i)).append(" = ").append(marks.get(i));
                    sql = "UPDATE " + cls.sqlTable() + " SET " + set + " WHERE " + idColumn(cls) + " = ?";
                    params.add(id);
                }
                if (!names.isEmpty() || id == null) {
                    try (PreparedStatement ps = s.db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
                        for (int i = 0; i < params.size(); i++)
                            ps.setObject(i + 1, params.get(i));
                        ps.executeUpdate();
                        if (id == null && identity) {
                            ResultSet keys = ps.getGeneratedKeys();
                            keys.next();
                            id = keys.getObject(1);
                        }
                    }
                }
                if (id == null)
                    id = params.get(0);
            } catch (SQLException e) {
                return status(e.getErrorCode() == 23505 ? 5808 : 5002, e.getMessage());
            }
            load(s);
            state(s).touched.add(this);
            return OK;
        }

        private boolean identity(Session s) throws SQLException {
            try (PreparedStatement ps = s.db.prepareStatement("SELECT IS_IDENTITY FROM INFORMATION_SCHEMA.COLUMNS"
                    + " WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_NAME = ?")) {
                ps.setString(1, cls.schema);
                ps.setString(2, cls.table);
                ps.setString(3, cls.idColumn);
                ResultSet rs = ps.executeQuery();
                return cls.idColumn == null || !rs.next() || "YES".equals(rs.getString(1));
            }
        }

        private Object nextId(Session s) throws SQLException {
            try (Statement st = s.db.createStatement()) {
                ResultSet rs = st.executeQuery("SELECT COALESCE(MAX(" + idColumn(cls) + "), 0) + 1 FROM " + cls.sqlTable());
                rs.next();
                return rs.getObject(1);
            }
        }
    }

    private Binding() {
    }

    private static State state(Session s) {
        return states.computeIfAbsent(s, x -> new State());
    }

    /** answers a message of this part; false when the code is not one of its own */
    static boolean dispatch(Session s, String code, SysList msg) throws SQLException, IOException {
        try {
            return answer(s, code, msg);
        } catch (SQLException | IOException e) {
            throw e;
        } catch (Exception e) {
            s.fail(5002, String.valueOf(e.getMessage()));
            return true;
        }
    }

    private static boolean answer(Session s, String code, SysList msg) throws Exception {
        State st = state(s);
        ObjectTable table = ObjectTable.of(s);
        SysList reply = s.list();
        switch (code) {
        case "B0":
            st.agreed = Math.min(VERSION, Math.round((msg.getDouble() - 0.001) * 1000) / 1000.0);
            st.cacheMode = msg.getInt();
            st.level = 0;
            st.output.clear();
            st.touched.clear();
            reply.set(st.agreed >= 2.08 ? 1 : 0);
            reply.set(VERSION);
            reply.set(1);
            reply.set(s.namespace);
            reply.set(CacheServer.VERSION);
            reply.set(CacheServer.VERSION);
            reply.set(Integer.toString(s.job));
            break;
        case "B1":
            if (st.cacheMode > 0)
                writes(s, msg);
            releases(s, msg);
            table.clear();
            if (st.level > 0) {
                st.level = 0;
                endTransaction(s, false);
            }
            reply.setRawBytes("OK".getBytes(StandardCharsets.ISO_8859_1));
            break;
        case "B5":
            table.retain(msg.getInt());
            break;
        case "B6":
            table.release(msg.getInt(), msg.getInt());
            break;
        case "BA":
            try {
                Object status = classMethod(s, "%Library.Persistent", "%Delete", new Object[] {msg.getByte()});
                if (status == Methods.NONE)
                    throw new Methods.Failure(5001, "The oid names no class with a table");
                reply.set(0);
                reply.setParameter(status);
            } catch (Methods.Failure f) {
                reply = s.list();
                reply.set(f.code);
                reply.set(f.getMessage());
                reply.set(status(f.code, f.getMessage()));
            }
            break;
        case "BJ":
            Object[] error = decompose(s, msg.getByte());
            reply.set(0);
            reply.setParameter(error == null ? null : error[0]);
            reply.setParameter(error == null ? null : error[1]);
            break;
        case "MZ":
            zobjval(s, msg.getInt(), reply);
            break;
        case "FS":
            try {
                SysList image = new SysList(msg.getByte(), s.info);
                SysList state = image.getSysList();
                Classes.ClassDef c = Classes.find(s.db, image.getString());
                if (c == null || c.kind != Classes.SERIAL)
                    throw new SQLException("Not a serial object: " + c, "S1000", 5001);
                reply.append(image(s, fromState(s, c, state)));
            } catch (SQLException e) {
                s.fail(e.getErrorCode() == 5001 ? 5001 : Session.errorCode(e), e.getMessage());
                return true;
            }
            break;
        case "B7":
        case "B8":
            call(s, msg, items(s, ""), (head, tail) -> {
                head.set("");
                int oref = msg.getInt();
                String className = msg.getString();
                String method = msg.getString();
                msg.getInt();
                Object[] args = new Object[msg.getInt()];
                for (int i = 0; i < args.length; i++)
                    args[i] = msg.getInt() == 0 ? object(s, msg.getObject()) : msg.getObject();
                int[] byRef = new int[msg.getInt()];
                for (int i = 0; i < byRef.length; i++)
                    byRef[i] = msg.getInt();
                out(s, tail, oref > 0 ? invoke(s, oref, method, args) : Methods.call(s, className, method, args));
                for (int p : byRef)
                    out(s, tail, p >= 1 && p <= args.length ? args[p - 1] : null);
            });
            return true;
        case "B9":
        case "BG":
            call(s, msg, items(s, s.list()), (head, tail) -> {
                String className = code.equals("BG") ? msg.getString() : null;
                Object[] found = className == null ? oid(s, msg.getByte()) : new Object[] {msg.getString(), className};
                Classes.ClassDef c = Classes.find(s.db, (String) found[1]);
                Instance i = c == null ? null : c.table == null ? Metadata.definition(s, c, found[0]) : open(s, c, found[0]);
                if (i == null)
                    throw new Methods.Failure(5809, "Object to load not found, class '" + found[1] + "', ID '" + found[0] + "'");
                SysList res = s.list();
                res.set(ref(s, i));
                head.set(res);
            });
            return true;
        case "BH":
            call(s, msg, items(s, s.list()), (head, tail) -> {
                ObjectTable.Target t = target(s, msg.getInt());
                String property = msg.getString();
                boolean object = msg.getBoolean();
                Object v = t.get(s, property);
                SysList res = s.list();
                if (object)
                    res.set(v instanceof ObjectTable.Target ? ref(s, v) : "");
                else
                    res.setParameter(literal(v));
                head.set(res);
            });
            return true;
        case "BI":
            call(s, msg, items(s, (Object) null), (head, tail) -> {
                ObjectTable.Target t = target(s, msg.getInt());
                String property = msg.getString();
                boolean object = msg.getBoolean();
                Object v = msg.getObject();
                t.set(s, property, object ? object(s, v) : v);
                st.touched.add(t);
                head.setUndefined();
            });
            return true;
        case "BB":
            call(s, msg, items(s, s.list()), (head, tail) -> {
                SysList res = s.list();
                res.set(transaction(s, st, msg.getInt()));
                head.set(res);
            });
            return true;
        case "BM":
            call(s, msg, items(s, s.list()), (head, tail) -> head.set(s.list()));
            return true;
        case "M9":
            call(s, msg, items(s, s.list()), (head, tail) -> {
                Classes.ClassDef c = Classes.find(s.db, msg.getString());
                String sql = Classes.toH2(s.db, SQLText.toH2(msg.getString(), new ArrayList<>()));
                if (c == null || c.table == null)
                    throw new Methods.Failure(5001, "Class does not exist or is not persistent");
                CollectionObjects.ListColl list = new CollectionObjects.ListColl("%Library.ListOfObjects");
                try (PreparedStatement ps = s.db.prepareStatement(sql)) {
                    int n = msg.getInt();
                    for (int i = 1; i <= n; i++)
                        ps.setObject(i, msg.getObject());
                    ResultSet rs = ps.executeQuery();
                    while (rs.next())
                        list.elements.add(open(s, c, rs.getObject(1)));
                }
                SysList res = s.list();
                res.set(ref(s, list));
                head.set(res);
            });
            return true;
        case "M3":
        case "M4":
        case "M7":
        case "M8":
            call(s, msg, code.compareTo("M7") < 0 ? items(s, 0, 0) : items(s, 1), (head, tail) -> CollectionObjects.objects(s, code, msg, head));
            return true;
        default:
            return CollectionObjects.dispatch(s, code, msg);
        }
        s.send(Session.OK, reply);
        return true;
    }

    /*
     * A request with P: applies P, runs the body and answers its first items, R, C and its last
     * items. When the body fails its first items are the default ones and R carries the error.
     */
    private static void call(Session s, SysList msg, SysList defaultHead, Body body) throws IOException, SQLException {
        State st = state(s);
        SysList head = s.list();
        SysList tail = s.list();
        int code = 0;
        String text = null;
        try {
            if (st.cacheMode > 0) {
                writes(s, msg);
                releases(s, msg);
            }
            body.run(head, tail);
        } catch (Methods.Failure f) {
            code = f.code;
            text = f.getMessage();
        } catch (Exception e) {
            code = 5002;
            text = String.valueOf(e.getMessage());
        }
        if (code != 0) {
            head = defaultHead;
            tail = s.list();
        }
        SysList reply = s.list();
        reply.append(head);
        reply.set(st.output.size());
        for (String m : st.output)
            reply.set(m);
        st.output.clear();
        reply.set(code);
        if (code != 0)
            reply.set(text);
        if (st.cacheMode > 0)
            cache(s, st, reply);
        st.touched.clear();
        reply.append(tail);
        s.send(Session.OK, reply);
    }

    /* a list of the items given */
    private static SysList items(Session s, Object... values) {
        SysList l = s.list();
        for (Object v : values)
            l.setParameter(v);
        return l;
    }

    /* the property writes of P */
    private static void writes(Session s, SysList msg) throws Exception {
        msg.getInt();
        int n = msg.getInt();
        for (int i = 0; i < n; i++) {
            ObjectTable.Target t = target(s, msg.getInt());
            msg.getInt();
            msg.getInt();
            String property = msg.getString();
            boolean object = msg.getBoolean();
            Object v = msg.getObject();
            t.set(s, property, object ? object(s, v) : v);
            state(s).touched.add(t);
        }
    }

    /* the reference decrements of P and B1 */
    private static void releases(Session s, SysList msg) throws SQLException {
        int n = msg.getInt();
        for (int i = 0; i < n; i++)
            ObjectTable.of(s).release(msg.getInt(), msg.getInt());
    }

    /* C: the datatype nodes of the objects touched */
    private static void cache(Session s, State st, SysList reply) throws SQLException {
        List<Instance> objects = new ArrayList<>();
        List<Integer> orefs = new ArrayList<>();
        for (Object o : st.touched) {
            int oref = ObjectTable.of(s).find(x -> x == o);
            if (o instanceof Instance && oref != 0) {
                objects.add((Instance) o);
                orefs.add(oref);
            }
        }
        reply.set(objects.size());
        for (int i = 0; i < objects.size(); i++) {
            Instance o = objects.get(i);
            reply.set(orefs.get(i));
            if (st.agreed > 2.13)
                reply.set(o.id == null || o.cls.table == null ? s.list() : oid(s, o.id.toString(), o.cls.name));
            SysList nodes = s.list();
            int n = 0;
            for (Classes.Prop p : o.cls.props) {
                if (p.kind == 'd' && p.collection == null) {
                    nodes.set(p.slot);
                    nodes.setParameter(literal(o.values.get(p.name)));
                    n++;
                }
            }
            reply.set(n);
            reply.append(nodes);
        }
    }

    /** the object an argument names by oref, null for none */
    private static Object object(Session s, Object oref) {
        return oref instanceof Number ? ObjectTable.of(s).get(((Number) oref).intValue()) : null;
    }

    private static ObjectTable.Target target(Session s, int oref) throws Methods.Failure {
        Object o = ObjectTable.of(s).get(oref);
        if (!(o instanceof ObjectTable.Target))
            throw new Methods.Failure(5002, "Object with oref " + oref + " is not open");
        return (ObjectTable.Target) o;
    }

    /** "oref@Class" of an object written to a reply, counting one reference; its nodes go into C */
    private static String ref(Session s, Object object) {
        ObjectTable t = ObjectTable.of(s);
        int oref = t.find(o -> o == object);
        if (oref == 0)
            oref = t.put(((ObjectTable.Target) object).className(), object);
        else
            t.retain(oref);
        state(s).touched.add(object);
        return t.orefString(oref);
    }

    /* a return or by-reference value */
    private static void out(Session s, SysList l, Object v) throws SQLException {
        if (v instanceof ReadOnly.Row)
            v = open(s, ((ReadOnly.Row) v).cls, ((ReadOnly.Row) v).id);
        if (v instanceof Metadata.Obj)
            l.set("");
        else if (v instanceof ObjectTable.Target)
            l.set(ref(s, v));
        else
            l.setParameter(literal(v));
    }

    /** a value as the list writes it */
    static Object literal(Object v) {
        if (v instanceof Boolean)
            return ((Boolean) v) ? 1 : 0;
        if (v instanceof Float || v instanceof Double)
            return ((Number) v).doubleValue();
        if (v instanceof Number && !(v instanceof BigDecimal))
            return ((Number) v).longValue();
        if (v == null || v instanceof BigDecimal || v instanceof String || v instanceof byte[] || v instanceof SysList)
            return v;
        return v.toString();
    }

    /* an instance method: those of every object, then the object's own */
    private static Object invoke(Session s, int oref, String method, Object[] args) throws Exception {
        ObjectTable.Target t = target(s, oref);
        switch (method) {
        case "%ClassName":
        case "%IsA":
        case "%PackageName":
            return classMethod(s, t.className(), method, args);
        default:
            Object result = t.run(s, method, args);
            if (result == Methods.NONE)
                throw new Methods.Failure(5002, "Method " + method + " does not exist in class " + t.className());
            return result;
        }
    }

    /**
     * The system class methods of every class (a handler of {@link Methods}); those on rows only
     * for a class with a table.
     */
    static Object classMethod(Session s, String className, String method, Object[] args) throws Exception {
        switch (method) {
        case "%ClassName":
            boolean full = args.length > 0 && args[0] != null && !args[0].toString().equals("0");
            return full ? className : className.substring(className.lastIndexOf('.') + 1);
        case "%PackageName":
            return className.lastIndexOf('.') < 0 ? "" : className.substring(0, className.lastIndexOf('.'));
        case "%IsA":
            for (Classes.ClassDef c = Classes.find(s.db, className); c != null; c = Classes.find(s.db, c.superName))
                if (c.name.equalsIgnoreCase(String.valueOf(args[0])))
                    return 1;
            return 0;
        case "%Open":
        case "%Exists":
        case "%Delete":
            Object[] oid = oid(s, args[0]);
            if (!((String) oid[1]).isEmpty())
                className = (String) oid[1];
            method += "Id";
            args[0] = oid[0];
            break;
        default:
            break;
        }
        Classes.ClassDef c = Classes.find(s.db, className);
        if (c == null)
            return Methods.NONE;
        if (method.equals("%New"))
            return c.kind == Classes.PERSISTENT || c.kind == Classes.SERIAL ? new Instance(c) : Methods.NONE;
        if (c.table == null)
            return Methods.NONE;
        switch (method) {
        case "%OpenId": {
            Instance i = open(s, c, arg(args, 0));
            setArg(args, 2, i != null ? OK : notFound(c, arg(args, 0)));
            return i;
        }
        case "%ExistsId":
            return id(s, "SELECT " + idColumn(c) + " FROM " + c.sqlTable() + " WHERE " + idColumn(c) + " = ?", arg(args, 0)) != null;
        case "%DeleteId":
            return update(s, "DELETE FROM " + c.sqlTable() + " WHERE " + idColumn(c) + " = ?", arg(args, 0)) > 0 ? OK
                    : status(5810, "Object to delete not found, class '" + c.name + "', ID '" + arg(args, 0) + "'");
        case "%KillExtent":
        case "%DeleteExtent":
            int n = update(s, "DELETE FROM " + c.sqlTable());
            setArg(args, 1, n);
            setArg(args, 2, n);
            return OK;
        // This runs ANALYZE TABLE and builds no index entries, unlike the server's %BuildIndices.
        case "%BuildIndices":
            update(s, "ANALYZE TABLE " + c.sqlTable());
            return OK;
        case "Populate":
            return populate(s, c, args.length > 0 && args[0] != null ? Integer.parseInt(args[0].toString()) : 10,
                    args.length > 1 && args[1] != null && !args[1].toString().equals("0"));
        default:
            break;
        }
        for (Classes.Key k : c.keys) {
            boolean open = method.equalsIgnoreCase(k.name + "Open");
            if (!open && !method.equalsIgnoreCase(k.name + "Exists"))
                continue;
            StringBuilder sql = new StringBuilder("SELECT " + idColumn(c) + " FROM " + c.sqlTable() + " WHERE ");
            for (Classes.Prop p : k.props)
                sql.append('"').append(p.column).append(p == k.props.get(k.props.size() - 1) ? "\" = ?" : "\" = ? AND ");
            Object id = id(s, sql.toString(), java.util.Arrays.copyOf(args, k.props.size()));
            if (!open) {
                setArg(args, k.props.size(), id);
                return id != null;
            }
            setArg(args, k.props.size() + 1, id != null ? OK : status(5770, "Object open failed because '" + k.name
                    + "' key value of '" + java.util.Arrays.toString(java.util.Arrays.copyOf(args, k.props.size())) + "' was not found"));
            return id == null ? null : open(s, c, id);
        }
        return Methods.NONE;
    }

    /** %SYSTEM.OBJ: SaveObjects saves every changed object open in the session */
    static Object systemObj(Session s, String method) throws SQLException {
        if (!method.equals("SaveObjects"))
            return Methods.NONE;
        Set<Instance> saving = new HashSet<>();
        for (Object o : ObjectTable.of(s).objects()) {
            Object status = o instanceof Instance && ((Instance) o).cls.table != null ? ((Instance) o).save(s, saving) : OK;
            if (status != OK)
                return status;
        }
        return OK;
    }

    private static Object arg(Object[] args, int i) {
        return i < args.length ? args[i] : null;
    }

    private static void setArg(Object[] args, int i, Object v) {
        if (i < args.length)
            args[i] = v;
    }

    private static String idColumn(Classes.ClassDef c) {
        return c.idColumn == null ? "_ROWID_" : '"' + c.idColumn + '"';
    }

    /** the open object of a row, or the row read into a new object; null when there is no row */
    static Instance open(Session s, Classes.ClassDef c, Object id) throws SQLException {
        if (id == null || id.toString().isEmpty())
            return null;
        ObjectTable t = ObjectTable.of(s);
        int oref = t.find(o -> o instanceof Instance && ((Instance) o).cls.name.equals(c.name) && ((Instance) o).id != null
                && ((Instance) o).id.toString().equals(id.toString()));
        if (oref != 0)
            return (Instance) t.get(oref);
        Instance i = new Instance(c);
        i.id = id;
        return i.load(s) ? i : null;
    }

    /* the first column of the first row, null for none */
    private static Object id(Session s, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = s.db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            ResultSet rs = ps.executeQuery();
            return rs.next() ? rs.getObject(1) : null;
        }
    }

    private static int update(Session s, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = s.db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            return ps.executeUpdate();
        }
    }

    private static byte[] notFound(Classes.ClassDef c, Object id) {
        return status(5809, "Object to load not found, class '" + c.name + "', ID '" + id + "'");
    }

    /** an error %Status: "0 " and a list of one [code, text] */
    static byte[] status(int code, String text) {
        SysList error = new SysList();
        error.set(code);
        error.set(text);
        SysList errors = new SysList();
        errors.set(error);
        byte[] list = errors.getBinaryData();
        byte[] b = new byte[list.length + 2];
        b[0] = '0';
        b[1] = ' ';
        System.arraycopy(list, 0, b, 2, list.length);
        return b;
    }

    /** code and text of an error %Status (its errors' texts joined), null for success */
    static Object[] decompose(Session s, byte[] status) throws SQLException {
        if (status == null || status.length < 2 || status[0] != '0' || status[1] != ' ')
            return null;
        byte[] list = new byte[status.length - 2];
        System.arraycopy(status, 2, list, 0, list.length);
        SysList errors = new SysList(list, s.info);
        Object code = null;
        StringBuilder text = new StringBuilder();
        while (!errors.atEnd()) {
            SysList e = errors.getSysList();
            Object c = e.getObject();
            code = code == null ? c : code;
            text.append(text.length() > 0 ? "; " : "").append(e.atEnd() ? "ERROR #" + c : e.getString());
        }
        return new Object[] {code, text.toString()};
    }

    /** an oid: the list [id, class] */
    static SysList oid(Session s, String id, String className) {
        SysList l = s.list();
        l.set(id);
        l.set(className);
        return l;
    }

    /** id and class name of an oid (its bytes, or those bytes as an 8-bit string) */
    private static Object[] oid(Session s, Object oid) throws SQLException {
        byte[] b = oid instanceof byte[] ? (byte[]) oid : String.valueOf(oid).getBytes(StandardCharsets.ISO_8859_1);
        SysList l = new SysList(b, s.info);
        Object id = l.atEnd() ? null : l.getObject();
        return new Object[] {id, l.atEnd() ? "" : l.getString()};
    }

    /* BB: 1 start, 2 commit, 3 roll back; the level after it */
    private static int transaction(Session s, State st, int action) throws SQLException {
        if (action == 1) {
            if (st.level++ == 0)
                s.db.setAutoCommit(false);
            s.inTransaction = true;
        } else if (action == 2 && st.level > 0) {
            if (--st.level == 0)
                endTransaction(s, true);
        } else if (action == 3 && st.level > 0) {
            st.level = 0;
            endTransaction(s, false);
        }
        return st.level;
    }

    private static void endTransaction(Session s, boolean commit) throws SQLException {
        if (commit)
            s.db.commit();
        else
            s.db.rollback();
        s.db.setAutoCommit(s.autoCommit);
        s.inTransaction = false;
    }

    /* MZ: the number of nodes, the property names by node, 1 for each node changed since the load */
    private static void zobjval(Session s, int oref, SysList reply) {
        Object o = ObjectTable.of(s).get(oref);
        Classes.ClassDef c = o instanceof Instance ? ((Instance) o).cls : null;
        int size = 0;
        if (c != null)
            for (Classes.Prop p : c.props)
                size = Math.max(Math.max(size, p.slot), c.idSlot);
        SysList names = s.list();
        SysList flags = s.list();
        for (int i = 1; i <= size; i++) {
            String name = i == c.idSlot ? c.idColumn : null;
            for (Classes.Prop p : c.props)
                name = p.slot == i ? p.name : name;
            names.set(name == null ? "" : name);
            flags.set(name != null && ((Instance) o).modified.contains(name) ? 1 : 0);
        }
        reply.set(size);
        reply.set(names);
        reply.set(flags);
    }

    /*  -----------------------------------  serial objects  -----------------------------------  */

    /** a serial object given the values of a ROW value */
    private static Instance serial(Session s, Instance i, ResultSet row) throws SQLException {
        if (row.next())
            i.read(s, row);
        i.modified.clear();
        return i;
    }

    /** the serial image of a serial object: [state, class], the state its values in layout order */
    static SysList image(Session s, Instance i) {
        SysList state = s.list();
        for (Classes.Prop p : i.cls.props) {
            Object v = i.values.get(p.name);
            state.setParameter(v instanceof Instance ? image(s, (Instance) v) : literal(v));
        }
        SysList image = s.list();
        image.set(state);
        image.set(i.cls.name);
        return image;
    }

    /* a serial object from a state, its values made fit for their types by H2 */
    private static Instance fromState(Session s, Classes.ClassDef c, SysList state) throws SQLException {
        List<Object> params = new ArrayList<>();
        Instance given = new Instance(c);
        for (Classes.Prop p : c.props)
            given.values.put(p.name, state.atEnd() ? null : p.kind == 's' ? fromState(s, Classes.find(s.db, p.type), imageState(state)) : state.getObject());
        String sql = "SELECT CAST(" + placeholder(given) + " AS \"" + c.name.replace(".", "\".\"") + "\")";
        bind(params, given);
        try (PreparedStatement ps = s.db.prepareStatement(sql)) {
            for (int i = 0; i < params.size(); i++)
                ps.setObject(i + 1, params.get(i));
            ResultSet rs = ps.executeQuery();
            rs.next();
            return serial(s, new Instance(c), (ResultSet) rs.getObject(1));
        }
    }

    private static SysList imageState(SysList state) throws SQLException {
        SysList image = state.getSysList();
        return image == null ? new SysList() : image.getSysList();
    }

    /* the SQL for a column's value: ?, or ROW(CAST(? AS type), ...) for a serial object; character
       fields without their length, so the domain refuses an over-long string instead of a cut one */
    private static String placeholder(Object v) {
        if (!(v instanceof Instance) || ((Instance) v).cls.kind != Classes.SERIAL)
            return "?";
        StringBuilder sb = new StringBuilder("ROW(");
        for (Classes.Prop e : ((Instance) v).cls.props)
            sb.append("CAST(").append(placeholder(((Instance) v).values.get(e.name))).append(" AS ")
                    .append(e.sqlType.startsWith("CHARACTER") ? "CHARACTER VARYING" : e.sqlType).append("), ");
        sb.setLength(sb.length() - 2);
        return sb.append(')').toString();
    }

    /* the parameters of a column's value: a referenced object's id, a serial object's values */
    private static void bind(List<Object> params, Object v) {
        if (v instanceof Instance && ((Instance) v).cls.kind == Classes.SERIAL) {
            for (Classes.Prop e : ((Instance) v).cls.props)
                bind(params, ((Instance) v).values.get(e.name));
            ((Instance) v).modified.clear();
        } else {
            params.add(v instanceof Instance ? ((Instance) v).id : CollectionObjects.unwrap(v));
        }
    }

    /*  ---------------------------------------  Populate  -------------------------------------  */

    /* Populate(count, verbose): count new rows, their values made from the column types; the number saved */
    private static int populate(Session s, Classes.ClassDef c, int count, boolean verbose) throws SQLException {
        Random random = new Random();
        Map<String, int[]> size = new HashMap<>();
        try (Statement st = s.db.createStatement()) {
            ResultSetMetaData md = st.executeQuery("SELECT * FROM " + c.sqlTable() + " WHERE 1 = 0").getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++)
                size.put(md.getColumnName(i), new int[] {md.getPrecision(i), md.getScale(i)});
        }
        int saved = 0;
        for (int n = 0; n < count; n++) {
            Instance i = new Instance(c);
            for (Classes.Prop p : c.props) {
                int[] col = size.get(p.column);
                if (p.kind == 'o') {
                    Classes.ClassDef r = Classes.find(s.db, p.type);
                    i.values.put(p.name, id(s, "SELECT " + idColumn(r) + " FROM " + r.sqlTable() + " ORDER BY RAND() LIMIT 1"));
                } else if (p.kind == 'd' && p.collection == null && col != null) {
                    i.values.put(p.name, sample(random, p, col[0], col[1], n));
                }
            }
            if (i.save(s, new HashSet<>()) == OK)
                saved++;
        }
        state(s).touched.clear();
        if (verbose)
            state(s).output.add(saved + " objects of class " + c.name + " saved");
        return saved;
    }

    /* a value for a column of a type */
    private static Object sample(Random r, Classes.Prop p, int precision, int scale, int n) {
        switch (p.jdbcType) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGVARCHAR:
            String text = p.name + (r.nextInt(90000) + 10000) + "-" + n;
            return precision > 0 && text.length() > precision ? text.substring(text.length() - precision) : text;
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
            return r.nextInt(100);
        case Types.NUMERIC:
        case Types.DECIMAL:
            return BigDecimal.valueOf(r.nextInt((int) Math.pow(10, Math.min(Math.max(precision - scale, 1), 6))));
        case Types.DOUBLE:
        case Types.FLOAT:
        case Types.REAL:
            return r.nextInt(10000) / 100.0;
        case Types.BIT:
        case Types.BOOLEAN:
            return r.nextBoolean();
        case Types.DATE:
            return new Date(System.currentTimeMillis() - r.nextInt(36500) * 86400000L).toString();
        case Types.TIME:
            return new Time(r.nextInt(86400) * 1000L - java.util.TimeZone.getDefault().getRawOffset()).toString();
        case Types.TIMESTAMP:
            return new Timestamp(System.currentTimeMillis() - r.nextInt(Integer.MAX_VALUE) * 1000L).toString();
        case Types.BINARY:
        case Types.VARBINARY:
            byte[] b = new byte[Math.max(1, Math.min(precision, 8))];
            r.nextBytes(b);
            return b;
        default:
            return null;
        }
    }
}
