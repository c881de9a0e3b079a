package com.selberix.objects.reflect;

/**
 * Bits of a type modifier: what kind of value a class, field, argument or column holds.
 * A collection, relationship or stream sets bits of COLLECTION_MASK; the kind of the value (or
 * of a collection's elements) sets bits of ELEMENT_MASK.
 */
public interface TypeModifiers {
    /**
     * Bits below 0x80 fall in COLLECTION_MASK; from 0x100 up they describe the kind of value.
     */
    int ARRAY = 0x1;
    int PARENT_CHILD = 0x2;
    int ONE_TO_MANY = 0x4;
    int LIST = 0x8;
    int RELATIONSHIP = 0x10;
    int BINARY_STREAM = 0x20;
    int CHARACTER_STREAM = 0x40;
    int DATATYPE = 0x100;
    int OBJECT = 0x200;
    int ABSTRACT = 0x800;
    int PERSISTENT_BIT = 0x1000;
    int SERIAL_BIT = 0x2000;

    /** a persistent object: 4608 */
    int PERSISTENT = PERSISTENT_BIT | OBJECT;
    /** a serial (embedded) object: 8704 */
    int SERIAL = SERIAL_BIT | OBJECT;
    /** the children side of a parent-child relationship: 0x13 */
    int CHILDREN_RELATIONSHIP = RELATIONSHIP | PARENT_CHILD | ARRAY;
    /** the many side of a one-to-many relationship: 0x15 */
    int MANY_RELATIONSHIP = RELATIONSHIP | ONE_TO_MANY | ARRAY;

    /**
     * Covers the low seven bits, ARRAY through CHARACTER_STREAM (0x1 to 0x40).
     */
    int COLLECTION_MASK = 0x7f;
    /**
     * 0x3300; ABSTRACT (0x800) falls in neither mask.
     */
    int ELEMENT_MASK = DATATYPE | OBJECT | PERSISTENT_BIT | SERIAL_BIT;
}
