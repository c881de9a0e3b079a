/*
 * Part of the stand-in for the database server (see CacheServer): the light-object messages, the
 * Q codes the client's QuickStatement sends.
 */
package standin;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.selberix.jdbc.SysList;

/**
 * Rows of a class's table (see Classes), read and written by column number. Each request names
 * the schema and table first (QQ excepted). Requests, after schema and table: QL id, lock &rarr;
 * the row; QM [n, id...], lock &rarr; the rows in order; Q7 key, lock &rarr; the row; Q1 key,
 * lock &rarr; the id; Q2 constraint, key, lock &rarr; the id; QR id, lock; Q4 key, lock; QC id
 * type, row, lock &rarr; the new id; QS id, row, lock (error 5809 when there is no such row); QN
 * id type, [n, row...], lock &rarr; the new ids; QO [n, (id, row)...], lock &rarr; 1 per row
 * stored, -1 per row missing; QW [n, (key, row)...], lock &rarr; the id of each row stored or
 * inserted (an undefined item before each id when the id column is not INTEGER). A key is a list
 * of the values of the primary key's or the named unique constraint's columns. No locks are
 * taken beyond those H2 takes on the rows it writes.
 * <p>
 * A row read is one item per column in column order, empty when there is no such row; a
 * reference is the referenced id, a CLOB or BLOB a stream handle (see Streams), an ARRAY a
 * nested list. A row written is the column count n and n items, item i for column i + 1:
 * undefined leaves the column (the id column always), "" is NULL, "\0" the empty string, a
 * stream handle the uploaded contents, a nested list an ARRAY.
 * <p>
 * A child table (a collection kept in rows) has the row id in column 1, the parent's id in
 * column 2, the element key in column 3 and the element in column 4 on (a serial element's
 * values). QZ parent id, kind (1 datatypes, 2 references, 3 serials; negative for an array),
 * offset, limit (0 all), lock[, key type] &rarr; the elements in key order (an array: key,
 * element; a serial element [[values...], undefined]); QX id type, parent id, [n, items], lock
 * &rarr; the new row id, item i going to column i + 3; QK parent id, lock removes the parent's
 * rows.
 * <p>
 * QQ type, text, class, count, [n, values...] opens a query: type 2 SQL whose rows name the
 * objects by their ID column (else the first column) and whose table gives the class, type 3 a
 * filter on the class's table; named queries (type 1) the classes have none. Each reply holds up
 * to count objects as class name, item count, row; QQ with no text goes on with the query the
 * same statement (the statement id of the message) opened; an empty reply ends it.
 */
final class Quick {

    /* the objects of the open queries not sent yet, by session and statement: class, id */
    private static final Map<Session, Map<Integer, Deque<Object[]>>> queries = Collections.synchronizedMap(new WeakHashMap<>());

    private Quick() {
    }

