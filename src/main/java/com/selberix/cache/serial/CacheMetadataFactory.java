/*
 * Fetches serial storage info for a Java class name through one prepared stored-procedure call,
 * which stays open until close. Both constructors prepare the same statement and run init, which
 * registers the binary return value and fixes the third argument to true. getSerialInfo therefore
 * only binds the class name, executes and reads the bytes back.
 */
package com.selberix.cache.serial;

import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

public class CacheMetadataFactory extends SerialMetadataFactory {
    CallableStatement mStatement;

    /**
     * Parameter 1 is the binary result, 2 the class name, and 3 a boolean flag.
     */
    private static final String STATEMENT = " ? = %Library.CPPStoredProc_getSerialStateFull ( ?, ? )";

    public CacheMetadataFactory(SysDatabase db, Connection connection) throws SQLException {
        super (db);
        mStatement = connection.prepareCall(STATEMENT);
        init();
    }
    public CacheMetadataFactory(SysDatabase db, Database connectionDatabase) throws CacheException, SQLException {
        super (db);
        mStatement = connectionDatabase.prepareCall(STATEMENT);
        init();
    }

    private void init() throws SQLException {
        mStatement.registerOutParameter(1, Types.BINARY);
        // JDBC keeps a bound value across executions until it is cleared, so this flag is set once
        // and reused by every call.
        mStatement.setBoolean(3, true);
    }


    @Override
    public byte[] getSerialInfo(String javaClassName) throws SQLException {
        // Overwrites the previous class name before each execution.
        mStatement.setString(2, javaClassName);
        mStatement.execute();
        return mStatement.getBytes(1);
    }


    @Override
    public byte[] getStaticDictionary() throws SQLException {
        throw new UnsupportedOperationException("Method getStaticDictionary() must never tbe called here.");
    }


    @Override
    public void close() {
        try {
            // Failures while closing are swallowed, so close never throws.
            mStatement.close();
        }
        catch (SQLException ignored) {
            // ignore

        }
    }
    public static String getCacheClassForJavaClassSQL() {
        // A class with a client name matches only by that name; a class without one matches by its
        // own name.
        return "select name from %Dictionary.ClassDefinition where (clientname = ?) OR (clientname IS NULL and name = ?)";
    }
}
