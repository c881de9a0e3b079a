package com.privitec.runtime;

import com.selberix.cache.CacheObject;
import com.selberix.cache.LazyList;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.cache.quick.LightDatabase;
import com.selberix.cache.quick.QuickDatabase;
import com.selberix.cache.quick.QuickPersistentObject;
import com.selberix.cache.quick.TableBasedClass;
import com.selberix.classes.CacheRootObject;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Logger;
import com.selberix.objects.ObjectServerInfo;
import com.selberix.objects.POJOIterator;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.privitec.Adaptor;
import com.privitec.ObjectManager;
import com.privitec.ObjectManagerFactory;
import com.privitec.Settings;
import com.privitec.Utilities;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * The main implementation of a Jalapeno Object Manager which supports
 * Cache POJOs.
 * 
 */
public class CacheObjectManager extends ProxyManager
    implements ObjectManager
{
   /* 
    * SavePolicy flags are "or-bits" used to pass save policy to
    * save/insert/update calls. Combine as int.
    * 
    * Distangle with functions limitedRefresh(), oneLevelRefresh(),
    * noRefresh(), saveReqPropsOnly().
    */

   /**
    * Refreshes only the object id and version property of saved objects. 
    */
   private static final int    SAVE_FLAG_LIMITED_REFRESH   = 0x0100;
   /** 
    * Does not refresh saved objects. 
    */
   private static final int    SAVE_FLAG_NO_REFRESH        = 0x0200;
   /**
    * Refreshes saved objects with one level of recursion. 
    */
   private static final int    SAVE_FLAG_1_REFRESH         = 0x0400;
   /**
    * Saves only required properties.
    */
   private static final int    SAVE_FLAG_SAVE_REQ_PROPS_ONLY   = 0x0001;

   private boolean             mAllowProxy   = true;
   private Settings mSettings;
   /** 
    * Non-null when I own the connection and must close it when closing
    * the object manager. 
    */
   private Connection          mConnectionToClose;
   private CachePOJOUtilities  mUtilities;
   private PopulateUtils       mPopulateUtils;

   /** Set when a transaction was started implicitly. */
   private boolean             mInImplicitTransaction        = false;

   /**
    * False when system property "com.privitec.transaction.optimization"
    * is DISABLE or ASSERT.
    */
   private boolean             mOptimizeTransactions         = true;

   /**
    * If true then the server is asked each time to confirm whether we
    * are in transaction or not.
    */
   private boolean             mQueryServerTMode             = false;

   /** 
    * Save policy bits set through setFetchPolicy(); negative when not
    * set.
    */
   private int                 mSavePolicy                   = -1;

   // ============================================================
   //   Constructors
   // ============================================================

   /**
    * Creates instance of Jalapeno Object Manager and connects to Cache
    * using <i>light</i> transaction mode.
    * 
    * @param url -
    *           JDBC connection URL string
    * @param user -
    *           user name under which to access Cache
    * @param password -
    *           password <i>(optional)</i>
    * @param set -
    *           a set of application level settings <i>(optional)</i>
    */

   public CacheObjectManager(String url, String user, String password, 
                             com.privitec.Settings set)
         throws CacheException
   {
      mDB = CacheDatabase.getLightDatabase(url, user, password);
      setUp(set);
   }

   /**
    * Creates instance of Jalapeno Object Manager and connects to Cache.
    * 
    * @param url -
    *           JDBC connection URL string
    * @param user -
    *           user name
    * @param password -
    *           password
    * @param mode -
    *           desired transaction mode; one of: "light" or "full"
    */
   public CacheObjectManager(String url, String user, String password, 
                             String mode) throws CacheException
   {
      // A null mode means light; "full" and "light" are matched ignoring case.
      if ("full".equalsIgnoreCase(mode))
         mDB = CacheDatabase.getDatabase(url, user, password);
      else if (mode == null
               || "light".equalsIgnoreCase(mode))
         mDB = CacheDatabase.getLightDatabase(url, user, password);
      else
         throw new IllegalArgumentException("Unknown connection mode: " + mode);
      setUp(null);
   }

   /**
    * Creates instance of Jalapeno Object Manager and connects to Cache
    * using <i>light</i> transaction mode.
    * 
    * @param connection -
    *           already existed connection to Cache.
    * @param settings -
    *           Application level settings (optional). In many cases,
    *           null is just ok.
    */
   public CacheObjectManager(Connection connection, Settings settings)
         throws CacheException
   {
      this(connection, null, false, settings);
   }

   /**
    * Creates instance of Jalapeno Object Manager and connects to Cache.
    * 
    * @param connection -
    *           already existed connection to Cache
    * @param mode -
    *           desired transaction mode; one of: "light" or "full"
    * @param closeOnClose -
    *           when true, closing the Object Manager will automatically
    *           close the passed Connection
    * @param settings -
    *           Application level settings (optional). In most cases,
    *           null will do.
    */
   public CacheObjectManager(Connection connection, String mode,
                             boolean closeOnClose, Settings settings)
         throws CacheException
   {
      if ("full".equalsIgnoreCase(mode))
         mDB = CacheDatabase.getDatabase(connection);
      else if (mode == null
               || "light".equalsIgnoreCase(mode))
      {
         mDB = CacheDatabase.getLightDatabase(connection);
      }
      else
         throw new IllegalArgumentException("Unknown connection mode: " + mode);
      // Only when closeOnClose is set does close() also close the caller's Connection.
      if (closeOnClose)
         closeConnectionOnClose(connection);
      setUp(settings);
   }

   /**
    * Creates instance of ObjectManager with predefined Database layer.
    */
   public CacheObjectManager(Database database)
   {
      mDB = database;
      setUp(null);
   }

   // ============================================================
   //   Save Policy QUERY Accessors
   // ============================================================

   private static boolean limitedRefresh(int savePolicy)
   {
      // Flags are tested by mask, so combined values such as LIMITED_REFRESH | SAVE_REQ_PROPS_ONLY
      // answer true for each bit set.
      return ((savePolicy & SAVE_FLAG_LIMITED_REFRESH) == SAVE_FLAG_LIMITED_REFRESH);
   }

   private static boolean oneLevelRefresh(int savePolicy)
   {
      return ((savePolicy & SAVE_FLAG_1_REFRESH) == SAVE_FLAG_1_REFRESH);
   }

   private static boolean noRefresh(int savePolicy)
   {
      return ((savePolicy & SAVE_FLAG_NO_REFRESH) == SAVE_FLAG_NO_REFRESH);
   }

   private static boolean saveReqPropsOnly(int savePolicy)
   {
      return ((savePolicy & SAVE_FLAG_SAVE_REQ_PROPS_ONLY) == SAVE_FLAG_SAVE_REQ_PROPS_ONLY);
   }

   // ============================================================
   //   Other Methods
   // ============================================================

   /**
    * Get information about Cache on the server
    */
   public ObjectServerInfo getServerInfo()
   {
      if (mDB == null)
         throw new IllegalStateException("Object Manager is Closed.");

      return mDB.getServerInfo();
   }

   // ==========================================================
   // profilers
   // ==========================================================

   /**
    * turns on profiling on the client side. To have connection level
    * statistics (like number of roundtrips, sent and received messages,
    * etc) turn on the server side profiler as well
    */
   public void setProfileOn(int profileID) throws CacheException
   {
      mDB.setProfileOn(profileID);
   }

   /**
    * turns client side profiling off. Profiling can be turned off for
    * previously collected data
    */
   public void setProfileOff(int profileID) throws CacheException
   {
      mDB.setProfileOff(profileID);
   }

   /**
    * resets profiling data
    */
   public void resetProfile(int profileID) throws CacheException
   {
      mDB.resetProfile(profileID);
   }

   /**
    * returns number of roundtrips (function calls) from the client to
    * Cache and back
    */
   public int getNumberOfServerCalls(int profileID) throws CacheException
   {
      return mDB.getNumberOfServerCalls(profileID);
   }

   /**
    * returns a map with names of function that were sent to Cache after
    * profiler was turned off and the number of times that function was
    * called
    */
   public Map getSentMeesages(int profileID)
   {
      return mDB.getSentMessages(profileID);
   }

   /**
    * returns Cache server time
    */
   public long getServerTime(int profileID) throws CacheException
   {
      return mDB.getServerTime(profileID);
   }

   // ============================================================
   //    Public Methods
   // ============================================================

   /**
    * Sets up local properties; Called by constructors to finish
    * initialization.
    */
   final private void setUp(Settings settings)
   {
      // Transaction settings are read from the system property before the settings object is
      // built.
      determineTransactionOptimization();
      if (settings == null)
         mSettings = new InstanceSettings(this);
      else
         mSettings = new InstanceSettings(this, settings);
   }

   private void determineTransactionOptimization()
   {
      String propName = "com.privitec.transaction.optimization";

      // Accepted values are ENABLE, DISABLE and ASSERT, in any case; with the property unset the
      // defaults (optimize, don't query the server) stay, and any other value throws.
      String jalapenoTransactions = System.getProperty(propName);
      if (jalapenoTransactions == null)
         return;
      else if ("ENABLE".equalsIgnoreCase(jalapenoTransactions))
      {
         mQueryServerTMode = false;
         mOptimizeTransactions = true;
      }
      else if ("DISABLE".equalsIgnoreCase(jalapenoTransactions))
      {
         mQueryServerTMode = false;
         mOptimizeTransactions = false;
      }
      else if ("ASSERT".equalsIgnoreCase(jalapenoTransactions))
      {
         mQueryServerTMode = true;
         mOptimizeTransactions = false;
      }
      else
         throw new IllegalArgumentException("Invalid value for System Property "
                                            + propName + ": "
                                            + jalapenoTransactions);
   }

   /** Returns descriptive string of transaction optimization settings. */
   public String getTransactionOptimization()
   {
      String temp = mOptimizeTransactions ? "OPTIMIZE"
            : "DISABLE OPTIMIZATION";
      temp += mQueryServerTMode ? " | QUERY SERVER" : " | DO NOT QUERY SERVER";
      return temp;
   }

   /**
    * Checks for existence of a Deep Cache connection.
    */
   public static boolean accepts(Connection connection)
   {
      try
      {
         return (JDBCAdapter.getCacheConnection(connection) != null);
      }
      catch (CacheServerException e)
      {
         return false;
      }
   }

   /**
    * Method startTransaction<BR>
    * Start a transaction. It must be ended by commit() or rollback()
    * call.
    *  
    */
   public synchronized void startTransaction() throws CacheException
   {
      // An explicit start takes over any implicit transaction. On a light connection an open
      // transaction, such as one left by commit-and-restart, is accepted as is; a full connection
      // throws instead.
      mInImplicitTransaction = false;
      if (this.isDbInTransaction())
         if (mDB.isLightConnection())
            return;
         else
            throw new CacheException("Already in transaction.");

      mDB.transactionStart();

      // On a light connection the full connection, if open, is put into a transaction as well.
      // Otherwise, in ASSERT mode, a server call is made after the start.
      if (mDB.isLightConnection())
         if (mFullDB != null && mFullDB.isOpen())
            mFullDB.transactionStart();
         else if (mQueryServerTMode)
            ((LightDatabase) mDB).runDummySP();
   }

   /**
    * Commits a transaction.
    */
   public synchronized void commit() throws Exception
   {
      commit(true);
   }

   /**
    * Commits a transaction.
    * 
    * @param flushFirst
    *           when true, performs a flush() before committing
    */
   public synchronized void commit(boolean flushFirst) throws Exception
   {
      if (isDbInTransaction())
      {
         // Only explicit transactions are flushed here; implicit ones are committed by save,
         // insert, update and flush after they have written their data.
         if (!mInImplicitTransaction && flushFirst)
            this.flushWithoutRefresh();
         // With optimization on a light connection, the commit restarts a transaction at once. The
         // new one is flagged implicit, so isInTransaction() reports false while the database
         // level stays above zero.
         if (mDB.isLightConnection() && mOptimizeTransactions)
         {
            ((LightDatabase) mDB).transactionCommitAndRestart();
            mInImplicitTransaction = true;
         }
         else
         {
            mInImplicitTransaction = false;
            mDB.transactionCommit();
         }
      }
      else
      {
         // The flag is cleared before throwing, so a failed commit never leaves a stale implicit
         // state.
         mInImplicitTransaction = false;
         throw new CacheException("Not in transaction.");
      }
   }

   /**
    * Rolls back a transaction.
    */
   public synchronized void rollback() throws Exception
   {
      mInImplicitTransaction = false;
      if (isDbInTransaction())
      {
         mDB.transactionRollback();
         // After a rollback the attached objects are reloaded, so they no longer hold values the
         // server discarded.
         this.refreshAll(this.mAllowProxy);
      }
      else
         throw new CacheException("Not in transaction.");
   }

   /**
    * Method isInTransaction<BR>
    * @return true if in transaction <BR>
    */
   public boolean isInTransaction() throws CacheException
   {
      if (mInImplicitTransaction)
         return false; // implicit transactions are not reported
      else
         return isDbInTransaction();
   }

   /**
    * Method isDbInTransaction<BR>
    * @return true if in transaction <BR>
    */
   private boolean isDbInTransaction() throws CacheException
   {
      // In ASSERT mode mQueryServerTMode asks the server for the level; otherwise the client's own
      // count is used.
      return mDB.transactionLevel(mQueryServerTMode) > 0;
   }

   /**
    * Starts implicit transaction unless a transaction is already
    * active.
    */
   protected void startImplicitTransaction() throws CacheException
   {
      // Nothing happens when an explicit or implicit transaction is already open, so nested calls
      // commit or roll back only the transaction they started.
      if (!mInImplicitTransaction && !isDbInTransaction())
      {
         startTransaction();
         mInImplicitTransaction = true;
      }
   }

   /**
    * If method had to start implicit transaction, it must be rolled
    * back / committed.
    */
   protected boolean isInImplicitTransaction()
   {
      return mInImplicitTransaction;
   }

   // ============================================================
   //   Adaptor Methods
   // ============================================================

   public void setAdaptor(Adaptor adp)
   {
      manager().getObjectFactory().setAdaptor(adp);
   }

   public boolean removeAdaptor(Adaptor adp)
   {
      return manager().getObjectFactory().removeAdaptor(adp);
   }

   public void removeAllAdaptors()
   {
      manager().getObjectFactory().removeAllAdaptors();
   }

   // ============================================================
   //   Finder Methods
   // ============================================================

   public Object openById(Class clazz, Object id) throws Exception
   {
      if (mDB == null)
         throw new IllegalStateException("Object Manager is Closed.");

      CacheRootObject proxy = (CacheRootObject) findImplementation(clazz)
            .openObject(PojoOperations.toId(id));

      // Handle classes and interfaces get the live proxy; POJO classes get a detached copy.
      if (ObjectHandle.class.isAssignableFrom(clazz)
          || clazz.isInterface())
         return proxy;
      else
         return proxy.detach(mAllowProxy);
   }

   public Object openByPrimaryKey(Class clazz, Object pkValue)
         throws Exception
   {
      if (mDB == null)
         throw new IllegalStateException("Object Manager is Closed.");

      /*
       * Get actual class implementation
       */
      CacheClass cdef = findImplementation(clazz);

      CandidateKey key;
      // pkValue must not be null. It may be a CandidateKey, an array whose elements fill key
      // fields 0, 1, 2… by their toString(), or any other object parsed from its toString().
      if (pkValue instanceof CandidateKey)
         key = (CandidateKey) pkValue;
      else if (pkValue.getClass().isArray())
      {
         key = cdef.createBestCandidateKey();
         int n = Array.getLength(pkValue);
         for (int i = 0; i < n; ++i)
            key.set(i, Array.get(pkValue, i).toString());
      }
      else
      {
         key = parseKeyString(cdef, pkValue.toString());
      }

      CacheRootObject object = (CacheRootObject) cdef.openByKey(key);
      // In debug mode the key is rebuilt from the opened object and compared, so a lookup that
      // returns the wrong row fails at once.
      if (Logger.debugOn())
      {
         CandidateKey k1 = new CandidateKey(key.getMetadata());
         k1.setFromObject(object);
         if (!key.equals(k1))
            throw new SystemError(
                  "Open by Primary Key returned wrong object: " + key + ": "
                  + k1);
      }

      if (ObjectHandle.class.isAssignableFrom(clazz)
          || clazz.isInterface())
         return object;
      else
         return object.detach(mAllowProxy);
   }

   public Iterator openByQuery(Class clazz, String query, Object[] reqProps)
         throws Exception
   {
      if (mDB == null)
         throw new IllegalStateException("Object Manager is Closed.");

      CacheClass cdef = findImplementation(clazz);

      Iterator i = mDB.openByQuery(cdef.getName(), query, reqProps);

      if (ObjectHandle.class.isAssignableFrom(clazz)
          || clazz.isInterface())
         return i;
      else
         return new POJOIterator(i, mAllowProxy);
   }

   public Iterator openByQuery(String sql, Object[] reqProps)
         throws Exception
   {
      if (mDB == null)
         throw new IllegalStateException("Object Manager is Closed.");

      return new POJOIterator(mDB.openByQuery(sql, reqProps), mAllowProxy);
   }
   
   public Iterator openByQuery(String sql, Object[] reqProps, boolean getOIDs) throws Exception
   {
	      if (mDB == null)
		         throw new IllegalStateException("Object Manager is Closed.");
	      
	      Iterator i = mDB.openByQuery(sql, reqProps);
	      // With getOIDs set, the raw iterator is returned without wrapping its items as POJOs.
	      if (!getOIDs)
	    	  i = (new POJOIterator(i, mAllowProxy));
	      
	      return i;
   }

   // ============================================================
   //   Database Methods
   // ============================================================

   protected void closeConnectionOnClose(Connection cnx)
   {
      mConnectionToClose = cnx;
   }

   public void close() throws Exception
   {
      if (mDB == null)
         throw new IllegalStateException("Object Manager is already closed.");

      // The full database is closed separately only when it is a distinct object. Objects are
      // closed before the database, and an owned Connection last.
      if (mFullDB != null && mFullDB != mDB)
      {
         mFullDB.close();
         mFullDB = null;
      }

      mDB.closeAllObjects();
      mDB.close();
      mDB = null;

      if (mConnectionToClose != null)
         mConnectionToClose.close();
   }

   public boolean isOpen() throws Exception
   {
      if (mDB == null)
         return false;
      else
         return mDB.isOpen();
   }

   // ============================================================
   //   Utilities Methods
   // ============================================================

   public Utilities utilities()
   {
      // The utilities object is created on first use and then reused.
      if (mUtilities == null)
         mUtilities = new CachePOJOUtilities(this);
      return mUtilities;
   }

   public void removeFromDatabase(Class clazz, java.io.Serializable id)
         throws Exception
   {
      if (mDB == null)
         throw new IllegalStateException("Object Manager is Closed.");

      findImplementation(clazz).deleteObject(PojoOperations.toId(id));
   }

   // ============================================================
   //   Persistence Methods
   // ============================================================

   public Object getPrimaryKey(Object anObject) throws Exception
   {
      if (mDB == null)
         throw new IllegalStateException("Object Manager is Closed.");

      if (anObject instanceof Persistent)
         return ((Persistent) anObject).getBestCandidateKey();
      else if (anObject instanceof ObjectHandle)
         return null; // does not support pks
      else
      {
         Persistent cop = findProxy(anObject, true);
         if (cop != null)
            return cop.getBestCandidateKey();
         else
            return manager().findPojoPrimaryKey(anObject, null);
      }
   }

   // ------------------------------------------------------------

   /**
    * Saves the <code>anObject</code> to the datastore.
    * 
    * @param anObject
    *           - any Cache POJO or Persistent-capable class
    * @param cascade -
    *           when true, all dependants are inserted, updated, or
    *           attached, depending on their persistence state.
    */
   public java.io.Serializable save(Object anObject, boolean cascade)
         throws Exception
   {
      return save(anObject, cascade, 0, null);
   }

   private synchronized java.io.Serializable save(Object anObject, boolean cascade,
                                                  int savePolicy, Map drawer)
         throws Exception
   {
      if (mDB == null)
         throw new IllegalStateException("Object Manager is Closed.");

      java.io.Serializable id = null;
      /*
       * if the object already exists in the database, the save is the
       * same as update.
       */
      if (anObject instanceof Persistent)
      {
         Persistent persistent = (Persistent) anObject;
         persistent.save();
         return persistent.getId();
      }

      CacheClass cdef = null;
      Class clazz = anObject.getClass();

      try
      {
         cdef = findImplementation(clazz);
      }
      catch (ClassNotFoundException e)
      {
         // A class with no mapping is accepted only as a Collection or Iterator, whose items are
         // saved one by one; the return value is then null.
         if (Collection.class.isAssignableFrom(clazz)
             || Iterator.class.isAssignableFrom(clazz))
         {
            saveCollection(anObject, cascade, false, false, 0, null);
            return null;
         }
         else
            throw e;
      }

      JalapenoHelperInterface helper = manager().getObjectFactory()
            .getHelper(cdef, getClassLoader());

      /* Start QUICK SAVE Block of code */
      /*
       * Quick save through the light layer for objects that are
       * eligible for it.
       */
      if (mDB.isLightConnection())
      {
         // An unswizzled shadow with an ID placeholder has nothing new to write, so its current ID
         // is returned. Without a placeholder it takes the regular path.
         if (ObjectFactory.isUnswizzledShadow(anObject))
         {
            if (helper.hasIdPlaceholder())
               return helper.getPojoId(anObject);
         }
         else if (helper.eligibleForQuickSave(anObject, this, cascade,
                                              saveReqPropsOnly(savePolicy)))
         {
            // The proxy cache is read under the database lock. A cached open proxy is reused by
            // pointing it at this POJO, and a closed one is dropped so doQuickSave creates a new one.
            synchronized(mDB) {
	            CacheObject proxy = null;
	            java.io.Serializable old_id = null;
	            if (helper.hasIdPlaceholder())
	            {
	               old_id = helper.getPojoId(anObject);
	            }
	            else
	            {
	               old_id = this.getId(anObject);
	            }
	            
	            if (old_id != null)
	            {
	               proxy = ((LightDatabase)mDB).getProxyFromCache(cdef, old_id.toString());
	               if (proxy != null && !proxy.isClosed())
	                  proxy.setPojo(anObject);
	               else
	                  proxy = null;
	            }
	            return doQuickSave(anObject, cdef, proxy, savePolicy);
            }
         }
      }
      /*
       * End QUICK SAVE block of code. If we get down here it means
       * that an object was not eligible for QuickSave and regular
       * path has to be used for the save operation
       */
      startImplicitTransaction();

      try
      {
        if (ObjectFactory.isUnswizzledShadow(anObject))
        {
           id = attachInternal(anObject, cascade, null, true, 
              saveReqPropsOnly(savePolicy)).getId();
        }
        else if (cascade && savePolicy == 0 && (mDB.isLightConnection()))
        {
        	synchronized(mDB) {
        		id = resolveObjectGraph(anObject);
        	}
        }
        else
        {
           id = doClassicSave(anObject, cascade, savePolicy, drawer);
        }

        if (mInImplicitTransaction)
            commit();
        return id;
      }
      catch (Exception e)
      {
         if (mInImplicitTransaction)
            try
            {
               rollback();
            }
            catch (Exception nested)
            {
               // If the rollback fails as well, the original error is only printed and the
               // rollback error is thrown.
               System.err.println("Transaction rollback failed.");
               System.err.println("Rollback cause:");
               e.printStackTrace(System.err);
               throw nested;
            }

         throw e;
      }
   }

   private java.io.Serializable doClassicSave(Object anObject, boolean cascade, 
                                              int savePolicy, Map drawer)
         throws Exception
   {
      java.io.Serializable id;
      // launch at server
      Persistent persistent = attachInternal(anObject, cascade, null,
                                             true, saveReqPropsOnly(savePolicy));
      persistent.getId();
      persistent.save(cascade);
      // will not be null
      id = persistent.getId();

      // With NO_REFRESH the pair is left in the drawer, when one is given, for a later batch
      // refresh.
      if (noRefresh(savePolicy))
      {
         if (drawer != null)
            drawer.put(anObject, persistent);
      }
      else if (limitedRefresh(savePolicy))
         doLimitedRefresh(persistent, anObject);
      else if (this.refetchAfterSave())
      {
         // A proxy POJO already reads from the server, so only plain POJOs receive copied values.
         if (!ObjectFactory.isProxy(anObject))
            persistent.copyTo(anObject, newMap(), this.allowProxy());
      }
      else
         // setup object to read data from cache
         this.manager().purge(anObject, persistent);
      return id;
   }

   /**
    * Saves all objects in the Collection.
    */
   private void saveCollection(Object items, boolean cascade,
                               boolean forceCreate, boolean forceUpdate,
                               int savePolicy, Map drawer)
         throws Exception
   {
      /*
       * Save Objects one-by-one unless using Light Layer
       */
      synchronized(mDB) {
	      saveCollectionNoLock(items, cascade, forceCreate, forceUpdate,
	              savePolicy, drawer, null);
      }
      if (mInImplicitTransaction)
         commit();
   }

   private void saveCollectionNoLock(Object items, boolean cascade,
                               boolean forceCreate, boolean forceUpdate,
                               int savePolicy, Map drawer, Set ownerLockSet)
         throws Exception
   {
      // must unlock owned; leave caller locked
      int categoriesChanged = 0;
      // With no lock set passed in, this call owns the locks and releases them at the end.
      // resolveObjectGraph passes one shared set across all its groups and releases them only
      // after the last group is saved.
      boolean unlockInCallee = (ownerLockSet == null);
      if (unlockInCallee)
         ownerLockSet = new HashSet();

      Iterator anIterator = null;
      // An Iterator has no known size, so 200 is only the starting capacity of the batch lists and
      // the drawer.
      int colSize = 200;
      if (items instanceof Collection)
      {
         Collection c = (Collection)items;
         colSize = c.size();
         anIterator = c.iterator();
      }
      else
         anIterator = (Iterator)items;

      // A full connection has no batch calls: every item is saved on its own through the public
      // methods. The save policy and drawer are not used, and nothing has been locked yet, so
      // returning here needs no unlock.
      if (!mDB.isLightConnection())
      {
         while (anIterator.hasNext())
         {
            if (forceCreate)
               this.insert(anIterator.next(), cascade);
            else if (forceUpdate)
               this.update(anIterator.next(), cascade);
            else
               this.save(anIterator.next(), cascade);
         }
         return;
      }

      CacheClass cas_class = null;
      JalapenoHelperInterface helper = null;

      Map idToQuickSave = null;
      Collection createVec = null;
      Collection updateVec = null;
      // createVec is null under forceUpdate and updateVec is null under forceCreate; later code
      // must check before adding.
      if (!forceUpdate)
         createVec = new ArrayList(colSize);
      if (!forceCreate)
         updateVec = new ArrayList(colSize);
      // result should be collected in case limitedRefresh or refetchAfterSave
      if (!limitedRefresh(savePolicy) && !this.refetchAfterSave())
         drawer = null; // do not fill drawer, but just flush
      else if (drawer == null)
         // collecting and limited refresh but drawer null, auto-fill
         drawer = new HashMap(colSize);

      while (anIterator.hasNext())
      {
         Object anObject = anIterator.next();

         /* unswizzled shadows are skipped unless creating */
         if (!forceCreate
             && ObjectFactory.isUnswizzledShadow(anObject))
            continue;

         CacheClass anotherClass = findImplementation(anObject
               .getClass());
         // Batch calls take one class name, so items are grouped into runs of the same class. When
         // the class changes, the pending batch of the previous class is flushed first. For
         // example, A, A, B, A gives 2 switches and 3 flushes, counting the final one.
         if (cas_class == null)
         {
            cas_class = anotherClass;
            helper = manager().getObjectFactory().getHelper(
                                                            cas_class,
                                                            getClassLoader());
         }
         else if (!cas_class.equals(anotherClass))
         {
            ++categoriesChanged;
            flushCollection(cas_class.getName(), createVec, updateVec,
                            idToQuickSave, saveReqPropsOnly(savePolicy));
            cas_class = anotherClass;
            helper = manager().getObjectFactory().getHelper(
                                                            cas_class,
                                                            getClassLoader());
         }

         boolean saveAsNew = forceCreate;
         java.io.Serializable obj_id = null;
         Object best_key = null; // key may have been calculated

         if (!saveAsNew)
         {
            // With an ID placeholder, a null ID alone decides that the object is new. Otherwise
            // the ID is taken from memory, or looked up on the server by best candidate key; a
            // null result from the server leaves obj_id null.
            if (helper.hasIdPlaceholder())
            {
               obj_id = helper.getPojoId(anObject);
               if (obj_id == null)
                  saveAsNew = true; // backup: if no ID
            }
            else if (cas_class.getBestCandidateKey() != null)
            {
               obj_id = this.manager().findIdInMemory(anObject);
               if (obj_id == null)
               {
                  best_key = helper.getPrimaryKey(anObject);
                  if (best_key == null)
                     best_key = this.getPrimaryKey(anObject);
                  obj_id = (java.io.Serializable)((LightDatabase)mDB)
                              .existsByKey(null, (CandidateKey)best_key, false);
               }
            }
         }

         // child objects are never quick-saved
         boolean isChild = cas_class.isChild();
         // Quick-saved objects are queued and skipped below. Anything not queued (co left null)
         // falls through to the one-by-one or attach paths.
         if (!isChild
             && helper.eligibleForQuickSave(anObject, this, cascade,
                                            saveReqPropsOnly(savePolicy)))
         {
            CacheObject co = null;
            if (saveAsNew)
            {
               co = QuickPersistentObject.createPojoBackedObject((TableBasedClass)cas_class,
                                                                 anObject,
                                                                 null);
               createVec.add(co);
               if (drawer != null)
                  drawer.put(anObject, co);
            }
            else if (obj_id != null) // found in memory
            {
               co = ((LightDatabase)mDB).getProxyFromCache(cas_class,
                                                           obj_id.toString());
               if (co != null)
               {
                  synchronized(co)
                  {
                     // A closed proxy is not reused; a new POJO-backed object is created for the
                     // update instead.
                     if (co == null || co.isClosed())
                        co = null; // sync of closed causes errors in lightLayer
                     else
                     {
                        co.setPojo(anObject);
                        // before putting in map, increase lock count
                        if (ownerLockSet.add(co))
                           co.increaseCount();
                     }
                  }
               }
               if (co == null)
                  co = QuickPersistentObject.createPojoBackedObject((TableBasedClass)cas_class,
                                                                    anObject);
               updateVec.add(co);
               if (drawer != null)
                  drawer.put(anObject, co);
            }
            else if (supportsPKSave() && classHasPK(cas_class))
            {
               co = QuickPersistentObject.createPojoBackedObject((TableBasedClass)cas_class,
                                                                 anObject);
               if (idToQuickSave == null)
                  idToQuickSave = new HashMap();
               if (best_key == null)
                  throw new SystemError("Key can not be null");
               idToQuickSave.put(best_key, co);
               if (drawer != null)
                  drawer.put(anObject, co);
            }
            else
               co = null; // flag it is not turned to CacheObject

            if (co != null)
               continue; // queued for batch save
         }

         // NOT QUICK SAVE: either dependant or not quickSaveable

         /* dependant objects are saved one at a time */
         if (isChild)
         {
            // Children are saved with NO_REFRESH into the shared drawer so they are refreshed with
            // the batch at the end. When the caller asked for limited refresh or required
            // properties only, the caller's policy is used and no drawer.
            if (!limitedRefresh(savePolicy) && !saveReqPropsOnly(savePolicy))
               // child refresh uses own save policy 
               this.save(anObject, cascade, SAVE_FLAG_NO_REFRESH, drawer);
            else
               this.save(anObject, cascade, savePolicy, null);
            continue;
         }

         // cascading saves are done one by one
         if (cascade)
         {
            // The nested save/insert/update calls read mSavePolicy rather than taking a parameter,
            // so it is switched to 16 for them (refetchAfterSave() stays true). The finally block
            // restores the caller's value even when the nested save throws.
            int originalSavePolicy = mSavePolicy;
            int quickSaveReqPropsOnly = 16;
            mSavePolicy = quickSaveReqPropsOnly;
            try
            {
               if (forceCreate)
                  this.insert(anObject, cascade);
               else if (forceUpdate)
                  this.update(anObject, cascade);
               else
                  this.save(anObject, cascade);
            }
            finally
            {
               mSavePolicy = originalSavePolicy;
            }
            continue;
         }

         /*
          * attach and queue for batch save
          */
         Persistent persistent = attachInternal(anObject, cascade, null,
                                                !forceUpdate, saveReqPropsOnly(savePolicy));
         // A null ID after attaching means the object was never stored, so it goes to the create
         // batch; updateVec may still be null when forceCreate is set.
         if (persistent.getId() == null)
            createVec.add(persistent);
         else
         {
            if (updateVec == null)
               updateVec = new ArrayList(colSize);
            updateVec.add(persistent);
         }
         if (drawer != null)
            drawer.put(anObject, persistent);
      }

      // common code for flushing collections
      if (cas_class != null)
         flushCollection(cas_class.getName(), createVec, updateVec,
                         idToQuickSave, saveReqPropsOnly(savePolicy));

      // The refresh runs after the final flush, so every object in the drawer has its server ID by
      // now.
      if (!noRefresh(savePolicy))
         refreshSavedCollection(drawer, savePolicy);

      // custom lock management
      if (unlockInCallee)
         unlockObjects(ownerLockSet);

      if (Logger.debugOn())
         Logger.out.println("ObjectManager.saveCollection() alternated class: "+categoriesChanged+" times");
   }

   private static void unlockObjects(Collection objsToUnlock)
         throws CacheException
   {
      Iterator sit = objsToUnlock.iterator();
      while (sit.hasNext())
         ((CacheObject)sit.next()).decreaseCount();
   }

   private static boolean classHasPK(CacheClass cdef)
         throws CacheException
   {
      CandidateKeyInfo best_key_info = cdef.getBestCandidateKey();
      // A best key that is the ID key, or not a primary key, does not count.
      if (best_key_info == null)
         return false;
      else if (best_key_info.isIdKey())
         return false; // ID key is not PK
      else if (!best_key_info.isPrimaryKey())
         return false; // not a primary key
      else
         return true;
   }

   /**
    * The lists are reused for the next class run, so they are cleared after saving; otherwise the
    * same objects would be written again. The order is creates, then updates, then saves by
    * primary key.
    */
   private void flushCollection(String className, Collection createVec,
                                Collection updateVec, Map idToQuickSave,
                                boolean reqPropsOnly)
         throws Exception
   {
      // perform group operation and reset vectors. save objects
      if (createVec != null && !createVec.isEmpty())
         ((LightDatabase)mDB).createObjects(className, createVec, reqPropsOnly);
      if (updateVec != null && !updateVec.isEmpty())
         mDB.saveObjects(className, updateVec);

      /* save by primary key */
      if (idToQuickSave != null && !idToQuickSave.isEmpty())
         ((QuickDatabase)mDB).saveObjectsByPK(className, idToQuickSave, reqPropsOnly);

      if (createVec != null)
         createVec.clear();
      if (updateVec != null)
         updateVec.clear();
      if (idToQuickSave != null)
         idToQuickSave.clear();
   }

   private void refreshSavedCollection(Map drawer, int savePolicy) 
         throws Exception
   {
      if (drawer == null)
         return;

      ObjectCopierToPojo copier = createCopier();
      Iterator it = drawer.entrySet().iterator();
      // The depth passed to the copier is -2 when one-level refresh is requested, and -1
      // otherwise.
      int depth = -1;
      if (oneLevelRefresh(savePolicy))
         depth = -2;

      // first copy back version info
      while (it.hasNext())
      {
         Map.Entry e = (Map.Entry)it.next();
         Object anObject = e.getKey();

         // Removing through the iterator keeps the loop valid; a proxy gets no copied values.
         if (ObjectFactory.isProxy(anObject))
         {
            // proxies are not copied back
            it.remove();
            continue;
         }

         Object info = e.getValue();

         if (limitedRefresh(savePolicy))
         {
            doLimitedRefresh(info, anObject);
            continue;
         }

         if (info instanceof CacheObject)
         {
            synchronized(mDB) {
	            // return instance if it is still in heap
	            CacheObject cop = (CacheObject)info;
	            // A newer in-memory instance with the same reference is preferred over the one
	            // stored in the drawer.
	            Object obj = ((LightDatabase)mDB).isInCache(cop.getZRef());
	            if (obj != null && obj instanceof CacheObject)
	               cop = (CacheObject)obj;
	            info = cop.newJavaInstance(true);
            }
         }

         manager().register((Persistent)info, anObject);

         // update map
         e.setValue(info);
      }

      // Limited refresh copies only ID and version, which the first pass already did.
      if (limitedRefresh(savePolicy))
      {
         drawer.clear();
         return; // limited refresh objsts only get ObjectId, VersionInfo
      }

      // then copy back the object values
      it = drawer.entrySet().iterator();
      while (it.hasNext())
      {
         Map.Entry e = (Map.Entry)it.next();
         Object anObject = e.getKey();

         // merge into current instances
         copier.copyTo((CacheRootObject)e.getValue(), anObject, depth);
         copier.reset();
      }
      drawer.clear();
   }

   /**
    * Copies the object id and version property of a saved object back
    * into the POJO and registers it.
    */
   private void doLimitedRefresh(Object info, Object anObject)
         throws Exception
   {
      CacheObject obj = null;
      // info is a CacheObject from the quick path or a CacheRootObject from the classic path; both
      // end up as the CacheObject to register.
      if (info instanceof CacheObject)
         obj = (CacheObject)info;
      else
         obj = ((CacheRootObject)info).getProxy();
      manager().register(obj, anObject);
      JalapenoHelperInterface helper = getHelper(anObject);
      java.io.Serializable id = obj.getId();
      // The ID is stored in the POJO as a String, whatever type the server returned.
      if (id != null)
         id = id.toString();
      helper.setPojoId(anObject, id);
      String verField = obj.getCacheClass().getVersionPropertyName();
      if (verField != null)
         helper.setVersionProperty(anObject, obj.getCacheClass()
               .getField(verField).get(obj));
   }

   private ObjectCopierToPojo createCopier()
   {
      ClassLoader cloader = ((SysDatabase)mDB).getClassLoader();
      return new ObjectCopierToPojo(manager(), allowProxy(), cloader, newMap());
   }

   // ------------------------------------------------------------

   /**
    * Inserts a new object into the datastore. If the object already
    * exists, it throws an IllegalArgumentException.
    */
   public java.io.Serializable insert(Object anObject, boolean cascade)
         throws Exception
   {
      if (anObject instanceof Persistent)
         throw new IllegalArgumentException("Object " + anObject
                                            + " already exists in the database.");

      java.io.Serializable id = null;
      CacheClass cas_class = null;
      Class clazz = anObject.getClass();

      try
      {
         cas_class = findImplementation(clazz);
      }
      catch (ClassNotFoundException e)
      {
         if (Collection.class.isAssignableFrom(clazz)
             || Iterator.class.isAssignableFrom(clazz))
         {
            // insert all collection
            saveCollection(anObject, cascade, true, false, 0, null);
            return null;
         }
         else
            throw e;
      }

      /*
       * If using light layer, then invoke this helper technology
       * specific and speed up execution
       */
      if (mDB.isLightConnection())
      {
         JalapenoHelperInterface helper = manager().getObjectFactory()
               .getHelper(cas_class, getClassLoader());
         if (helper.eligibleForQuickSave(anObject, this, cascade,
                                         false))
         {
            // clear the ID placeholder; restored if the save fails
            java.io.Serializable obj_id = helper.getPojoId(anObject);
            // The ID placeholder is cleared so the quick save creates a new row, and it is
            // restored if the save throws. When it cannot be cleared, a separate object with a
            // null cached ID is used instead.
            QuickPersistentObject co = null;
            boolean cleaned = helper.setPojoId(anObject, null);
            if (!cleaned)
            {
               // if cannot clean object ID, need to build a new
               // fictive shadow but avoid actually assigning it to
               // pojo
               co = QuickPersistentObject.createPojoBackedObject((TableBasedClass)cas_class,
                                                                 anObject);
               co.setCachedIdToNull();
            }
            try
            {
               id = doQuickSave(anObject, cas_class, co, 0);
            }
            catch (Exception e)
            {
               helper.setPojoId(anObject, obj_id);
               throw e;
            }
            return id;
         }
      }

      startImplicitTransaction();
      try
      {
         if (cascade)
         {
            // 100% object graph in cache
            synchronized(mDB) {
            	id = resolveObjectGraph(anObject);
            }
         }
         else
         {
            // The object is created with a null ID, so attaching the POJO and saving always
            // inserts.
            Persistent persistent = (Persistent)cas_class
                  .newInstance((String)null);
            persistent.attach(anObject, cascade);
            persistent.save(cascade);
            id = persistent.getId();
            if (this.refetchAfterSave())
               persistent.copyTo(anObject, newMap(),
                                 this.allowProxy());
            else
               // setup object to read data from cache
               this.manager().purge(anObject, persistent);
         }

         if (mInImplicitTransaction)
            commit();
         return id;
      }
      catch (Exception e)
      {
         if (mInImplicitTransaction)
         {
            try
            {
               rollback();
            }
            catch (Exception nested)
            {
               System.err.println("Transaction rollback failed.");
               System.err.println("Rollback cause:");
               e.printStackTrace(System.err);
               throw nested; // if rollback fails
            }
         }

         throw e; // if error executing command
      }
   }

   private synchronized java.io.Serializable resolveObjectGraph(Object anObject)
         throws Exception
   {
      // resolve object graph and separate into groups by dependencies
      DependencyResolver resolver = new DependencyResolver(this);
      // Objects are split into dependency groups. maxRequired (from getMaxOrder) bounds the first
      // pass. maxOptional (from getMaxReqOrder) being 0 or more means some dependencies could only
      // be resolved after a first save.
      ArrayList arrayList = new ArrayList(1);
      arrayList.add(anObject);
      resolver.resolve(arrayList);

      int maxOptional = resolver.getMaxReqOrder();
      int maxRequired = resolver.getMaxOrder();

      // save graph by groups
      Map rootToCacheObj = new HashMap();
      Set ownerLockSet = new HashSet();
      for (int i = 0; i <= maxRequired; ++i)
      {
         // The groups are saved in order 0, 1, 2…, so an object's dependencies are already stored
         // when it is saved. Results collect in rootToCacheObj for one refresh at the end.
         saveCollectionNoLock(resolver.getOrderedObjects(i), false,
                        false, false, SAVE_FLAG_NO_REFRESH, rootToCacheObj,
                        ownerLockSet);
      }

      DetachedObjectsManager dobjs = manager();
      resolver.markAsDirty(dobjs);

      // resolve the remaining dependencies after all other objects saved
      if (maxOptional >= 0)
      {
         Set dirtyObjects = resolver.getUnresolvedObjects();
         int maxLevel = maxOptional;
         for (int i = 0; i <= maxLevel; ++i)
         {
            // The second stage stores only required properties with limited refresh, so the
            // unresolved objects get IDs. The graph is then resolved again and saved in full.
            saveCollectionNoLock(resolver.getOrderedObjectsRequired(i),
                           false, false, false, 
                           SAVE_FLAG_LIMITED_REFRESH | SAVE_FLAG_SAVE_REQ_PROPS_ONLY,
                           null, ownerLockSet);
         }

         // now start resolving dependencies all over again
         DependencyResolver furtherResolver = new DependencyResolver(this);
         furtherResolver.resolve(dirtyObjects);
         // After the second stage every required dependency must have an ID; any that remains is
         // treated as an internal error.
         if (furtherResolver.getMaxReqOrder() >= 0)
         {
            /*
             * no required dependencies may remain unresolved at this
             * stage of saving
             */
            throw new SystemError("Resolving Dependencies Failed");
         }

         // order objects again before saving
         maxOptional = furtherResolver.getMaxOrder();
         for (int i = 0; i <= maxOptional; ++i)
         {
            saveCollectionNoLock(furtherResolver.getOrderedObjects(i),
                           false, false, false, SAVE_FLAG_NO_REFRESH,
                           rootToCacheObj, ownerLockSet);
         }

         // mark the previously unresolved objects as dirty
         Iterator iter = dirtyObjects.iterator();
         while (iter.hasNext())
         {
            Object obj = iter.next();
            dobjs.setDirty(obj);
         }

         furtherResolver.markAsDirty(dobjs);
      }

      // now use that drawer to retrieve all properties in one trip
      if (this.refetchAfterSave())
         refreshSavedCollection(rootToCacheObj,
                                SAVE_FLAG_1_REFRESH);

      // now unlock all objects used
      unlockObjects(ownerLockSet);

      // The ID is that of the root object passed in, not of any other object in the graph.
      return this.getId(anObject);
   }

   /**
    * Performs Quick Save operation that bypasses swizzling of the
    * object properties
    * 
    * @param anObject
    *           - Object to save
    * @param cas_class
    *           - corresponding Cache class definition
    * @param co -
    *           proxy of an object or null
    * @return - ID of the saved object
    */
   private java.io.Serializable doQuickSave(Object anObject, 
                                            CacheClass cas_class, 
                                            CacheObject co,
                                            int savePolicy)
         throws Exception
   {
      /*
       * Create a proxy backed by the POJO when none was given.
       */
      if (co == null)
         co = (CacheObject)QuickPersistentObject
                              .createPojoBackedObject((TableBasedClass)cas_class,
                                                      anObject);

      
      ((QuickPersistentObject)co).save(false, saveReqPropsOnly(savePolicy));

      // reload info back to pojo, if needed
      if (limitedRefresh(savePolicy))
         doLimitedRefresh(co, anObject);
      else if (noRefresh(savePolicy))
         ; // did not refresh
      else if (this.refetchAfterSave())
         synchronized(mDB) {
           // return instance if it is still in heap
	        Object obj = ((LightDatabase)mDB).isInCache(co.getZRef());
	        if (obj != null && obj instanceof CacheObject)
	           co = (CacheObject)obj;
	        Persistent persistent = (Persistent)co.newJavaInstance(true);
	        persistent.copyTo(anObject, newMap(),
	                          this.allowProxy());
	        manager().register(persistent, anObject);
        }

      if (mInImplicitTransaction)
         commit();
      return co.getId();
   }

   // ------------------------------------------------------------

   /**
    * updates the persistent state of <code>anObject</code>
    * <code>anObject</code> must already exist in the datastore.
    * 
    * @param anObject
    *           the transient instance
    */
   public void update(Object anObject, boolean cascade)
         throws Exception
   {
      if (anObject instanceof Persistent)
      {
         Persistent persistent = (Persistent)anObject;
         persistent.save();
         return;
      }

      CacheClass cas_class = null;
      Class clazz = anObject.getClass();
      try
      {
         cas_class = findImplementation(clazz);
      }
      catch (ClassNotFoundException e)
      {
         if (Collection.class.isAssignableFrom(clazz)
             || Iterator.class.isAssignableFrom(clazz))
         {
            // update all collection
            saveCollection(anObject, cascade, false, true, 0, null);
            return;
         }
         else
            throw e;
      }

      if (mDB.isLightConnection())
      {
         JalapenoHelperInterface helper = manager().getObjectFactory()
               .getHelper(cas_class, getClassLoader());
         // Without an ID in the POJO, or when not eligible, the update takes the regular attach
         // path.
         java.io.Serializable id = helper.getPojoId(anObject);
         if (id != null)
            if (helper.eligibleForQuickSave(anObject, this, cascade,
                                            false))
            {
               synchronized(mDB) {
		            CacheObject co = ((LightDatabase)mDB).getProxyFromCache(cas_class,
		                                                                    id.toString());
		            if (co != null && !co.isClosed())
		               co.setPojo(anObject);
		            else
		               co = null;
		            doQuickSave(anObject, cas_class, co, 0);
	            }
               return;
            }
      }

      startImplicitTransaction();
      try
      {
         // launch to report attach problem
         Persistent persistent = attachInternal(anObject, cascade, false);
         // A null result from attaching means no stored object matches the POJO.
         if (persistent == null)
            throw new IllegalArgumentException("Object " + anObject
                                               + " is not found in the database.");

         if (!ObjectFactory.isUnswizzledShadow(anObject))
         {
            persistent.save(cascade);
            if (this.refetchAfterSave())
            {
               if (!ObjectFactory.isProxy(anObject))
                  persistent.copyTo(anObject, newMap(),
                                    this.allowProxy());
            }
            else
               // free memory and setup object to read from cache
               this.manager().purge(anObject, persistent);
         }

         if (mInImplicitTransaction)
            commit();
      }
      catch (Exception e)
      {
         // Unlike save and insert, a failing rollback here replaces the original exception.
         if (mInImplicitTransaction)
            rollback();
         throw e;
      }
   }

   // ------------------------------------------------------------

   /**
    * Loads the current state of the pojo's proxy into the POJO and
    * records it in memory to speed up future references.
    * 
    * @param anObject
    *           detached pojo
    */
   public void attach(Object anObject) throws Exception
   {
      if (mDB == null)
         throw new IllegalStateException("Object Manager is Closed.");

      attach(anObject, true);
   }

   public java.io.Serializable attach(Object anObject, boolean cascade)
         throws Exception
   {
      if (mDB == null)
         throw new IllegalStateException("Object Manager is Closed.");

      return this.attachInternal(anObject, cascade, true).getId();
   }

   // ------------------------------------------------------------

   /**
    * refresh the state of the instance from the database, overwriting
    * changes we made.
    */
   public void refresh(Object anObject) throws Exception
   {
      this.refresh(anObject, false);
   }

   public void refresh(Object anObject, boolean cascade)
         throws Exception
   {
      if (mDB == null)
         throw new IllegalStateException("Object Manager is Closed.");

      Persistent copy = null;
      Map drawer = null;

      /*
       * first create all the links. we do need to be smart and first
       * reload all the links, to later copy data. else, reloading links
       * might overwrite the newly copied values of duplicate objects
       */
      if (cascade)
      {
         // attachInternal fills the drawer with every linked object, so all of them can be
         // reloaded before any values are copied.
         drawer = new HashMap();
         copy = this.attachInternal(anObject, true, drawer, true, false);
      }
      else
         copy = this.findProxy(anObject, false);

      /*
       * this re-loads ALL links and the copied object
       */
      if (cascade)
      {
         Iterator iter = drawer.entrySet().iterator();
         while (iter.hasNext())
         {
            Map.Entry e = (Map.Entry)iter.next();
            if (e.getValue() instanceof Persistent)
               ((Persistent)e.getValue())._reload();
         }
      }
      else
         copy._reload();

      /*
       * get values from cache to overwrite java-side changes
       */
      copy.copyTo(anObject, newMap(), mAllowProxy);
   }

   // ------------------------------------------------------------

   /**
    * Forces swizzling of the POJO. By performing swizzling, the POJO
    * and all its lists are converted from proxies in <b>Persistent</b>
    * mode to real POJOs.
    * 
    * @param anObject
    *           the POJO to swizzle
    */

   public void swizzle(Object anObject) throws Exception
   {
      if (mDB == null)
         throw new IllegalStateException("Object Manager is Closed.");

      // A plain POJO only has its lazy lists fetched; a proxy is swizzled one level through its
      // attached object.
      if (!ObjectFactory.isProxy(anObject))
         swizzleLists(anObject);
      else
         this.attachInternal(anObject, false, true).swizzleOneLevel(
                                                                    anObject);
   }

   /**
    * Detaches the state of an object graph by detaching an unmodifiable
    * version of the object
    * 
    * @param anObject
    *           - POJO that needs to be detached
    */
   public Object detach(Object anObject) throws Exception
   {
      if (mDB == null)
         throw new IllegalStateException("Object Manager is Closed.");

      return this.attachInternal(anObject, true, true).detach(false);
   }

   // ------------------------------------------------------------

   public synchronized void flush() throws Exception
   {
      startImplicitTransaction();

      try
      {
         flushWithoutRefresh();
         /*
          * Retrieve server values into the client after saving.
          */
         if (this.refetchAfterSave())
            this.refreshAll(mAllowProxy);
         else
            this.purgeEverything();

         if (mInImplicitTransaction)
            commit();
      }
      catch (Exception e)
      {
         if (mInImplicitTransaction)
            rollback();
         throw e;
      }
   }

   /**
    * Saves all outstanding changes to the database without refreshing
    * the attached objects.
    */
   public synchronized void flushWithoutRefresh() throws Exception
   {
      if (mDB == null)
         throw new IllegalStateException("Object Manager is Closed.");

      /*
       * Bring client's modifications into server
       */
      Collection attachedObjects = attachAll();
      // Objects are attached before the save so every client change reaches the server.
      mDB.saveAllObjects();

      /*
       * Free references to POJOs to allow object to be reclaimed by
       * Java garbage collection when they are no longer needed.
       */
      attachedObjects.clear();
   }

   /**
    * Delete an object from the database and purges it from memory.
    */
   public void removeFromDatabase(Object anObject) throws Exception
   {
      if (mDB == null)
         throw new IllegalStateException("Object Manager is Closed.");

      // A POJO with no ID cannot be deleted. It is removed from the database before it is purged
      // from memory.
      java.io.Serializable id = getId(anObject);
      if (id == null)
         throw new IllegalArgumentException("Object: " + anObject
                                            + " is not mapped to the database");

      removeFromDatabase(anObject.getClass(), id);
      purgeFromMemory(anObject);
   }

   /**
    * Remove object from database by given PrimaryKey.
    * 
    * @param appClass
    *           class where to search for depending on key metadata
    * @param pk
    *           a primaryKey or CandidateKey
    */
   public void removeFromDatabaseByPrimaryKey(Class appClass,
                                              Object pk) throws Exception
   {
      if (mDB == null)
         throw new IllegalStateException("Object Manager is Closed.");

      CacheClass cdef = findImplementation(appClass);
      CandidateKey key = (pk instanceof CandidateKey) ? (CandidateKey)pk
            : parseKeyString(cdef, pk.toString());
      cdef.deleteObjectByKey(key);
   }

   /**
    * open the Cache Object
    */
   public CacheRootObject open(String className, Id oid)
         throws CacheException
   {
      return (CacheRootObject)mDB.getCacheClass(className)
            .openObject(oid);
   }

   // ============================================================
   //   Class methods
   // ============================================================

   /**
    * get a shortcut to jdbc methods. this currently works in full mode
    * only
    */
   public PopulateUtils populateUtils() throws Exception
   {
      if (mDB == null)
         throw new IllegalStateException("Object Manager is Closed.");

      // PopulateUtils is created once, bound to the full database.
      if (mPopulateUtils == null)
         mPopulateUtils = new PopulateUtils(getFullDatabase());
      return mPopulateUtils;
   }

   public com.privitec.Settings settings()
   {
      return mSettings;
   }

   protected boolean allowProxy()
   {
      return mAllowProxy;
   }

   protected boolean amIUseLightConnection()
   {
      return mDB.isLightConnection();
   }

   protected void setClassLoader(ClassLoader loader)
   {
      // The full connection gets the same class loader, so it maps the same POJO classes.
      mDB.setClassLoader(loader);
      // full connection also mapped with POJO classes
      if (mFullDB != null && mFullDB != mDB)
         mFullDB.setClassLoader(loader);
   }

   protected int getClientCacheType()
   {
      return manager().getCacheType();
   }

   protected int setClientCacheType(int cacheType)
   {
      // The previous cache type is returned so callers can restore it.
      int old = manager().getCacheType();
      manager().setCacheType(cacheType);
      return old;
   }

   protected int getFetchPolicy()
   {
      int policy = this.mSavePolicy;
      // A negative (unset) save policy is treated as 0 before the OR; -1 would otherwise set every
      // bit of the result.
      if (policy < 0)
         policy = 0;

      return (manager().getFetchPolicy() | policy);
   }

   protected JalapenoHelperInterface getHelper(Object anObject) throws Exception
   {
      if (anObject == null)
         return null;
      CacheClass cdef = findImplementation(anObject.getClass());
      JalapenoHelperInterface helper = manager().getObjectFactory().getHelper(
            cdef, getClassLoader());
      return helper;
   }

   protected CacheField getInverseField(CacheField field)
         throws CacheException
   {
      CacheClass cl = mDB.getCacheClass(field.getElementTypeName());
      return cl.getField(field.getInverseFieldName());
   }

   protected synchronized int setFetchPolicy(int policy)
   {
      int old = getFetchPolicy();
      // The low four bits of policy go to the manager's fetch policy and bits 4 to 7 go to
      // mSavePolicy; a part that is zero leaves its setting unchanged. For example, 0x12 sets
      // fetch policy 2 and save policy 16, while 0x10 changes only the save policy.
      if ((policy & 0x0f) != 0)
         manager().setFetchPolicy(policy & 0x0f);
      if ((policy & 0xf0) != 0)
         mSavePolicy = (policy & 0xf0);
      return old;
   }

   protected synchronized int getAccessMethod()
   {
      ObjectFactory of = manager().getObjectFactory();
      // The codes are 1024 for no generated helpers, 256 for helpers that require ASM, and 512 for
      // helpers without ASM.
      if (!of.mGenerateHelpers)
         return 1024;
      else if (of.mRequireASM)
         return 256;
      else
         return 512;
   }

   protected synchronized int setAccessMethod(int am)
   {
      int old = getAccessMethod();
      ObjectFactory of = manager().getObjectFactory();
      // Any other code leaves the factory unchanged; the previous code is still returned.
      switch (am)
      {
      case 256:
         of.mGenerateHelpers = true;
         of.mRequireASM = true;
         break;
      case 512:
         of.mGenerateHelpers = true;
         of.mRequireASM = false;
         break;
      case 1024:
         of.mGenerateHelpers = false;
         of.mRequireASM = false;
         break;
      }
      return old;
   }

   public void setObjectManagerFactory(ObjectManagerFactory factory)
   {
      manager().setObjectManagerFactory(factory);
   }

   // ------------------------------------------------------------

   //private helpers
   private Map newMap()
   {
      // With cache assertions enabled, maps reject any pairing that is not one-to-one.
      if (ENABLE_CACHE_ASSERTIONS)
         return new IsoMorphicMap();
      else
         return new HashMap();
   }

   private boolean refetchAfterSave()
   {
      // A negative mSavePolicy means no save policy was ever set, and it counts like 16: saved
      // objects are copied back from the server into the POJO.
      return this.mSavePolicy == 16
             || this.mSavePolicy < 0;
   }

   private void swizzleLists(Object anObject) throws Exception
   {
      CacheClass cclass = findImplementation(anObject.getClass());
      CacheField[] properties = cclass.getFields();

      JalapenoHelperInterface helper = manager().getObjectFactory()
            .getHelper(cclass, getClassLoader());
      for (int i = 0; i < properties.length; ++i)
      {
         CacheField prop = properties[i];

         if (prop.isCollection())
         {
            // Lazy lists are fetched in full so the POJO keeps no pending server reads.
            Object value = helper.get(anObject, prop.getII());

            // fetch all elements of lazy lists
            if (value instanceof com.selberix.cache.LazyList)
               ((LazyList)value).fetchAll();
         }
      }
   }

   private boolean supportsPKSave()
   {
      // Saving by primary key needs a QuickDatabase that reports support for the newer API.
      if (!(mDB instanceof QuickDatabase))
         return false;
      else
         return ((QuickDatabase)mDB).supports2008_2API();
   }

   // ------------------------------------------------------------

   private class IsoMorphicMap extends HashMap
   {
      public Object put(Object key, Object value)
      {
         // A value may be mapped only once. This check scans all values, so it takes time linear
         // in the map size.
         if (this.values().contains(value))
            throw new IllegalArgumentException("Object " + value + " is already mapped.");

         // check if value that will be mapped will double map a key
         try
         {
            // only check for prevention of double mapping
            Object k = manager().findPOJO((CacheRootObject)key, true);
            if (k != null && !k.equals(value))
               throw new IllegalArgumentException("Object " + key + " is already mapped in engine.");

            Persistent proxy = manager().findProxy(value, true);
            if (proxy != null && !proxy.equals(key))
               throw new IllegalArgumentException("Object " + value + " is already mapped in engine.");
         }
         catch (Exception e)
         {
            // Checked exceptions from the lookups are wrapped, so put() throws only unchecked
            // exceptions.
            if (e instanceof RuntimeException)
               throw (RuntimeException)e;
            else
               throw new IllegalStateException("Failed to locally map Proxy to Pojo: "
                                               + e);
         }

         // check if key being double mapped
         Object old = super.put(key, value);
         // A key already present is reported after super.put has stored the new value.
         if (old != null)
            throw new IllegalArgumentException("Object " + key + " is already mapped.");

         return old;
      }
   }
}
