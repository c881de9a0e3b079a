package com.selberix.cache.quick;

import com.selberix.cache.jdbcutil.ParseUtils;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;

import java.util.Arrays;
import java.util.List;

/**
 * Turns a user query over one class into the query of the light layer, which must read all the
 * columns of the class.
 */
public class SQLParser {

    /**
     * Words that may follow the table name but are never its alias.
     */
    private static final List KEYWORDS = Arrays.asList(new String[] {
        "WHERE", "ORDER", "GROUP", "HAVING", "UNION", "JOIN", "INNER", "LEFT", "RIGHT", "FULL", "CROSS", "ON", "FOR"});

    /**
     * Replaces the select list of the query (from SELECT to FROM) with all the columns of the
     * class it selects from, and returns that class: the one given as hint (a class or its
     * name), else the class of the first table after FROM. Columns are qualified with the
     * table's alias when the query gives one.
     */
    public static CacheClass forBulkLoad(StringBuffer sql, LightDatabase db, Object hint) throws CacheException {
        String text = sql.toString();
        String upper = text.toUpperCase();
        int select = upper.indexOf("SELECT");
        String table = ParseUtils.retrieveTableNameFromQuery(text);
        if (select < 0 || table == null)
            throw new CacheException("Not a query on one class: " + text);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("\\bFROM\\b").matcher(upper);
        // FROM is searched for from SELECT on. \b keeps a name such as FROMDATE from matching.
        m.find(select);
        int from = m.start();
        TableBasedClass cc;
        if (hint instanceof CacheClass)
            cc = (TableBasedClass) hint;
        else if (hint != null)
            cc = (TableBasedClass) db.getCacheClass(hint.toString());
        else
            cc = (TableBasedClass) db.getCacheClassByTableName(table);
        String columns = cc.getColumnsSQL();
        // from + 4 skips the word FROM.
        String alias = alias(text.substring(from + 4).trim());
        if (alias != null)
            columns = columns.replace(cc.getFullSQLTableNameQuoted() + ".", alias + ".");
        // select + 6 skips SELECT. Everything up to FROM is replaced, DISTINCT or TOP included.
        sql.replace(select + 6, from, " " + columns + " ");
        return cc;
    }

    /** the alias after the table name of "table [AS] alias ...", or null */
    private static String alias(String fromClause) {
        // words[0] is the table name. "Sample.Person AS p WHERE x" gives [Sample.Person, AS, p,
        // WHERE, x], alias p.
        String[] words = fromClause.split("[\\s,;()]+");
        if (words.length < 2)
            return null;
        String w = words[1];
        if (w.equalsIgnoreCase("AS") && words.length > 2)
            w = words[2];
        // A keyword here means there is no alias.
        return KEYWORDS.contains(w.toUpperCase()) ? null : w;
    }
}
