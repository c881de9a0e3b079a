package com.selberix.objects;

import java.io.Serializable;

/**
 * The id of a persistent object within its extent, e.g. "12" or "A||3" for a composite id.
 */
public class Id implements Serializable {
    private final String mId;

    public Id(String id) {
        mId = id;
    }

    /**
     * new Id(12) equals new Id("12").
     */
    public Id(int id) {
        mId = String.valueOf(id);
    }

    public String toString() {
        return mId;
    }

    /**
     * Equal by id text only; a null id equals only another null id.
     */
    public boolean equals(Object o) {
        if (!(o instanceof Id)) return false;
        String other = ((Id) o).mId;
        return mId == null ? other == null : mId.equals(other);
    }

    public int hashCode() {
        return mId == null ? 0 : mId.hashCode();
    }
}
