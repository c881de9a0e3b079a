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
 * All state is static and shared by every caller, so one parse and the reads of its results must
 * not overlap with another parse; each parse overwrites the previous results.
 */
public class PreparserA implements StatementTypes, CacheSqlPreParserConstants {

    /**
     * Lookup table for parameter numbers 0 to 20 so the common case skips String.valueOf; for
     * example paramCount 3 appends "3", and 21 or more falls back to String.valueOf.
     */
    private static final String[] intValue = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20"};


    private static boolean delimId;
    private static int addRowID;
    private static int statementType;
    private static String optionName;
    private static String optionValue;
    private static boolean parsed;
    private static ArrayList parameters;
    private static SysList paraminfo;
    private static int paramCount = 0;
    private static boolean orderEncountered = false;

    /**
     * Handles procedure call statements, with or without a return value parameter.
     * Returns false if the statement is not a call.
     */
    public static boolean parseCall(ArrayList tokens, boolean DEBUGme) {
        // Expects at least two tokens, which parse guarantees before calling; the first next()
        // calls do not check hasNext.
        ListIterator it = tokens.listIterator();
        Token token = (Token) it.next();
        // An optional leading kind 88 token is skipped so the call may be wrapped.
        if (token.kind == 88) {
            token = (Token) it.next();
        }
        if (token.kind == 18) {
            statementType = 5;
            token = (Token) it.next();
        } else if (token.kind == 57) {
            // Keeps the token before kind 70 so it can become the return-value parameter.
            Token token2 = token;
            if (!it.hasNext()) return false;
            token = (Token) it.next();
            if (token.kind != 70) return false;
            token = (Token) it.next();
            if (token.kind == 18) {
                token = (Token) it.next();
            }
            statementType = 6;
            // The return-value parameter is added before any argument, so it is always parameter 1
            // of the call.
            addParam('?', getValue(token2));
        } else {
            return false;
        }
        // procedure name
        while (token.kind != 86 && token.kind != 89) {
            outNoSpace(token);
            if (!it.hasNext()) break;
            token = (Token) it.next();
        }
        if (it.hasNext()) {
            token = (Token) it.next();
        }
        // argument list
        while (it.hasNext()) {
            if (token.kind == 87) {
                // Iterator placed just before the current token, so previous() yields the token
                // before the closing kind 87; a trailing kind 68 there (as in "(a,)") adds one
                // more default parameter.
                ListIterator it2 = tokens.listIterator(it.nextIndex() - 1);
                if (it2.hasPrevious()) {
                    token = (Token) it2.previous();
                    if (token.kind == 68) {
                        addParam('d', "");
                    }
                }
                return true;
            } else if (token.kind == 68) {
                addParam('d', "");
                token = (Token) it.next();
            } else {
                if (token.kind == 57) {
                    addParam('?', "?");
                } else if (isConstant(token.kind)) {
                    // previous() here gives the token before the constant; a kind 59 there makes
                    // the stored value the negated constant.
                    ListIterator it2 = tokens.listIterator(it.nextIndex() - 1);
                    if (it2.hasPrevious()) {
                        if (((Token)it2.previous()).kind == 59)
                            addParam('c', Util.negate(getValue(token)));
                        else
                            addParam('c', getValue(token));
                    }
                }
                if (it.hasNext()) {
                    token = (Token) it.next();
                }
                // Skips the separator after an argument so the next pass starts on the following
                // argument.
                if (token.kind == 68 && it.hasNext()) {
                    token = (Token) it.next();
                }
            }
        }
        return true;
    }

