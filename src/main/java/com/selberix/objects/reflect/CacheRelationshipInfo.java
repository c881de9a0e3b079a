package com.selberix.objects.reflect;

/**
 * One side of a relationship between two classes, as the mapping tools collect it.
 */
public class CacheRelationshipInfo {
    /** the class at the other end: its name (String) or its Java class (Class) */
    public Object inverseClass;
    /**
     * Name of the field on the inverseClass side.
     */
    public String inverseField;
    /**
     * True for a parent-child relationship, false for one-to-many.
     */
    public boolean parentChild;
    /** this side holds many (or the children) */
    public boolean pointsToManyOrChildren;
}
