/*
 * Reads one foreign key record of a class, one element of the list returned by
 * JavaClassDef.getforeignKeys, through the slot-based accessors of LGObject. Each getter passes
 * its static slot and the property name.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;

import java.util.List;

/**
 * Projection of %Compiler.LG.JavaForeignKeyDef, one foreign key of a class. The format is
 * described on {@link JavaClassDef}.
 */
public class JavaForeignKeyDef extends LGObject {

    /**
     * These slots are static and shared by every instance, so all foreign key records are read
     * with one layout.
     */
    private static int ii_Internal, ii_Name, ii_OnDelete, ii_OnUpdate, ii_ReferencedClass,
            ii_ReferencedKey, ii_SequenceNumber, ii_SqlName, ii_Description, ii_PropertiesList;

    public JavaForeignKeyDef(CacheObject obj) throws CacheException {
        super(obj);
    }

    public boolean getInternal() throws CacheException {
        return flag(ii_Internal, "Internal");
    }

    public String getName() throws CacheException {
        return string(ii_Name, "Name");
    }

    public String getOnDelete() throws CacheException {
        return string(ii_OnDelete, "OnDelete");
    }

    public String getOnUpdate() throws CacheException {
        return string(ii_OnUpdate, "OnUpdate");
    }

    /**
     * The referenced class comes back as a plain name string, not as a JavaClassDefPointer or a
     * dictionary id. Resolving it to a definition is left to the caller.
     */
    public String getReferencedClass() throws CacheException {
        return string(ii_ReferencedClass, "ReferencedClass");
    }

    public String getReferencedKey() throws CacheException {
        return string(ii_ReferencedKey, "ReferencedKey");
    }

    public int getSequenceNumber() throws CacheException {
        return number(ii_SequenceNumber, "SequenceNumber");
    }

    public String getSqlName() throws CacheException {
        return string(ii_SqlName, "SqlName");
    }

    public String getDescription() throws CacheException {
        return string(ii_Description, "Description");
    }

    /**
     * The elements are property names, each a separate string, unlike JavaIndexDef.getProperties,
     * which packs the names into one comma-separated string.
     */
    public List getPropertiesList() throws CacheException {
        return (List) collection(ii_PropertiesList, "PropertiesList");
    }
}