    /** answers a message of this part; false when the code is not one of its own */
    static boolean dispatch(Session s, String code, SysList msg) throws SQLException, IOException {
        if (code.charAt(0) != 'Q' || "LM7124CSNOWRZXKQ".indexOf(code.charAt(1)) < 0)
            return false;
        SysList reply = s.list();
        if (code.equals("QQ")) {
            query(s, msg, reply);
            s.send(Session.OK, reply);
            return true;
        }
        String table = msg.getString() + "." + msg.getString();
        Classes.ClassDef c = Classes.find(s.db, table);
        if (c == null || c.table == null) {
            s.fail(30, "Table " + table + " not found");
            return true;
        }
        Object id;
        SysList list;
        switch (code) {
        case "QL":
            row(s, c, msg.getObject(), reply);
            break;
        case "Q7":
            row(s, c, find(s, c, null, msg.getSysList()), reply);
            break;
        case "QM":
            list = msg.getSysList();
            for (int i = list.getInt(); i > 0; i--)
                row(s, c, list.getObject(), reply);
            break;
        case "Q1":
        case "Q2":
            id = find(s, c, code.equals("Q2") ? msg.getString() : null, msg.getSysList());
            if (id != null)
                reply.setParameter(id);
            break;
        case "QR":
        case "Q4":
            id = code.equals("QR") ? msg.getObject() : find(s, c, null, msg.getSysList());
            if (id != null)
                update(s, "DELETE FROM " + c.sqlTable() + " WHERE " + idColumn(c) + " = ?", id);
            break;
        case "QC":
            msg.getInt();
            reply.setParameter(insert(s, c, msg.getSysList(), null));
            break;
        case "QS":
            id = msg.getObject();
            if (!store(s, c, id, msg.getSysList())) {
                s.fail(5809, "Object to save not found, class '" + c.name + "', ID '" + id + "'");
                return true;
            }
            break;
        case "QN":
            msg.getInt();
            list = msg.getSysList();
            for (int i = list.getInt(); i > 0; i--)
                reply.setParameter(insert(s, c, list, null));
            break;
        case "QO":
            list = msg.getSysList();
            for (int i = list.getInt(); i > 0; i--)
                reply.set(store(s, c, list.getObject(), list) ? 1 : -1);
            break;
        case "QW":
            list = msg.getSysList();
            for (int i = list.getInt(); i > 0; i--) {
                id = find(s, c, null, list.getSysList());
                if (id == null)
                    id = insert(s, c, list, null);
                else
                    store(s, c, id, list);
                if (c.idJdbcType != Types.INTEGER)
                    reply.setUndefined();
                reply.setParameter(id);
            }
            break;
        case "QZ":
            children(s, c, msg.getObject(), msg.getInt(), msg.getInt(), msg.getInt(), reply);
            break;
        case "QX":
            msg.getInt();
            id = msg.getObject();
            reply.setParameter(insert(s, c, msg.getSysList(), id));
            break;
        default:        /* QK */
            update(s, "DELETE FROM " + c.sqlTable() + " WHERE " + column(c, 2) + " = ?", msg.getObject());
        }
        s.send(Session.OK, reply);
        return true;
    }

    private static String idColumn(Classes.ClassDef c) {
        return c.idColumn == null ? "_ROWID_" : '"' + c.idColumn + '"';
    }

    /* the quoted name of the column at a position (from 1) */
    private static String column(Classes.ClassDef c, int number) throws SQLException {
        if (number == c.idSlot)
            return idColumn(c);
        for (Classes.Prop p : c.props)
            if (p.slot == number)
                return '"' + p.column + '"';
        throw new SQLException("Table " + c.sqlTable() + " has no column " + number, "42S22", 42122);
    }

