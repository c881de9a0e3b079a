/*
 * Rewrites one SQL statement into text where constants and ? markers become numbered :%qpar(n)
 * placeholders, collects each replaced value as a Parameter, and records a numeric statement type.
 * parse drives the work: it tokenizes the text, lets parseCall take procedure-call syntax, and
 * classifies DDL and SET statements without rewriting them. Any other statement is handled in two
 * passes, one that marks parameter tokens and one that writes the output. All results live in
 * static fields and in StaticStringBuffer, so callers set delimId and addRowID first, call parse,
 * and then read getOutput, getStatementType, getParameters and getParamInfo before the next
 * statement. parse does not empty the parameter list, so initResult or getParameters must run
 * between statements to keep list entries aligned with placeholder numbers.
 */
package com.selberix.jdbc;

import com.selberix.jdbc.preparser.StatementTypes;
import com.selberix.jdbc.preparser2.CacheSqlPreParserConstants;
import com.selberix.jdbc.preparser2.CacheSqlPreparserTokenList;
import com.selberix.jdbc.preparser2.ParseException;
import com.selberix.jdbc.preparser2.StaticStringBuffer;
import com.selberix.jdbc.preparser2.Token;
import com.selberix.jdbc.preparser2.Util;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * Every member is static, so the class holds the results of one statement at a time; each parse
 * overwrites the buffer, type and counter left by the previous one.
 */
public class PreparserA implements StatementTypes, CacheSqlPreParserConstants {

    /**
     * Text for the numbers 0 to 20, so appendQParamToOut can write small placeholder numbers
     * without converting them; larger counts fall back to String.valueOf, which gives the same
     * text.
     */
    private static final String[] intValue = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20"};


    /**
     * When true, DOUBLE_QUOTED tokens count as identifiers: isConstant rejects them and
     * ProcessDoubleQuotedString writes them literally.
     */
    private static boolean delimId;
    /**
     * 0 adds nothing; any other value makes parse write %ID after each SELECT token it writes, and
     * 2 also writes %IDADDED after each ORDER token it writes.
     */
    private static int addRowID;
    /**
     * Codes set in this class: 1 SELECT, 2 INSERT or UPDATE, 4 DELETE, 5 call, 6 call with a
     * return-value marker, 9 ALTER or DROP, 10 CREATE, GRANT, REVOKE, TRUNCATE or any other SET,
     * 11 to 14 the SET OPTION forms, and 0 when none applies.
     */
    private static int statementType;
    private static String optionName;
    private static String optionValue;
    /**
     * Set to true at the start of each parse and not reset elsewhere in this class, so isParsed
     * reports whether parse has run at least once.
     */
    private static boolean parsed;
    /**
     * Parameter entries in the order addParam was called; created lazily, so it stays null until
     * the first parameter, and it is emptied only by initResult or getParameters.
     */
    private static ArrayList parameters;
    /**
     * For each placeholder that parse writes, receives the parameter type character and then its
     * format number; parameters from parseCall are not recorded here. Later parses reuse the
     * object by clearing it rather than replacing it.
     */
    private static SysList paraminfo;
    /**
     * Incremented by addParam and used as the placeholder number, so the first placeholder after a
     * reset is :%qpar(1).
     */
    private static int paramCount = 0;
    /**
     * When true, addCParam writes a constant literally instead of as a placeholder; initResult
     * sets it back to false.
     */
    private static boolean orderEncountered = false;

