package com.selberix.cache.oldmetadata;

import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheQuery;
import com.selberix.objects.InvalidClassException;
import com.selberix.objects.reflect.CacheArgumentInfo;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheQueryDefinition;

import java.sql.SQLException;

/**
 * A means to describe a Query in Cache database.

 */

public class JDBCCacheQueryInfo implements CacheQueryDefinition
{  
   private String mName;
   private String mProcName = null;
   private String mStatement=null;  
   /**
    * Stays -1 until query info is read, so getStatement(int) rejects any positive count before
    * then.
    */
   private int mNumParam = -1;
   CacheClass mClass=null;
   private SysDatabase mDB;
   
   /**
    * Constructs Cache Query Definition. A Query definition
    * consists of Query Name (which must match Query Name
    * declared in a Cache class) and Cache class. Constructor
    * throws CacheException if a query name is not declared in the Class.
    * @param aDB Cache database
    * @param jdbcConn adapter used to fetch the query info
    * @param aClass  Class defining the Query
    * @param aQueryName name of the query 
    * @throws CacheException if Query not declared in the Class
    * @see SysDatabase
    */
   protected JDBCCacheQueryInfo(SysDatabase aDB, JDBCAdapter jdbcConn, CacheClass aClass, String aQueryName) throws CacheException
   {
      mDB = aDB;
      mClass = aClass;
      mName = aQueryName;
      getQueryInfo(jdbcConn);
   }
   
   /**
    * Used when the procedure name and parameter count are already known, so no server round trip
    * is made.
    */
   protected JDBCCacheQueryInfo(SysDatabase aDB, CacheClass aClass, String aQueryName, String procName, int numParam)
   {
      mDB = aDB;
      mClass = aClass;
      mName = aQueryName;
      mNumParam = numParam;
      mProcName = procName;     
   }
   
   public String getName()
   {
      return mName;
   }
   
   public String[] getDefaultArgs()
   {
      throw new UnsupportedOperationException(
         "Method getDefaultArgs() is not implemented in class com.selberix.cache.oldmetadata.JDBCCacheQueryInfo");
   }
   
   public int getNumberOfParameters()
   {
      return mNumParam;
   }
   
   public String getProcName() 
   {
    return mProcName;
   }
   
   public String[] getResultSetColumnNames()
   {
      throw new UnsupportedOperationException(
         "Method getResultSetColumnNames() is not implemented in class com.selberix.cache.oldmetadata.JDBCCacheQueryInfo");
   }
   
   public CacheArgumentInfo[] getParameters() throws CacheException
   {
      throw new UnsupportedOperationException(
         "Method getParameters() is not implemented in class com.selberix.cache.oldmetadata.JDBCCacheQueryInfo");
   }
   
   public String getStatement() throws CacheException
   {
   	// The statement is built once from the full parameter count and cached, so later calls return
   	// the same string.
   	if (mStatement == null) mStatement = makeStatement(mNumParam);
	    return mStatement;
   }
   
   public String getStatement(int numParams) throws CacheException
   {
      // Fewer parameters than declared are allowed, so trailing query arguments can be omitted;
      // asking for more than the server reported is rejected.
      if (numParams > mNumParam) {
         throw new CacheException("Invalid number of parameters (" + numParams 
            + ") for query " + getName() + ": maximum allowed are " + mNumParam);
      }
      return makeStatement(numParams);
   }
   
  public CacheClass getDeclaringClass()
   {
     return mClass;
   }
   
   public CacheQuery prepareQuery() throws CacheException
   {
     return new CacheQuery(mDB, this);
   }
   
   void getQueryInfo(JDBCAdapter jdbcConn) throws CacheException
      {
	 
         // A null result means the server has no such query in this class, reported as
         // InvalidClassException rather than a null dereference later.
         byte[] data = jdbcConn.getQueryProcInfo(mClass.getName(), getName());
              
         if (data == null) throw new InvalidClassException(
				      getName(), 
				      "Query " + getName() + " in class " + mClass.getName() + " not found in Cache");
         try {
	   Object list = SysListProxy.createSysList(data, new ConnectionInfo());
	   // Only replies at reflection version 4 and above start with a status item; it must be read
	   // first so the cursor reaches the procedure name, and a failure status is raised here.
	   if (mDB.getReflectionVersion() > 3) {
	     Object sysstatus = SysListProxy.getWrappedItem(list);
	     Dataholder status  = new Dataholder(Dataholder.ITEM, sysstatus);
	     mDB.parseStatus(status);
	   }
	   // The read order is fixed by the reply layout: procedure name, then parameter count.
	   mProcName = SysListProxy.getString(list);
	   mNumParam = SysListProxy.getInteger(list);
	 }
	 catch (SQLException e) {
	   throw new InvalidClassException(
				      getName(), 
				      "Query " + getName() + " in class " + mClass.getName() + " has wrong info in Cache");
	 }
	}


  private String makeStatement(int numParams)
   {
     return Dataholder.makeQueryStatement(mProcName, numParams);
   }

  }
