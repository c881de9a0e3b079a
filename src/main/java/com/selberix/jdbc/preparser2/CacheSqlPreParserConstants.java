package com.selberix.jdbc.preparser2;

/**
 * Token kinds of the SQL pre-parser. The numbers are the ones PreparserA tests; kinds with no
 * constant here are not produced. Keywords are matched without regard to case.
 */
public interface CacheSqlPreParserConstants {

    /** end of input; not put into token lists */
    int EOF = 0;

    /* keywords */
    int IN = 13;
    /**
     * Kind numbers have gaps (14 and 16 here). A kind's number is its index in tokenImage, so a
     * new kind needs its printable name at that exact index, replacing an <UNUSED>.
     */
    int IS = 15;
    /** at the start of a statement: options, see PreparserA (five-token SET OPTION forms) */
    int SET = 17;
    int CALL = 18;
    int DROP = 19;
    int NULL = 20;
    int ALTER = 21;
    int GRANT = 22;
    int SELECT = 23;
    int INSERT = 24;
    int UPDATE = 25;
    int DELETE = 26;
    /** ends the select list */
    int FROM = 27;
    /**
     * A keyword only when it stands alone; joined to a name by '.' or "->", the whole thing is an
     * IDENTIFIER.
     */
    int TOP = 28;
    int OPTION = 30;
    int CREATE = 31;
    int REVOKE = 32;
    /** behaves like a function name before '(': the value in "VALUES (5)" becomes a parameter */
    int VALUES = 36;
    /** option name: SET OPTION STREAMS TO OFF|ON */
    int STREAMS = 39;
    int TO = 40;
    int OFF = 41;
    int ON = 42;
    /* type names, whose "(n)" stays literal; CHAR also NCHAR, VARCHAR also NVARCHAR and VARCHAR2, DECIMAL also DEC */
    int CHAR = 43;
    int VARCHAR = 44;
    int NUMERIC = 45;
    int DECIMAL = 46;
    int CHARACTER = 47;
    /**
     * 48 has no kind.
     */
    int BINARY = 49;
    int VARBINARY = 50;
    /** option name: SET OPTION SYNCHRONOUS_COMMIT TO OFF|ON */
    int SYNCHRONOUS_COMMIT = 51;
    int TRUNCATE = 52;
    int ORDER = 53;

    /* operators and punctuation */
    int LT = 54;
    int GT = 55;
    /** a '.' that is not part of a name or a number, as in "T . a" */
    int DOT = 56;
    int PARAMETER_MARKER = 57;
    int PLUS = 58;
    /**
     * A '-' followed by neither '-' nor '>'. Two dashes start a comment, which is dropped.
     */
    int MINUS = 59;
    int STAR = 60;
    int SLASH = 61;
    /**
     * Only "||". A lone '|' becomes OTHER.
     */
    int CONCAT = 62;
    int SEMICOLON = 63;
    /**
     * A ':' not followed by the start of a name. ":name" is a HOST_VARIABLE.
     */
    int COLON = 64;
    /** a '%' that does not start a name */
    int PERCENT = 65;
    int COMMA = 68;
    int EQ = 70;
    int LE = 73;
    /**
     * Only "!=". "<>" is the separate kind LTGT, so code testing for inequality has to accept both
     * kinds.
     */
    int NE = 74;
    int GE = 75;
    /**
     * Keyword, numbered among the operators; matched like the other keywords.
     */
    int LIKE = 76;
    int ALL = 77;
    /** also SOME */
    int ANY = 78;
    int NOT = 79;
    int AMPERSAND = 80;
    int EXCLAMATION = 81;
    int HASH = 82;
    int LBRACKET = 83;
    int RBRACKET = 84;
    /** a "->" that does not join two names, as in "a -> b" */
    int ARROW = 85;
    int LPAREN = 86;
    int RPAREN = 87;
    /**
     * A '{' that does not begin one of the four complete escapes, as in "{fn ...}".
     */
    int LBRACE = 88;
    int RBRACE = 89;
    int LTGT = 90;

    /* literals */
    /** 'text' or N'text' */
    int STRING_LITERAL = 92;
    /** 'text' holding doubled quotes, as in 'it''s' */
    int STRING_LITERAL_WITH_QUOTES = 93;
    /**
     * Digits only. A sign is its own PLUS or MINUS token, so "-5" is two tokens.
     */
    int INTEGER_LITERAL = 94;
    /** a number with a decimal point or an exponent */
    int FLOATING_POINT_LITERAL = 96;
    /** :name */
    int HOST_VARIABLE = 101;
    /** {d 'yyyy-mm-dd'} */
    int DATE_ESCAPE = 103;
    /** {t 'hh:mm:ss'} */
    int TIME_ESCAPE = 104;
    /** {ts 'yyyy-mm-dd hh:mm:ss[.f...]'} */
    int TIMESTAMP_ESCAPE = 105;
    /** {escape 'c'} after LIKE; always written as it is */
    int ESCAPE_CLAUSE = 106;
    /** any other character */
    int OTHER = 107;
    /** a quoted string or comment without its end: the rest of the text */
    int UNTERMINATED = 108;
    /** "text": a delimited identifier, or a string when delimited identifiers are off */
    int DOUBLE_QUOTED = 111;
    /** a name, possibly qualified: a.b, a.*, a->b, %ID, "s"."t" */
    int IDENTIFIER = 113;

