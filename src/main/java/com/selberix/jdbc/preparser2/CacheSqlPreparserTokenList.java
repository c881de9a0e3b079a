/*
 * Tokenizes SQL in one left-to-right pass with an index i. Each branch of createList chooses a
 * kind and moves i to the token's exclusive end, and one shared add takes the text from start to
 * i. The helpers quotedEnd, namePartEnd, joinNames, escapeEnd and skipSpaces each return an end
 * index, with -1 meaning the construct is absent, and keywords maps upper-cased words to kinds.
 * The branch order matters: comments are tested before the '-' and '/' operators, N' before names,
 * digits and ".digit" before DOT, ":name" before COLON, and a full escape before '{'.
 */
package com.selberix.jdbc.preparser2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Splits an SQL statement into tokens. Whitespace and comments (-- to the end of the line,
 * slash-star to star-slash) are dropped. A name joined to further names by '.' or "->" with no
 * space between is one IDENTIFIER token (T.a, T.*, s."t", a->b), so that it is written back as
 * one piece. Never fails: a quoted string or comment without its end becomes one UNTERMINATED
 * token holding the rest of the text, and an unknown character an OTHER token.
 */
public class CacheSqlPreparserTokenList implements CacheSqlPreParserConstants {

    /**
     * Filled once by the static block and only read afterwards; lookups use the word upper-cased
     * with Locale.ROOT, so "select" and "Select" both find SELECT.
     */
    private static final HashMap<String, Integer> keywords = new HashMap<String, Integer>();

    static {
        keyword("IN", IN);
        keyword("IS", IS);
        keyword("SET", SET);
        keyword("CALL", CALL);
        keyword("DROP", DROP);
        keyword("NULL", NULL);
        keyword("ALTER", ALTER);
        keyword("GRANT", GRANT);
        keyword("SELECT", SELECT);
        keyword("INSERT", INSERT);
        keyword("UPDATE", UPDATE);
        keyword("DELETE", DELETE);
        keyword("FROM", FROM);
        keyword("TOP", TOP);
        keyword("OPTION", OPTION);
        keyword("CREATE", CREATE);
        keyword("REVOKE", REVOKE);
        keyword("VALUES", VALUES);
        keyword("STREAMS", STREAMS);
        keyword("TO", TO);
        keyword("OFF", OFF);
        keyword("ON", ON);
        keyword("CHAR", CHAR);
        keyword("NCHAR", CHAR);
        keyword("VARCHAR", VARCHAR);
        keyword("NVARCHAR", VARCHAR);
        keyword("VARCHAR2", VARCHAR);
        keyword("NUMERIC", NUMERIC);
        keyword("DECIMAL", DECIMAL);
        keyword("DEC", DECIMAL);
        keyword("CHARACTER", CHARACTER);
        keyword("BINARY", BINARY);
        keyword("VARBINARY", VARBINARY);
        keyword("SYNCHRONOUS_COMMIT", SYNCHRONOUS_COMMIT);
        keyword("TRUNCATE", TRUNCATE);
        keyword("ORDER", ORDER);
        keyword("LIKE", LIKE);
        keyword("ALL", ALL);
        keyword("ANY", ANY);
        keyword("SOME", ANY);
        keyword("NOT", NOT);
    }

    private static void keyword(String word, int kind) {
        keywords.put(word, Integer.valueOf(kind));
    }