    /**
     * Handles procedure call statements, with or without a return value parameter.
     * Returns false if the statement is not a call.
     */
    public static boolean parseCall(ArrayList tokens, boolean DEBUGme) {
        ListIterator it = tokens.listIterator();
        // parse calls this only with at least two tokens, so this first next() always has an
        // element.
        Token token = (Token) it.next();
        // An optional leading LBRACE token is skipped so the call may be wrapped.
        if (token.kind == LBRACE) {
            token = (Token) it.next();
        }
        // A CALL keyword gives type 5 and moves on to the first token of the procedure name.
        if (token.kind == CALL) {
            statementType = 5;
            token = (Token) it.next();
        } else if (token.kind == PARAMETER_MARKER) {
            // Keeps the token before EQ so it can become the return-value parameter.
            Token token2 = token;
            if (!it.hasNext()) return false;
            token = (Token) it.next();
            // Without EQ after the marker this is not a call; nothing has been written or recorded
            // yet, so parse can go on to its other checks.
            if (token.kind != EQ) return false;
            token = (Token) it.next();
            if (token.kind == CALL) {
                token = (Token) it.next();
            }
            // The type is set to 6 only once ? = is confirmed, and the marker becomes the first
            // parameter, with the value "?".
            statementType = 6;
            addParam('?', getValue(token2));
        } else {
            return false;
        }
        // procedure name
        while (token.kind != LPAREN && token.kind != RBRACE) {
            // Name pieces are joined with no spaces, so a name such as schema.proc split into
            // several tokens comes out as one word; these are the only tokens parseCall writes,
            // and the arguments are kept only in parameters.
            outNoSpace(token);
            if (!it.hasNext()) break;
            token = (Token) it.next();
        }
        // Steps past the LPAREN or RBRACE to the first argument token.
        if (it.hasNext()) {
            token = (Token) it.next();
        }
        // argument list
        while (it.hasNext()) {
            if (token.kind == RPAREN) {
                // Iterator placed just before the current token, so previous() yields the token
                // before the closing RPAREN; a trailing COMMA there (as in "(a,)") adds one
                // more default parameter.
                ListIterator it2 = tokens.listIterator(it.nextIndex() - 1);
                if (it2.hasPrevious()) {
                    token = (Token) it2.previous();
                    if (token.kind == COMMA) {
                        addParam('d', "");
                    }
                }
                return true;
            } else if (token.kind == COMMA) {
                // An argument position that starts with COMMA is empty, as in (,1), and gets a
                // default parameter 'd' with an empty value.
                addParam('d', "");
                token = (Token) it.next();
            } else {
                // Arguments that are neither ? nor constants, such as identifiers or a MINUS sign,
                // add no parameter; for (?, -5) the result is '?' and then 'c' holding the negated
                // value of 5.
                if (token.kind == PARAMETER_MARKER) {
                    addParam('?', "?");
                } else if (isConstant(token.kind)) {
                    // previous() here gives the token before the constant; a MINUS there makes
                    // the stored value the negated constant.
                    ListIterator it2 = tokens.listIterator(it.nextIndex() - 1);
                    if (it2.hasPrevious()) {
                        if (((Token)it2.previous()).kind == MINUS)
                            addParam('c', Util.negate(getValue(token)));
                        else
                            addParam('c', getValue(token));
                    }
                }
                // Moves to the token after this argument and past one separating COMMA, so the
                // next pass starts on the following argument; with nothing left, token is
                // unchanged and the loop ends.
                if (it.hasNext()) {
                    token = (Token) it.next();
                }
                if (token.kind == COMMA && it.hasNext()) {
                    token = (Token) it.next();
                }
            }
        }
        return true;
    }

