/*
 * Part of the stand-in for the database server (see CacheServer): the client's SQL made fit for
 * H2.
 */
package standin;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The client's preparser sends each literal and each ? as a parameter ":%qpar(n)", a select-list
 * literal with a format (1 to 4 a string, 10 an integer, 11 a decimal number), and may add the
 * row id column %ID and the marker %IDADDED. H2 gets ?n, typed with CAST where the format tells
 * the type, _ROWID_ for %ID, and no marker.
 */
final class SQLText {

    private static final Pattern PARAMETER = Pattern.compile(":%qpar\\((\\d+)\\)");

    private SQLText() {
    }

    static String toH2(String sql, List<Integer> formats) {
        Matcher m = PARAMETER.matcher(sql);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int n = Integer.parseInt(m.group(1));
            int format = (n <= formats.size()) ? formats.get(n - 1) : 0;
            String p = "?" + n;
            if (format >= 1 && format <= 4)
                p = "CAST(" + p + " AS VARCHAR)";
            else if (format == 10)
                p = "CAST(" + p + " AS BIGINT)";
            else if (format == 11)
                p = "CAST(" + p + " AS DOUBLE PRECISION)";
            m.appendReplacement(sb, Matcher.quoteReplacement(p));
        }
        m.appendTail(sb);
        return sb.toString().replace("%IDADDED", "").replace("%ID", "_ROWID_");
    }

    /** the statement gives rows: it starts with SELECT */
    static boolean isQuery(String sql) {
        String s = sql.trim();
        while (s.startsWith("("))
            s = s.substring(1).trim();
        return s.regionMatches(true, 0, "SELECT", 0, 6);
    }

    /** ALTER and DROP change existing tables */
    static boolean changesTables(String sql) {
        String s = sql.trim();
        return s.regionMatches(true, 0, "ALTER", 0, 5) || s.regionMatches(true, 0, "DROP", 0, 4);
    }

    static int countParameters(String sql) {
        int n = 0;
        Matcher m = Pattern.compile("\\?(\\d+)").matcher(sql);
        while (m.find())
            n = Math.max(n, Integer.parseInt(m.group(1)));
        return n;
    }
}
