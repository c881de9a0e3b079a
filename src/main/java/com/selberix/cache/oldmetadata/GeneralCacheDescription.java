package com.selberix.cache.oldmetadata;

import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.AbstractElementInfoImpl;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheModifier;
import com.selberix.objects.reflect.TypeModifiers;

/**
 * What the old metadata knows of a field or argument: names, types and modifiers. The type
 * class is looked up on first use.
 */
public abstract class GeneralCacheDescription extends AbstractElementInfoImpl {

    protected SysDatabase mDB;
    protected String mName;
    protected Object mDefaultValue;
    protected String mTypeName;
    protected String mElementTypeName;
    protected String mJavaTypeName;
    protected int mModifier;
    /**
     * Changed only through addTypeModifier, which only ever sets bits.
     */
    private int mTypeModifier;
    private CacheClass mType;

    public String getName() {
        return mName;
    }

    public String getJavaName() {
        return mName;
    }

    /**
     * The class of the type, null when there is no type name.
     */
    public CacheClass getType() throws CacheException {
        // A found class is cached. A null result or an exception means the next call looks it up
        // again.
        if (mType == null && mTypeName != null)
            mType = mDB.getCacheClass(mTypeName);
        return mType;
    }

    public String getTypeName() {
        return mTypeName;
    }

    public String getElementTypeName() {
        return mElementTypeName;
    }

    public String getJavaTypeName() {
        return mJavaTypeName;
    }

    public int getModifiers() {
        return mModifier;
    }

    public int getTypeModifiers() {
        return mTypeModifier;
    }

    protected void addTypeModifier(int modifier) {
        // Bits are ORed in and never cleared.
        mTypeModifier |= modifier;
    }

    /**
     * Marks the value, or the elements of a collection, as objects of a class not yet known.
     */
    protected void setElementTypeObject() {
        addTypeModifier(TypeModifiers.OBJECT);
    }

    /**
     * Literal status comes only from the modifiers; argOutsideMode is not used.
     */
    public boolean isLiteral(boolean argOutsideMode) {
        return CacheModifier.isLiteral(mModifier);
    }

    public int getClientTypeId() {
        return 0;
    }

    public String getDefaultValueString() {
        // Null when there is no default; otherwise the default's toString.
        return mDefaultValue == null ? null : mDefaultValue.toString();
    }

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
