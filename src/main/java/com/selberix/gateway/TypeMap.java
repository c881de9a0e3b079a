package com.selberix.gateway;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The Java types the gateway passes by value (primitives, their wrappers, String and the
 * java.sql date types), their server types, and the naming rules for generated proxy classes.
 */
class TypeMap {

    /**
     * Java type name, Java class, server type. getJavaClass takes the first row of a server type,
     * so a primitive comes before its wrapper and String before char.
     */
    private static final Object[][] TYPES = {
        { "int", int.class, "%Library.Integer" },
        { "java.lang.Integer", Integer.class, "%Library.Integer" },
        { "long", long.class, "%Library.BigInt" },
        { "java.lang.Long", Long.class, "%Library.BigInt" },
        { "short", short.class, "%Library.SmallInt" },
        { "java.lang.Short", Short.class, "%Library.SmallInt" },
        { "byte", byte.class, "%Library.TinyInt" },
        { "double", double.class, "%Library.Double" },
        { "java.lang.Double", Double.class, "%Library.Double" },
        { "float", float.class, "%Library.Float" },
        { "java.lang.Float", Float.class, "%Library.Float" },
        { "boolean", boolean.class, "%Library.Boolean" },
        { "java.lang.Boolean", Boolean.class, "%Library.Boolean" },
        { "java.lang.String", String.class, "%Library.String" },
        { "char", char.class, "%Library.String" },
        { "java.sql.Date", java.sql.Date.class, "%Library.Date" },
        { "java.sql.Time", java.sql.Time.class, "%Library.Time" },
        { "java.sql.Timestamp", java.sql.Timestamp.class, "%Library.TimeStamp" } };

    /** Packages whose classes get no proxy class. */
    private static final String[] EXCLUSIONS = { "java.", "javax.", "jdk.", "sun.", "com.sun." };

    /** Returns a new map from each Java data type name to its server type. */
    static HashMap getCacheTypes() {
        // Java type names are unique in TYPES, so no put overwrites another; several keys share
        // one server type.
        HashMap map = new HashMap();
        for (int i = 0; i < TYPES.length; i++)
            map.put(TYPES[i][0], TYPES[i][2]);
        return map;
    }

    /** The proxy class name of a Java class: '$' becomes "d" and '_' becomes "u". */
    static String getCacheClassName(String javaClassName) {
        return getCachePropertyName(javaClassName);
    }

    /** The server name of a Java field, method or type name: '$' becomes "d" and '_' becomes "u". */
    static String getCachePropertyName(String javaName) {
        // Neither replacement produces the other's character, so their order does not matter;
        // "Outer$Inner_x" becomes "OuterdInnerux".
        return javaName.replace("$", "d").replace("_", "u");
    }

    /** Returns a new list of the package prefixes excluded from proxy generation. */
    static ArrayList getInitialExclusions() {
        // A copy is returned so callers can add prefixes without touching EXCLUSIONS;
        // Arrays.asList alone would give a fixed-size list.
        return new ArrayList(Arrays.asList(EXCLUSIONS));
    }

    /** The class of a Java data type name or server type name, or null for any other name. */
    static Class getJavaClass(String typeName) {
        // The first matching row wins: "%Library.Integer" gives int.class, not Integer.class, and
        // "%Library.String" gives String.class, not char.class. A null name matches nothing and
        // gives null.
        for (int i = 0; i < TYPES.length; i++)
            if (TYPES[i][0].equals(typeName) || TYPES[i][2].equals(typeName))
                return (Class) TYPES[i][1];
        return null;
    }

    /** Whether values of this Java type are passed by value rather than as objects. */
    static boolean isJavaDataType(String javaTypeName) {
        // Only the Java name column is checked, so a server type name such as "%Library.Integer"
        // gives false.
        for (int i = 0; i < TYPES.length; i++)
            if (TYPES[i][0].equals(javaTypeName))
                return true;
        return false;
    }
}
