package com.privitec.tools.objects;

import com.selberix.objects.reflect.CacheRelationshipInfo;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * A chain of metadata providers answering as one mapping, plus the state of a schema build:
 * dependencies met, exclusions, classes already mapped and the defaults of the fallback provider.
 */
public interface MappingToolInterface extends Java2DBMapping {

    /**
     * Replaces the set of dependencies already met.
     */
    void setDependecies(Set dependencies);

    /** the provider added last is asked first */
    void addMetadataProvider(Java2DBMapping provider);

    void setDefaultAccessLevel(int level);

    void setDefaultAccessType(int type);

    void setDefaultJavaProjectionPackage(String packageName);

    void setIgnoreNestedGenerics(boolean ignore);

    void setUseGettersOnly(boolean gettersOnly);

    /** what '$' or '_' in a Java name becomes in a server name */
    void setDefaultReplacement(char replace, String with);

    String cacheFieldNameFor(Object member, Set shortNames);

    Set listUnmappedFields(Class clazz);

    String cacheMappedClassNameFor(String javaClassName);

    void classMapped(String javaClassName, String cacheClassName, boolean compiled);

    Map getTypemap();

    /**
     * The entries are class name prefixes; testForExclusion checks names against them.
     */
    void addExclusions(Collection prefixes);

    /** false when the class is excluded */
    boolean registerDependency(Class clazz);

    /**
     * true means excluded. JavaCacheClassMapper drops such classes from its dependencies.
     */
    boolean testForExclusion(String className);

    /** makes this tool the helper mapping of each of its providers */
    void setSelfHelperMapping();

    String cacheClassName(CacheRelationshipInfo relationship);
}
