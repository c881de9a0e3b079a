/*
 * A plain mutable holder: each setter overwrites its field and each getter returns what was last
 * set, except for parameters, which accumulate in a map created on the first add.
 */
package com.privitec.tools.objects;

import com.selberix.objects.reflect.CacheRelationshipInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * What the annotations of one member say about its server property. Unset values are null, -1
 * or false.
 */
public class PropertyMetadata {

    private String mName;
    private String mType;
    /**
     * Starts at -1 instead of 0 because 0 is itself a valid kind, meaning no collection, so -1 is
     * what marks the kind as unset.
     */
    private int mKind = -1;
    /**
     * This and the other boolean flags default to false, so an explicit false cannot be told apart
     * from an unset value.
     */
    private boolean mFetchTypeEager;
    private CacheRelationshipInfo mRelationship;
    private boolean mRequired;
    private String mSQLColumnName;
    private boolean mTransient;
    private Map mParameters;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public int getKind() {
        return mKind;
    }

    public void setKind(int kind) {
        mKind = kind;
    }

    public boolean isFetchTypeEager() {
        return mFetchTypeEager;
    }

    public void setFetchTypeEager(boolean eager) {
        mFetchTypeEager = eager;
    }

    public CacheRelationshipInfo getRelationshipMetadata() {
        return mRelationship;
    }

    public void setRelationshipMetadata(CacheRelationshipInfo relationship) {
        mRelationship = relationship;
    }

    public boolean isRequired() {
        return mRequired;
    }

    public void setRequired(boolean required) {
        mRequired = required;
    }

    public String getSQLColumnName() {
        return mSQLColumnName;
    }

    public void setSQLColumnName(String name) {
        mSQLColumnName = name;
    }

    public boolean isTransient() {
        return mTransient;
    }

    public void setTransient(boolean isTransient) {
        mTransient = isTransient;
    }

    /**
     * Null until the first addPropertyParameter call; the map itself is returned, so changes made
     * to it by a caller reach this object.
     */
    public Map getPropertyParameters() {
        return mParameters;
    }

    /**
     * Creates the map lazily, and a repeated name replaces its earlier value: adding (a, 1) then
     * (a, 2) leaves a mapped to 2.
     */
    public void addPropertyParameter(String name, String value) {
        if (mParameters == null)
            mParameters = new HashMap();
        mParameters.put(name, value);
    }
}
