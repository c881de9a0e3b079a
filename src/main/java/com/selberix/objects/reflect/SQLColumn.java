/*
 * Describes one column of a class's SQL table and links it back to the field it maps and to its
 * table. For columns that come from embedded serial objects, it also gives the column and class
 * that contain them. Other flags tell whether the column can be inserted or updated and where it
 * is defined.
 */
package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * A column of the SQL table of a class, with the field it maps.
 */
public interface SQLColumn extends ColumnMetadata {
    String getFieldName();

    CacheField getField() throws CacheException;

    TableMetadata getContainingTable();

    String getExternalName();

    String getTypeName();

    int getTypeModifiers();

    int getJDBCType();

    int getDataTypeColumn();

    boolean isElementDatatype();

    boolean isReference();

    boolean isVersionColumn() throws CacheException;

    boolean isHidden();

    boolean isParentIdColumn();

    boolean isDefinedInSuper();

    boolean isInsertable();

    boolean isUpdateable();

    /* columns of embedded (serial) objects */
    boolean isForSerialField();

    boolean isFromSerialField();

    boolean isForEmbeddedObject();

    boolean isFromEmbeddedObject();

    int getContainingColumnNumber();

    SQLColumn getContainingColumn();

    CacheClass getContainingClass() throws CacheException;

    String getNativeClass();

    String getInvoker();
}
