/*
 * Answers kind questions about a field, argument or column from one int of type modifier bits that
 * each subclass supplies through getTypeModifiers. Some tests check a single bit, some delegate to
 * TypeModifierHelper, and the composite ones combine them, e.g. isObject needs no collection, no
 * stream and the object element bit. Nothing is cached, so every call reads getTypeModifiers
 * again.
 */
package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * What the type modifier (TypeModifiers) of a field, argument or column says about its kind.
 * The element bits describe the value itself, or the elements of a collection.
 */
public abstract class AbstractTypeInfoImpl {

    /**
     * Every test below reads this value at call time, so its answers change if the subclass's
     * value does.
     */
    public abstract int getTypeModifiers();

    /**
     * Keeps only the collection bits of the modifier; 0 when none are set.
     */
    public int getCollectionType() throws CacheException {
        return getTypeModifiers() & TypeModifiers.COLLECTION_MASK;
    }

    public int getElementType() throws CacheException {
        return getTypeModifiers() & TypeModifiers.ELEMENT_MASK;
    }

    public boolean isArray() {
        return (getTypeModifiers() & TypeModifiers.ARRAY) != 0;
    }

    /**
     * An array bit that comes with the relationship bit does not count, so isArrayOfDatatypes and
     * isArrayOfObjects are false for such an element.
     */
    public boolean isTrulyArray() {
        return isArray() && !isRelationship();
    }

    public boolean isList() {
        return TypeModifierHelper.isList(getTypeModifiers());
    }

    public boolean isCollection() {
        return TypeModifierHelper.isCollection(getTypeModifiers());
    }

    public boolean isElementDatatype() {
        return TypeModifierHelper.isDatatype(getTypeModifiers());
    }

    public boolean isElementObject() {
        return (getTypeModifiers() & TypeModifiers.OBJECT) != 0;
    }

    public boolean isElementPersistent() {
        return TypeModifierHelper.isPersistent(getTypeModifiers());
    }

    public boolean isElementSerial() {
        return TypeModifierHelper.isSerial(getTypeModifiers());
    }

    public boolean isArrayOfDatatypes() {
        return isTrulyArray() && isElementDatatype();
    }

    public boolean isArrayOfObjects() {
        return isTrulyArray() && isElementObject();
    }

    public boolean isListOfDatatypes() {
        return isList() && isElementDatatype();
    }

    public boolean isListOfObjects() {
        return isList() && isElementObject();
    }

    public boolean isBinaryStream() {
        return (getTypeModifiers() & TypeModifiers.BINARY_STREAM) != 0;
    }

    public boolean isCharacterStream() {
        return (getTypeModifiers() & TypeModifiers.CHARACTER_STREAM) != 0;
    }

    public boolean isStream() {
        return isBinaryStream() || isCharacterStream();
    }

    /**
     * A single object reference: not a collection, not a stream.
     */
    public boolean isObject() {
        return !isCollection() && !isStream() && isElementObject();
    }

    /**
     * True only for a single persistent value; a collection of persistent elements gives false.
     */
    public boolean isPersistent() throws CacheException {
        return !isCollection() && isElementPersistent();
    }

    /**
     * Takes the modifier as an argument so callers can test any modifier value; the no-argument
     * versions below pass getTypeModifiers.
     */
    public boolean isRelationship(int typeModifiers) {
        return (typeModifiers & TypeModifiers.RELATIONSHIP) != 0;
    }

    public boolean isParentChildRelationship(int typeModifiers) {
        // The parent-child bit counts only with the relationship bit also set; the parent-child
        // bit alone gives false.
        return isRelationship(typeModifiers) && (typeModifiers & TypeModifiers.PARENT_CHILD) != 0;
    }

    public boolean isOneToManyRelationship(int typeModifiers) {
        return isRelationship(typeModifiers) && (typeModifiers & TypeModifiers.ONE_TO_MANY) != 0;
    }

    public boolean isRelationship() {
        return isRelationship(getTypeModifiers());
    }

    public boolean isParentChildRelationship() {
        return isParentChildRelationship(getTypeModifiers());
    }

    public boolean isOneToManyRelationship() {
        return isOneToManyRelationship(getTypeModifiers());
    }
}
