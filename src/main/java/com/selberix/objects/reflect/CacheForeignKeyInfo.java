/*
 * Read-only description of a class's foreign key: its names, referenced class and key, delete and
 * update actions, and properties.
 */
package com.selberix.objects.reflect;

/**
 * A foreign key of a class.
 */
public interface CacheForeignKeyInfo {
    String getName();

    String getSqlName();

    String getReferencedClass();

    String getReferencedKey();

    String getOnDelete();

    String getOnUpdate();

    String[] getProperties();

    String getDescription();

    boolean isInternal();

    int getSequenceNumber();
}
