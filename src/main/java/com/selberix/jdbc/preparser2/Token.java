package com.selberix.jdbc.preparser2;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * One token of a statement: its kind (see CacheSqlPreParserConstants) and its text as written.
 * PreparserA marks the tokens that become parameters (isParam, paramType) and, for literals of
 * a select list, their format.
 */
public class Token implements CacheSqlPreParserConstants {

    /** plain numbers with more digits than this are given in exponent form */
    private static final int MAX_PLAIN_LENGTH = 40;

    public int kind;
    public boolean isParam = false;
    public char paramType;
    public int format = 0;

    private final String image;

    Token(int kind, String image) {
        this.kind = kind;
        this.image = image;
    }

    /**
     * Length of the value: for a quoted string the text between the quotes, a doubled quote
     * counting once ('it''s' gives 4); for other tokens the length of the text.
     */
    public int getLength() {
        switch (kind) {
        case STRING_LITERAL:
        case STRING_LITERAL_WITH_QUOTES:
            return collapse(strip(image), '\'').length();
        case DOUBLE_QUOTED:
            return toStringUnQuoted().length();
        default:
            return image.length();
        }
    }

    /**
     * The text without its enclosing quotes. A doubled double quote inside "..." is collapsed;
     * doubled single quotes are left as written (PreparserA collapses them for kind 93). Tokens
     * that are not quoted are returned as written.
     */
    public String toStringUnQuoted() {
        switch (kind) {
        case STRING_LITERAL:
        case STRING_LITERAL_WITH_QUOTES:
            return strip(image);
        case DOUBLE_QUOTED:
            return collapse(strip(image), '"');
        default:
            return image;
        }
    }

    /**
     * The number in one form whatever way it was written: without exponent and without
     * trailing zeros in the fraction ("1.50" and "15E-1" give "1.5", "1E3" gives "1000", ".5"
     * gives "0.5"); a number that would need more than 40 characters that way keeps an exponent
     * ("1E+300"). Text that is not a number is returned as written.
     */
    public String toCanonizedFloatingPointString() {
        BigDecimal d;
        try {
            // BigDecimal takes a sign and an exponent but no spaces; anything it rejects is
            // returned unchanged.
            d = new BigDecimal(image);
        } catch (NumberFormatException e) {
            return image;
        }
        // Zero in any form ("0.00", "0E5", "-0") is answered here, so the result never depends on
        // how stripTrailingZeros treats zero.
        if (d.signum() == 0)
            return "0";
        d = d.stripTrailingZeros();
        // precision + |scale| bounds the plain length without building it
        if (d.precision() + Math.abs((long) d.scale()) > MAX_PLAIN_LENGTH)
            return d.toString();
        return d.toPlainString();
    }

    /**
     * The value of an ODBC escape: java.sql.Date for {d '...'}, Time for {t '...'}, Timestamp for
     * {ts '...'}; null for other tokens. An escape whose text is not a valid date, time or
     * timestamp gives an IllegalArgumentException naming it.
     */
    public Object getTDSValue() {
        if ((kind != DATE_ESCAPE) && (kind != TIME_ESCAPE) && (kind != TIMESTAMP_ESCAPE))
            return null;
        int start = image.indexOf('\'');
        int end = image.lastIndexOf('\'');
        // A value needs two quotes; with fewer, the empty text fails valueOf and the whole escape
        // is reported.
        String s = (start < end) ? image.substring(start + 1, end).trim() : "";
        try {
            if (kind == DATE_ESCAPE)
                return Date.valueOf(s);
            if (kind == TIME_ESCAPE)
                return Time.valueOf(s);
            return Timestamp.valueOf(s);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Invalid " + ((kind == DATE_ESCAPE) ? "date" : (kind == TIME_ESCAPE) ? "time" : "timestamp")
                    + " escape: " + image);
        }
    }

    /**
     * The token's text as written in the statement, quotes included.
     */
    public String toString() {
        return image;
    }

    /**
     * The text between the first character that is a quote and the last character (a prefix
     * such as the N of N'text' goes with the opening quote).
     */
    private static String strip(String s) {
        int start = s.indexOf('\'');
        int dq = s.indexOf('"');
        // Whichever quote comes first opens the value; the last character is taken as the closing
        // quote, whatever it is.
        if ((start < 0) || ((dq >= 0) && (dq < start)))
            start = dq;
        // A quote that is also the last character leaves nothing between, so the result is "".
        if ((start >= 0) && (start < s.length() - 1))
            return s.substring(start + 1, s.length() - 1);
        return "";
    }

    private static String collapse(String s, char quote) {
        if (s.indexOf(quote) < 0)
            return s;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            sb.append(c);
            // Only the first of each doubled quote is kept, so a''b gives a'b; a lone quote stays
            // as written.
            if ((c == quote) && (i + 1 < s.length()) && (s.charAt(i + 1) == quote))
                i++;
        }
        return sb.toString();
    }
}
