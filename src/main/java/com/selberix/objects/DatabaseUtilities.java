package com.selberix.objects;

import java.io.IOException;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Server administration through stored procedures on the Database's connection, so it works on
 * full and light Databases alike. Each returns its result in the first parameter:
 * <ul>
 * <li>{ ? = call %Library.CPPStoredProc_getWebURL() } - VARCHAR, the server's web URL</li>
 * <li>{ ? = call %SYSTEM.OBJ_Compile(?, ?) } - class name, flags; BINARY %Status</li>
 * <li>{ ? = call %SYSTEM.OBJ_Delete(?) } - class name; BINARY %Status</li>
 * <li>{ ? = call %SYSTEM.OBJ_LoadString(?, ?) } - class definition XML, flags; BINARY %Status</li>
 * </ul>
 * A %Status is as StatusCode describes; an error status throws CacheException with its code.
 */
public class DatabaseUtilities {
    private final Database mDB;

    public DatabaseUtilities(Database db) {
        mDB = db;
    }

    public String getWebURL() throws CacheException {
        // The statement comes from the Database, so the finally block must close it on every path.
        CallableStatement cs = mDB.prepareCall("{ ? = call %Library.CPPStoredProc_getWebURL() }");
        try {
            // Parameter 1 is the return value; this procedure takes no inputs.
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.execute();
            return cs.getString(1);
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to get web URL");
        } finally {
            close(cs);
        }
    }

    public void compileCacheClass(String className, String flags) throws CacheException {
        callForStatus("{ ? = call %SYSTEM.OBJ_Compile(?, ?) }", new String[] {className, flags},
                "Failed to compile class " + className);
    }

    public void deleteClassDefintion(String className) throws CacheException {
        callForStatus("{ ? = call %SYSTEM.OBJ_Delete(?) }", new String[] {className},
                "Failed to delete class " + className);
    }

    /**
     * Loads the class definitions of an XML document into the namespace.
     */
    public void importClass(Reader xml, String flags) throws CacheException {
        // The whole reader is held in memory because OBJ_LoadString takes the definition as one
        // string; the reader is not closed here.
        StringBuffer text = new StringBuffer();
        char[] buf = new char[4096];
        try {
            // Stops at -1, the end of the stream; Reader.read blocks until at least one character,
            // so 0 does not occur.
            for (int n; (n = xml.read(buf)) > 0;)
                text.append(buf, 0, n);
        } catch (IOException e) {
            throw new CacheException(e, "Failed to read class definition");
        }
        callForStatus("{ ? = call %SYSTEM.OBJ_LoadString(?, ?) }", new String[] {text.toString(), flags},
                "Failed to import class definition");
    }

    /**
     * Runs a procedure that returns a %Status; args fill parameters 2 onward, in order.
     */
    private void callForStatus(String sql, String[] args, String message) throws CacheException {
        CallableStatement cs = mDB.prepareCall(sql);
        StatusCode status;
        try {
            cs.registerOutParameter(1, Types.BINARY);
            // Index i + 2 because parameter 1 is the return value: args[0] goes to 2, args[1] to
            // 3.
            for (int i = 0; i < args.length; i++)
                cs.setString(i + 2, args[i]);
            cs.execute();
            // Null or empty bytes make a success StatusCode, so a procedure returning nothing does
            // not throw.
            status = new StatusCode(cs.getBytes(1));
        } catch (SQLException e) {
            throw new CacheServerException(e, message);
        } finally {
            // Closed before the status is checked, so an error status still releases the
            // statement.
            close(cs);
        }
        // An SQL failure has become CacheServerException; an error %Status becomes a plain
        // CacheException with the first error code.
        if (status.isError())
            throw new CacheException(message + ": " + status.getText(), status.getCode());
    }

    private static void close(CallableStatement cs) {
        try {
            // Close errors are dropped so they never hide the result or the exception already
            // thrown.
            cs.close();
        } catch (SQLException e) {
            // nothing left to release
        }
    }
}
