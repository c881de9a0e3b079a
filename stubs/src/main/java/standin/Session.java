/*
 * Part of the stand-in for the database server (see CacheServer): one client connection.
 */
package standin;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.OutStream;
import com.selberix.jdbc.SysList;

/**
 * Reads the client's messages, each a 14-byte header (body length, message count, statement id,
 * two-letter type) and a list of items, and answers them on the namespace's H2 database. A reply
 * carries the request's statement id and, in place of the type, a status: 0 for success, 100 when
 * the last rows are sent, 404 for a cursor the server does not know, 417 for a refused login, and
 * otherwise an error code whose text the client asks for with OE.
 */
class Session implements Runnable {

    static final int OK = 0;
    static final int NO_MORE_ROWS = 100;
    static final int UNKNOWN_CURSOR = 404;
    static final int LOGIN_FAILED = 417;
    static final int BLOCK_ROWS = 100;

    final CacheServer server;
    final Socket socket;
    final int job;
    final ConnectionInfo info = new ConnectionInfo();
    private final DataInputStream in;
    private final OutStream out;

    String namespace;
    Connection db;
    boolean autoCommit = true;
    boolean inTransaction = false;
    final Map<Integer, Cursor> cursors = new HashMap<>();
    final Map<Integer, String> errors = new HashMap<>();       /* texts for OE, by error code */

    /* the request being answered */
    int statementId;
    int messageCount;

    /** a prepared statement of the client, under its cursor number */
    static final class Cursor {
        String sql;                 /* as H2 runs it */
        boolean query;
        int parameterCount;
        PreparedStatement statement;
        ResultSet rows;             /* rows not sent yet */
        int maxRows;
        int rowsSent;
        List<Object[]> staticRows;  /* all rows of a scroll-insensitive cursor */
        ResultSetMetaData columns;
        ResultSet generatedKeys;

        void closeRows() {
            try {
                if (rows != null)
                    rows.close();
            } catch (SQLException ignore) {
            }
            rows = null;
        }

        void close() {
            closeRows();
            try {
                if (statement != null)
                    statement.close();
            } catch (SQLException ignore) {
            }
        }
    }

    Session(CacheServer server, Socket socket, int job) throws IOException {
        this.server = server;
        this.socket = socket;
        this.job = job;
        this.in = new DataInputStream(socket.getInputStream());
        this.out = new OutStream(socket.getOutputStream(), null);
        this.out.wire.setConnectionInfo(info);
    }

    public void run() {
        try {
            byte[] header = new byte[14];
            while (true) {
                try {
                    in.readFully(header);
                } catch (EOFException e) {
                    break;
                }
                int len = intAt(header, 0);
                messageCount = intAt(header, 4);
                statementId = intAt(header, 8);
                String code = new String(header, 12, 2, "ISO8859_1");
                byte[] body = new byte[len];
                in.readFully(body);
                if (!dispatch(code, new SysList(body, info)))
                    break;
            }
        } catch (IOException e) {
            /* the client went away */
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            close();
        }
    }

    private static int intAt(byte[] b, int at) {
        return (b[at] & 0xff) | ((b[at + 1] & 0xff) << 8) | ((b[at + 2] & 0xff) << 16) | ((b[at + 3] & 0xff) << 24);
    }

    private void close() {
        for (Cursor c : cursors.values())
            c.close();
        cursors.clear();
        try {
            if (db != null) {
                if (!db.getAutoCommit())
                    db.rollback();
                db.close();
            }
        } catch (SQLException ignore) {
        }
        try {
            socket.close();
        } catch (IOException ignore) {
        }
    }

    /** sends a reply: the status and the items of the reply list */
    void send(int status, SysList reply) throws IOException {
        out.wire.writeHeader(statementId, new byte[] {(byte) status, (byte) (status >> 8)});
        if (reply != null)
            out.wire.append(reply);
        try {
            out.send(messageCount);
        } catch (SQLException e) {
            throw new IOException(e.getMessage());
        }
    }

    SysList list() {
        SysList l = new SysList();
        l.setConnectionInfo(info);
        return l;
    }

