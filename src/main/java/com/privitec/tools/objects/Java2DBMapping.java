package com.privitec.tools.objects;

import com.selberix.objects.reflect.CacheIndexInfo;

import java.util.List;
import java.util.Map;

/**
 * How a Java class maps to a server class, asked of one metadata provider (reflection rules,
 * annotations, an existing server class). A provider that has no answer returns null, -1 or false.
 */
public interface Java2DBMapping extends Java2DBPropertyMapping {

    /**
     * The server class name for clazz, or null when this provider has no answer for it.
     */
    String cacheClassNameFor(Class clazz);

    String sqlTableNameFor(Class clazz);

    String packageNameFor(Class clazz);

    String sqlSchemaNameFor(Class clazz);

    String primaryKeyNameFor(Class clazz);

    String getJavaProjectionPackage(Class clazz);

    String getJavaProjectionClassName(Class clazz);

    String getVersionID(Class clazz);

    /**
     * May return null rather than an empty array, so callers check for null before looping, as
     * ProviderTest does.
     */
    CacheIndexInfo[] allIndicesFor(Class clazz);

    /** AccessLevel constants */
    int getAccessLevel(Class clazz);

    /** AccessType constants */
    int getAccessType(Class clazz);

    /** the member holding the server row id */
    String getDatabaseID(Class clazz);

    /**
     * The type of the member named by getDatabaseID; -1 when this provider has no answer.
     */
    int getDatabaseIDType(Class clazz);

    boolean isSerial(Class clazz);

    boolean isClassTransient(Class clazz);

    boolean isPopulatable(Class clazz);

    boolean isXMLSerializable(Class clazz);

    /**
     * Class parameters by name; null when the provider sets none.
     */
    Map getClassParameters(Class clazz);

    String getExtendedClass(Class clazz);

    String[] getImplementedClasses(Class clazz);

    /** list of NamedQuery */
    List getNamedQueries(Class clazz);

    void close();

    /** the mapping asked for names this provider does not decide itself */
    void setHelperMapping(Java2DBMapping helper);
}