    /**
     * Fills the output buffer and the static result fields for one statement; the only exception
     * raised here is for a leading LBRACE.
     */
    public static void parse(String text, boolean DEBUG) throws SQLException {
        // parameters is not touched here; entries from an earlier statement remain until
        // initResult or getParameters.
        StaticStringBuffer.clear();
        parsed = true;
        statementType = 0;
        paramCount = 0;
        if (paraminfo == null)
                paraminfo = new SysList();
        else
                paraminfo.clearList();

        ArrayList tokens = CacheSqlPreparserTokenList.createList(text);
        // The debug output prints the tokens three ways, each on its own line: their text, their
        // numeric kinds, and the kind names from tokenImage.
        if (DEBUG)
        {
                for (Token token : (ArrayList<Token>)tokens)
                System.out.print(token.toString() + " ");
        }

        if (DEBUG)
                System.out.println();
        if (DEBUG)
        {
                for (Token token : (ArrayList<Token>)tokens)
                System.out.print(token.kind + " ");
        }

        if (DEBUG)
                System.out.println();
        if (DEBUG)
        {
                for (Token token : (ArrayList<Token>)tokens)
                System.out.print(tokenImage[token.kind] + " ");
        }

        if (DEBUG)
                System.out.println();
        // With fewer than two tokens the text is written unchanged and the type stays 0.
        if (tokens.size() < 2)
        {
                if (DEBUG)
                {
                        System.out.print("size < 2;  no preparsing is needed");
                        System.out.println();
                }
                out(text); return;
        }

        // A recognised call has already written its procedure name and recorded its parameters, so
        // nothing below runs for it.
        if(parseCall(tokens, DEBUG)) return;

        Token token = (Token)tokens.listIterator().next();
        // A leading LBRACE that parseCall rejected cannot be handled further, so it is reported
        // with SQL state 37000.
        if (token.kind == LBRACE)
                throw new SQLException("\'{\'" +                " encountered at the beginning of the statement", "37000", 37000);
        // These statements are written back exactly as given, with no placeholders.
        if ((token.kind == CREATE) || (token.kind == GRANT) || (token.kind == REVOKE) || (token.kind == TRUNCATE))
        {
                statementType = 10;
                if (DEBUG)
                {
                        System.out.print("DDL_OTHER;  no preparsing is needed");
                        System.out.println();
                }
                out(text); return;
        }
        if ((token.kind == ALTER) || (token.kind == DROP))
        {
            statementType = 9;
            if (DEBUG)
            {
                System.out.print("DDL_ALTER_DROP;  no preparsing is needed");
                System.out.println();
            }
            out(text); return;
        }

        // classify the two five-token forms of this statement, otherwise a generic DDL type
        if (token.kind == SET) {
            // Both checks need exactly five tokens, SET OPTION name TO value; for SET OPTION
            // STREAMS TO ON the first check gives 14, and the second leaves it because its
            // third-token test fails.
            if (tokens.size() == 5) {
                ListIterator it = tokens.listIterator();
                it.next();
                if (((Token) it.next()).kind == OPTION && ((Token) it.next()).kind == STREAMS
                        && ((Token) it.next()).kind == TO) {
                    token = (Token) it.next();
                    if (token.kind == OFF) {
                        statementType = 13;
                    } else if (token.kind == ON) {
                        statementType = 14;
                    }
                }
            }

            if (tokens.size() == 5) {
                ListIterator it = tokens.listIterator();
                it.next();
                if (((Token) it.next()).kind == OPTION && ((Token) it.next()).kind == SYNCHRONOUS_COMMIT
                        && ((Token) it.next()).kind == TO) {
                    token = (Token) it.next();
                    if (token.kind == OFF) {
                        statementType = 12;
                    } else if (token.kind == ON) {
                        statementType = 11;
                    }
                }
            }
            // Any other statement starting with SET gets type 10.
            if (statementType == 0) statementType = 10;

            // Nothing is written to the buffer for SET statements; only the type is recorded.
            return;
        }

        // Only statements starting with SELECT compute formats for constants, and only until a
        // FROM token clears the flag.
        boolean hashParams = false;
        if(token.kind == SELECT) {
                statementType = 1;
                hashParams = true; }
        else if(token.kind == INSERT) statementType = 2;
        else if(token.kind == UPDATE) statementType = 2;
        else if(token.kind == DELETE) statementType = 4;
        else if(token.kind == CALL) statementType = 5;
        else if(token.kind == LBRACE)
        {
                ListIterator it = tokens.listIterator();
                it.next();
                token = (Token)it.next();
                if(token.kind == CALL) statementType = 5;
        }

        int pn = 0;
        Token pToken;

        // mark the tokens that are passed as query parameters
        ListIterator it = tokens.listIterator();
        while (it.hasNext()) {
            token = (Token) it.next();
            // A ? marker is a parameter before or after FROM; only markers after the first ORDER
            // stay literal.
            if (token.kind == PARAMETER_MARKER) {
                pn++;
                token.isParam = true;
                token.paramType = '?';
                continue;
            }
            // FROM does not end marking; it only stops format numbers from being set for later
            // constants.
            if (token.kind == FROM) {
                hashParams = false;
                continue;
            }
            // Marking stops at the first ORDER token; everything after it is written out
            // literally.
            if (token.kind == ORDER) {
                break;
            }
            // Only constants and NULL tokens can become parameters; every other token is passed
            // over.
            if ((token.kind == ESCAPE_CLAUSE) || (!isConstant(token.kind) && (token.kind != NULL))) {
                continue;
            }
            // token2 is the token after this value; each rule below that matches moves the main
            // iterator past the tokens it covered and continues, so those values stay literal.
            if (it.hasNext()) {
                ListIterator it2 = tokens.listIterator(it.nextIndex());
                Token token2 = (Token)it2.next();
                // A value followed by IS, NOT and another value is skipped as a whole,
                // and the iterator moves past it so neither value is marked.
                if ((token2.kind == IS) && (it2.hasNext()))
                {
                        token2 = (Token)it2.next();
                        if ((token2.kind == NOT) && (it2.hasNext()))
                        {
                                token2 = (Token)it2.next();
                                // The test uses the current value's kind, so a constant value
                                // always matches; a NULL value matches only when the token after
                                // NOT is also NULL.
                                if ((token2.kind == NULL) || isConstant(token.kind))
                                {
                                        // If the skipped tokens end the statement, marking stops
                                        // here; the same holds after the comparison skip below.
                                        if (!it2.hasNext()) break;
                                        it = tokens.listIterator(it2.nextIndex()); continue;
                                }
                        }
                }

                // A value followed by one of these comparisons and a right operand stays literal
                // with that operand when the value is a constant or both are NULL; in 5 < col,
                // both 5 and col are passed over and the scan resumes after col.
                if (isOp(token2.kind) && ((token2.kind == GE) || (token2.kind == LTGT) || (token2.kind == LE) || (token2.kind == LT) || (token2.kind == GT) || (token2.kind == EQ)) && (it2.hasNext()))
                {
                        token2 = (Token)it2.next();
                        if ((token2.kind == NULL) || isConstant(token.kind))
                        {
                                if (!it2.hasNext()) break;
                                it = tokens.listIterator(it2.nextIndex()); continue;
                        }
                }

                // Detects a parenthesised list of only constants and COMMA separators; if found,
                // the iterator jumps past it and its constants stay literal.
                if ((token2.kind == NOT) || (token2.kind == IN))
                {
                        boolean isCalled = true;
                        // lIt starts at the token after token2.
                        ListIterator lIt = tokens.listIterator(it2.nextIndex());

                        if (token2.kind == NOT) {
                            // After NOT one token is stepped over; a following IN, or
                            // nothing, means this is not such a list.
                            lIt.next();
                            if(lIt.hasNext()) {
                                if(((Token)lIt.next()).kind == IN)
                                    isCalled = false;
                            } else {
                                isCalled = false;
                            }
                        }
                        // The list must open with LPAREN, and every token up to RPAREN must then
                        // be a constant or a COMMA.
                        if(isCalled && (lIt.hasNext()) && (((Token)lIt.next()).kind != LPAREN))
                                isCalled = false;
                        while (isCalled && (lIt.hasNext())) {
                            pToken = (Token)lIt.next();
                            if (pToken.kind == RPAREN) {
                                    break;
                            }
                            if ((pToken.kind != COMMA) && (!isConstant(pToken.kind))) {
                                    isCalled = false;
                                    break;
                            }
                        }
                        // For 5 IN (1, 2) the scan reads LPAREN, 1, COMMA, 2 and RPAREN and
                        // accepts all of them, so the main iterator resumes after RPAREN and 5, 1
                        // and 2 all stay literal; if the list ends the statement, marking stops.
                        if (isCalled)
                        {
                                if (lIt.hasNext()) {
                                    it = tokens.listIterator(lIt.nextIndex()); continue;
                                    }
                                break;
                        }
                }

                // A value directly followed by RPAREN stays literal when the parenthesis before
                // it follows one of these tokens.
                if (token2.kind == RPAREN)
                {
                        // Positioned at the value, so previous() returns the token before it.
                        ListIterator itInner = tokens.listIterator(it.nextIndex() - 1);
                        if (itInner.hasPrevious())
                        {
                                pToken = (Token)itInner.previous();
                                // A MINUS sign between the parenthesis and the value is stepped
                                // over.
                                if((pToken.kind == MINUS) && itInner.hasPrevious())
                                        pToken = (Token)itInner.previous();
                                // An LPAREN directly before the value, or before its sign, means
                                // the value stands alone in parentheses, and the token before that
                                // LPAREN decides the case: VARCHAR(30) or TOP (10) keeps the
                                // number literal.
                                if(pToken.kind == LPAREN)
                                {
                                        if (itInner.hasPrevious())
                                                pToken = (Token)itInner.previous();
                                        if ((pToken.kind == VARCHAR) || (pToken.kind == SELECT) || (pToken.kind == TOP) || (pToken.kind == CHAR)
                                                || (pToken.kind == ANY) || (pToken.kind == ALL) || (pToken.kind == NOT)
                                                || (pToken.kind == NUMERIC) || (pToken.kind == VARBINARY) || (pToken.kind == DECIMAL)
                                                || (pToken.kind == CHARACTER) || (pToken.kind == BINARY))
                                        {
                                                it = tokens.listIterator(it2.nextIndex()); continue;
                                        }
                                        // Otherwise, unless that token is VALUES, an identifier or
                                        // the other listed kind, or the RPAREN ends the statement,
                                        // the value stays literal; a comparison with a constant
                                        // right after RPAREN, as in (5) > 3, is skipped too, so
                                        // both constants stay literal. Values in VALUES (5) or in
                                        // f(5) fall through and become parameters.
                                        if ((pToken.kind != VALUES) && (pToken.kind != 37) && ((pToken.kind != IDENTIFIER)
                                                || (delimId && (pToken.kind != DOUBLE_QUOTED) && (pToken.kind != IDENTIFIER)))
                                                && (it2.hasNext()))
                                        {
                                                ListIterator itInner2 = tokens.listIterator(it2.nextIndex());
                                                Token token3 = (Token)itInner2.next();
                                                if (((token3.kind != GE) && (token3.kind != LTGT) && (token3.kind != LE)
                                                        && (token3.kind != LT) && (token3.kind != GT) && (token3.kind != EQ))
                                                        || !itInner2.hasNext() || !isConstant(((Token)itInner2.next()).kind))
                                                {
                                                        it = tokens.listIterator(it2.nextIndex()); continue;
                                                }
                                                it = tokens.listIterator(itInner2.nextIndex()); continue;
                                        }
                                }
                        }
                }

                // A non-NULL value that gets this far becomes a constant parameter.
                if (token.kind != NULL)
                {
                        if (hashParams)
                        {
                                tokens.listIterator(it.nextIndex() - 2);
                                tokens.listIterator(it.nextIndex());
                                // Formats group strings by getLength: under 32 gives 1, under 128
                                // gives 2, under 512 gives 3, otherwise 4, so a 40-character
                                // literal gets 2. Integers get 10 and floats 11; other constants
                                // keep their existing format.
                                if ((token.kind == STRING_LITERAL) || (token.kind == 99) || (token.kind == STRING_LITERAL_WITH_QUOTES) || (token.kind == DOUBLE_QUOTED))
                                {
                                        if(token.getLength() < 32)
                                                token.format = 1;
                                        else if(token.getLength() < 128)
                                                token.format = 2;
                                        else if(token.getLength() < 512)
                                                token.format = 3;
                                        else
                                                token.format = 4;
                                }
                                if (token.kind == INTEGER_LITERAL)
                                        token.format = 10;
                                if (token.kind == FLOATING_POINT_LITERAL)
                                        token.format = 11;
                        }
                        token.isParam = true;
                        token.paramType = 'c';
                        continue;
                }
                // This reads the token just before the current one; a value after IS or NOT
                // stays literal.
                pToken = (Token)tokens.listIterator(it.nextIndex() - 2).next();
                if ((pToken.kind != IS) && (pToken.kind != NOT)) {
                        token.isParam = true;
                        token.paramType = 'c';
                }
                continue;
            }
            // Reached when the value is the last token, and the same IS/NOT rule applies: in WHERE
            // a = 5 the final 5 follows = and becomes a parameter.
            pToken = (Token)tokens.listIterator(it.nextIndex() - 2).next();
            if ((pToken.kind != IS) && (pToken.kind != NOT)) {
                    token.isParam = true;
                    token.paramType = 'c';
            }
        }

        // write the statement, replacing parameter tokens with :%qpar(n)
        it = tokens.listIterator();
        while (it.hasNext())
        {
                token = (Token)it.next();
                // A MINUS sign before a constant parameter, when it follows COMMA or LPAREN,
                // is folded into the value as its negation; the sign itself is not written out.
                if((token.kind == MINUS) && (it.hasNext())) {
                    Token tInner = (Token)tokens.listIterator(it.nextIndex()).next();
                    if((tInner.isParam) && (tInner.paramType == 'c') && (it.hasPrevious())) {
                       // listIterator at the MINUS index followed by previous() yields the token
                       // before the MINUS.
                       tInner = (Token)tokens.listIterator(it.previousIndex()).previous();
                        if ((tInner.kind == COMMA) || (tInner.kind == LPAREN))  {
                            // Consumes the constant so the main loop does not write it again; in
                            // (1, -2) the second placeholder carries Util.negate applied to 2, and
                            // no MINUS is written.
                            Token token2 = (Token)it.next();
                            addParam('c', Util.negate(getValue(token2)));
                            appendQParamToOut();
                            paraminfo.set(token2.paramType);
                            paraminfo.set(token2.format);
                            continue;
                        }
                    }
                }
                    // Each placeholder adds one Parameter and two paraminfo entries, keeping
                    // paraminfo in step with the placeholder numbers: WHERE a = ? AND b = 7 writes
                    // :%qpar(1) and :%qpar(2) and records '?' and then 'c'.
                    if (token.isParam) {
                            addQParam(token.paramType, token);
                            paraminfo.set(token.paramType);
                            paraminfo.set(token.format);
                    } else {
                            out(token);
                            // After a SELECT token the row id column may be inserted, and after
                            // ORDER the added id, depending on addRowID.
                            if (token.kind == SELECT) appendRowId();
                            if (token.kind == ORDER) appendIdAdded();
                    }
        }
        }

