/*
 * Declares the database operations the quick persistence layer calls. They cover loading objects
 * and child-table rows, creating and storing objects singly or in bulk, wrapping and reading LOB
 * streams, and removal, key-based lookup and connection handling. The interface joins Mappings and
 * GeneralDBAdapter into one type, so an implementation must supply their methods as well. Rows are
 * addressed by a table name plus an extent or class name and an id or CandidateKey, and most calls
 * also take a cache or client type id.
 */
package com.selberix.cache.quick;

import com.selberix.cache.jdbcutil.GeneralDBAdapter;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.CandidateKey;

import java.io.InputStream;
import java.io.Reader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

interface DBAdapter extends Mappings, GeneralDBAdapter
{
	//methods to load a quick object from the database
	Object load(String tableName, String extent, Object id, int cacheTypeId, TableBasedClass mycc) throws CacheException;
    Object bulkLoad(String tableName, String extent, Object ids, int cacheTypeId) throws CacheServerException;
    /**
     * Child-table reads take a begin offset and a count; they return an ArrayList for list fields
     * and a HashMap for array fields.
     */
    ArrayList getListAsChildTable(String tableName, String fieldName, 
  		  Object id, int clientTypeId, int result, int begin, int count) throws CacheException;
    HashMap getArrayAsChildTable(String tableName, String fieldName, Object id, int clientTypeId, int result, int begin, 
    		int count) throws CacheException;

	//methods to store a quick object into the database
	Object bulkCreate(String tableName, String extent, int result, Object args, int count) throws CacheServerException;
	void bulkStore(String tableName, String extent, Object args, int count) throws CacheServerException;
	/**
	 * Single create and store receive the TableBasedClass, while the bulk variants take an args
	 * object and a row count instead.
	 */
	Object create(final String tableName, final String extent, final int cacheTypeId, final Object args, final int index, TableBasedClass cc) throws CacheServerException, CacheException;
	Object childTableRowInsert(final String parent, final String child, final int cacheTypeId, final Object args, final Object parentPath, int index) throws CacheException;
	void store(final String tableName, final String extentBaseName, final Object extentList, Object argId, final int cacheTypeId, TableBasedClass mycc) throws CacheException;  

	//methods to do LOB wrapping
	Object wrapBinaryStream(InputStream inputStream, QuickCacheObject ext) throws CacheException;
	Object wrapCharacterStream(Reader reader, QuickCacheObject ext) throws CacheException;
	/**
	 * Reading streams back reports failures as SQLException rather than CacheException.
	 */
	InputStream getBinaryStream(Object args) throws SQLException;
	Reader getReader(Object args) throws SQLException;
	
	//others
    void remove(String tableName, String fullName, Object id, int index) throws CacheException;
    ResultSet executeQuery(PreparedStatement pss) throws SQLException;
    Connection getConnection();
    void close(boolean forUse) throws CacheServerException;
    void childTableRowRemove(final String tableName, final String fieldName, final Object id, final int index) throws CacheException;
    /**
     * Key-based methods identify rows by a CandidateKey instead of an id; deleteByKey reports its
     * outcome through its boolean result.
     */
    Object loadByKey(String tableName, String className, CandidateKey key, int cacheType, TableBasedClass mykey) throws CacheException;
    boolean deleteByKey(String tableName, String className, CandidateKey key, int cacheType, TableBasedClass mykey) throws CacheException;
    Object existsForKey(String tableName, String className, CandidateKey key) throws CacheException;
    void clearStreamHandler(QuickCacheObject ext) throws CacheException;
	
}
