/*
 * Query metadata whose prepareQuery builds a CacheQuery that binds this query to the database of
 * the class it belongs to, reached through the inherited mClass.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.SysDatabase;
import com.selberix.classes.Compiler.LG.MetaQueryDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;

public class JDBCCacheQuery extends CacheQueryMetadataImpl
{
    public JDBCCacheQuery( CacheClass cacheClass, MetaQueryDef metaQueryDef )
        throws CacheException
    {
	super( cacheClass, metaQueryDef );
    }

    public 
    com.selberix.objects.CacheQuery prepareQuery()
	throws CacheException
    {
	return new com.selberix.objects.CacheQuery(getDatabase(), this);
    }

    protected SysDatabase getDatabase() {
        return mClass.getDatabase();
    }
}
