/*
 * Holds one class query parameter as fixed values given to the constructor: name, type class, type
 * name, default text and two modifier sets. Getters return them as stored, the Java name is the
 * query name, and the element type, accessor, real class, client type id and JDBC type are left
 * empty or 0.
 */
package com.selberix.cache.metadata;

import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.AbstractElementInfoImpl;
import com.selberix.objects.reflect.CacheArgumentInfo;
import com.selberix.objects.reflect.CacheClass;

/**
 * One parameter of a class query, as its formal spec gives it.
 */
class QueryParameter extends AbstractElementInfoImpl implements CacheArgumentInfo {

    private String mName;
    private CacheClass mType;
    private String mTypeName;
    private String mDefaultValue;
    private int mTypeModifiers;
    private int mModifiers;

    QueryParameter(String name, CacheClass type, String typeName, String defaultValue,
                   int typeModifiers, int modifiers) {
        mName = name;
        mType = type;
        mTypeName = typeName;
        mDefaultValue = defaultValue;
        mTypeModifiers = typeModifiers;
        mModifiers = modifiers;
    }

    public String getName() {
        return mName;
    }

    public String getJavaName() {
        return mName;
    }

    public CacheClass getType() {
        return mType;
    }

    public String getTypeName() {
        return mTypeName;
    }

    public String getElementTypeName() {
        return null;
    }

    /**
     * The Java class of the parameter type, null when the type has none.
     */
    public String getJavaTypeName() {
        // A CacheException while finding the Java class also gives null instead of propagating.
        try {
            return mType.getJavaClassName();
        } catch (CacheException e) {
            return null;
        }
    }

    public int getModifiers() {
        return mModifiers;
    }

    public int getTypeModifiers() {
        return mTypeModifiers;
    }

    public boolean isLiteral(boolean argOutsideMode) {
        // Only bit 16 of the modifiers decides; the type modifiers and argOutsideMode are not
        // consulted, so both modes answer alike.
        return (mModifiers & 16) != 0;
    }

    public int getClientTypeId() {
        return 0;
    }

    public String getDefaultValueString() {
        return mDefaultValue;
    }

    /**
     * The default comes back as the same String as getDefaultValueString, not converted to the
     * parameter's type.
     */
    public Object getDefaultValue() {
        return mDefaultValue;
    }

    public String getAccessorName() {
        return null;
    }

    public int getJDBCType() {
        return 0;
    }

    public String getRealClass() {
        return null;
    }
}