                public static void main(String[] args)  {

        }
                /**
                 * Clears the output, option fields, type, parameter list, counter and
                 * orderEncountered; paraminfo, parsed, delimId and addRowID keep their values.
                 */
                public static void initResult()
                {
                         StaticStringBuffer.clear();
                         optionName = null;
                         optionValue = null;
                         statementType = 0;
                         parameters = null;
                         paramCount = 0;
                         orderEncountered = false;


                }
                /**
                 * Later parses clear this same SysList object in place, so read it before parsing
                 * the next statement.
                 */
                public static SysList getParamInfo()
                {
                        return paraminfo;
                }

                public static void setDelimId(boolean id)
                {
                        delimId = id;
                }

                public static void setAddRowID(int rowID)
                {
                        addRowID = rowID;
                }

                public static int getStatementType()
                {
                        return statementType;
                }

                public static String getOptionName()
                {
                        return optionName;
                }

                public static String getOptionValue()
                {
                        return optionValue;
                }

                /**
                 * Counts list entries rather than paramCount, so the result includes call
                 * parameters and any entries not yet collected from an earlier statement, and it
                 * is 0 after getParameters.
                 */
                public static int getParamCount()
                {
                        if(parameters == null) return 0;
                        return parameters.size();
                }

                /**
                 * Hands the list over and drops the field, so a second call returns null and the
                 * next addParam starts a new list.
                 */
                public static List getParameters()
                {
                     ArrayList l = parameters;
                     parameters = null;
                     return (List)l;
                }

