package com.selberix.objects.reflect;

import com.selberix.objects.CacheException;

/**
 * Base of fields and arguments: answers ElementInfoHelperMethods from the modifiers
 * (CacheModifier) and the type modifiers (TypeModifiers).
 */
public abstract class AbstractElementInfoImpl extends AbstractTypeInfoImpl
        implements CacheElementInfo, ElementInfoHelperMethods {

    /**
     * These read getModifiers, not the type modifiers.
     */
    public boolean isStatic() {
        return CacheModifier.isStatic(getModifiers());
    }

    public boolean isByReference() {
        return CacheModifier.byReference(getModifiers());
    }

    public boolean hasDefaultValue() {
        return CacheModifier.hasDefault(getModifiers());
    }

    public boolean returnsValue() {
        return CacheModifier.returnsValue(getModifiers());
    }

    public boolean isLiteral() {
        return CacheModifier.isLiteral(getModifiers());
    }

    public boolean isServerOnly() {
        return CacheModifier.isServerOnly(getModifiers());
    }

    public boolean isReadOnly() {
        return CacheModifier.isReadOnly(getModifiers());
    }

    /**
     * A single value belongs to the projection of an object; collections and streams are loaded
     * apart from it.
     */
    public boolean isRequiredInProjection() {
        // Datatypes and single object references count; collections and streams do not.
        return !isCollection() && !isStream();
    }

    /**
     * The POJO class name of the type; for a collection the type is the element class.
     */
    public String getElementTypeJavaPojoName() throws CacheException {
        // Null when the type can not be resolved.
        CacheClass type = getType();
        return type == null ? null : type.getJavaPojoName();
    }

    /**
     * The SQL column of the inverse property of a relationship field; null for other elements.
     */
    public String getInverseColumnName() throws CacheException {
        // Only a CacheField carries an inverse name; an argument returns null even when its type
        // is a relationship.
        if (!(this instanceof CacheField) || !isRelationship())
            return null;
        String inverse = ((CacheField) this).getInverseFieldName();
        CacheClass type = getType();
        // Without an inverse name or a resolved type, the inverse name is returned as it is,
        // possibly null.
        if (inverse == null || type == null)
            return inverse;
        CacheField f = type.getField(inverse);
        SQLColumn column = f == null ? null : f.getSQLColumn();
        // Falls back to the property name when the inverse field or its column is missing.
        return column == null ? inverse : column.getName();
    }
}
