package com.selberix.cache.quick;

import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;

import java.util.Iterator;

/**
 * A server class of the light layer, stored in an SQL table. Its objects' values are cached in
 * slots: one per column, by the column's position (the "set" index), then one per child-table
 * property. A row read from the server has one item per column, in column order; a field's "get"
 * index is its item's position counted from 1.
 */
public interface TableBasedClass extends CacheClass {

    String getSchemaName();

    String getSQLTableName();

    String getFullSQLTableName();

    /** Schema.Table with reserved words quoted */
    String getFullSQLTableNameQuoted();

    /** the select list of all columns, table-qualified, in column order */
    String getColumnsSQL();

    /**
     * A row's id is its item at the field's get index minus one (rows count from 0).
     */
    ColumnBasedField getIdField();

    /** in a child table, the position of the element key among the row's values */
    int getKeyColumn() throws CacheException;

    /** get index of the column holding the row's class name */
    int getXClassNameColumn() throws CacheException;

    /**
     * One slot per settable column, then one per child-table property.
     */
    int getNumberOfCachedElements();

    int getNumberOfColumnsForGet();

    int getNumberOfColumnsForSet();

    int getNumberOfSerialElements();

    /**
     * When true, field values come from the serial state's elements, not from columns.
     */
    boolean hasSerialStorage();

    boolean isVerified();

    void verifyClass() throws CacheException;

    TableMetadata getSQLTableMetadata() throws CacheException;

    CacheField getParentField() throws CacheException;

    CandidateKey createKey(String name) throws CacheException;

    CandidateKey createBestCandidateKey() throws CacheException;

    CandidateKeyInfo getBestCandidateKey() throws CacheException;

    String getIdPlaceholder();

    CacheField isGetterForCalculatedProperty(String name) throws CacheException;

    /**
     * Looks a field up by its column.
     */
    ColumnBasedField getColumnBasedField(String columnName) throws CacheException;

    ColumnBasedField getColumnBasedField(SQLColumn column) throws CacheException;

    /** the field of a property by its indices, else by name */
    ColumnBasedField getField(String name, int ii, int jj) throws CacheException;

    /** the columns then the child-table fields (persistent class), or the serial fields */
    Iterator getAllSettableFieldsIterator();

    void setupEmbeddedField(ColumnBasedField field) throws CacheException;

    /**
     * Callers in this package cast this to LightDatabase.
     */
    SysDatabase getDatabase();

    void close();
}
