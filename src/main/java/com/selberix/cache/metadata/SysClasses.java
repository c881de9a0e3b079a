package com.selberix.cache.metadata;

/**
 * The Java classes that have a replacement com.selberix.classes.Sys&lt;short name&gt;.
 */
public interface SysClasses {

    /** sorted, for binary search */
    String[] SYS_CLASSES = {
        "com.selberix.classes.AbstractArray",
        "com.selberix.classes.AbstractList",
        "com.selberix.classes.ArrayOfDataTypes",
        "com.selberix.classes.ArrayOfObjects",
        "com.selberix.classes.ArrayOfObjectsWithClassName",
        "com.selberix.classes.ListOfDataTypes",
        "com.selberix.classes.ListOfObjects",
        "com.selberix.classes.ListOfObjectsWithClassName",
        "com.selberix.classes.ResultSet"
    };

    /** where the short name starts in the entries of SYS_CLASSES */
    int SYS_CLASSES_NAME_POS = "com.selberix.classes.".length();
}