                public static boolean isParsed()
                {
                        return parsed;
                }

                public static String getOutput()
                {
                        return StaticStringBuffer.getString();
                }

                /**
                 * Separates items with one space and puts none before the first, so out("a")
                 * followed by out("b") gives a b.
                 */
                private static void out(String s)
                {
                        if(!StaticStringBuffer.isEmpty()) StaticStringBuffer.append(' ');
                        StaticStringBuffer.append(s);
                }

                private static void out(Token t)
                {
                        if(!StaticStringBuffer.isEmpty()) StaticStringBuffer.append(' ');
                        StaticStringBuffer.append(t);
                }

                /**
                 * Appends with no separator, which joins the pieces of a procedure name.
                 */
                private static void outNoSpace(Token t)
                {
                        StaticStringBuffer.append(t);
                }

                /**
                 * Creates the list on first use; paramCount is incremented after the add, so it
                 * holds the number of the parameter just added.
                 */
                private static void addParam(char c, Object obj)
                {
                        if(parameters == null) parameters = new ArrayList();
                        parameters.add(new Parameter(c, obj));
                        paramCount++;
                }

                private static void addQParam(char c, Token t)
                {
                        addParam(c, getValue(t));
                        appendQParamToOut();
                }

                /**
                 * Writes a leading space and then the current paramCount, so the third parameter
                 * gives :%qpar(3); it must follow addParam, or the number would repeat the
                 * previous one.
                 */
                private static void appendQParamToOut()
                {
                        StaticStringBuffer.append(" :%qpar(");
                        if(paramCount < intValue.length)
                        StaticStringBuffer.append(intValue[paramCount]);
                        else StaticStringBuffer.append(String.valueOf(paramCount));
                        StaticStringBuffer.append(')');
                }

