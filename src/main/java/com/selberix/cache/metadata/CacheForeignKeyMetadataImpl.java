/*
 * Holds one foreign key's attributes, copied from its definition once at construction; the getters
 * only return those copies and nothing is read from the definition later.
 */
package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Compiler.LG.JavaForeignKeyDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheForeignKeyInfo;

import java.util.List;

public class CacheForeignKeyMetadataImpl implements CacheForeignKeyInfo {
    
    private boolean mIsInternal;
    private String mName;
    private String mOnDelete;
    private String mOnUpdate;
    private String mReferencedClass;
    private String mReferencedKey;
    private int mSequenceNumber;
    private String mSqlName;
    private String mDescription;
    /**
     * Names of the key's properties in definition order; null entries are kept as null.
     */
    private String[] mProperties;

    CacheForeignKeyMetadataImpl(JavaClassDef classDef, JavaForeignKeyDef jfkd) throws CacheException {
        mIsInternal = jfkd.getInternal();
        mName = jfkd.getName();
        mOnDelete = jfkd.getOnDelete();
        mOnUpdate = jfkd.getOnUpdate();
        mReferencedClass = jfkd.getReferencedClass();
        mReferencedKey = jfkd.getReferencedKey();
        mSequenceNumber = jfkd.getSequenceNumber();
        mSqlName = jfkd.getSqlName();
        mDescription = jfkd.getDescription();
        // The list's size fixes the array length, and each non-null element is cast to String.
        List properties = jfkd.getPropertiesList();
        mProperties = new String[properties.size()];
        for (int i = 0; i < mProperties.length; ++i) {
            if (properties.get(i) != null){
                mProperties[i] = (String) properties.get(i);
            }
            else {
                mProperties[i] = null;
            }
        }
    }

    public boolean isInternal() {
        return mIsInternal;
    }
    
    public String getName() {
        return mName;
    }
 
    public String getOnDelete() {
        return mOnDelete;
    }

    public String getOnUpdate() {
        return mOnUpdate;
    }

    public String getReferencedClass() {
        return mReferencedClass;
    }

    public String getReferencedKey() {
        return mReferencedKey;
    }

    public int getSequenceNumber() {
        return mSequenceNumber;
    }

    public String getSqlName() {
        return mSqlName;
    }

    /**
     * Returns the internal array itself, so any change a caller makes is seen by later callers.
     */
    public String[] getProperties() {
        return mProperties;
    }

    public String getDescription() {
        return mDescription;
    }
}
