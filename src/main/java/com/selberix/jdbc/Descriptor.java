package com.selberix.jdbc;

/**
 * Type information of a column or a parameter, as the server describes it.
 */
class Descriptor {
    int type;
    int precision;
    int scale;
    int nullable;
    String name;

    /**
     * Copies every field of other. Both then share the same name string.
     */
    void cloneMe(Descriptor other) {
        type = other.type;
        precision = other.precision;
        scale = other.scale;
        nullable = other.nullable;
        name = other.name;
    }
}