    /**
     * Rewrites text into the static output buffer, replacing literal values and ? markers with
     * numbered :%qpar(n) references and recording them in parameters and paraminfo.
     */
    public static void parse(String text, boolean DEBUG) throws SQLException {
        StaticStringBuffer.clear();
        parsed = true;
        statementType = 0;
        // The parameters list is not cleared here; initResult or getParameters does that, so
        // parameters from an earlier call stay unless one of them ran.
        paramCount = 0;
        if (paraminfo == null)
                paraminfo = new SysList();
        else
                paraminfo.clearList();

        ArrayList tokens = CacheSqlPreparserTokenList.createList(text);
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
        // With fewer than two tokens the text is copied to the output unchanged and no parameters
        // are recorded.
        if (tokens.size() < 2)
        {
                if (DEBUG)
                {
                        System.out.print("size < 2;  no preparsing is needed");
                        System.out.println();
                }
                out(text); return;
        }

        // Call statements are handled entirely by parseCall, which writes its own output and
        // parameters.
        if(parseCall(tokens, DEBUG)) return;

        Token token = (Token)tokens.listIterator().next();
        // A leading kind 88 that parseCall rejected cannot be handled further, so it is reported
        // with SQL state 37000.
        if (token.kind == 88)
                throw new SQLException("\'{\'" +                " encountered at the beginning of the statement", "37000", 37000);
        if ((token.kind == 31) || (token.kind == 22) || (token.kind == 32) || (token.kind == 52))
        {
                statementType = 10;
                if (DEBUG)
                {
                        System.out.print("DDL_OTHER;  no preparsing is needed");
                        System.out.println();
                }
                out(text); return;
        }
        if ((token.kind == 21) || (token.kind == 19))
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
        if (token.kind == 17) {
            // Only exactly five-token statements are checked against these two fixed sequences;
            // the second check sets a type only when its own sequence matches.
            if (tokens.size() == 5) {
                ListIterator it = tokens.listIterator();
                it.next();
                if (((Token) it.next()).kind == 30 && ((Token) it.next()).kind == 39
                        && ((Token) it.next()).kind == 40) {
                    token = (Token) it.next();
                    if (token.kind == 41) {
                        statementType = 13;
                    } else if (token.kind == 42) {
                        statementType = 14;
                    }
                }
            }

            if (tokens.size() == 5) {
                ListIterator it = tokens.listIterator();
                it.next();
                if (((Token) it.next()).kind == 30 && ((Token) it.next()).kind == 51
                        && ((Token) it.next()).kind == 40) {
                    token = (Token) it.next();
                    if (token.kind == 41) {
                        statementType = 12;
                    } else if (token.kind == 42) {
                        statementType = 11;
                    }
                }
            }
            // Any other statement starting with kind 17 gets type 10.
            if (statementType == 0) statementType = 10;

            // Returns without writing anything to the output buffer.
            return;
        }

        // Only statements starting with kind 23 compute formats for constants, and only until a
        // kind 27 token clears the flag.
        boolean hashParams = false;
        if(token.kind == 23) {
                statementType = 1;
                hashParams = true; }
        else if(token.kind == 24) statementType = 2;
        else if(token.kind == 25) statementType = 2;
        else if(token.kind == 26) statementType = 4;
        else if(token.kind == 18) statementType = 5;
        else if(token.kind == 88)
        {
                ListIterator it = tokens.listIterator();
                it.next();
                token = (Token)it.next();
                if(token.kind == 18) statementType = 5;
        }

        int pn = 0;
        Token pToken;

        // mark the tokens that are passed as query parameters
        ListIterator it = tokens.listIterator();
        while (it.hasNext()) {
            token = (Token) it.next();
            if (token.kind == 57) {
                pn++;
                token.isParam = true;
                token.paramType = '?';
                continue;
            }
            if (token.kind == 27) {
                hashParams = false;
                continue;
            }
            // Marking stops at the first kind 53 token; everything after it is written out
            // literally.
            if (token.kind == 53) {
                break;
            }
            // Only constants and kind 20 tokens can become parameters; every other token is passed
            // over.
            if ((token.kind == 106) || (!isConstant(token.kind) && (token.kind != 20))) {
                continue;
            }
            if (it.hasNext()) {
                ListIterator it2 = tokens.listIterator(it.nextIndex());
                Token token2 = (Token)it2.next();
                // A value followed by kind 15, kind 79 and another value is skipped as a whole,
                // and the iterator moves past it so neither value is marked.
                if ((token2.kind == 15) && (it2.hasNext()))
                {
                        token2 = (Token)it2.next();
                        if ((token2.kind == 79) && (it2.hasNext()))
                        {
                                token2 = (Token)it2.next();
                                if ((token2.kind == 20) || isConstant(token.kind))
                                {
                                        if (!it2.hasNext()) break;
                                        it = tokens.listIterator(it2.nextIndex()); continue;
                                }
                        }
                }

                // A value followed by one of these operators and another operand is skipped, with
                // the iterator moved past the operand.
                if (isOp(token2.kind) && ((token2.kind == 75) || (token2.kind == 90) || (token2.kind == 73) || (token2.kind == 54) || (token2.kind == 55) || (token2.kind == 70)) && (it2.hasNext()))
                {
                        token2 = (Token)it2.next();
                        if ((token2.kind == 20) || isConstant(token.kind))
                        {
                                if (!it2.hasNext()) break;
                                it = tokens.listIterator(it2.nextIndex()); continue;
                        }
                }

                // Detects a parenthesised list of only constants and kind 68 separators; if found,
                // the iterator jumps past it and its constants stay literal.
                if ((token2.kind == 79) || (token2.kind == 13))
                {
                        boolean isCalled = true;
                        ListIterator lIt = tokens.listIterator(it2.nextIndex());

                        if (token2.kind == 79) {
                            // After kind 79 one token is stepped over; a following kind 13, or
                            // nothing, means this is not such a list.
                            lIt.next();
                            if(lIt.hasNext()) {
                                if(((Token)lIt.next()).kind == 13)
                                    isCalled = false;
                            } else {
                                isCalled = false;
                            }
                        }
                        if(isCalled && (lIt.hasNext()) && (((Token)lIt.next()).kind != 86))
                                isCalled = false;
                        while (isCalled && (lIt.hasNext())) {
                            pToken = (Token)lIt.next();
                            if (pToken.kind == 87) {
                                    break;
                            }
                            if ((pToken.kind != 68) && (!isConstant(pToken.kind))) {
                                    isCalled = false;
                                    break;
                            }
                        }
                        if (isCalled)
                        {
                                if (lIt.hasNext()) {
                                    it = tokens.listIterator(lIt.nextIndex()); continue;
                                    }
                                break;
                        }
                }

                // A value directly followed by kind 87 stays literal when the parenthesis before
                // it follows one of these tokens.
                if (token2.kind == 87)
                {
                        ListIterator itInner = tokens.listIterator(it.nextIndex() - 1);
                        if (itInner.hasPrevious())
                        {
                                pToken = (Token)itInner.previous();
                                // A kind 59 sign between the parenthesis and the value is stepped
                                // over.
                                if((pToken.kind == 59) && itInner.hasPrevious())
                                        pToken = (Token)itInner.previous();
                                if(pToken.kind == 86)
                                {
                                        if (itInner.hasPrevious())
                                                pToken = (Token)itInner.previous();
                                        if ((pToken.kind == 44) || (pToken.kind == 23) || (pToken.kind == 28) || (pToken.kind == 43)
                                                || (pToken.kind == 78) || (pToken.kind == 77) || (pToken.kind == 79)
                                                || (pToken.kind == 45) || (pToken.kind == 50) || (pToken.kind == 46)
                                                || (pToken.kind == 47) || (pToken.kind == 49))
                                        {
                                                it = tokens.listIterator(it2.nextIndex()); continue;
                                        }
                                        // For other preceding tokens the value stays literal; if
                                        // an operator and a constant follow the parenthesis, the
                                        // iterator also moves past that constant.
                                        if ((pToken.kind != 36) && (pToken.kind != 37) && ((pToken.kind != 113)
                                                || (delimId && (pToken.kind != 111) && (pToken.kind != 113)))
                                                && (it2.hasNext()))
                                        {
                                                ListIterator itInner2 = tokens.listIterator(it2.nextIndex());
                                                Token token3 = (Token)itInner2.next();
                                                if (((token3.kind != 75) && (token3.kind != 90) && (token3.kind != 73)
                                                        && (token3.kind != 54) && (token3.kind != 55) && (token3.kind != 70))
                                                        || !itInner2.hasNext() || !isConstant(((Token)itInner2.next()).kind))
                                                {
                                                        it = tokens.listIterator(it2.nextIndex()); continue;
                                                }
                                                it = tokens.listIterator(itInner2.nextIndex()); continue;
                                        }
                                }
                        }
                }

                if (token.kind != 20)
                {
                        if (hashParams)
                        {
                                tokens.listIterator(it.nextIndex() - 2);
                                tokens.listIterator(it.nextIndex());
                                // Format depends on literal length: under 32 gives 1, under 128
                                // gives 2, under 512 gives 3, otherwise 4; for example a
                                // 40-character literal gets format 2.
                                if ((token.kind == 92) || (token.kind == 99) || (token.kind == 93) || (token.kind == 111))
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
                                if (token.kind == 94)
                                        token.format = 10;
                                if (token.kind == 96)
                                        token.format = 11;
                        }
                        token.isParam = true;
                        token.paramType = 'c';
                        continue;
                }
                // This reads the token just before the current one; a value after kind 15 or kind
                // 79 stays literal.
                pToken = (Token)tokens.listIterator(it.nextIndex() - 2).next();
                if ((pToken.kind != 15) && (pToken.kind != 79)) {
                        token.isParam = true;
                        token.paramType = 'c';
                }
                continue;
            }
            pToken = (Token)tokens.listIterator(it.nextIndex() - 2).next();
            if ((pToken.kind != 15) && (pToken.kind != 79)) {
                    token.isParam = true;
                    token.paramType = 'c';
            }
        }

        // write the statement, replacing parameter tokens with :%qpar(n)
        it = tokens.listIterator();
        while (it.hasNext())
        {
                token = (Token)it.next();
                // A kind 59 sign before a constant parameter, when it follows kind 68 or kind 86,
                // is folded into the value as its negation; the sign itself is not written out.
                if((token.kind == 59) && (it.hasNext())) {
                    Token tInner = (Token)tokens.listIterator(it.nextIndex()).next();
                    if((tInner.isParam) && (tInner.paramType == 'c') && (it.hasPrevious())) {
                       // previousIndex is the sign's own position, so previous() yields the token
                       // before the sign.
                       tInner = (Token)tokens.listIterator(it.previousIndex()).previous();
                        if ((tInner.kind == 68) || (tInner.kind == 86))  {
                            Token token2 = (Token)it.next();
                            addParam('c', Util.negate(getValue(token2)));
                            appendQParamToOut();
                            // paraminfo holds two entries per parameter, the type and then the
                            // format, in output order.
                            paraminfo.set(token2.paramType);
                            paraminfo.set(token2.format);
                            continue;
                        }
                    }
                }
                    if (token.isParam) {
                            addQParam(token.paramType, token);
                            paraminfo.set(token.paramType);
                            paraminfo.set(token.format);
                    } else {
                            out(token);
                            // After a kind 23 token the row id column may be inserted, and after
                            // kind 53 the added id, depending on addRowID.
                            if (token.kind == 23) appendRowId();
                            if (token.kind == 53) appendIdAdded();
                    }
        }
        }

