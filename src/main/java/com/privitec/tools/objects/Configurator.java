package com.privitec.tools.objects;

import java.util.Collection;

/**
 * The settings of a schema build: the classes to persist, what to leave out, and the defaults of
 * the mapping.
 */
public interface Configurator {

    boolean enableOptimisticConcurrency();

    boolean generateForGettersOnly();

    /** AccessLevel constants */
    int getDefaultAccessLevel();

    /** AccessType constants */
    int getDefaultAccessType();

    String getDefaultJavaProjectionPackage();

    /** class name prefixes not to map */
    Collection getExclusions();

    /**
     * Declared to throw ClassNotFoundException when a class to persist cannot be loaded, so every
     * caller must handle it.
     */
    Collection getJavaClassesToPersist() throws ClassNotFoundException;

    String getJavaSourceDir();

    ClassLoader getLoader();

    /** what '$' in a Java name becomes */
    String getDollarReplacement();

    /** what '_' in a Java name becomes */
    String getUnderscoreReplacement();

    boolean rebuildIndices();
}