    /**
     * The tokens of sql, in order; an empty list for empty text.
     */
    public static ArrayList<Token> createList(String sql) {
        ArrayList<Token> list = new ArrayList<Token>();
        int len = sql.length();
        int i = 0;
        while (i < len) {
            char c = sql.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            // The line comment is skipped up to, but not including, the line break, which the
            // whitespace test then consumes; testing this before the operator switch keeps "--"
            // from becoming two MINUS tokens.
            if ((c == '-') && (i + 1 < len) && (sql.charAt(i + 1) == '-')) {
                while ((i < len) && (sql.charAt(i) != '\n') && (sql.charAt(i) != '\r'))
                    i++;
                continue;
            }
            if ((c == '/') && (i + 1 < len) && (sql.charAt(i + 1) == '*')) {
                int end = sql.indexOf("*/", i + 2);
                if (end < 0) {
                    list.add(new Token(UNTERMINATED, sql.substring(i)));
                    break;
                }
                i = end + 2;
                continue;
            }

            int start = i;
            int kind;
            // This is tested before names so that N'x' is read as one string token rather than the
            // name N followed by a string.
            if ((c == '\'') || (((c == 'N') || (c == 'n')) && (i + 1 < len) && (sql.charAt(i + 1) == '\''))) {
                // 'text', or N'text' (national), whose N stays part of the token
                int q = (c == '\'') ? i : i + 1;
                i = quotedEnd(sql, q);
                if (i < 0) {
                    list.add(new Token(UNTERMINATED, sql.substring(start)));
                    break;
                }
                // The kind depends on the text between the outer quotes: 'it''s' has inner text
                // it''s, which contains a doubled quote, giving STRING_LITERAL_WITH_QUOTES; 'x'
                // gives STRING_LITERAL.
                kind = (sql.substring(q + 1, i - 1).indexOf("''") >= 0) ? STRING_LITERAL_WITH_QUOTES : STRING_LITERAL;
            } else if (c == '"') {
                i = quotedEnd(sql, i);
                if (i < 0) {
                    list.add(new Token(UNTERMINATED, sql.substring(start)));
                    break;
                }
                kind = DOUBLE_QUOTED;
                // A quoted name joined directly to further parts, as in "s"."t", becomes one
                // IDENTIFIER; on its own it stays DOUBLE_QUOTED.
                int joined = joinNames(sql, i);
                if (joined > i) {
                    i = joined;
                    kind = IDENTIFIER;
                }
            } else if (isDigit(c) || ((c == '.') && (i + 1 < len) && isDigit(sql.charAt(i + 1)))) {
                kind = INTEGER_LITERAL;
                while ((i < len) && isDigit(sql.charAt(i)))
                    i++;
                if ((i < len) && (sql.charAt(i) == '.')) {
                    kind = FLOATING_POINT_LITERAL;
                    i++;
                    while ((i < len) && isDigit(sql.charAt(i)))
                        i++;
                }
                // An exponent is taken only when digits follow the optional sign: "1.5e-3" is one
                // FLOATING_POINT_LITERAL, while in "12e" i stays at 'e', so "12" is an
                // INTEGER_LITERAL and "e" starts a name.
                if ((i < len) && ((sql.charAt(i) == 'e') || (sql.charAt(i) == 'E'))) {
                    int e = i + 1;
                    if ((e < len) && ((sql.charAt(e) == '+') || (sql.charAt(e) == '-')))
                        e++;
                    if ((e < len) && isDigit(sql.charAt(e))) {
                        kind = FLOATING_POINT_LITERAL;
                        i = e;
                        while ((i < len) && isDigit(sql.charAt(i)))
                            i++;
                    }
                }
            } else if (isNameStart(sql, i)) {
                // A name joined to further parts is always an IDENTIFIER and is never looked up as
                // a keyword; a lone name is looked up, and "%ID" or any unknown word also becomes
                // IDENTIFIER.
                i = namePartEnd(sql, i);
                int joined = joinNames(sql, i);
                if (joined > i) {
                    i = joined;
                    kind = IDENTIFIER;
                } else {
                    Integer k = keywords.get(sql.substring(start, i).toUpperCase(Locale.ROOT));
                    kind = (k != null) ? k.intValue() : IDENTIFIER;
                }
            } else if ((c == ':') && (i + 1 < len) && isNameStart(sql, i + 1)) {
                // Only one name part is taken, with no joining, so ":a.b" yields HOST_VARIABLE
                // ":a", then DOT, then the name b.
                i = namePartEnd(sql, i + 1);
                kind = HOST_VARIABLE;
            } else if ((c == '{') && (escapeEnd(sql, start) > 0)) {
                i = escapeEnd(sql, start);
                kind = escapeKind(sql, start);
            } else {
                i = start + 1;
                // n is the lookahead character for the two-character operators, or 0 at the end of
                // the text, so no operator pairs with it.
                char n = (i < len) ? sql.charAt(i) : 0;
                switch (c) {
                case '<':
                    if (n == '=') {
                        kind = LE;
                        i++;
                    } else if (n == '>') {
                        kind = LTGT;
                        i++;
                    } else {
                        kind = LT;
                    }
                    break;
                case '>':
                    if (n == '=') {
                        kind = GE;
                        i++;
                    } else {
                        kind = GT;
                    }
                    break;
                case '!':
                    if (n == '=') {
                        kind = NE;
                        i++;
                    } else {
                        kind = EXCLAMATION;
                    }
                    break;
                case '|':
                    if (n == '|') {
                        kind = CONCAT;
                        i++;
                    } else {
                        // A single '|' is not an operator here; only "||" is, as CONCAT.
                        kind = OTHER;
                    }
                    break;
                case '-':
                    // "--" never reaches this point because comments are removed earlier; "->" is
                    // ARROW only when joinNames did not already absorb it into a name.
                    if (n == '>') {
                        kind = ARROW;
                        i++;
                    } else {
                        kind = MINUS;
                    }
                    break;
                case '+':
                    kind = PLUS;
                    break;
                case '*':
                    kind = STAR;
                    break;
                case '/':
                    kind = SLASH;
                    break;
                case '=':
                    kind = EQ;
                    break;
                case '&':
                    kind = AMPERSAND;
                    break;
                case '#':
                    kind = HASH;
                    break;
                case '[':
                    kind = LBRACKET;
                    break;
                case ']':
                    kind = RBRACKET;
                    break;
                case '(':
                    kind = LPAREN;
                    break;
                case ')':
                    kind = RPAREN;
                    break;
                case '{':
                    kind = LBRACE;
                    break;
                case '}':
                    kind = RBRACE;
                    break;
                case ',':
                    kind = COMMA;
                    break;
                case ';':
                    kind = SEMICOLON;
                    break;
                case ':':
                    kind = COLON;
                    break;
                case '?':
                    kind = PARAMETER_MARKER;
                    break;
                case '.':
                    kind = DOT;
                    break;
                case '%':
                    kind = PERCENT;
                    break;
                default:
                    kind = OTHER;
                    // The position advances by a whole code point, so a surrogate pair becomes one
                    // OTHER token instead of two broken halves.
                    i = start + Character.charCount(sql.codePointAt(start));
                    break;
                }
            }
            list.add(new Token(kind, sql.substring(start, i)));
        }
        return list;
    }

