/*
 * Reads one index record of a class, one element of the list returned by JavaClassDef.getindices,
 * through the slot-based accessors of LGObject. The columns of an index appear twice: as property
 * names in getProperties and as column numbers in getColumnNumberList.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

import java.util.List;
import java.util.Map;

/**
 * Projection of %Compiler.LG.JavaIndexDef, one index of a class. The format is described on
 * {@link JavaClassDef}.
 */
public class JavaIndexDef extends LGObject {

    private static int ii_Condition, ii_Data, ii_Description, ii_Extent, ii_IdKey, ii_Name,
            ii_Parameters, ii_PrimaryKey, ii_Properties, ii_SequenceNumber, ii_SqlName, ii_Type,
            ii_Unique, ii_ObjectName, ii_Runnable, ii_ColumnNumberList;

    public JavaIndexDef(CacheObject obj) throws CacheException {
        super(obj);
    }

    public String getCondition() throws CacheException {
        return string(ii_Condition, "Condition");
    }

    public String getData() throws CacheException {
        return string(ii_Data, "Data");
    }

    public String getDescription() throws CacheException {
        return string(ii_Description, "Description");
    }

    public boolean getExtent() throws CacheException {
        return flag(ii_Extent, "Extent");
    }

    public boolean getIdKey() throws CacheException {
        return flag(ii_IdKey, "IdKey");
    }

    public String getName() throws CacheException {
        return string(ii_Name, "Name");
    }

    /**
     * Parameters is an array property, so it comes back as a Map of keys to string values. The
     * list properties come back as a List instead.
     */
    public Map getParameters() throws CacheException {
        return (Map) collection(ii_Parameters, "Parameters");
    }

    public boolean getPrimaryKey() throws CacheException {
        return flag(ii_PrimaryKey, "PrimaryKey");
    }

    /**
     * The names come as one comma-separated string, for example "Name,City" for an index on two
     * properties; split on commas to get the names.
     */
    public String getProperties() throws CacheException {
        return string(ii_Properties, "Properties");
    }

    public int getSequenceNumber() throws CacheException {
        return number(ii_SequenceNumber, "SequenceNumber");
    }

    public String getSqlName() throws CacheException {
        return string(ii_SqlName, "SqlName");
    }

    public String getType() throws CacheException {
        return string(ii_Type, "Type");
    }

    public boolean getUnique() throws CacheException {
        return flag(ii_Unique, "Unique");
    }

    public String getObjectName() throws CacheException {
        return string(ii_ObjectName, "ObjectName");
    }

    /**
     * This is read as a boolean, though JavaConstraintDef reads its Runnable as an int.
     */
    public boolean getRunnable() throws CacheException {
        return flag(ii_Runnable, "Runnable");
    }

    /**
     * The column numbers are strings, for example "2" and "5", so parse them before matching them
     * against JavaColumnDef.getcolNumber.
     */
    public List getColumnNumberList() throws CacheException {
        return (List) collection(ii_ColumnNumberList, "ColumnNumberList");
    }
}
