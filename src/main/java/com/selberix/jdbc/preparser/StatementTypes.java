package com.selberix.jdbc.preparser;

/**
 * Shared by the SQL pre-parsers: the parameters they hand to the statement.
 */
public interface StatementTypes {

    /**
     * One parameter of a pre-parsed statement, in the order of its :%qpar(n) reference (or of
     * the arguments of a procedure call).
     */
    static class Parameter {

        /** '?' a placeholder to be bound, 'd' a default (omitted call argument), 'c' a literal */
        public char type;

        /** the literal's value for type 'c' (Integer, String, java.sql.Date/Time/Timestamp or null) */
        public Object value;

        /**
         * Neither argument is checked, so a value given with type '?' or 'd' is kept as it is.
         */
        public Parameter(char type, Object value) {
            this.type = type;
            this.value = value;
        }
    }
}
