package com.privitec.tools.objects;

import com.selberix.objects.reflect.CacheRelationshipInfo;

import java.util.Map;

/**
 * How one member of a Java class maps to a property of its server class. The member is a
 * PropertyDescriptor, a Field or a Method, as each provider expects; a provider that has no
 * answer returns null, -1 or false.
 */
public interface Java2DBPropertyMapping {

    /**
     * The server property name; which form of member a provider accepts is given in the type
     * comment.
     */
    String cacheFieldNameFor(Object member);

    /** the server type of the property (for a collection: of its elements) */
    String cacheFieldTypeFor(Object member);

    /** collection kind: 0 none, 520 list, 513 array (map), 33032 array of datatypes */
    int getPropertyKind(Object member);

    boolean isFetchTypeEager(Object member);

    /**
     * null when the member is not a relationship or the provider has no answer.
     */
    CacheRelationshipInfo relationshipFor(Object member);

    boolean isMemberTransient(Object member);

    Map getPropertyParameters(Object member);

    boolean isPropertyRequired(Object member);

    /**
     * null when this provider sets no column name.
     */
    String sqlColumnNameFor(Object member);
}