    /** printable name of each kind, by kind number */
    String[] tokenImage = {
        "<EOF>",                            // 0
        "<UNUSED>",                         // 1
        "<UNUSED>",                         // 2
        "<UNUSED>",                         // 3
        "<UNUSED>",                         // 4
        "<UNUSED>",                         // 5
        "<UNUSED>",                         // 6
        "<UNUSED>",                         // 7
        "<UNUSED>",                         // 8
        "<UNUSED>",                         // 9
        "<UNUSED>",                         // 10
        "<UNUSED>",                         // 11
        "<UNUSED>",                         // 12
        "\"IN\"",                           // 13
        "<UNUSED>",                         // 14
        "\"IS\"",                           // 15
        "<UNUSED>",                         // 16
        "\"SET\"",                          // 17
        "\"CALL\"",                         // 18
        "\"DROP\"",                         // 19
        "\"NULL\"",                         // 20
        "\"ALTER\"",                        // 21
        "\"GRANT\"",                        // 22
        "\"SELECT\"",                       // 23
        "\"INSERT\"",                       // 24
        "\"UPDATE\"",                       // 25
        "\"DELETE\"",                       // 26
        "\"FROM\"",                         // 27
        "\"TOP\"",                          // 28
        "<UNUSED>",                         // 29
        "\"OPTION\"",                       // 30
        "\"CREATE\"",                       // 31
        "\"REVOKE\"",                       // 32
        "<UNUSED>",                         // 33
        "<UNUSED>",                         // 34
        "<UNUSED>",                         // 35
        "\"VALUES\"",                       // 36
        "<UNUSED>",                         // 37
        "<UNUSED>",                         // 38
        "\"STREAMS\"",                      // 39
        "\"TO\"",                           // 40
        "\"OFF\"",                          // 41
        "\"ON\"",                           // 42
        "\"CHAR\"",                         // 43
        "\"VARCHAR\"",                      // 44
        "\"NUMERIC\"",                      // 45
        "\"DECIMAL\"",                      // 46
        "\"CHARACTER\"",                    // 47
        "<UNUSED>",                         // 48
        "\"BINARY\"",                       // 49
        "\"VARBINARY\"",                    // 50
        "\"SYNCHRONOUS_COMMIT\"",           // 51
        "\"TRUNCATE\"",                     // 52
        "\"ORDER\"",                        // 53
        "\"<\"",                            // 54
        "\">\"",                            // 55
        "\".\"",                            // 56
        "\"?\"",                            // 57
        "\"+\"",                            // 58
        "\"-\"",                            // 59
        "\"*\"",                            // 60
        "\"/\"",                            // 61
        "\"||\"",                           // 62
        "\";\"",                            // 63
        "\":\"",                            // 64
        "\"%\"",                            // 65
        "<UNUSED>",                         // 66
        "<UNUSED>",                         // 67
        "\",\"",                            // 68
        "<UNUSED>",                         // 69
        "\"=\"",                            // 70
        "<UNUSED>",                         // 71
        "<UNUSED>",                         // 72
        "\"<=\"",                           // 73
        "\"!=\"",                           // 74
        "\">=\"",                           // 75
        "\"LIKE\"",                         // 76
        "\"ALL\"",                          // 77
        "\"ANY\"",                          // 78
        "\"NOT\"",                          // 79
        "\"&\"",                            // 80
        "\"!\"",                            // 81
        "\"#\"",                            // 82
        "\"[\"",                            // 83
        "\"]\"",                            // 84
        "\"->\"",                           // 85
        "\"(\"",                            // 86
        "\")\"",                            // 87
        "\"{\"",                            // 88
        "\"}\"",                            // 89
        "\"<>\"",                           // 90
        "<UNUSED>",                         // 91
        "<STRING_LITERAL>",                 // 92
        "<STRING_LITERAL_WITH_QUOTES>",     // 93
        "<INTEGER_LITERAL>",                // 94
        "<UNUSED>",                         // 95
        "<FLOATING_POINT_LITERAL>",         // 96
        "<UNUSED>",                         // 97
        "<UNUSED>",                         // 98
        "<UNUSED>",                         // 99
        "<UNUSED>",                         // 100
        "<HOST_VARIABLE>",                  // 101
        "<UNUSED>",                         // 102
        "<DATE_ESCAPE>",                    // 103
        "<TIME_ESCAPE>",                    // 104
        "<TIMESTAMP_ESCAPE>",               // 105
        "<ESCAPE_CLAUSE>",                  // 106
        "<OTHER>",                          // 107
        "<UNTERMINATED>",                   // 108
        "<UNUSED>",                         // 109
        "<UNUSED>",                         // 110
        "<DOUBLE_QUOTED>",                  // 111
        "<UNUSED>",                         // 112
        "<IDENTIFIER>",                     // 113
    };
}
