/*
 * Collects, through its setters, what the annotation processors read from one class, and hands it
 * back through getters to the schema build. Most members are single values that a later setter
 * call overwrites. Class parameters, indices, named queries and unique constraints build up across
 * calls, and the metadata of each member is kept under its reflective Member. Indices keep the
 * order they were first added and hold at most one per name, because addIndex replaces a
 * same-named index in place. Every unique constraint also goes through that same path as an index.
 */
package com.privitec.tools.objects;

import com.selberix.objects.reflect.CacheIndexInfo;

import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What the annotations of one class say about its server class, and the metadata of its
 * annotated members. Unset values are null, -1 or false.
 */
public class ClassMetadata {

    private String mClassName;
    private String mPackageName;
    private String mSQLSchemaName;
    private String mSQLTableName;
    private String mProjectionPackage;
    private String mProjectionClassName;
    private String mVersionID;
    private String mDatabaseID;
    /**
     * Stays -1 until setDatabaseID is called, because the member and its type are only ever set
     * together there.
     */
    private int mDatabaseIDType = -1;
    private String mExtendedClass;
    private String[] mImplementedClasses;
    private int mAccessLevel = -1;
    private int mAccessType = -1;
    private boolean mSerial;
    private boolean mTransient;
    private boolean mPopulatable;
    private boolean mXMLSerializable;
    /**
     * Created on the first addClassParameter, so getClassParameters returns null, not an empty
     * map, for a class without parameters.
     */
    private Map mClassParameters;
    /**
     * Holds IndexMetadata entries; the array copy in getIndices requires each of them to be a
     * CacheIndexInfo.
     */
    private List mIndices = new ArrayList();
    /**
     * Null until the first named query is added; getNamedQueries hands out this list itself.
     */
    private List<NamedQuery> mNamedQueries;
    /**
     * Null until the first constraint is added; each column array is kept as passed in.
     */
    private List<String[]> mUniqueConstraints;
    /**
     * Keyed by the Field or Method the metadata came from, so a second addPropertyMetadata for the
     * same member replaces the first.
     */
    private Map mProperties = new HashMap();

    public String getClassName() {
        return mClassName;
    }

    public void setClassName(String name) {
        mClassName = name;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void setPackageName(String name) {
        mPackageName = name;
    }

    public String getSQLSchemaName() {
        return mSQLSchemaName;
    }

    public void setSQLSchemaName(String name) {
        mSQLSchemaName = name;
    }

    public String getSQLTableName() {
        return mSQLTableName;
    }

    public void setSQLTableName(String name) {
        mSQLTableName = name;
    }

    public String getJavaProjectionPackageName() {
        return mProjectionPackage;
    }

    public void setJavaProjectionPackageName(String name) {
        mProjectionPackage = name;
    }

    public String getJavaProjectionClassName() {
        return mProjectionClassName;
    }

    public void setJavaProjectionClassName(String name) {
        mProjectionClassName = name;
    }

    /** the member holding the version number */
    public String getVersionID() {
        return mVersionID;
    }

    public void setVersionID(String member) {
        mVersionID = member;
    }

    /** the member holding the server row id */
    public String getDatabaseID() {
        return mDatabaseID;
    }

    public int getDatabaseIDType() {
        return mDatabaseIDType;
    }

    /**
     * A member and its type are recorded together, so a type is never held without its member.
     */
    public void setDatabaseID(String member, int type) {
        mDatabaseID = member;
        mDatabaseIDType = type;
    }

    public String getExtendedClass() {
        return mExtendedClass;
    }

    public void setExtendedClass(String name) {
        mExtendedClass = name;
    }

    public String[] getImplementedClasses() {
        return mImplementedClasses;
    }

    public void setImplementedClasses(String[] names) {
        mImplementedClasses = names;
    }

    public int getAccessLevel() {
        return mAccessLevel;
    }

    public void setAccessLevel(int level) {
        mAccessLevel = level;
    }

    public int getAccessType() {
        return mAccessType;
    }

    public void setAccessType(int type) {
        mAccessType = type;
    }

    public boolean getIsSerial() {
        return mSerial;
    }

    public void setIsSerial(boolean serial) {
        mSerial = serial;
    }

    public boolean isTransient() {
        return mTransient;
    }

    public void setTransient(boolean isTransient) {
        mTransient = isTransient;
    }

    public boolean isPopulatable() {
        return mPopulatable;
    }

    public void setPopulatable(boolean populatable) {
        mPopulatable = populatable;
    }

    public boolean isXMLSerializable() {
        return mXMLSerializable;
    }

    public void setXMLSerializable(boolean serializable) {
        mXMLSerializable = serializable;
    }

    public Map getClassParameters() {
        return mClassParameters;
    }

    /**
     * A later value for the same name replaces the earlier one, for example when a ClassParameters
     * entry and a ClassParameter both name the same parameter.
     */
    public void addClassParameter(String name, String value) {
        if (mClassParameters == null)
            mClassParameters = new HashMap();
        mClassParameters.put(name, value);
    }

    /** null when the class declares no index */
    public CacheIndexInfo[] getIndices() {
        // A fresh array is built on each call; an empty list gives null rather than an empty
        // array.
        return mIndices.isEmpty() ? null : (CacheIndexInfo[]) mIndices.toArray(new CacheIndexInfo[mIndices.size()]);
    }

    /** adds an index; an index of the same name is replaced */
    public void setIndex(String[] data, String description, boolean isIdKey, String name,
                         boolean isPrimaryKey, String[] properties, String sqlName, String type,
                         boolean isUnique, String[] collation) {
        addIndex(new IndexMetadata(data, description, isIdKey, name, isPrimaryKey, properties,
                                   sqlName, type, isUnique, collation));
    }

    private void addIndex(IndexMetadata index) {
        // A linear scan by name. A match is replaced in place, so the index keeps its original
        // position. For example, declaring index "NameIdx" twice leaves only the second one, in
        // the slot of the first.
        for (int i = 0; i < mIndices.size(); i++) {
            if (index.getName().equals(((IndexMetadata) mIndices.get(i)).getName())) {
                mIndices.set(i, index);
                return;
            }
        }
        mIndices.add(index);
    }

    public List<NamedQuery> getNamedQueries() {
        return mNamedQueries;
    }

    public void addNamedQuery(NamedQuery query) {
        if (mNamedQueries == null)
            mNamedQueries = new ArrayList<NamedQuery>();
        // A query equal to one already held, as decided by NamedQuery.equals, is not added again.
        if (!mNamedQueries.contains(query))
            mNamedQueries.add(query);
    }

    public List<String[]> getUniqueConstraints() {
        return mUniqueConstraints;
    }

    /** a unique constraint over SQL columns, also kept as a unique index */
    public void addUniqueConstraint(String[] columns) {
        if (mUniqueConstraints == null)
            mUniqueConstraints = new ArrayList<String[]>();
        // The constraint list keeps every call, even repeated columns. The index list, by
        // contrast, collapses entries of the same name.
        mUniqueConstraints.add(columns);
        addIndex(IndexMetadata.createUniqueConstraintOnColumns(columns));
    }

    public void addPropertyMetadata(Member member, PropertyMetadata metadata) {
        mProperties.put(member, metadata);
    }

    /**
     * Null for a member that never had metadata added.
     */
    public PropertyMetadata getPropertyMetadata(Member member) {
        return (PropertyMetadata) mProperties.get(member);
    }
}
