package com.selberix.objects.reflect;

/**
 * The layout of the serialized state of a serial class: its fields in storage order.
 */
public interface CacheSerialStorageMetadata {

    /**
     * One field of the layout.
     */
    interface SerialStorageElement {
        /**
         * The position in the serialized state; each implementation says where it counts from.
         */
        int getIndex();

        String getFieldName();

        /**
         * TypeModifiers.ARRAY, TypeModifiers.LIST or 0.
         */
        int getCollectionModifier();
    }

    /**
     * Elements in storage order; getIndex counts from a base each implementation chooses.
     */
    SerialStorageElement[] getStorageElements();
}
