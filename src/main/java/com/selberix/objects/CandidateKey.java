package com.selberix.objects;

import com.selberix.cache.Dataholder;
import com.selberix.classes.CacheRootObject;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CandidateKeyInfo;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * A value of a candidate key (unique index or primary key) of a class: one string per key
 * property, in the key's order. As one string the parts are joined with "||", as in a composite
 * id; e.g. a key on (Name, City) with value "Smith||Boston".
 */
public class CandidateKey implements Serializable {
    /**
     * Joins the parts into one string, and set splits at it.
     */
    private static final String SEPARATOR = "||";

    private final CandidateKeyInfo mMetadata;
    private final String[] mValues;

    public CandidateKey(CandidateKeyInfo metadata) {
        mMetadata = metadata;
        // All parts start as null.
        mValues = new String[metadata.getLength()];
    }

    public CandidateKey(CandidateKeyInfo metadata, String value) {
        this(metadata);
        set(value);
    }

    public CandidateKeyInfo getMetadata() {
        return mMetadata;
    }

    public int getLength() {
        return mValues.length;
    }

    public String getObjectName() {
        return mMetadata.getObjectName();
    }

    /**
     * The class method opening an object by this key, e.g. "NameIdxOpen".
     */
    public String getOpenMethodName() {
        return mMetadata.getOpenMethodName();
    }

    public String getSQLName() {
        return mMetadata.getSQLName();
    }

    public boolean isIdKey() {
        return mMetadata.isIdKey();
    }

    public boolean isPrimaryKey() {
        return mMetadata.isPrimaryKey();
    }

    /**
     * Sets all parts from one string; a key of several parts splits it at "||".
     */
    public void set(String value) {
        // A null value, or a key of one part, goes whole into the first part. The split limit
        // keeps further "||" in the last part, e.g. on two parts "a||b||c" gives "a" and "b||c".
        // Missing parts become null, e.g. "Smith" gives ["Smith", null].
        String[] parts = (value == null || mValues.length <= 1)
                ? new String[] {value} : value.split("\\|\\|", mValues.length);
        for (int i = 0; i < mValues.length; i++)
            mValues[i] = i < parts.length ? parts[i] : null;
    }

    public void set(int part, String value) {
        // part is 0-based. An index outside 0..length-1 throws ArrayIndexOutOfBoundsException.
        mValues[part] = value;
    }

    /**
     * Takes the key properties' values from an object of the class; an object-valued property
     * gives the id of the object.
     */
    public void setFromObject(CacheRootObject obj) throws CacheException {
        CacheClass cls = obj.getProxy().getCacheClass();
        // Property names are comma-separated and trimmed. If there are fewer names than parts, the
        // remaining parts keep their previous values.
        String[] names = mMetadata.getProperties().split(",");
        for (int i = 0; i < mValues.length && i < names.length; i++) {
            Object v = cls.getField(names[i].trim()).get(obj);
            if (v instanceof CacheRootObject)
                v = ((CacheRootObject) v).getProxy().getId();
            // Non-null values are stored as their toString().
            mValues[i] = v == null ? null : v.toString();
        }
    }

    /**
     * Puts the parts into args[0 .. length-1], as arguments of the key's class methods.
     */
    public void fillArguments(Dataholder[] args) {
        // args needs at least getLength() slots. A null part is passed as a Dataholder holding
        // null.
        for (int i = 0; i < mValues.length; i++)
            args[i] = new Dataholder(mValues[i]);
    }

    /**
     * The value as one id string; meant for an id key.
     */
    public Serializable toIdValue() {
        // Null parts become empty pieces, e.g. ["Smith", null] gives "Smith||".
        return toString(mValues);
    }

    /**
     * The parts as a list of strings.
     */
    public Object toSysList() {
        Object list = SysListProxy.createSysList();
        try {
            for (int i = 0; i < mValues.length; i++)
                SysListProxy.setString(list, mValues[i]);
        } catch (SQLException e) {
            // Unchecked, since the method declares no checked exception.
            throw new IllegalArgumentException("Can not write key " + this, e);
        }
        return list;
    }

    private static String toString(String[] values) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            if (i > 0)
                sb.append(SEPARATOR);
            // A null part adds nothing, so null and "" give the same string although equals tells
            // them apart.
            if (values[i] != null)
                sb.append(values[i]);
        }
        return sb.toString();
    }

    public boolean equals(Object o) {
        if (!(o instanceof CandidateKey))
            return false;
        CandidateKey k = (CandidateKey) o;
        // Needs equal metadata and equal parts in order. A null part equals only null.
        return mMetadata.equals(k.mMetadata) && Arrays.equals(mValues, k.mValues);
    }

    public int hashCode() {
        // Built from the same fields as equals, so equal keys hash alike.
        return mMetadata.hashCode() * 31 + Arrays.hashCode(mValues);
    }

    /**
     * e.g. "NameIdx[Smith||Boston]"
     */
    public String toString() {
        return getObjectName() + "[" + toString(mValues) + "]";
    }
}