                /**
                 * Converts a token to the value stored in a Parameter: null for a null token and
                 * for NULL, unquoted text for strings, an Integer for integers that fit, and text
                 * supplied by the token for other kinds.
                 */
                private static Object getValue(Token t)
                {
                        if(t == null) return null;
                        switch(t.kind)
                        {
                        case NULL:
                                return null;

                         case PARAMETER_MARKER:
                                return "?";

                         case STRING_LITERAL:
                        case DOUBLE_QUOTED:
                                return t.toStringUnQuoted();

                         case STRING_LITERAL_WITH_QUOTES:
                                return replaceDoubleQuotes(t.toStringUnQuoted());

                         case INTEGER_LITERAL:
                         {
                                String s = t.toString();
                             // Text over 11 characters cannot fit an int, so it stays a string; a
                             // leading + is stripped before Integer.valueOf, so +42 gives 42, and
                             // values that still overflow, such as 3000000000, are returned as
                             // text from the catch.
                             if(s.length() > 11) return s;
                                try
                                {
                                        if(s.charAt(0) == '+')
                                                s = s.substring(1);
                                        return Integer.valueOf(s);
                                }
                                catch(NumberFormatException _ex) {

                                return s;
                                }
                         }

                        case FLOATING_POINT_LITERAL:
                                return t.toCanonizedFloatingPointString();

                        case DATE_ESCAPE:
                        case TIME_ESCAPE:
                        case TIMESTAMP_ESCAPE:
                                return t.getTDSValue();
                      }
                      return t.toString();
                    }
                /**
                 * Collapses each pair of adjacent single quotes into one and keeps a lone quote as
                 * it is: it''s becomes it's, and four quotes become two.
                 */
                private static String replaceDoubleQuotes(String s)
                {
                        StringBuffer sb = new StringBuffer(s.length());
                   for(int i = 0; i < s.length(); i++)
                   {
                           char c = s.charAt(i);
                             if(c == '\'')
                                 if(i + 1 < s.length() && s.charAt(i + 1) == '\'')
                                    i++;
                         sb.append(c);
                      }
                        return sb.toString();
                    }

