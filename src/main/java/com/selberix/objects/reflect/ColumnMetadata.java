package com.selberix.objects.reflect;

/**
 * A column of an SQL table.
 */
public interface ColumnMetadata {
    String getName();

    int getNumber();

    /**
     * True for the column holding the row id; see TableMetadata.getRowIdColumn.
     */
    boolean isRowIdColumn();

    /**
     * The column holding the class name of each row.
     */
    boolean isXClassName();
}
