/*
 * Wraps a compiler query definition and serves its name, stored procedure name, default argument
 * names, parameter count, column names and parameter descriptions. Most of these are read from the
 * definition lazily on first use and kept afterwards. Statements are built from the stored
 * procedure name plus a parameter count, and the one for the full count is cached. Parameter
 * descriptions are parsed once under a lock and published through a volatile field, so later
 * readers skip the lock. Subclasses must supply getDatabase.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Compiler.LG.MetaQueryDef;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.SList;
import com.selberix.objects.reflect.CacheArgumentInfo;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheQueryDefinition;
import com.selberix.objects.reflect.CacheQueryMetadata;

import java.sql.SQLException;

/**
 * define Cache Query definition
 *
 */
abstract class CacheQueryMetadataImpl implements Comparable,CacheQueryDefinition {
    
    protected CacheClassMetadataImpl mClass;

    private MetaQueryDef mClientQueryDef;

    /**
     * Statement for the maximum parameter count, built on the first getStatement() call and reused
     * afterwards.
     */
    private String mStatement = null;

    private  Object mDefArgs[];

    private String mName;

    private int mNumParam;

    private SList mColNames;

    /**
     * Volatile so that the array assigned at the end of initParameterArray is seen by
     * getParameters, which reads it without locking.
     */
    private volatile CacheArgumentInfo mParameters[];

    private String mProcName;

    public CacheQueryMetadataImpl(CacheClass clazz,
        				  MetaQueryDef clientQD) throws CacheException {

        mClass = (CacheClassMetadataImpl) clazz;
        mClientQueryDef = clientQD;

        SList l;

        l = mClientQueryDef.getdefaultArgs();
        if (l != null)
            mDefArgs =l.toArray();
        mProcName = mClientQueryDef.getstoredProcName();
        mName = mClientQueryDef.getqueryName();
        // -1 marks the count as not yet read; getNumberOfParameters fetches it from the definition
        // on its first call.
        mNumParam = -1;

    }

    public final String getName() {
        return mName;
    }

    /**
     * Returns class name owning this query
     */
    public final CacheClass getDeclaringClass() {
        return mClass;
    }

    /**
     * Get number of parameters expected when resultset from this query is created.
     */
    public final int getNumberOfParameters() throws CacheException {
        if(mNumParam < 0)
            mNumParam = mClientQueryDef.getnumParams();

        return mNumParam;
    }

    /**
    * Get statement string used for this query.  Please note that statement uses
    * stored procedure under the hood , so class should be compiled in order
    * to use this query
    */
    public String getStatement(int numarg) throws CacheException {

        // Only an upper bound is checked: with 3 parameters, numarg 4 throws while 2 builds a
        // two-argument statement. These statements are rebuilt on each call, not cached.
        if (numarg > getNumberOfParameters())
            throw new CacheException("Invalid number of parameters (" + numarg
                        + ") for query " + getName() + ": maximum allowed are "
                        + getNumberOfParameters());
        return makeStatement(numarg);
    }

    /**
     * assume maximum number of parameters
     */
    public String getStatement() throws CacheException {

        if (mStatement == null)
            mStatement = makeStatement(getNumberOfParameters());
        return mStatement;
    }

    protected abstract SysDatabase getDatabase() ;

    private String makeStatement(int numParams) {
        return Dataholder.makeQueryStatement(mProcName,numParams);
    }

    /**
     * Accepts either a bare query name or another query metadata object and orders by name; a
     * CacheException surfaces as ClassCastException.
     */
    public int compareTo(Object o) {
        try {
            if (o instanceof String)
                return getName().compareTo((String)o);
            else {
                CacheQueryMetadata other = (CacheQueryMetadata) o;
                return getName().compareTo(other.getName());
            }
        } catch(CacheException e) {
            throw new ClassCastException("Query definition is invalid.");
        }
    }

    ///
    /// optional argument names
    ///
    public String[] getDefaultArgs() {
        // Gives an empty array rather than null when the definition had no default arguments, and
        // otherwise a copy, so callers cannot change the stored values.
        if (mDefArgs == null)
            return new String[0];
        String[] args = new String[mDefArgs.length];
        System.arraycopy(mDefArgs,0,args,0,mDefArgs.length);
        return args;
    }

    /*
    *	Has name of stored procedure generated for this query
    */
    public String getProcName() {
        return mProcName;
    }

    public String [] getResultSetColumnNames() throws CacheException {
        String colNamesArray[];
        // Names are fetched once; if the definition has none, each call asks again and then
        // throws.
        if (mColNames == null)
            mColNames = mClientQueryDef.getcolNames();
        if (mColNames == null) {
            throw new CacheException("No column names information is available for query " +
                                     mClass.getName() + ":" + mName);
        }
        colNamesArray = new String[mColNames.size()];
        return (String []) mColNames.toArray(colNamesArray);
    }

    public CacheArgumentInfo[] getParameters() throws CacheException {
          // Fast path without the lock once parsing is done; the copy below keeps callers from
          // replacing entries in the shared array.
          if (mParameters == null) {
              try {
                  initParameterArray();
              } catch (SQLException e) {
                  // SQL errors from parsing the formal spec are wrapped with the class and query
                  // name for context.
                  throw new CacheException(e,"Failed to get parameters information for query " +
                             mClass.getName() + ":" + mName);
              }
          }
          CacheArgumentInfo result[] = new CacheArgumentInfo[mParameters.length];
          System.arraycopy(mParameters,0,result,0,mParameters.length);
          return result;
      }
      private synchronized void initParameterArray() throws CacheException , SQLException{
          // Checked again under the lock so that concurrent first callers parse the spec only
          // once.
          if (mParameters != null)
              return;
          
          Object l,l1;
          String name,type;

          // Parses the stored formal spec into a list with one sublist per parameter.
          l = SysListProxy.createSysList(mClientQueryDef.getformalSpecParsed(),false,
                                         new ConnectionInfo());

          CacheArgumentInfo params[] = new CacheArgumentInfo[getNumberOfParameters()];
          for (int i=0; i< params.length; i++) {
              // Each sublist is read in order: name, type, one skipped item, then the default
              // value.
              l1 = SysListProxy.getSysList(l);

              name = SysListProxy.getString(l1);
              type = SysListProxy.getString(l1);

              SysListProxy.skip(l1,1);
              String value = SysListProxy.getString(l1);
              // Base modifier is 16; a parameter with a default becomes 16 | 4 = 20.
              int modifier = 16;
              // a default value makes the parameter optional
              if (value != null) {
                modifier |= 4;
              }
              // The type name is resolved to class metadata through the owning class's database.
              CacheClass cClass = mClass.getDatabase().getCacheClass(type);
              params[i] = new QueryParameter( name,cClass,type,value,0,modifier);
          }
          // Assigned only after every entry is filled, so readers never see a partly built array.
          mParameters = params;
     }
}
