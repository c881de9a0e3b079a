package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * The kind of an element as worked out from its modifiers (CacheModifier) and type modifiers
 * (TypeModifiers); AbstractElementInfoImpl answers them.
 */
public interface ElementInfoHelperMethods {
    /**
     * The collection, relationship and stream bits of the type modifiers (0 for none).
     */
    int getCollectionType() throws CacheException;

    /**
     * The datatype / object / persistent / serial bits of the type modifiers; for a collection
     * they describe its elements.
     */
    int getElementType() throws CacheException;

    String getElementTypeJavaPojoName() throws CacheException;

    /**
     * True for arrays and lists. Relationships set ARRAY as well, so they also count.
     */
    boolean isCollection();

    /**
     * Also true for relationships, whose type modifiers include ARRAY; use isTrulyArray to exclude
     * them.
     */
    boolean isArray();

    /**
     * An array that is not a relationship.
     */
    boolean isTrulyArray();

    boolean isList();

    boolean isArrayOfObjects();

    boolean isArrayOfDatatypes();

    boolean isListOfObjects();

    boolean isListOfDatatypes();

    boolean isElementPersistent();

    boolean isElementSerial();

    boolean isElementDatatype();

    boolean isElementObject();

    boolean isObject();

    boolean isPersistent() throws CacheException;

    boolean isStream();

    boolean isCharacterStream();

    boolean isBinaryStream();

    boolean isRelationship();

    /**
     * The overloads taking typeModifiers test the given bits instead of this element's own.
     */
    boolean isRelationship(int typeModifiers);

    boolean isOneToManyRelationship();

    boolean isOneToManyRelationship(int typeModifiers);

    boolean isParentChildRelationship();

    boolean isParentChildRelationship(int typeModifiers);

    /**
     * Modifier bit 16; the old metadata also sets it on private methods.
     */
    boolean isLiteral();

    boolean isStatic();

    boolean isByReference();

    boolean hasDefaultValue();

    boolean returnsValue();

    boolean isServerOnly();

    boolean isReadOnly();
}
