/*
 * Part of the stand-in for the database server (see CacheServer): the read-only object messages
 * LI, LO, LQ and LE.
 */
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.selberix.jdbc.SysList;

/**
 * Requests: LI class, id; LO class, oid; LQ class (or table), query, n, n values; LE version,
 * true, true, -1, class, method, result code, n, n × (type, value), number of by-reference
 * arguments, their positions (from 1). Replies: for LE the return value and the values of the
 * by-reference arguments, one item each; then the records of the objects, the object asked for
 * (or returned) first, for LQ a %Library.ListOfObjects of the rows last.
 * <p>
 * A record: "oref@Class"; the oid as a list [id, class]; the number of nodes, then each node: its
 * slot and its value. A reference is the "oref@Class" of the referenced object's record, which
 * the same reply holds; a serial value (a ROW) is the bare "oref" of its record, whose oid is
 * empty; a CLOB or BLOB is a record of %Library.CharacterStream or BinaryStream
 * whose oid holds the stream's handle (see Streams); an ARRAY a %Library.ListOfDataTypes record.
 * A collection record (its class a list, array or relationship class) has no nodes and goes on
 * with its kind (1 list of literals, 2 array of literals, 3 list of objects, 4 array of objects,
 * 5 relationship), the number of elements and the elements (arrays: key and value), an object
 * element as the "oref@Class" of an earlier record. Orefs come from the session's
 * {@link ObjectTable} and are not kept: the client holds the objects.
 */
final class ReadOnly {

    /** a row object a class method returns: written as "oref@Class", its record sent along */
    static final class Row {
        final Classes.ClassDef cls;
        final Object id;

        Row(Classes.ClassDef cls, Object id) {
            this.cls = cls;
            this.id = id;
        }
    }

    private final Session session;
    private final SysList records;
    private final Map<String, String> written = new HashMap<>();     /* Class#id -> "oref@Class" */
    private final Deque<Object[]> pending = new ArrayDeque<>();      /* oref, class, id */

    private ReadOnly(Session session) {
        this.session = session;
        this.records = session.list();
    }

    /** answers a message of this part; false when the code is not one of its own */
    static boolean dispatch(Session s, String code, SysList msg) throws SQLException, IOException {
        if (!(code.equals("LI") || code.equals("LO") || code.equals("LQ") || code.equals("LE")))
            return false;
        ReadOnly r = new ReadOnly(s);
        SysList reply = s.list();
        try {
            switch (code) {
            case "LI": {
                Classes.ClassDef c = r.persistent(msg.getString());
                r.root(c, msg.getString());
                break;
            }
            case "LO": {
                String className = msg.getString();
                SysList oid = new SysList(msg.getByte(), s.info);
                String id = oid.getString();
                String oidClass = oid.atEnd() ? null : oid.getString();
                r.root(r.persistent(oidClass == null || oidClass.isEmpty() ? className : oidClass), id);
                break;
            }
            case "LQ":
                r.query(msg);
                break;
            default:
                r.method(msg, reply);
            }
        } catch (Methods.Failure f) {
            s.fail(f.code, f.getMessage());
            return true;
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            s.fail(5002, String.valueOf(e));
            return true;
        }
        reply.append(r.records);
        s.send(Session.OK, reply);
        return true;
    }

    private Classes.ClassDef persistent(String name) throws SQLException, Methods.Failure {
        Classes.ClassDef c = Classes.find(session.db, name);
        if (c == null)
            c = Classes.byTable(session.db, name);
        if (c == null || c.table == null)
            throw new Methods.Failure(5001, "Class '" + name + "' does not exist or is not persistent");
        return c;
    }

    /* the object asked for, then those it refers to */
    private void root(Classes.ClassDef c, Object id) throws SQLException, Methods.Failure {
        object(c, id);
        if (!flush())
            throw new Methods.Failure(5809, "Object to load not found, class '" + c.name + "', ID '" + id + "'");
    }