    private static boolean isDigit(char c) {
        return (c >= '0') && (c <= '9');
    }

    private static boolean isNamePart(char c) {
        // Character.isLetterOrDigit also accepts non-ASCII letters and digits; '%' is not a name
        // part, so it is allowed only as the first character.
        return Character.isLetterOrDigit(c) || (c == '_') || (c == '$');
    }

    /**
     * A name starts with a letter, '_' or '$', or with '%' followed by a letter or '_' (%ID).
     */
    private static boolean isNameStart(String sql, int i) {
        char c = sql.charAt(i);
        if (Character.isLetter(c) || (c == '_') || (c == '$'))
            return true;
        return (c == '%') && (i + 1 < sql.length()) && (Character.isLetter(sql.charAt(i + 1)) || (sql.charAt(i + 1) == '_'));
    }

    /**
     * End (exclusive) of the name starting at i, which isNameStart accepted.
     */
    private static int namePartEnd(String sql, int i) {
        // The first character is skipped without testing, since isNameStart accepted it, and it
        // may be '%' or '$'.
        i++;
        while ((i < sql.length()) && isNamePart(sql.charAt(i)))
            i++;
        return i;
    }

    /**
     * End (exclusive) of the string quoted with the character at i, a doubled quote standing for
     * one; -1 if it has no closing quote.
     */
    private static int quotedEnd(String sql, int i) {
        char quote = sql.charAt(i);
        i++;
        while (true) {
            i = sql.indexOf(quote, i);
            if (i < 0)
                return -1;
            // A doubled quote is consumed as one character and the search continues: for 'it''s'
            // at 0, the quote at 3 is paired with 4, the one at 6 closes it, and the method
            // returns 7.
            if ((i + 1 < sql.length()) && (sql.charAt(i + 1) == quote)) {
                i += 2;
                continue;
            }
            return i + 1;
        }
    }

