package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.SQLColumn;

/**
 * The child table a collection property projects to. It has no keys of its own.
 */
class TableMetadataFromPropertyImpl extends AbstractTable {

    private CacheFieldMetadataImpl mField;
    private JavaPropDef mDef;

    TableMetadataFromPropertyImpl(CacheFieldMetadataImpl field, JavaPropDef def) {
        // No table name is passed here; init sets mTableName from the child table of the property
        // definition.
        super(null);
        mField = field;
        mDef = def;
    }

    /**
     * Reads the names and the columns of the property.
     */
    void init() throws CacheException {
        // The class and schema come from the class that declares the property.
        mCacheClass = mField.getDeclaringCacheClass();
        mCacheClassName = mCacheClass.getName();
        mTableName = mDef.getchildTableName();
        mSchemaName = mCacheClass.getSchemaName();
        mColumns = mField.checkColumns();
        checkColumns();
    }

    /**
     * The type name of the row id column, null when there is none.
     */
    public String getRowIdType() throws CacheException {
        // A found type is cached; while there is no row id column, each call looks it up again.
        if (mRowIDType == null) {
            SQLColumn col = getRowIdColumn();
            if (col != null)
                mRowIDType = col.getTypeName();
        }
        return mRowIDType;
    }
}