                public static void main(String[] args)  {

        }
                /**
                 * Resets the results but leaves paraminfo, delimId and addRowID as they are.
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

                public static int getParamCount()
                {
                        if(parameters == null) return 0;
                        return parameters.size();
                }

                /**
                 * Hands the list to the caller and clears it, so a second call returns null and
                 * getParamCount then returns 0.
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
                 * Writes a separating space unless the buffer is empty, so the output never starts
                 * with a space.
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
                 * Used for procedure name pieces, which must stay joined.
                 */
                private static void outNoSpace(Token t)
                {
                        StaticStringBuffer.append(t);
                }

                /**
                 * paramCount rises with every added parameter, so it is the 1-based number of the
                 * newest one.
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
                 * References the newest parameter; for example the third gives " :%qpar(3)".
                 */
                private static void appendQParamToOut()
                {
                        StaticStringBuffer.append(" :%qpar(");
                        if(paramCount < intValue.length)
                        StaticStringBuffer.append(intValue[paramCount]);
                        else StaticStringBuffer.append(String.valueOf(paramCount));
                        StaticStringBuffer.append(')');
                }

                private static Object getValue(Token t)
                {
                        if(t == null) return null;
                        switch(t.kind)
                        {
                        case 20:
                                return null;

                         case 57:
                                return "?";

                         case 92:
                        case 111:
                                return t.toStringUnQuoted();

                         case 93:
                                return replaceDoubleQuotes(t.toStringUnQuoted());

                         // Integer literals of at most 11 characters become Integer, which covers
                         // "-2147483648"; a leading '+' is dropped first, so "+42" gives 42.
                         // Longer text, or text that still overflows such as "99999999999", is
                         // returned as a String.
                         case 94:
                         {
                                String s = t.toString();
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

                        // Floating-point literals are passed in canonical string form.
                        case 96:
                                return t.toCanonizedFloatingPointString();

                        case 103:
                        case 104:
                        case 105:
                                return t.getTDSValue();
                      }
                      return t.toString();
                    }
                /**
                 * Collapses each pair of single quotes into one; for example it''s becomes it's.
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
                 * Once orderEncountered is set, constants are written inline instead of as
                 * parameters.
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
                 * Any non-zero addRowID adds the %ID column; only the value 2 adds %IDADDED.
                 */
                private static void appendRowId()
                {
                        if(addRowID != 0)
                                out("%ID ,");
                }

                private static void appendIdAdded()
                {
                        if(addRowID == 2)
                                out("%IDADDED ");
                }

                public static boolean isOp(int k)
                {
                        switch(k)
                        {
                        case 40:
                        case 54:
                        case 55:
                        case 58:
                        case 59:
                        case 60:
                        case 61:
                        case 62:
                        case 73:
                        case 74:
                        case 75:
                        case 76:
                        case 77:
                        case 78:
                        case 79:
                        case 80:
                        case 81:
                        case 82:
                        case 83:
                        case 84:
                        case 85:
                        case 90:
                           return true;

                      default:
                          return false;

                        }
                    }

                /**
                 * With delimited identifiers on, kind 111 tokens are identifiers rather than
                 * constants.
                 */
                public static boolean isConstant(int k)
                {
                        if(delimId && (k == 111))
                            return false;
                          switch(k)
                          {
                          case 92:
                          case 93:
                          case 94:
                          case 95:
                          case 96:
                          case 97:
                          case 98:
                          case 99:
                          case 100:
                          case 102:
                          case 103:
                          case 104:
                          case 105:
                          case 111:
                             return true;

                          default:
                             return false;

                        }
                }

                private static void ProcessDoubleQuotedString(Token t)
                {
                        if(delimId)
                                out(t);
                        else
                                addCParam(t);
                }
                private static void stop() throws PreparserA.StopException
                {
                        throw new PreparserA.StopException();
                }


                public static class StopException extends ParseException
                {
                }

}
