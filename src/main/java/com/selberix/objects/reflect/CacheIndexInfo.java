package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * An index of a class.
 */
public interface CacheIndexInfo {
    String getName();

    String getObjectName();

    String getSQLName();

    String getType();

    /**
     * The indexed properties, separated by commas.
     */
    String getProperties() throws CacheException;

    String getCondition();

    String getData();

    String getDescription();

    boolean isExtent();

    boolean isIdKey();

    boolean isPrimaryKey();

    /**
     * A unique index can serve as a candidate key; see CandidateKeyInfo.
     */
    boolean isUnique();

    /**
     * Not 0 when objects can be opened by the index (it has an Open method).
     */
    int isRunnable();

    Object[] getParameters();

    int[] getColumnNumbers();

    /**
     * The indexed columns one per element, unlike the comma-separated getProperties.
     */
    String[] getColumnArray();

    int getSequenceNumber();
}
