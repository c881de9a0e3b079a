/*
 * Turns serialized class metadata into SerialCacheClass objects. Subclasses fetch the raw bytes
 * for a class name through getSerialInfo, and getCacheClass decodes them into
 * FullSerialStorageInfo using the database's connection info.
 */
package com.selberix.cache.serial;

import com.selberix.cache.SysDatabase;
import com.selberix.cache.metadata.MetadataFactory;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.reflect.CacheClass;

import java.sql.SQLException;

public abstract class SerialMetadataFactory implements MetadataFactory
{
    protected SysDatabase mDB;
    private ConnectionInfo mConnectionInfo;

    protected SerialMetadataFactory(SysDatabase db)
    {
        mDB = db;
        mConnectionInfo = mDB.getConnectionInfo();
    }

    /**
     * Null bytes become a not-found CacheException, and SQL failures become CacheServerException.
     * Each call builds a new class object; nothing is cached here.
     */
    public final CacheClass getCacheClass(String className) throws CacheException
    {
        try
        {
            byte[] classInfo = getSerialInfo(className);
            if (classInfo == null)
                throw new CacheException("Class metadata not found: " + className);
            FullSerialStorageInfo fssi = new FullSerialStorageInfo(classInfo, mConnectionInfo);
            return new SerialCacheClass(className, mDB, fssi);
        }
        catch (SQLException ex)
        {
            throw new CacheServerException(ex, "Failed to get data for serial class " + className);
        }
    }

   public abstract byte[] getSerialInfo(String className) throws SQLException;
}