                /**
                 * When orderEncountered is true the token is written literally; otherwise it
                 * becomes a 'c' placeholder.
                 */
                private static void addCParam(Token t)
                {
                        if(orderEncountered)
                        {
                                out(t);
                                return;
                        } else
                        {
                                addQParam('c', t);
                                return;
                        }
                }

                /**
                 * Writes %ID followed by a comma through out, so it lands right after the SELECT
                 * keyword.
                 */
                private static void appendRowId()
                {
                        if(addRowID != 0)
                                out("%ID ,");
                }

                /**
                 * Only the value 2 adds %IDADDED after ORDER; any other non-zero value adds
                 * nothing here.
                 */
                private static void appendIdAdded()
                {
                        if(addRowID == 2)
                                out("%IDADDED ");
                }

                /**
                 * parse checks a token with this method and also with its own list of comparison
                 * kinds, so a kind must appear in both to count as a comparison there.
                 */
                public static boolean isOp(int k)
                {
                        switch(k)
                        {
                        case TO:
                        case LT:
                        case GT:
                        case PLUS:
                        case MINUS:
                        case STAR:
                        case SLASH:
                        case CONCAT:
                        case LE:
                        case NE:
                        case GE:
                        case LIKE:
                        case ALL:
                        case ANY:
                        case NOT:
                        case AMPERSAND:
                        case EXCLAMATION:
                        case HASH:
                        case LBRACKET:
                        case RBRACKET:
                        case ARROW:
                        case LTGT:
                           return true;

                      default:
                          return false;

                        }
                    }

