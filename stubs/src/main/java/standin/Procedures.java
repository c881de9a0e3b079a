/*
 * Part of the stand-in for the database server (see CacheServer): stored procedures (H2 aliases), multiple result sets, statement batches and updatable result sets.
 */
package standin;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import com.selberix.jdbc.SysList;

/**
 * A stored procedure is an H2 alias, named by the client's text ([schema.]name). SP and DS
 * describe it (SPMETA): its kind (0 a procedure, 1 a function giving a result set, 2 one giving
 * a value, -1 a Java method giving several result sets), the result columns of kind 1, and its
 * parameters (the return value first): type, precision, scale, nullable, name, mode (1 in, 5
 * return; a Java method declared to return Object gives an object: a STRUCT, its value the
 * object's serial oid as a string, which the client resolves with FS). SU, SQ and DS run it with
 * the values of SPPARAMS and answer OUTS: the return value
 * when there is one, then the values as sent (H2 has no OUT parameters). A method giving several
 * result sets is called through reflection, with the session's connection first when it takes
 * one; MS answers OUTS and the first result, MR the next (-1, then its columns and rows), -2 when
 * there is none. An updatable result set needs nothing of its own here: its %ID column is H2's
 * _ROWID_ (see SQLText), its changes are plain SQL.
 * <p>
 * EB: a batch of statements, each its SQL text and parameters; answered with one update count
 * each, stopping at the first failure, which gets -3 as do those after it; the status is then
 * the failure's error code.
 */
final class Procedures {

    /** what SP or DS found out about a procedure, kept with its cursor */
    private static final class Call {
        int kind;
        Method method;
        final Deque<ResultSet> results = new ArrayDeque<>();
    }

    private static final Map<Session.Cursor, Call> calls = Collections.synchronizedMap(new WeakHashMap<>());

    private Procedures() {
    }

    /** answers a message of this part; false when the code is not one of its own */
    static boolean dispatch(Session session, String code, SysList msg) throws java.sql.SQLException, java.io.IOException {
        SysList reply = session.list();
        switch (code) {
        case "SP":
            describe(session, msg.getString(), reply);
            session.send(Session.OK, reply);
            return true;
        case "DS":
            direct(session, msg, reply);
            return true;
        case "EB":
            batch(session, msg, reply);
            return true;
        case "SU":
        case "SQ":
        case "MS":
        case "MR":
            execute(session, code, msg, reply);
            return true;
        default:
            return false;
        }
    }

    /** SU, SQ and MS run the procedure of the cursor, MR gives its next result set */
    private static void execute(Session session, String code, SysList msg, SysList reply) throws SQLException, IOException {
        Session.Cursor c = session.cursors.get(session.statementId);
        Call call = (c == null) ? null : calls.get(c);
        if (code.equals("MR")) {
            msg.getInt();       /* close the current result or all of them: the same here */
            session.send(nextResult(session, c, call, reply), reply);
            return;
        }
        if (call == null) {
            session.send(Session.UNKNOWN_CURSOR, null);
            return;
        }
        msg.getInt();
        msg.getInt();
        if (!code.equals("MS"))
            c.maxRows = msg.getInt();
        ResultSet rs = run(session, c, call, msg, reply);
        if (code.equals("MS")) {
            session.send(nextResult(session, c, call, reply), reply);
        } else if (code.equals("SU")) {
            reply.set(0);
            session.send(Session.OK, reply);
        } else {
            session.send(Session.OK, reply);
            rows(session, c, rs);
        }
    }

