package com.privitec.tools.objects;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;

/**
 * A property of a class to persist: a getter (and setter) pair, or a bare field when the class is
 * mapped by field access.
 */
public class PersistentPropertyDescriptor extends PropertyDescriptor {

    private Field mField;

    public PersistentPropertyDescriptor(Class cls, Field field) throws IntrospectionException {
        // Built with no getter or setter. The field stands in for them, and getPropertyType reads
        // the type from it.
        super(field.getName(), null, null);
        mField = field;
    }

    public PersistentPropertyDescriptor(String name, java.lang.reflect.Method getter,
                                        java.lang.reflect.Method setter) throws IntrospectionException {
        super(name, getter, setter);
    }

    /** the field, or null for a getter and setter pair */
    public Field getField() {
        return mField;
    }

    public synchronized Class getPropertyType() {
        // A field-based descriptor has no accessor for the base class to take the type from, so
        // the field answers.
        return mField != null ? mField.getType() : super.getPropertyType();
    }

    /** the field, else the getter, else the setter behind a descriptor */
    public static Member getMember(PropertyDescriptor pd) {
        if (pd instanceof PersistentPropertyDescriptor && ((PersistentPropertyDescriptor) pd).mField != null)
            return ((PersistentPropertyDescriptor) pd).mField;
        // null when the descriptor has no field and neither accessor.
        return pd.getReadMethod() != null ? pd.getReadMethod() : pd.getWriteMethod();
    }

    public static Class getDeclaringClass(PropertyDescriptor pd) {
        Member m = getMember(pd);
        return m == null ? null : m.getDeclaringClass();
    }

    public boolean equals(Object o) {
        if (!(o instanceof PersistentPropertyDescriptor))
            return false;
        Member m = getMember(this);
        // Two descriptors made separately are equal when they rest on the same field or accessor.
        // hashCode follows the same member, so such descriptors can be used as set or map keys.
        return m != null ? m.equals(getMember((PropertyDescriptor) o)) : super.equals(o);
    }

    public int hashCode() {
        Member m = getMember(this);
        return m != null ? m.hashCode() : super.hashCode();
    }
}
