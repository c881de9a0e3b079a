package com.selberix.cache.jdbcutil;

/**
 * Name conversions between classes and SQL tables, and the little SQL the object layers build.
 * A class Pkg.Sub.Name is the table Pkg_Sub.Name: the dots of the package become underscores.
 */
public class ParseUtils {

    /** Sample.Data.Person gives Sample_Data.Person */
    public static String className2tableName(String className) {
        // Only the last dot separates the class name, so a name with no dot is returned unchanged.
        int dot = className.lastIndexOf('.');
        if (dot < 0)
            return className;
        return className.substring(0, dot).replace('.', '_') + className.substring(dot);
    }

    /** Sample_Data.Person gives Sample.Data.Person */
    public static String tableName2className(String tableName) {
        int dot = tableName.lastIndexOf('.');
        if (dot < 0)
            return tableName;
        return tableName.substring(0, dot).replace('_', '.') + tableName.substring(dot);
    }

    /**
     * The table the query selects from: the name after the first FROM, without quotes. Null when
     * the query has no FROM.
     */
    public static String retrieveTableNameFromQuery(String query) {
        String upper = query.toUpperCase();
        int from = -1;
        // FROM must be a whole word with whitespace on both sides, so "FROMAGE" or "x.FROM" are
        // skipped, and a FROM at the very end of the query is never taken.
        for (int i = upper.indexOf("FROM"); i >= 0; i = upper.indexOf("FROM", i + 4)) {
            boolean before = i == 0 || Character.isWhitespace(upper.charAt(i - 1));
            boolean after = i + 4 < upper.length() && Character.isWhitespace(upper.charAt(i + 4));
            if (before && after) {
                from = i + 4;
                break;
            }
        }
        if (from < 0)
            return null;
        // Text is cut from the original query, so the table name keeps its case. Example: SELECT *
        // FROM "Sample_Data"."Person" WHERE x=1 gives Sample_Data.Person.
        String rest = query.substring(from).trim();
        int end = 0;
        // The name ends at whitespace or at any of , ; ( ), so for a join only the first table is
        // returned.
        while (end < rest.length() && !Character.isWhitespace(rest.charAt(end))
               && ",;()".indexOf(rest.charAt(end)) < 0)
            end++;
        return rest.substring(0, end).replace("\"", "");
    }

    /** the query selecting the ids of a table's rows that meet the condition (none: all rows) */
    public static String sqlForOpenyQuery(String tableName, String where) {
        // A null or blank condition adds no WHERE clause, so every row id is selected.
        String sql = "SELECT %ID FROM " + tableName;
        if (where != null && where.trim().length() > 0)
            sql += " WHERE " + where;
        return sql;
    }
}
