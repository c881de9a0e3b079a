package com.selberix.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * One statement's pre-parse: the statement type, the rewritten text with :%qpar(n) references,
 * and the parameters taken out of it. The work is done by PreparserA, whose state is static and
 * shared; preparse() runs it under a lock on PreparserA.class and copies every result into this
 * object before letting go, so the getters never see another statement's results.
 */
public class PreparserInterface {

    private final String sql;
    private final boolean delimitedIds;
    private final int addRowId;

    private int statementType = 0;
    private String preparsedSql;
    private List parameters = new ArrayList();
    private SysList paramInfo;

    private PreparserInterface(String sql, boolean delimitedIds, int addRowId) {
        this.sql = sql;
        this.delimitedIds = delimitedIds;
        this.addRowId = addRowId;
        // Until preparse() runs, the getter returns the statement as it was given.
        this.preparsedSql = sql;
    }

    /**
     * @param delimitedIds   "..." is a delimited identifier rather than a string literal
     * @param addRowId       0 adds nothing; 1 adds %ID after SELECT; 2 also %IDADDED after ORDER
     */
    static PreparserInterface createPreparser(String sql, boolean delimitedIds, int addRowId) {
        return new PreparserInterface(sql, delimitedIds, addRowId);
    }

    /**
     * Parses the statement; the results are then available from the getters.
     */
    void preparse() throws SQLException {
        synchronized (PreparserA.class) {
            // These settings go into PreparserA's static state, so they have to be made inside the
            // lock and before parse.
            PreparserA.setDelimId(delimitedIds);
            PreparserA.setAddRowID(addRowId);
            PreparserA.initResult();
            PreparserA.parse(sql, false);

            statementType = PreparserA.getStatementType();
            // Statements written out by nothing (the SET forms) are sent as they were given.
            String output = PreparserA.getOutput();
            preparsedSql = output.isEmpty() ? sql : output;

            List list = PreparserA.getParameters();
            // A null list from PreparserA becomes an empty one, so getParametersCount() and
            // getParameters() never see null.
            parameters = (list != null) ? list : new ArrayList();

            // PreparserA records (type, format) pairs only for the :%qpar(n) references of the
            // rewritten text, not for the arguments of a call; the reader
            // (CacheStatement.compareParInfoString) wants the number of items first.
            int items = ((statementType == 5) || (statementType == 6)) ? 0 : 2 * parameters.size();
            paramInfo = new SysList();
            paramInfo.set(items);
            if (items > 0)
                paramInfo.append(PreparserA.getParamInfo());
        }
    }

    /**
     * 0 not recognised, 1 query, 2 insert or update, 4 delete, 5 call, 6 call with return value,
     * 9 alter or drop, 10 other DDL or SET, 11-14 SET OPTION forms (see PreparserA.parse).
     */
    int getStatementType() {
        return statementType;
    }

    /**
     * The rewritten statement, or the statement as given when the pre-parser wrote nothing.
     */
    String getPreparsedSQL() {
        return preparsedSql;
    }

    /**
     * The number of items (two per :%qpar reference), then a type and a format for each.
     */
    SysList getParamInfo() {
        return paramInfo;
    }

    int getParametersCount() {
        return parameters.size();
    }

    /**
     * StatementTypes.Parameter items in order.
     */
    List getParameters() {
        return parameters;
    }
}
