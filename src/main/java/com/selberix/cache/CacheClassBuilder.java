package com.selberix.cache;

/**
 * Builds server class definitions. Classes and methods are opaque handles made by
 * createEmptyClass and createMethod; saveClass returns the definition as a java.io.Reader
 * (class-export XML) that DatabaseUtilities.importClass loads.
 */
public interface CacheClassBuilder {

    /**
     * Returns the class handle that every other call here takes as cls.
     */
    Object createEmptyClass(String cacheName);

    void useProcedureBlock(Object cls, boolean procedureBlock);

    void createParameter(Object cls, String name, String value);

    void createParameter(Object cls, String name, int value);

    void createParameter(Object cls, String name, boolean value);

    void defineSystem(Object cls, int level);

    /** Adds a comma list of super classes. */
    void addSuper(Object cls, String supers);

    /**
     * Returns the method handle taken as method by the define calls below.
     */
    Object createMethod(Object cls, String name);

    void defineReturnType(Object method, String type);

    void defineIsStatic(Object method, boolean isStatic);

    void defineArguments(Object method, String[] types, String[] names);

    /**
     * @param inputOnly false for an argument passed by reference; null for all input-only
     * @param defaults default value of each argument; null for none
     */
    void defineArguments(Object method, String[] types, String[] names, boolean[] inputOnly, String[] defaults);

    void defineBody(Object method, String body);

    /**
     * Declared as Object; the result is the Reader described above, for
     * DatabaseUtilities.importClass.
     */
    Object saveClass(Object cls);
}
