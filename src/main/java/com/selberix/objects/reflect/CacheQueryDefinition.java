package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;
import com.selberix.objects.CacheQuery;

/**
 * A class query, run as a call of its stored procedure.
 */
public interface CacheQueryDefinition extends CacheQueryMetadata {
    CacheClass getDeclaringClass();

    String[] getDefaultArgs();

    int getNumberOfParameters() throws CacheException;

    CacheArgumentInfo[] getParameters() throws CacheException;

    String getProcName();

    String[] getResultSetColumnNames() throws CacheException;

    /**
     * The call statement with a placeholder for each parameter.
     */
    String getStatement() throws CacheException;

    /**
     * The same call statement with only numberOfParameters placeholders.
     */
    String getStatement(int numberOfParameters) throws CacheException;

    CacheQuery prepareQuery() throws CacheException;
}
