package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * What fields, method arguments and return values have in common: name, type, modifiers
 * (CacheModifier) and type modifiers (TypeModifiers).
 */
public interface CacheElementInfo {
    String getName();

    String getJavaName();

    CacheClass getType() throws CacheException;

    String getTypeName();

    /**
     * The class of the elements of a collection.
     */
    String getElementTypeName();

    String getJavaTypeName();

    /**
     * CacheModifier bits, e.g. 2 for an argument passed by reference.
     */
    int getModifiers();

    /**
     * TypeModifiers bits, e.g. 4608 (PERSISTENT) for a persistent object.
     */
    int getTypeModifiers();

    /**
     * True for a datatype (literal) value; see TypeModifierHelper.isPrimitive.
     */
    boolean isLiteral(boolean argOutsideMode);

    /**
     * See TypeModifierHelper: 0 unknown, 4 an oref, any other positive id a datatype.
     */
    int getClientTypeId();

    String getDefaultValueString();

    Object getDefaultValue();

    String getAccessorName() throws CacheException;

    int getJDBCType() throws CacheException;

    String getRealClass() throws CacheException;
}
