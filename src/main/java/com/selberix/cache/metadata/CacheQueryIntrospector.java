/*
 * Query metadata whose only addition is database access through the owning class; it reuses the
 * base constructor and lazy accessors, and its prepareQuery returns null.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.SysDatabase;
import com.selberix.classes.Compiler.LG.MetaQueryDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheQuery;
import com.selberix.objects.reflect.CacheClass;

public class CacheQueryIntrospector extends CacheQueryMetadataImpl  {



    public CacheQueryIntrospector(CacheClass clazz, MetaQueryDef def) throws CacheException {

        super(clazz,def);
    }


    public CacheQuery prepareQuery() throws CacheException {
        return null;
    }
    protected SysDatabase  getDatabase() { return mClass.getDatabase();}
}
