package com.privitec.tools.objects;

/**
 * A query declared on a class: its name and SQL text. Two are equal when both are.
 */
public class NamedQuery {

    private final String mName;
    private final String mSQL;

    public NamedQuery(String name, String sql) {
        mName = name;
        mSQL = sql;
    }

    public String getName() {
        return mName;
    }

    public String getSQL() {
        return mSQL;
    }

    public boolean equals(Object o) {
        if (!(o instanceof NamedQuery))
            return false;
        NamedQuery q = (NamedQuery) o;
        // String.valueOf turns null into "null". So two queries with null names are equal, and a
        // null name also matches one literally named "null".
        return String.valueOf(mName).equals(String.valueOf(q.mName))
               && String.valueOf(mSQL).equals(String.valueOf(q.mSQL));
    }

    public int hashCode() {
        // Uses the same valueOf mapping as equals, so equal queries always hash alike.
        return String.valueOf(mName).hashCode() * 31 + String.valueOf(mSQL).hashCode();
    }

    public String toString() {
        return mName + ": " + mSQL;
    }
}
