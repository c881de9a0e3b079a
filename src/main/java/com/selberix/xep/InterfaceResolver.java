package com.selberix.xep;

/**
 * Tells a persister which concrete class to use for a field whose declared type is an interface.
 */
public interface InterfaceResolver {

    /**
     * @param pojoClass the class being persisted
     * @param fieldName the field whose value needs a class
     * @param owningClassOrNull the class that owns the field, or null
     * @return the class to use, or null when this resolver has none
     */
    Class<?> getImplementationClass(Class pojoClass, String fieldName, Class<?> owningClassOrNull);
}