    /**
     * After a name ending at i, takes in every further part that follows '.' or "->" with no
     * space: a name, a "quoted" name, or a final '*' after '.'. Returns the end of the last
     * part taken, or i if none follows.
     */
    private static int joinNames(String sql, int i) {
        int len = sql.length();
        while (i < len) {
            int p;
            if (sql.charAt(i) == '.')
                p = i + 1;
            else if (sql.startsWith("->", i))
                p = i + 2;
            else
                break;
            // A trailing '.' or "->" with nothing after it, or followed by anything that cannot
            // start a part, leaves i before it, so "a. b" gives IDENTIFIER a and then a separate
            // DOT.
            if (p >= len)
                break;
            char c = sql.charAt(p);
            // The '*' is accepted only directly after '.', not after "->", and it ends the
            // joining: "T.*" returns the index after '*'.
            if ((c == '*') && (p == i + 1))
                return p + 1;
            if (c == '"') {
                int end = quotedEnd(sql, p);
                // A quoted part without a closing quote ends the joining at the previous part; the
                // main loop then reads the open quote as UNTERMINATED.
                if (end < 0)
                    break;
                i = end;
            } else if (isNameStart(sql, p)) {
                i = namePartEnd(sql, p);
            } else {
                break;
            }
        }
        return i;
    }

    /**
     * End (exclusive) of an ODBC escape holding one literal that starts with '{' at i:
     * {d '...'}, {t '...'}, {ts '...'} or {escape '...'}, spaces allowed around the parts;
     * -1 if the text there is not one.
     */
    private static int escapeEnd(String sql, int i) {
        int len = sql.length();
        int p = skipSpaces(sql, i + 1);
        int w = p;
        while ((p < len) && Character.isLetter(sql.charAt(p)))
            p++;
        // The word is matched in lower case, so "{D '...'}" and "{ ts '...' }" are accepted; the
        // literal goes through quotedEnd, so doubled quotes inside it are allowed.
        String word = sql.substring(w, p).toLowerCase(Locale.ROOT);
        if (!word.equals("d") && !word.equals("t") && !word.equals("ts") && !word.equals("escape"))
            return -1;
        p = skipSpaces(sql, p);
        if ((p >= len) || (sql.charAt(p) != '\''))
            return -1;
        p = quotedEnd(sql, p);
        if (p < 0)
            return -1;
        p = skipSpaces(sql, p);
        if ((p >= len) || (sql.charAt(p) != '}'))
            return -1;
        return p + 1;
    }

    /**
     * Kind of the escape that escapeEnd accepted at i.
     */
    private static int escapeKind(String sql, int i) {
        int p = skipSpaces(sql, i + 1);
        int w = p;
        // This loop has no length check because escapeEnd must already have accepted the text at
        // i, which ensures a non-letter follows the word.
        while (Character.isLetter(sql.charAt(p)))
            p++;
        String word = sql.substring(w, p).toLowerCase(Locale.ROOT);
        if (word.equals("d"))
            return DATE_ESCAPE;
        if (word.equals("t"))
            return TIME_ESCAPE;
        if (word.equals("ts"))
            return TIMESTAMP_ESCAPE;
        // "escape" is the only other word escapeEnd accepts, so everything that reaches here is an
        // ESCAPE_CLAUSE.
        return ESCAPE_CLAUSE;
    }

    private static int skipSpaces(String sql, int i) {
        // The return value never exceeds the text length, which the callers compare against before
        // calling charAt.
        while ((i < sql.length()) && Character.isWhitespace(sql.charAt(i)))
            i++;
        return i;
    }
}
