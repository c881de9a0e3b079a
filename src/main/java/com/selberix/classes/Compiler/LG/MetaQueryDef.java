/*
 * Reads the metadata of one class query: its name, its stored procedure name, its parameter count,
 * its default arguments and column names as %List values, and the parsed formal spec as raw bytes.
 * numParams throws when unset, the list getters give null when unset, and the string and byte
 * getters return what the server holds.
 */
package com.selberix.classes.Compiler.LG;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.SList;

/**
 * Projection of %Compiler.LG.MetaQueryDef, one class query. The format is described on {@link
 * JavaClassDef}.
 */
public class MetaQueryDef extends LGObject {

    /**
     * Each field name must match ii_ plus the property name that its getter passes.
     */
    private static int ii_defaultArgs, ii_storedProcName, ii_queryName, ii_numParams, ii_colNames,
            ii_formalSpecParsed;

    public MetaQueryDef(CacheObject obj) throws CacheException {
        super(obj);
    }

    public SList getdefaultArgs() throws CacheException {
        return slist(ii_defaultArgs, "defaultArgs");
    }

    public String getstoredProcName() throws CacheException {
        return string(ii_storedProcName, "storedProcName");
    }

    public String getqueryName() throws CacheException {
        return string(ii_queryName, "queryName");
    }

    public int getnumParams() throws CacheException {
        return number(ii_numParams, "numParams");
    }

    public SList getcolNames() throws CacheException {
        return slist(ii_colNames, "colNames");
    }

    public byte[] getformalSpecParsed() throws CacheException {
        return binary(ii_formalSpecParsed, "formalSpecParsed");
    }
}