    /**
     * SP and DS: a cursor for the procedure named in the text, and its SPMETA written to reply.
     */
    private static Call describe(Session s, String text, SysList reply) throws SQLException {
        String schema = s.db.getSchema();
        String name = text.trim();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            schema = identifier(name.substring(0, dot));
            name = name.substring(dot + 1);
        }
        name = identifier(name);
        String specific;
        String routineType;
        String dataType;
        String external;
        try (PreparedStatement q = s.db.prepareStatement("SELECT SPECIFIC_NAME, ROUTINE_TYPE, DATA_TYPE, EXTERNAL_NAME FROM INFORMATION_SCHEMA.ROUTINES"
                + " WHERE ROUTINE_SCHEMA = ? AND ROUTINE_NAME = ? ORDER BY SPECIFIC_NAME")) {
            q.setString(1, schema);
            q.setString(2, name);
            ResultSet rs = q.executeQuery();
            if (!rs.next())
                throw new SQLException("Procedure not found: " + text, "42000", 90022);
            specific = rs.getString(1);
            routineType = rs.getString(2);
            dataType = rs.getString(3);
            external = rs.getString(4);
        }
        SysList parameters = s.list();
        SysList returned = s.list();
        int count = 0;
        try (ResultSet rs = s.db.getMetaData().getProcedureColumns(null, schema, name, null)) {
            while (rs.next()) {
                if (!specific.equals(rs.getString("SPECIFIC_NAME")))
                    continue;
                int mode = rs.getInt("COLUMN_TYPE");
                SysList l = (mode == 1) ? parameters : returned;
                int type = rs.getInt("DATA_TYPE");
                l.set(mode == 5 && type == Types.JAVA_OBJECT ? Types.STRUCT : Session.clientType(type));
                l.set(rs.getInt("PRECISION"));
                l.set(rs.getInt("SCALE"));
                l.set(rs.getInt("NULLABLE"));
                l.set(rs.getString("COLUMN_NAME"));
                l.set(mode);
                if (mode == 1)
                    count++;
            }
        }
        StringBuilder sql = new StringBuilder("CALL \"" + schema + "\".\"" + name + "\"(");
        for (int i = 1; i <= count; i++)
            sql.append(i > 1 ? ", ?" : "?").append(i);
        Session.Cursor c = s.newCursor(sql.append(")").toString());
        Call call = new Call();
        call.method = multiple(external, count);
        call.kind = routineType.equals("PROCEDURE") ? 0 : (dataType == null) ? 1 : (call.method != null) ? -1 : 2;
        calls.put(c, call);
        reply.set(call.kind);
        if (call.kind == 1)
            Session.writeColumns(reply, c.columns = c.statement.getMetaData());
        reply.set(call.kind == 2 ? count + 1 : count);
        if (call.kind == 2)
            reply.append(returned);
        reply.append(parameters);
        return call;
    }

    /* a part of a name: as written when quoted, else in capitals */
    private static String identifier(String part) {
        part = part.trim();
        if (part.length() > 1 && part.startsWith("\"") && part.endsWith("\""))
            return part.substring(1, part.length() - 1);
        return part.toUpperCase();
    }

    /** the alias's public static Java method when it gives several result sets, else null */
    private static Method multiple(String external, int parameters) {
        int dot = (external == null) ? -1 : external.lastIndexOf('.');
        if (dot < 0)
            return null;
        try {
            for (Method m : Class.forName(external.substring(0, dot)).getMethods()) {
                Class<?>[] types = m.getParameterTypes();
                int n = types.length - ((types.length > 0 && types[0] == Connection.class) ? 1 : 0);
                if (m.getName().equals(external.substring(dot + 1)) && m.getReturnType() == ResultSet[].class && n == parameters)
                    return m;
            }
        } catch (ClassNotFoundException e) {
            /* an alias whose class is not here */
        }
        return null;
    }

    /**
     * DS: describes and runs the procedure. Several result sets: SPMETA only, the client asks with
     * MS. Else OUTS follow, then an update count, or the rows in a second reply (forward-only) or
     * kept for FX (scroll-insensitive).
     */
    private static void direct(Session s, SysList msg, SysList reply) throws SQLException, IOException {
        String text = msg.getString();
        boolean scrollable = msg.getInt() == 1;
        msg.getInt();
        int maxRows = msg.getInt();
        Call call = describe(s, text, reply);
        Session.Cursor c = s.cursors.get(s.statementId);
        c.maxRows = maxRows;
        if (call.kind < 0) {
            s.send(Session.OK, reply);
            return;
        }
        ResultSet rs = run(s, c, call, msg, reply);
        if (call.kind != 1) {
            reply.set(0);
            s.send(Session.OK, reply);
        } else if (scrollable) {
            c.staticRows = new ArrayList<>();
            while (rs.next())
                c.staticRows.add(s.readRow(rs, rs.getMetaData()));
            rs.close();
            s.send(Session.NO_MORE_ROWS, reply);
        } else {
            s.send(Session.OK, reply);
            rows(s, c, rs);
        }
    }

    /**
     * Runs the procedure with the values of SPPARAMS and writes OUTS to reply; gives the rows of
     * kind 1. Kind -1 keeps its result sets for MS and MR.
     */
    private static ResultSet run(Session s, Session.Cursor c, Call call, SysList msg, SysList reply) throws SQLException {
        List<Object[]> sets = Session.readParameters(msg);
        Object[] values = sets.isEmpty() ? new Object[0] : sets.get(0);
        if (!s.autoCommit)
            s.inTransaction = true;
        ResultSet rs = null;
        if (call.kind < 0) {
            call.results.clear();
            Collections.addAll(call.results, invoke(s, call.method, values));
        } else {
            c.closeRows();
            s.bind(c.statement, values);
            c.statement.setMaxRows(c.maxRows);
            if (c.statement.execute())
                rs = c.statement.getResultSet();
            if (call.kind == 2) {
                rs.next();
                reply.setParameter(s.readRow(rs, rs.getMetaData())[0]);
            }
            if (call.kind != 1 && rs != null) {
                rs.close();
                rs = null;
            }
        }
        for (Object v : values)
            reply.setParameter(v);
        return rs;
    }

    private static ResultSet[] invoke(Session s, Method m, Object[] values) throws SQLException {
        Class<?>[] types = m.getParameterTypes();
        Object[] args = new Object[types.length];
        int first = (types.length > 0 && types[0] == Connection.class) ? 1 : 0;
        if (first == 1)
            args[0] = s.db;
        for (int i = first; i < types.length; i++)
            args[i] = convert(i - first < values.length ? values[i - first] : null, types[i]);
        try {
            ResultSet[] results = (ResultSet[]) m.invoke(null, args);
            return (results == null) ? new ResultSet[0] : results;
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof SQLException)
                throw (SQLException) e.getCause();
            throw new SQLException(String.valueOf(e.getCause()), "S1000", 0, e.getCause());
        } catch (IllegalAccessException | IllegalArgumentException e) {
            throw new SQLException(e.toString(), "S1000", 0, e);
        }
    }

    /* a value as sent, made fit for a Java parameter */
    private static Object convert(Object v, Class<?> type) {
        if (v == null || type.isInstance(v))
            return v;
        String text = v.toString();
        if (type == int.class || type == Integer.class)
            return Integer.valueOf(text);
        if (type == long.class || type == Long.class)
            return Long.valueOf(text);
        if (type == double.class || type == Double.class)
            return Double.valueOf(text);
        if (type == boolean.class || type == Boolean.class)
            return !text.equals("0") && !text.equalsIgnoreCase("false");
        if (type == BigDecimal.class)
            return new BigDecimal(text);
        return (type == String.class) ? text : v;
    }

    /**
     * The next result set of a procedure: -1, its columns and its first rows, with status 100 when
     * they are all; -2 when there is none.
     */
    private static int nextResult(Session s, Session.Cursor c, Call call, SysList reply) throws SQLException {
        ResultSet rs = (call == null) ? null : call.results.poll();
        if (c != null)
            c.closeRows();
        if (rs == null) {
            reply.set(-2);
            return Session.OK;
        }
        reply.set(-1);
        c.rows = rs;
        c.columns = rs.getMetaData();
        c.rowsSent = 0;
        c.maxRows = 0;
        Session.writeColumns(reply, c.columns);
        for (int n = 0; n < Session.BLOCK_ROWS; n++) {
            if (!rs.next()) {
                c.closeRows();
                return Session.NO_MORE_ROWS;
            }
            Session.writeRow(reply, s.readRow(rs, c.columns));
        }
        c.rowsSent = Session.BLOCK_ROWS;
        return Session.OK;
    }

    /* the second reply of a query: the first block of its rows */
    private static void rows(Session s, Session.Cursor c, ResultSet rs) throws SQLException, IOException {
        c.rows = rs;
        c.columns = rs.getMetaData();
        c.rowsSent = 0;
        s.sendRows(c, Session.BLOCK_ROWS);
    }

    /** EB: the batch count, 0, then each statement's SQL text and parameters */
    private static void batch(Session s, SysList msg, SysList reply) throws SQLException, IOException {
        int n = msg.getInt();
        msg.getInt();
        SQLException failed = null;
        for (int i = 0; i < n; i++) {
            String sql = s.readSQL(msg, false);
            List<Object[]> sets = Session.readParameters(msg);
            if (failed != null) {
                reply.set(Statement.EXECUTE_FAILED);
                continue;
            }
            try (PreparedStatement ps = s.db.prepareStatement(sql)) {
                int count = 0;
                for (Object[] values : sets) {
                    s.bind(ps, values);
                    count += ps.executeUpdate();
                }
                reply.set(count);
            } catch (SQLException e) {
                failed = e;
                reply.set(Statement.EXECUTE_FAILED);
            }
        }
        if (!s.autoCommit)
            s.inTransaction = true;
        if (failed == null) {
            s.send(Session.OK, reply);
        } else {
            int code = Session.errorCode(failed);
            s.errors.put(code, failed.getMessage());
            s.send(code, reply);
        }
    }
}