    /**
     * Answers one message; false ends the session.
     */
    boolean dispatch(String code, SysList msg) throws IOException {
        try {
            switch (code) {
            case "HS": handshake(msg); return true;
            case "CN": return connect(msg);
            case "DC": return false;
            case "CI": namespaces(); return false;
            case "OE": serverError(msg); return true;
            case "PG": send(OK, null); return true;
            case "P2": ping(msg); return true;
            case "AN": setAutoCommit(true); return true;
            case "AF": setAutoCommit(false); return true;
            case "RU": db.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED); return true;
            case "RC": db.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED); return true;
            case "TC": db.commit(); inTransaction = false; send(OK, null); return true;
            case "TR": db.rollback(); inTransaction = false; send(OK, null); return true;
            case "IT": send(inTransaction ? 1 : OK, null); return true;
            case "CG": send(OK, null); return true;
            case "UC": forget(msg); return true;
            case "CU": closeCursor(true); return true;
            case "CC": closeCursor(false); return true;
            case "PP": prepare(msg); return true;
            case "DQ": directQuery(msg, false); return true;
            case "DX": directQuery(msg, true); return true;
            case "PQ": preparedQuery(msg, false); return true;
            case "EX": preparedQuery(msg, true); return true;
            case "FD":
            case "SF":
            case "MD": fetch(msg); return true;
            case "FX": staticFetch(msg); return true;
            case "DU": directUpdate(msg); return true;
            case "PU": preparedUpdate(msg); return true;
            case "GG": generatedKeys(); return true;
            case "XS":
            case "XE":
            case "XP":
            case "XC":
            case "XR":
            case "XF":
            case "XV": xa(code, msg); return true;
            default:
                if (!Streams.dispatch(this, code, msg) && !Catalog.dispatch(this, code, msg) && !Procedures.dispatch(this, code, msg)
                        && !Quick.dispatch(this, code, msg)
                        && !ReadOnly.dispatch(this, code, msg) && !Binding.dispatch(this, code, msg))
                    fail(409, "Invalid server function " + code);
                return true;
            }
        } catch (SQLException e) {
            fail(errorCode(e), e.getMessage());
            return true;
        }
    }

    /** answers with an error status, keeping its text for OE */
    void fail(int code, String message) throws IOException {
        errors.put(code, message);
        send(code, null);
    }

    /**
     * The client's error code for an H2 error; its SQL state follows from the code on the
     * client.
     */
    static int errorCode(SQLException e) {
        switch (e.getErrorCode()) {
        case 42101: case 42102: case 42103: case 42104: return 30;     /* table not found */
        case 42122: return 31;                                          /* column not found */
        case 21002: return 62;                                          /* column count */
        case 23505: return 104;                                         /* unique */
        case 23502: case 23503: case 23506: case 23513: return 108;     /* integrity */
        case 42000: case 42001: return 1;                               /* syntax */
        case 22018: return 22005;
        case 22001: case 22003: return 22003;
        case 90012: return 7001;
        default: return 460;
        }
    }

    private void serverError(SysList msg) throws SQLException, IOException {
        int code = msg.getInt();
        String text = errors.remove(code);
        SysList reply = list();
        reply.set(text != null ? text : "Error " + code);
        send(OK, reply);
    }

    /*  ---------------------------------  login  ------------------------------------  */

    private void handshake(SysList msg) throws SQLException, IOException {
        int protocol = Math.min(msg.get2ByteInt(), 45);
        SysList reply = list();
        reply.set2ByteInt(protocol);
        reply.set2ByteInt(1);           /* Unicode server */
        reply.set("ISO8859_1");
        send(OK, reply);
    }

    private boolean connect(SysList msg) throws SQLException, IOException {
        String ns = msg.getString();
        byte[] user = msg.getByte();
        byte[] password = msg.getByte();
        for (int i = 0; i < 6; i++)     /* OS user, machine, program, OS, address, event class */
            msg.getString();
        autoCommit = msg.getInt() == 1;
        int isolation = msg.getInt();
        if (!server.checkLogin(user, password)) {
            SysList reply = list();
            reply.set("Access Denied");
            send(LOGIN_FAILED, reply);
            return false;
        }
        namespace = ns.toUpperCase();
        server.addNamespace(namespace);
        db = DriverManager.getConnection(CacheServer.databaseURL(namespace), "sa", "");
        Metadata.install(db);
        db.setAutoCommit(autoCommit);
        db.setTransactionIsolation(isolation == 1 ? Connection.TRANSACTION_READ_COMMITTED : Connection.TRANSACTION_READ_UNCOMMITTED);
        SysList reply = list();
        reply.set(CacheServer.VERSION);
        reply.set(1);           /* delimited identifiers on */
        reply.set(0);
        reply.set(2);           /* both isolation levels */
        reply.set(Integer.toString(job));
        reply.set(0);           /* SQL empty string */
        send(OK, reply);
        return true;
    }

    /** CI: the namespaces, asked for on a connection without login */
    private void namespaces() throws IOException {
        String[] names = server.getNamespaces();
        SysList reply = list();
        reply.set(names.length);
        for (String n : names)
            reply.set(n);
        send(OK, reply);
    }

    private void ping(SysList msg) throws SQLException, IOException {
        int count = msg.getInt();
        msg.getInt();
        int qType = msg.getInt();
        List<String> strings = new ArrayList<>();
        if (qType == 0) {
            int n = msg.getInt();
            for (int i = 0; i < n; i++)
                strings.add(msg.getString());
        }
        SysList reply = list();
        if (count == 3) {
            reply.set(strings.size());
            for (String s : strings)
                reply.set(s);
        }
        send(OK, reply);
    }

    private void setAutoCommit(boolean on) throws SQLException {
        autoCommit = on;
        db.setAutoCommit(on);
        if (on)
            inTransaction = false;
    }

    /**
     * XA: a branch runs on the session's connection. XS starts it outside autocommit, XP
     * prepares it with H2's two-phase commit, XC and XR end it; XV lists nothing the client
     * reads.
     */
    private void xa(String code, SysList msg) throws SQLException, IOException {
        String xid = msg.getString();
        switch (code) {
        case "XS":
            db.setAutoCommit(false);
            break;
        case "XP":
            try (Statement s = db.createStatement()) {
                s.execute("PREPARE COMMIT XA" + Integer.toHexString(xid.hashCode()));
            }
            break;
        case "XC":
        case "XR":
            if (code.equals("XC"))
                db.commit();
            else
                db.rollback();
            db.setAutoCommit(autoCommit);
            inTransaction = false;
            break;
        default:
            break;
        }
        send(OK, null);
    }

    /*  ---------------------------------  SQL  ------------------------------------  */

    /** UC: cursors the client no longer keeps */
    private void forget(SysList msg) throws SQLException {
        int n = msg.getInt();
        for (int i = 0; i < n; i++) {
            Cursor c = cursors.remove(msg.getInt());
            if (c != null)
                c.close();
        }
    }

    /**
     * After a table changed, the statements prepared on it are gone: their cursors are then
     * answered with 404 and the client prepares them again.
     */
    private void forgetOthers() {
        for (Integer id : new ArrayList<>(cursors.keySet())) {
            if (id != statementId)
                cursors.remove(id).close();
        }
    }

    /** CU closes the statement, CC only its open rows; neither is answered */
    private void closeCursor(boolean statement) {
        Cursor c = statement ? cursors.remove(statementId) : cursors.get(statementId);
        if (c == null)
            return;
        if (statement)
            c.close();
        else
            c.closeRows();
    }

    /**
     * SQL text (a number of pieces, then the pieces) and the preparser's parameter info (a count
     * of items, then the type and format of each parameter) turned into SQL for H2.
     */
    String readSQL(SysList msg, boolean withParameterInfo) throws SQLException {
        int pieces = msg.getInt();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pieces; i++)
            sb.append(msg.getString());
        List<Integer> formats = new ArrayList<>();
        if (withParameterInfo) {
            int items = msg.getInt();
            for (int i = 0; i < items; i += 2) {
                msg.getInt();
                formats.add(msg.getInt());
            }
        }
        return Classes.toH2(db, SQLText.toH2(sb.toString(), formats));
    }

    /** PARAMS: a number of rows, a number of parameters, the values row by row */
    static List<Object[]> readParameters(SysList msg) throws SQLException {
        int rows = msg.getInt();
        int n = msg.getInt();
        List<Object[]> all = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++)
                row[i] = msg.getObject();
            all.add(row);
        }
        return all;
    }

    void bind(PreparedStatement ps, Object[] values) throws SQLException {
        ParameterMetaData md = ps.getParameterMetaData();
        int n = Math.min(values.length, md.getParameterCount());
        for (int i = 0; i < n; i++) {
            Object value = Streams.resolve(values[i]);
            int type = md.getParameterType(i + 1);
            /* a binary item comes as an 8-bit string, one byte per character */
            if (value instanceof String && (type == Types.BINARY || type == Types.VARBINARY || type == Types.BLOB))
                value = ((String) value).getBytes(StandardCharsets.ISO_8859_1);
            ps.setObject(i + 1, value);
        }
    }

    Cursor newCursor(String sql) throws SQLException {
        Cursor old = cursors.remove(statementId);
        if (old != null)
            old.close();
        Cursor c = new Cursor();
        c.sql = sql;
        c.query = SQLText.isQuery(sql);
        c.statement = db.prepareStatement(sql);
        c.parameterCount = SQLText.countParameters(sql);
        if (c.query)
            c.columns = c.statement.getMetaData();
        cursors.put(statementId, c);
        return c;
    }

    /** PP: prepares; a query is answered with its columns, then its parameters */
    private void prepare(SysList msg) throws SQLException, IOException {
        Cursor c = newCursor(readSQL(msg, true));
        SysList reply = list();
        if (c.query)
            writeColumns(reply, c.columns);
        writeParameterInfo(reply, c.statement, c.parameterCount);
        send(OK, reply);
    }

    /**
     * DQ (DX for a scroll-insensitive result): prepares and runs a query. The first reply holds
     * the columns and parameters, the second the first rows.
     */
    private void directQuery(SysList msg, boolean scrollable) throws SQLException, IOException {
        Cursor c = newCursor(readSQL(msg, true));
        List<Object[]> parameters = readParameters(msg);
        msg.getInt();                   /* query timeout */
        c.maxRows = msg.getInt();
        execute(c, parameters.isEmpty() ? new Object[0] : parameters.get(0), scrollable);
        SysList reply = list();
        writeColumns(reply, c.columns);
        writeParameterInfo(reply, c.statement, parameters.isEmpty() ? 0 : parameters.get(0).length);
        if (scrollable) {
            send(NO_MORE_ROWS, reply);
            return;
        }
        send(OK, reply);
        sendRows(c, BLOCK_ROWS);
    }

    /** PQ (EX for a scroll-insensitive result): runs a prepared query */
    private void preparedQuery(SysList msg, boolean scrollable) throws SQLException, IOException {
        Cursor c = cursors.get(statementId);
        if (c == null) {
            send(UNKNOWN_CURSOR, null);
            return;
        }
        List<Object[]> parameters = readParameters(msg);
        msg.getInt();
        c.maxRows = msg.getInt();
        execute(c, parameters.isEmpty() ? new Object[0] : parameters.get(0), scrollable);
        if (scrollable)
            send(NO_MORE_ROWS, null);
        else
            sendRows(c, BLOCK_ROWS);
    }

    private void execute(Cursor c, Object[] parameters, boolean scrollable) throws SQLException {
        c.closeRows();
        bind(c.statement, parameters);
        c.statement.setMaxRows(c.maxRows);
        c.rows = c.statement.executeQuery();
        c.columns = c.statement.getMetaData();     /* still open when the rows are closed */
        c.rowsSent = 0;
        c.staticRows = null;
        if (scrollable) {
            c.staticRows = new ArrayList<>();
            while (c.rows.next())
                c.staticRows.add(readRow(c.rows, c.columns));
            c.closeRows();
        }
    }

    /** FD, SF, MD: the next block of rows */
    private void fetch(SysList msg) throws SQLException, IOException {
        int size = msg.atEnd() ? 0 : msg.getInt();
        Cursor c = cursors.get(statementId);
        if (c == null || c.rows == null) {
            send(NO_MORE_ROWS, null);
            return;
        }
        sendRows(c, size > 0 ? size : BLOCK_ROWS);
    }

    /** sends up to count rows, with status 100 when they are the last */
    void sendRows(Cursor c, int count) throws SQLException, IOException {
        SysList reply = list();
        int n = 0;
        boolean more = true;
        while (n < count) {
            if (!c.rows.next()) {
                more = false;
                break;
            }
            writeRow(reply, readRow(c.rows, c.columns));
            n++;
        }
        c.rowsSent += n;
        if (more && (c.maxRows > 0 && c.rowsSent >= c.maxRows))
            more = false;
        if (!more)
            c.closeRows();
        send(more ? OK : NO_MORE_ROWS, reply);
    }

    /**
     * FX: rows of a scroll-insensitive cursor from a row number (0 for the last row): the first
     * row number, the number of rows, the rows; status 100 when they reach the end.
     */
    private void staticFetch(SysList msg) throws SQLException, IOException {
        int first = msg.getInt();
        int count = msg.getInt();
        Cursor c = cursors.get(statementId);
        List<Object[]> rows = (c == null || c.staticRows == null) ? new ArrayList<>() : c.staticRows;
        if (first == 0)
            first = rows.size();
        int last = Math.min(rows.size(), first + count - 1);
        SysList reply = list();
        if (first < 1 || first > rows.size()) {
            reply.set(first);
            reply.set(0);
            send(NO_MORE_ROWS, reply);
            return;
        }
        reply.set(first);
        reply.set(last - first + 1);
        for (int r = first; r <= last; r++)
            writeRow(reply, rows.get(r - 1));
        send(last == rows.size() ? NO_MORE_ROWS : OK, reply);
    }

    /**
     * DU: prepares and runs an update: the SQL, the generated-key column wanted, the parameters.
     * Answered with the parameters' info and an update count for each row of parameters.
     */
    private void directUpdate(SysList msg) throws SQLException, IOException {
        String sql = readSQL(msg, true);
        String keys = msg.getString();
        msg.getInt();
        List<Object[]> parameters = readParameters(msg);
        Cursor c = newCursor(sql);
        SysList reply = list();
        writeParameterInfo(reply, c.statement, parameters.isEmpty() ? 0 : parameters.get(0).length);
        update(c, keys, parameters, reply);
        if (SQLText.changesTables(sql))
            forgetOthers();
        send(OK, reply);
    }

    /** PU: runs a prepared update for each row of parameters */
    private void preparedUpdate(SysList msg) throws SQLException, IOException {
        Cursor c = cursors.get(statementId);
        if (c == null) {
            send(UNKNOWN_CURSOR, null);
            return;
        }
        String keys = msg.getString();
        msg.getInt();
        List<Object[]> parameters = readParameters(msg);
        SysList reply = list();
        update(c, keys, parameters, reply);
        send(OK, reply);
    }

    private void update(Cursor c, String keys, List<Object[]> parameters, SysList reply) throws SQLException {
        PreparedStatement ps = c.statement;
        if (keys != null)
            ps = prepareWithKeys(c.sql, keys);
        if (!autoCommit)
            inTransaction = true;
        if (parameters.size() <= 1) {
            bind(ps, parameters.isEmpty() ? new Object[0] : parameters.get(0));
            reply.set(ps.executeUpdate());
        } else {
            for (Object[] row : parameters) {
                bind(ps, row);
                ps.addBatch();
            }
            for (int count : ps.executeBatch())
                reply.set(count == Statement.SUCCESS_NO_INFO ? 1 : count);
        }
        c.generatedKeys = (keys != null) ? ps.getGeneratedKeys() : null;
    }

    /** "-1" asks for every generated key, a number for a column by position, else by name */
    private PreparedStatement prepareWithKeys(String sql, String keys) throws SQLException {
        if (keys.equals("-1"))
            return db.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
        try {
            return db.prepareStatement(sql, new int[] {Integer.parseInt(keys)});
        } catch (NumberFormatException e) {
            return db.prepareStatement(sql, new String[] {keys});
        }
    }

    /** GG: the keys of the last update, status 100; an empty reply when there are none */
    private void generatedKeys() throws SQLException, IOException {
        Cursor c = cursors.get(statementId);
        SysList reply = list();
        if (c != null && c.generatedKeys != null) {
            ResultSetMetaData md = c.generatedKeys.getMetaData();
            writeColumns(reply, md);
            while (c.generatedKeys.next())
                writeRow(reply, readRow(c.generatedKeys, md));
            c.generatedKeys.close();
            c.generatedKeys = null;
        }
        send(NO_MORE_ROWS, reply);
    }

    /*  ---------------------------------  encoding  ------------------------------------  */

    /**
     * COLS: the number of columns; each: name, type, precision, scale, nullable, label, table,
     * schema, catalog, and 12 flags (auto increment, case sensitive, currency, read only, ...,
     * row id at 11).
     */
    static void writeColumns(SysList reply, ResultSetMetaData md) throws SQLException {
        int n = (md == null) ? 0 : md.getColumnCount();
        reply.set(n);
        for (int i = 1; i <= n; i++) {
            reply.set(md.getColumnName(i));
            reply.set(clientType(md.getColumnType(i)));
            reply.set(md.getPrecision(i));
            reply.set(md.getScale(i));
            reply.set(md.isNullable(i));
            reply.set(md.getColumnLabel(i));
            reply.set(md.getTableName(i));
            reply.set(md.getSchemaName(i));
            reply.set(md.getCatalogName(i));
            char[] flags = new char[12];
            flags[0] = md.isAutoIncrement(i) ? '\u0001' : '0';
            flags[1] = md.isCaseSensitive(i) ? '\u0001' : '0';
            flags[2] = md.isCurrency(i) ? '\u0001' : '0';
            flags[3] = md.isReadOnly(i) ? '\u0001' : '0';
            for (int f = 4; f < 12; f++)
                flags[f] = '0';
            flags[11] = md.getColumnName(i).equalsIgnoreCase("_ROWID_") ? '\u0001' : '0';
            reply.set(new String(flags));
        }
    }

    /** PARS: the number of parameters; each: type, precision, scale, nullable */
    static void writeParameterInfo(SysList reply, PreparedStatement ps, int count) throws SQLException {
        reply.set(count);
        ParameterMetaData pmd = ps.getParameterMetaData();
        for (int i = 1; i <= count; i++) {
            int type = Types.VARCHAR;
            int precision = 0;
            int scale = 0;
            int nullable = ParameterMetaData.parameterNullableUnknown;
            if (i <= pmd.getParameterCount()) {
                try {
                    type = clientType(pmd.getParameterType(i));
                    precision = pmd.getPrecision(i);
                    scale = pmd.getScale(i);
                    nullable = pmd.isNullable(i);
                } catch (SQLException unknown) {
                    type = Types.VARCHAR;
                }
            }
            reply.set(type);
            reply.set(precision);
            reply.set(scale);
            reply.set(nullable);
        }
    }

    /** the JDBC type the client is told: the server's long types for LOBs */
    static int clientType(int h2Type) {
        switch (h2Type) {
        case Types.BOOLEAN: return Types.BIT;
        case Types.CLOB:
        case Types.NCLOB: return Types.LONGVARCHAR;
        case Types.BLOB: return Types.LONGVARBINARY;
        case Types.NVARCHAR:
        case Types.NCHAR: return Types.VARCHAR;
        case Types.TIMESTAMP_WITH_TIMEZONE: return Types.TIMESTAMP;
        case Types.TIME_WITH_TIMEZONE: return Types.TIME;
        case Types.NULL:
        case Types.OTHER:
        case Types.JAVA_OBJECT:
        case Types.ARRAY: return Types.VARCHAR;
        default: return h2Type;
        }
    }

    /** one row's values, as the list writes them */
    Object[] readRow(ResultSet rs, ResultSetMetaData md) throws SQLException {
        Object[] row = new Object[md.getColumnCount()];
        for (int i = 1; i <= row.length; i++) {
            Object v = rs.getObject(i);
            if (v instanceof Clob || v instanceof Blob)
                v = Streams.handleFor(this, v);
            else if (v instanceof Boolean)
                v = ((Boolean) v).booleanValue() ? 1 : 0;
            else if (v instanceof Float)
                v = ((Float) v).doubleValue();
            else if (v != null && !(v instanceof Number) && !(v instanceof String) && !(v instanceof byte[])
                    && !(v instanceof BigDecimal))
                v = v.toString();
            row[i - 1] = v;
        }
        return row;
    }

    static void writeRow(SysList reply, Object[] row) {
        for (Object v : row)
            reply.setParameter(v);
    }
}