    /* LQ: the rows whose ids the query's first column gives, then the list of them */
    private void query(SysList msg) throws SQLException, Methods.Failure {
        Classes.ClassDef c = persistent(msg.getString());
        String sql = Classes.toH2(session.db, SQLText.toH2(msg.getString(), new ArrayList<>()));
        int n = msg.getInt();
        List<String> elements = new ArrayList<>();
        try (PreparedStatement ps = session.db.prepareStatement(sql)) {
            for (int i = 1; i <= n; i++)
                ps.setObject(i, msg.getObject());
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                elements.add(object(c, rs.getObject(1)));
        }
        flush();
        collection(records, "%Library.ListOfObjects", 3, elements);
    }

    /* LE: runs a class method; its return and by-reference values, then the records */
    private void method(SysList msg, SysList reply) throws Exception {
        msg.getDouble();
        msg.getBoolean();
        msg.getBoolean();
        msg.getInt();
        String className = msg.getString();
        String methodName = msg.getString();
        msg.getInt();
        Object[] args = new Object[msg.getInt()];
        for (int i = 0; i < args.length; i++) {
            msg.getInt();
            args[i] = msg.getObject();
        }
        int[] byRef = new int[msg.getInt()];
        for (int i = 0; i < byRef.length; i++)
            byRef[i] = msg.getInt();
        Object result = Methods.call(session, className, methodName, args);
        value(reply, result);
        for (int position : byRef)
            value(reply, position >= 1 && position <= args.length ? args[position - 1] : null);
        flush();
    }

    /* a return or by-reference value */
    private void value(SysList reply, Object v) throws SQLException {
        if (v instanceof Binding.Instance && ((Binding.Instance) v).id != null)
            v = new Row(((Binding.Instance) v).cls, ((Binding.Instance) v).id);
        if (v instanceof Row)
            v = object(((Row) v).cls, ((Row) v).id);
        else if (v instanceof Metadata.Obj)
            v = graph((Metadata.Obj) v);
        reply.setParameter(v);
    }

    /** "oref@Class" of a row, its record written by the next flush */
    private String object(Classes.ClassDef c, Object id) {
        String key = c.name + "#" + id;
        String oref = written.get(key);
        if (oref == null) {
            int n = ObjectTable.of(session).newOref();
            oref = n + "@" + c.name;
            written.put(key, oref);
            pending.add(new Object[] {n, c, id});
        }
        return oref;
    }

    /* writes the records of the objects not written yet; false when a row was not found */
    private boolean flush() throws SQLException {
        boolean found = true;
        while (!pending.isEmpty()) {
            Object[] p = pending.poll();
            found &= row((Integer) p[0], (Classes.ClassDef) p[1], p[2]);
        }
        return found;
    }

    private boolean row(int oref, Classes.ClassDef c, Object id) throws SQLException {
        String idColumn = c.idColumn == null ? "_ROWID_" : '"' + c.idColumn + '"';
        try (PreparedStatement ps = session.db.prepareStatement("SELECT * FROM " + c.sqlTable() + " WHERE " + idColumn + " = ?")) {
            ps.setObject(1, id);
            ResultSet rs = ps.executeQuery();
            if (!rs.next())
                return false;
            record(records, oref + "@" + c.name, oid(id.toString(), c.name), c, rs);
        }
        return true;
    }

    /* the record of the values of a row (or ROW) to l, then the records of its streams, arrays and serial values */
    private void record(SysList l, String oref, SysList oid, Classes.ClassDef c, ResultSet rs) throws SQLException {
        SysList nodes = session.list();
        SysList parts = session.list();         /* records of its streams, arrays and serial values */
        int count = 0;
        for (Classes.Prop p : c.props) {
            Object v = c.table == null ? rs.getObject(p.slot) : rs.getObject(p.column);
            if (v == null)
                continue;
            nodes.set(p.slot);
            nodes.setParameter(p.kind == 'o' ? object(Classes.find(session.db, p.type), v)
                    : p.kind == 's' ? serial(Classes.find(session.db, p.type), (ResultSet) v, parts) : value(v, parts));
            count++;
        }
        l.set(oref);
        l.set(oid);
        l.set(count);
        l.append(nodes);
        l.append(parts);
    }

