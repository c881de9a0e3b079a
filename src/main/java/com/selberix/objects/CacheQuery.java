package com.selberix.objects;

import com.selberix.cache.SysDatabase;
import com.selberix.objects.reflect.CacheQueryDefinition;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A class query prepared as a call of its stored procedure on the Database's connection.
 */
public class CacheQuery {
    private final CacheQueryDefinition mDefinition;
    private final CallableStatement mStatement;

    public CacheQuery(SysDatabase db, CacheQueryDefinition definition) throws CacheException {
        mDefinition = definition;
        // Prepared once and reused by every execute until close.
        mStatement = db.prepareCall(definition.getStatement());
    }

    /**
     * Runs the query with the given arguments, one per query parameter.
     */
    public ResultSet execute(Object[] args) throws CacheException {
        try {
            // Clearing first keeps a call with fewer arguments from reusing the previous call's
            // values.
            mStatement.clearParameters();
            // A null array sets no parameters. JDBC counts from 1, so args[0] becomes parameter 1.
            for (int i = 0; args != null && i < args.length; i++)
                mStatement.setObject(i + 1, args[i]);
            // The ResultSet belongs to the statement, and executing again or closing closes it.
            return mStatement.executeQuery();
        } catch (SQLException e) {
            // The SQLException's error code is carried into the thrown exception.
            throw new CacheServerException(e, "Failed to execute query " + mDefinition.getName());
        }
    }

    public void close() throws CacheException {
        try {
            mStatement.close();
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to close query " + mDefinition.getName());
        }
    }
}
