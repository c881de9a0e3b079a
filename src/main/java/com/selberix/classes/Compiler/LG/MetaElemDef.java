/*
 * Reads the type description of one element: its name, its client type ids and classifiers, the
 * element type of a collection and its inverse, and two %List values read through slist. The
 * Integer getters, clientTypeId and colnElemType, give null when unset, while the int getters
 * throw, so callers should use the int getters only where the server sets the value.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.SList;

/**
 * Projection of %Compiler.LG.MetaElemDef, the language-neutral description of a property,
 * argument or return value. The format is described on {@link JavaClassDef}.
 */
public class MetaElemDef extends LGObject {

    private static int ii_name, ii_clientTypeId, ii_clientObjTypeId, ii_clientObjTypeClassifier,
            ii_colnElemTypeId, ii_colnElemObjTypeClassifier, ii_colnElemType, ii_colnElemInverse,
            ii_displayList, ii_valueList;

    public MetaElemDef(CacheObject obj) throws CacheException {
        super(obj);
    }

    public String getname() throws CacheException {
        return string(ii_name, "name");
    }

    public Integer getclientTypeId() throws CacheException {
        return integer(ii_clientTypeId, "clientTypeId");
    }

    /**
     * Unlike clientTypeId, this value is read as an int, so an unset value throws instead of
     * giving null.
     */
    public int getclientObjTypeId() throws CacheException {
        return number(ii_clientObjTypeId, "clientObjTypeId");
    }

    public int getclientObjTypeClassifier() throws CacheException {
        return number(ii_clientObjTypeClassifier, "clientObjTypeClassifier");
    }

    public int getcolnElemTypeId() throws CacheException {
        return number(ii_colnElemTypeId, "colnElemTypeId");
    }

    public int getcolnElemObjTypeClassifier() throws CacheException {
        return number(ii_colnElemObjTypeClassifier, "colnElemObjTypeClassifier");
    }

    public Integer getcolnElemType() throws CacheException {
        return integer(ii_colnElemType, "colnElemType");
    }

    public String getcolnElemInverse() throws CacheException {
        return string(ii_colnElemInverse, "colnElemInverse");
    }

    /**
     * Returns null when the value is unset. Otherwise the value is cast to SList, so a stored
     * value of any other type fails here.
     */
    public SList getdisplayList() throws CacheException {
        return slist(ii_displayList, "displayList");
    }

    public SList getvalueList() throws CacheException {
        return slist(ii_valueList, "valueList");
    }
}
