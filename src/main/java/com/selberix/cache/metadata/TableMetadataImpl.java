package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.SQLColumn;

/**
 * The SQL table of a class, with the columns and keys of its definition.
 */
class TableMetadataImpl extends AbstractTable {

    private CacheClassMetadataImpl mClass;

    TableMetadataImpl(CacheClassMetadataImpl cls, JavaClassDef def) throws CacheException {
        // The table given here is the one in the definition; init later sets mTableName again from
        // the class.
        super(def.gettable());
        mClass = cls;
    }

    /**
     * Reads the names and columns; the columns are made through this table, so it is set on the
     * class before this runs.
     */
    void init() throws CacheException {
        mCacheClass = mClass;
        mCacheClassName = mClass.getName();
        mTableName = mClass.getSQLTableName();
        mSchemaName = mClass.getSchemaName();
        // The class makes these columns through this table, so init must run after the class holds
        // this table.
        mColumns = mClass.checkColumns();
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
