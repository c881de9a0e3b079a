package com.privitec;

import java.util.Map;

/**
 * Maps backed by the stored objects of a class: the keys are the objects' keys, the values the
 * objects. Maps with undeclared keys are not supported.
 */
public interface MapFactory {

    Map getMap(Class clazz) throws Exception;

    /**
     * Takes a server class name rather than a Java class.
     */
    Map getMap(String persistentClassName) throws Exception;

    /**
     * Picks the class by its SQL table name.
     */
    Map getMapForTable(String sqlTableName) throws Exception;

    Map getMap(Class clazz, boolean allowUndeclaredKeys) throws Exception;

    Map getMap(String persistentClassName, boolean allowUndeclaredKeys) throws Exception;

    Map getMapForTable(String sqlTableName, boolean allowUndeclaredKeys) throws Exception;

    MapFactory setAllowUndecalredKeys(boolean allow);

    boolean isAllowUndecalredKeys();
}
