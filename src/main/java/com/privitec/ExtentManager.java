package com.privitec;

import java.util.Collection;
import java.util.Map;

/**
 * Operations on all the stored objects of a class. The class is given as a Java class, a Java
 * class name or a server class.
 */
public interface ExtentManager {

    /** creates count random objects of a populatable class; returns how many were made */
    int populate(Object clazz, int count) throws Exception;

    /** populates the classes in dependency order, min to max objects each; class to count */
    Map populate(Collection classes, int min, int max) throws Exception;

    /** with doIt false only the planned counts are returned */
    Map populate(Collection classes, int min, int max, boolean doIt) throws Exception;

    /**
     * Counts the objects of a class given in any of the three forms above.
     */
    long getNumberOfInstances(Object clazz) throws Exception;

    void deleteClassDefinition(Object clazz) throws Exception;

    /** deletes every object of the class; false when the class is not persistent */
    boolean killExtent(Object clazz) throws Exception;

    /**
     * Takes only a Java class, unlike the other methods here.
     */
    void rebuildIndices(Class clazz) throws Exception;
}