    private static int update(Session s, String sql, Object... values) throws SQLException {
        try (PreparedStatement ps = s.db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++)
                ps.setObject(i + 1, values[i]);
            if (!s.autoCommit)
                s.inTransaction = true;
            return ps.executeUpdate();
        }
    }

    /* writes the row of an id to the reply: one item per column; nothing when there is none */
    private static void row(Session s, Classes.ClassDef c, Object id, SysList reply) throws SQLException {
        if (id == null)
            return;
        try (PreparedStatement ps = s.db.prepareStatement("SELECT * FROM " + c.sqlTable() + " WHERE " + idColumn(c) + " = ?")) {
            ps.setObject(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                    reply.setParameter(item(s, rs.getObject(i)));
        }
    }

    /** a column value as an item: see the class comment */
    private static Object item(Session s, Object v) throws SQLException {
        if (v instanceof Array) {
            SysList l = s.list();
            for (Object e : (Object[]) ((Array) v).getArray())
                l.setParameter(item(s, e));
            return l;
        }
        if (v instanceof Clob || v instanceof Blob)
            return Streams.handleFor(s, v);
        if (v instanceof Boolean)
            return ((Boolean) v) ? 1 : 0;
        if (v instanceof Float)
            return ((Float) v).doubleValue();
        if (v == null || v instanceof Number || v instanceof String || v instanceof byte[] || v instanceof BigDecimal)
            return v;
        return v.toString();
    }

    /*
     * The values of a row written (count, then items) by column name, items from column first on;
     * the id column is left out.
     */
    private static Map<String, Object> values(Classes.ClassDef c, SysList row, int first) throws SQLException {
        Map<String, Object> values = new LinkedHashMap<>();
        int n = row.getInt();
        for (int i = 0; i < n; i++) {
            if (row.isUndefined()) {
                row.getObject();
                continue;
            }
            String column = column(c, first + i);
            Classes.Prop p = c.prop(column.substring(1, column.length() - 1));
            Object v;
            if (p != null && p.collection != null) {
                SysList l = row.getSysList();
                List<Object> elements = new ArrayList<>();
                while (!l.atEnd())
                    elements.add(l.getObject());
                v = elements.isEmpty() ? null : elements.toArray();
            } else {
                v = Streams.resolve(row.getObject());
                v = "".equals(v) ? null : "\u0000".equals(v) ? "" : v;
            }
            if (first + i != c.idSlot)
                values.put(column, v);
        }
        return values;
    }

    /* inserts a row (a child row: with its parent); its id */
    private static Object insert(Session s, Classes.ClassDef c, SysList row, Object parent) throws SQLException {
        Map<String, Object> values = values(c, row, parent == null ? 1 : 3);
        if (parent != null)
            values.put(column(c, 2), parent);
        String sql = values.isEmpty() ? "INSERT INTO " + c.sqlTable() + " DEFAULT VALUES"
                : "INSERT INTO " + c.sqlTable() + " (" + String.join(", ", values.keySet()) + ") VALUES ("
                  + String.join(", ", Collections.nCopies(values.size(), "?")) + ")";
        try (PreparedStatement ps = s.db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            int i = 1;
            for (Object v : values.values())
                ps.setObject(i++, v);
            if (!s.autoCommit)
                s.inTransaction = true;
            ps.executeUpdate();
            ResultSet keys = ps.getGeneratedKeys();
            return keys.next() ? keys.getObject(1) : null;
        }
    }

    /* updates the row of an id; false when there is none */
    private static boolean store(Session s, Classes.ClassDef c, Object id, SysList row) throws SQLException {
        Map<String, Object> values = values(c, row, 1);
        if (values.isEmpty()) {
            SysList stored = s.list();
            row(s, c, id, stored);
            return stored.countItems() > 0;
        }
        List<Object> args = new ArrayList<>(values.values());
        args.add(id);
        return update(s, "UPDATE " + c.sqlTable() + " SET " + String.join(" = ?, ", values.keySet()) + " = ? WHERE "
                + idColumn(c) + " = ?", args.toArray()) > 0;
    }

    /* the id of the row with the key's values: of the primary key, or of the named unique constraint */
    private static Object find(Session s, Classes.ClassDef c, String constraint, SysList key) throws SQLException {
        for (Classes.Key k : c.keys) {
            if (constraint == null ? !k.primary : !k.name.equalsIgnoreCase(constraint))
                continue;
            StringBuilder where = new StringBuilder();
            List<Object> args = new ArrayList<>();
            for (Classes.Prop p : k.props) {
                where.append(where.length() > 0 ? " AND \"" : "\"").append(p.column).append("\" = ?");
                args.add(key.atEnd() ? null : key.getObject());
            }
            try (PreparedStatement ps = s.db.prepareStatement("SELECT " + idColumn(c) + " FROM " + c.sqlTable() + " WHERE " + where)) {
                for (int i = 0; i < args.size(); i++)
                    ps.setObject(i + 1, args.get(i));
                ResultSet rs = ps.executeQuery();
                return rs.next() ? rs.getObject(1) : null;
            }
        }
        throw new SQLException("Class " + c.name + " has no key " + (constraint == null ? "PRIMARYKEY" : constraint), "42S12", 42112);
    }

    /* QZ: the elements of a parent's child rows */
    private static void children(Session s, Classes.ClassDef c, Object parent, int kind, int offset, int limit, SysList reply) throws SQLException {
        try (PreparedStatement ps = s.db.prepareStatement("SELECT * FROM " + c.sqlTable() + " WHERE " + column(c, 2) + " = ? ORDER BY "
                + column(c, 3) + " LIMIT " + (limit > 0 ? limit : Integer.MAX_VALUE) + " OFFSET " + Math.max(offset, 0))) {
            ps.setObject(1, parent);
            ResultSet rs = ps.executeQuery();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                if (kind < 0)
                    reply.setParameter(item(s, rs.getObject(3)));
                if (Math.abs(kind) != 3) {
                    reply.setParameter(item(s, rs.getObject(4)));
                    continue;
                }
                SysList state = s.list();
                for (int i = 4; i <= n; i++)
                    state.setParameter(item(s, rs.getObject(i)));
                SysList serial = s.list();
                serial.set(state);
                serial.setUndefined();
                reply.set(serial);
            }
        }
    }

    /* QQ: opens a query, or goes on with the open one, sending up to count objects */
    private static void query(Session s, SysList msg, SysList reply) throws SQLException {
        int type = msg.getInt();
        String text = msg.getString();
        String className = msg.getString();
        int count = msg.getInt();
        Map<Integer, Deque<Object[]>> open = queries.computeIfAbsent(s, k -> new HashMap<>());
        if (text != null) {
            SysList params = msg.getSysList();
            open.put(s.statementId, objects(s, type, text, className, params));
        }
        Deque<Object[]> objects = open.get(s.statementId);
        for (int n = 0; objects != null && n < count && !objects.isEmpty(); ) {
            Object[] o = objects.poll();
            SysList row = s.list();
            row(s, (Classes.ClassDef) o[0], o[1], row);
            int items = row.countItems();
            if (items == 0)
                continue;       /* deleted meanwhile */
            reply.set(((Classes.ClassDef) o[0]).name);
            reply.set(items);
            reply.append(row);
            n++;
        }
        if (objects != null && objects.isEmpty())
            open.remove(s.statementId);
    }

    /* the class and id of each object a query gives */
    private static Deque<Object[]> objects(Session s, int type, String text, String className, SysList params) throws SQLException {
        Classes.ClassDef c = null;
        String sql;
        if (type == 2) {
            sql = text;
        } else {
            c = Classes.find(s.db, className);
            if (type != 3 || c == null || c.table == null)
                throw new SQLException("Query " + text + " of class " + className + " does not exist", "42000", 42001);
            sql = "SELECT " + idColumn(c) + " FROM " + c.sqlTable() + (text.trim().isEmpty() ? "" : " WHERE " + text);
        }
        Deque<Object[]> objects = new ArrayDeque<>();
        try (PreparedStatement ps = s.db.prepareStatement(Classes.toH2(s.db, SQLText.toH2(sql, new ArrayList<>())))) {
            int n = (params == null || params.atEnd()) ? 0 : params.getInt();
            for (int i = 1; i <= n; i++)
                ps.setObject(i, params.getObject());
            ResultSet rs = ps.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            int idAt = 1;
            for (int i = 1; i <= md.getColumnCount(); i++)
                if (md.getColumnName(i).equalsIgnoreCase("ID"))
                    idAt = i;
            if (c == null)
                c = Classes.find(s.db, md.getSchemaName(idAt) + "." + md.getTableName(idAt));
            if (c == null || c.table == null)
                throw new SQLException("The query gives no objects of a class: " + text, "42000", 42001);
            while (rs.next())
                objects.add(new Object[] {c, rs.getObject(idAt)});
        }
        return objects;
    }
}
