/*
 * Part of the stand-in for the database server (see CacheServer): DatabaseMetaData: the catalog messages, answered from H2's metadata.
 */
package standin;

import java.io.IOException;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import com.selberix.jdbc.SysList;

/**
 * Each catalog message carries the arguments of its DatabaseMetaData method in order (undefined
 * for null, 1 or 0 for a boolean, an array as its count and elements, undefined for a null
 * array). The answer is H2's result for the same call on the session's database: the columns,
 * then every row, status 100.
 */
final class Catalog {

    private Catalog() {
    }

    /** answers a message of this part; false when the code is not one of its own */
    static boolean dispatch(Session session, String code, SysList msg) throws SQLException, IOException {
        DatabaseMetaData md = session.db.getMetaData();
        ResultSet rs;
        switch (code) {
        case "BR": rs = md.getBestRowIdentifier(msg.getString(), msg.getString(), msg.getString(), msg.getInt(), msg.getBoolean()); break;
        case "CA": rs = md.getCatalogs(); break;
        case "CP": rs = md.getColumnPrivileges(msg.getString(), msg.getString(), msg.getString(), msg.getString()); break;
        case "CO": rs = md.getColumns(msg.getString(), msg.getString(), msg.getString(), msg.getString()); break;
        case "CR": rs = md.getCrossReference(msg.getString(), msg.getString(), msg.getString(), msg.getString(), msg.getString(), msg.getString()); break;
        case "EK": rs = md.getExportedKeys(msg.getString(), msg.getString(), msg.getString()); break;
        case "IK": rs = md.getImportedKeys(msg.getString(), msg.getString(), msg.getString()); break;
        case "II": rs = md.getIndexInfo(msg.getString(), msg.getString(), msg.getString(), msg.getBoolean(), msg.getBoolean()); break;
        case "PK": rs = md.getPrimaryKeys(msg.getString(), msg.getString(), msg.getString()); break;
        case "PC": rs = md.getProcedureColumns(msg.getString(), msg.getString(), msg.getString(), msg.getString()); break;
        case "PR": rs = md.getProcedures(msg.getString(), msg.getString(), msg.getString()); break;
        case "SC": rs = md.getSchemas(msg.getString(), msg.getString()); break;
        case "TP": rs = md.getTablePrivileges(msg.getString(), msg.getString(), msg.getString()); break;
        case "TA": rs = md.getTables(msg.getString(), msg.getString(), msg.getString(), strings(msg)); break;
        case "TT": rs = md.getTableTypes(); break;
        case "TI": rs = md.getTypeInfo(); break;
        case "VC": rs = md.getVersionColumns(msg.getString(), msg.getString(), msg.getString()); break;
        case "UT": rs = md.getUDTs(msg.getString(), msg.getString(), msg.getString(), ints(msg)); break;
        case "SY": rs = md.getSuperTypes(msg.getString(), msg.getString(), msg.getString()); break;
        case "SL": rs = md.getSuperTables(msg.getString(), msg.getString(), msg.getString()); break;
        case "AT": rs = md.getAttributes(msg.getString(), msg.getString(), msg.getString(), msg.getString()); break;
        case "FC": rs = md.getFunctionColumns(msg.getString(), msg.getString(), msg.getString(), msg.getString()); break;
        case "FN": rs = md.getFunctions(msg.getString(), msg.getString(), msg.getString()); break;
        case "CF": rs = md.getClientInfoProperties(); break;
        default: return false;
        }
        answer(session, rs);
        return true;
    }

    private static String[] strings(SysList msg) throws SQLException {
        Object n = msg.getObject();
        if (n == null)
            return null;
        String[] a = new String[((Number) n).intValue()];
        for (int i = 0; i < a.length; i++)
            a[i] = msg.getString();
        return a;
    }

    private static int[] ints(SysList msg) throws SQLException {
        Object n = msg.getObject();
        if (n == null)
            return null;
        int[] a = new int[((Number) n).intValue()];
        for (int i = 0; i < a.length; i++)
            a[i] = msg.getInt();
        return a;
    }

    /** COLS, then all ROWS, status 100 */
    private static void answer(Session session, ResultSet rs) throws SQLException, IOException {
        try {
            ResultSetMetaData columns = rs.getMetaData();
            SysList reply = session.list();
            Session.writeColumns(reply, columns);
            while (rs.next())
                Session.writeRow(reply, session.readRow(rs, columns));
            session.send(Session.NO_MORE_ROWS, reply);
        } finally {
            rs.close();
        }
    }
}