                /**
                 * With delimited identifiers on, DOUBLE_QUOTED tokens are identifiers rather than
                 * constants.
                 */
                public static boolean isConstant(int k)
                {
                        if(delimId && (k == DOUBLE_QUOTED))
                            return false;
                          switch(k)
                          {
                          case STRING_LITERAL:
                          case STRING_LITERAL_WITH_QUOTES:
                          case INTEGER_LITERAL:
                          case 95:
                          case FLOATING_POINT_LITERAL:
                          case 97:
                          case 98:
                          case 99:
                          case 100:
                          case 102:
                          case DATE_ESCAPE:
                          case TIME_ESCAPE:
                          case TIMESTAMP_ESCAPE:
                          case DOUBLE_QUOTED:
                             return true;

                          default:
                             return false;

                        }
                }

                /**
                 * With delimId the token is an identifier and is written literally; otherwise it
                 * is a constant passed to addCParam.
                 */
                private static void ProcessDoubleQuotedString(Token t)
                {
                        if(delimId)
                                out(t);
                        else
                                addCParam(t);
                }
                /**
                 * Always throws StopException, a ParseException subclass, and never returns
                 * normally.
                 */
                private static void stop() throws PreparserA.StopException
                {
                        throw new PreparserA.StopException();
                }


                public static class StopException extends ParseException
                {
                }

}