    /* a serial value (a ROW) as a record in parts, without oid; its bare oref, the form a serial object is read in */
    private String serial(Classes.ClassDef c, ResultSet row, SysList parts) throws SQLException {
        int oref = ObjectTable.of(session).newOref();
        row.next();
        record(parts, oref + "@" + c.name, session.list(), c, row);
        return String.valueOf(oref);
    }

    /* a column value as the list writes it; a stream or array becomes a record of its own, in parts */
    private Object value(Object v, SysList parts) throws SQLException {
        if (v instanceof Clob || v instanceof Blob) {
            String cls = v instanceof Clob ? "%Library.CharacterStream" : "%Library.BinaryStream";
            String oref = ObjectTable.of(session).newOref() + "@" + cls;
            parts.set(oref);
            parts.set(oid((String) Streams.handleFor(session, v), cls));
            parts.set(0);
            return oref;
        }
        if (v instanceof Array) {
            List<String> elements = new ArrayList<>();
            for (Object e : (Object[]) ((Array) v).getArray())
                elements.add(e == null ? null : String.valueOf(value(e, parts)));
            return collection(parts, "%Library.ListOfDataTypes", 1, elements);
        }
        if (v instanceof Boolean)
            return ((Boolean) v) ? 1 : 0;
        if (v instanceof Float)
            return ((Float) v).doubleValue();
        if (v instanceof Number && !(v instanceof BigDecimal) && !(v instanceof Double))
            return ((Number) v).longValue();
        if (v instanceof Number || v instanceof String || v instanceof byte[])
            return v;
        return v.toString();
    }

    /*
     * the records of a %Compiler.LG value and of the values it holds, its own last (a list's
     * elements come before the list); its "oref@Class"
     */
    private String graph(Metadata.Obj o) {
        SysList nodes = session.list();
        int count = 0;
        for (Classes.Prop p : o.cls.props) {
            Object v = o.values.get(p.name);
            if (v == null)
                continue;
            if (v instanceof Metadata.Obj) {
                v = graph((Metadata.Obj) v);
            } else if (p.collection != null) {
                List<String> elements = new ArrayList<>();
                if (v instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                        elements.add(String.valueOf(e.getKey()));
                        elements.add(e.getValue() == null ? null : e.getValue().toString());
                    }
                    v = collection(records, "%Library.ArrayOfDataTypes", 2, elements);
                } else {
                    boolean objects = p.kind != 'd';
                    for (Object e : (List<?>) v)
                        elements.add(e == null ? null : objects ? graph((Metadata.Obj) e) : e.toString());
                    v = collection(records, objects ? "%Library.ListOfObjects" : "%Library.ListOfDataTypes", objects ? 3 : 1, elements);
                }
            } else if (v instanceof List) {
                SysList l = session.list();
                for (Object e : (List<?>) v)
                    l.setParameter(e);
                v = l;
            } else if (v instanceof Boolean) {
                v = ((Boolean) v) ? 1 : 0;
            }
            nodes.set(p.slot);
            nodes.setParameter(v);
            count++;
        }
        String oref = ObjectTable.of(session).newOref() + "@" + o.cls.name;
        records.set(oref);
        records.set(session.list());
        records.set(count);
        records.append(nodes);
        return oref;
    }

    /* writes a collection record (kind 1 to 4; elements of an array: key, value, ...) to l; its "oref@Class" */
    private String collection(SysList l, String cls, int kind, List<String> elements) {
        String oref = ObjectTable.of(session).newOref() + "@" + cls;
        l.set(oref);
        l.set(session.list());
        l.set(0);
        l.set(kind);
        l.set(kind % 2 == 0 ? elements.size() / 2 : elements.size());
        for (String e : elements)
            l.set(e);
        return oref;
    }

    private SysList oid(String id, String className) {
        SysList oid = session.list();
        oid.set(id);
        oid.set(className);
        return oid;
    }
}
