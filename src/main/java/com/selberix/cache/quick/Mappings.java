package com.selberix.cache.quick;

/**
 * Marks the classes of the light layer that map server classes onto SQL tables: a class is a
 * table, a property a column (or a child table), an object a row.
 */
public interface Mappings {
}
