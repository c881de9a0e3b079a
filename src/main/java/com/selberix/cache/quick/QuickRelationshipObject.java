package com.selberix.cache.quick;

import com.selberix.classes.RelationshipObject;
import com.selberix.objects.CacheException;

import java.util.List;

/**
 * The value of a relationship property of the light layer: the list of related objects, seen
 * in Java as a RelationshipObject.
 */
public class QuickRelationshipObject extends QuickCollectionObject {

    /** cls: the class of the related objects (may be null) */
    public QuickRelationshipObject(TableBasedClass cls, Object list) {
        super(cls, list);
    }

    /**
     * Null and an existing RelationshipObject are returned as they are; a plain list gets a new
     * wrapper on every call.
     */
    public Object newJavaInstance() throws CacheException {
        Object c = getCollection();
        if (c == null || c instanceof RelationshipObject)
            return c;
        return new RelationshipObject((List) c, getDatabase());
    }
}
