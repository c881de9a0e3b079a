/*
 * Reads one column record of a class table or child table through the slot-based accessors
 * inherited from LGObject. Each getter passes its own slot together with the property name.
 * Results reach callers as the elements of JavaClassDef.getcolumns and of the childTableColumns
 * list of a JavaPropDef. The values are read from the wrapped CacheObject, and the slot numbers
 * are static, so every column record is read with the same layout.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

/**
 * Projection of %Compiler.LG.JavaColumnDef, one SQL column of a class table or child table. The
 * format is described on {@link JavaClassDef}.
 */
public class JavaColumnDef extends LGObject {

    /**
     * Slot numbers, one per property, are static and so shared by all instances. A getter reads
     * the node at its slot, so these must match the layout the server gives for
     * %Compiler.LG.JavaColumnDef.
     */
    private static int ii_propName, ii_name, ii_colNumber, ii_containingColumn, ii_ExternalName,
            ii_IsReference, ii_DataTypeColumn, ii_JDBCCode, ii_Invoker, ii_NativeClass,
            ii_ReferenceClass, ii_DataType, ii_isHidden, ii_isRowID, ii_isXClassName,
            ii_isEmbedded, ii_isContainedInEmbedded, ii_ToBeInstantiatedFromEmbedded,
            ii_isDefinedInSuper, ii_Insertable, ii_Updateable, ii_CollectionType, ii_classType;

    public JavaColumnDef(CacheObject obj) throws CacheException {
        super(obj);
    }

    public String getpropName() throws CacheException {
        return string(ii_propName, "propName");
    }

    public String getname() throws CacheException {
        return string(ii_name, "name");
    }

    public int getcolNumber() throws CacheException {
        return number(ii_colNumber, "colNumber");
    }

    /**
     * A value of -1 marks a column that has no containing column, so test for it before treating
     * the result as a column number.
     */
    public int getcontainingColumn() throws CacheException {
        return number(ii_containingColumn, "containingColumn");
    }

    public String getExternalName() throws CacheException {
        return string(ii_ExternalName, "ExternalName");
    }

    public boolean getIsReference() throws CacheException {
        return flag(ii_IsReference, "IsReference");
    }

    public int getDataTypeColumn() throws CacheException {
        return number(ii_DataTypeColumn, "DataTypeColumn");
    }

    public int getJDBCCode() throws CacheException {
        return number(ii_JDBCCode, "JDBCCode");
    }

    /**
     * Invoker, NativeClass, ReferenceClass, DataType and CollectionType are dictionary ids, not
     * names. They come back as boxed Integers, and metadata.Dictionary resolves them to the names
     * they point at.
     */
    public Integer getInvoker() throws CacheException {
        return integer(ii_Invoker, "Invoker");
    }

    public Integer getNativeClass() throws CacheException {
        return integer(ii_NativeClass, "NativeClass");
    }

    public Integer getReferenceClass() throws CacheException {
        return integer(ii_ReferenceClass, "ReferenceClass");
    }

    public Integer getDataType() throws CacheException {
        return integer(ii_DataType, "DataType");
    }

    public boolean getisHidden() throws CacheException {
        return flag(ii_isHidden, "isHidden");
    }

    public boolean getisRowID() throws CacheException {
        return flag(ii_isRowID, "isRowID");
    }

    public boolean getisXClassName() throws CacheException {
        return flag(ii_isXClassName, "isXClassName");
    }

    public boolean getisEmbedded() throws CacheException {
        return flag(ii_isEmbedded, "isEmbedded");
    }

    public boolean getisContainedInEmbedded() throws CacheException {
        return flag(ii_isContainedInEmbedded, "isContainedInEmbedded");
    }

    public boolean getToBeInstantiatedFromEmbedded() throws CacheException {
        return flag(ii_ToBeInstantiatedFromEmbedded, "ToBeInstantiatedFromEmbedded");
    }

    public boolean getisDefinedInSuper() throws CacheException {
        return flag(ii_isDefinedInSuper, "isDefinedInSuper");
    }

    public boolean getInsertable() throws CacheException {
        return flag(ii_Insertable, "Insertable");
    }

    public boolean getUpdateable() throws CacheException {
        return flag(ii_Updateable, "Updateable");
    }

    /**
     * This is a dictionary id, not the text itself; through the dictionary it resolves to "ARRAY"
     * or "LIST".
     */
    public Integer getCollectionType() throws CacheException {
        return integer(ii_CollectionType, "CollectionType");
    }

    public int getclassType() throws CacheException {
        return number(ii_classType, "classType");
    }
}
