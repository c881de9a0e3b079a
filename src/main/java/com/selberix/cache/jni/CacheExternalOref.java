package com.selberix.cache.jni;

import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;

/**
 * Wrap a native (jni) reference(oref) to a Cache object
 */
public class CacheExternalOref
    extends com.selberix.cache.AbstractCacheObject
{
   /**
    * Sentinel meaning no live oref. init() returns it, so a default-constructed object starts
    * closed.
    */
   static final int CLOSED_OREF = -123;

   protected SysDatabase mDB;

   /** oref */
   private int mRef = CLOSED_OREF;

   /** Number of references to this object on the server obtained via CacheServer.open method */
   protected int mServerSideReferences = 0;

   /**
     * Object to hold application specific data related to the instance of this
     * Cache class.
     */
   private Object mUserData = null;

   /** oref value before closing */
   private int mOrefBeforeClose = 0;

   /** Counter for number of times save method is called */
   private int mCount = -1;

   /** Counter for number of java objects that refer to on Cache object */
   private int mOnHold = 0;

   /** Oid value, once it has been created */
   private com.selberix.objects.Oid mOid = null;

   /**
    * Default constructor
    * @exception com.selberix.objects.CacheException if an error occurs
    */
   public CacheExternalOref() throws com.selberix.objects.CacheException
   {
      // No database and an empty type name. mTypeName is filled in later by getCacheClass or
      // setCacheClass.
      super((com.selberix.objects.Database) null, "" , 0);
      mRef = init();
   }

   /**
    * Constructor referring to the same oref as the given instance
    * @exception com.selberix.objects.CacheException if an error occurs
    */
   public CacheExternalOref(CacheExternalOref initValue) throws com.selberix.objects.CacheException
   {
      super((com.selberix.objects.Database) null, "", initValue.mRef);
      mRef = initValue.mRef;
      // If the reference count cannot be raised, this copy is marked closed before the exception
      // is rethrown.
      try {
         incrementRefCount();
      } catch(com.selberix.cache.jni.CallinException e) {
         mRef = CLOSED_OREF;
         throw e;
      }
   }

   protected CacheExternalOref (int i) {
      super((com.selberix.objects.Database) null, "" , i);
      mRef = i;
   }

   /**
     * Gets a system unique identifier encoded in a string.
     *
     * @return A String encoding the unique identifier.
     */
   @Override
   public final Object getZRef() throws com.selberix.objects.CacheException
   {
      return String.valueOf(getOref()) + "@" + mTypeName;
   }

   /**
     * Get the id of this object from the server.<br>
     * Note that this is <b>not</b> the same as the getUserId method which
     * retrieves the user-defined id value and may be null.
     * @return The Id of this CacheObject on the server.
     * @throws CacheException If a server error occurs.
     */
   private com.selberix.objects.Id getIdInternal() throws com.selberix.objects.CacheException
   {
      try {
         // The lock is held from push through pop so no other call-in can run between them. The 1
         // asks for a return value, and the 0 passed to InvokeMethod means no arguments are
         // pushed.
         CacheJNI.getLock();
         CacheJNI.native_PushMethod(mRef, "%Id", 1);
         CacheJNI.InvokeMethod(0);
         String id = CacheJNI.PopString();
         CacheJNI.releaseLock();
         return new com.selberix.objects.Id(id);
      } catch(com.selberix.cache.jni.CallinException e) {
            CacheJNI.releaseLock();
            throw e;
      }
   }

   @Override
   public void delete() throws com.selberix.objects.CacheException {
	   
	   
	   
   }
   @Override
   public Dataholder getProperty(int l, int t, int b, String a) throws com.selberix.objects.CacheException { return null; }
   @Override
   public void setProperty(int l, int t, int b, int c, String a, Dataholder d) throws com.selberix.objects.CacheException {}
   
   @Override
   public com.selberix.objects.Oid getOid () throws com.selberix.objects.CacheException { 
	   
	   return getOidInternal();
   }
   /**
    * Gets the Oid of this object from the server.
    *
    * @return An Oid for this object
    */
   @Override
   protected com.selberix.objects.Oid getOidInternal() throws com.selberix.objects.CacheException
   {
      try {
         CacheJNI.getLock();
         // Same push, invoke and pop sequence as getIdInternal, here returning the Oid string.
         CacheJNI.native_PushMethod(mRef, "%Oid", 1);
         CacheJNI.InvokeMethod(0);
         String oid = CacheJNI.PopString();
         CacheJNI.releaseLock();
         return new com.selberix.objects.Oid(oid);
      } catch(com.selberix.cache.jni.CallinException e) {
            CacheJNI.releaseLock();
            throw e;
      }
   }

    public int save() throws com.selberix.objects.CacheException {

    	
        try {
            CacheJNI.getLock();
         	CacheJNI.native_PushMethod(mRef, "%Save", 1);
            CacheJNI.InvokeMethod(0);
            // The %Save result is popped and its value returned to the caller.
            int status = CacheJNI.PopInt();
            CacheJNI.releaseLock();
            return status;
         } catch(com.selberix.cache.jni.CallinException e) {
               CacheJNI.releaseLock();
               throw e;
         }
      	
  	   
  }
    
   @Override
   public Dataholder[] runInstanceMethod(String a,int[] b,Dataholder[] c, int d) throws com.selberix.objects.CacheException{
		return null;   
   }
   
   @Override
   public Dataholder runInstanceMethod(String name, Dataholder[] args, int returnType) throws com.selberix.objects.CacheException{
	      try {
	         CacheJNI.getLock();
	         // return type 3: the method is pushed without a return value
	         if(returnType == 3)
	        	 CacheJNI.native_PushMethod(mRef, name, 0);
	         else
	        	 CacheJNI.native_PushMethod(mRef, name, 1);
	         	
	         for (int i = 0, hintcnt = args.length; i < hintcnt; i++) {
	        	 CacheJNI.PushString(args[i].getString());
	         }
	         CacheJNI.InvokeMethod(args.length);
	         Dataholder result = returnType == 3 ? null : new Dataholder(CacheJNI.PopString());
	         CacheJNI.releaseLock();
	         return result;
	         } 
	      catch(final Throwable e) {
	            // The lock is released before rethrowing so later call-ins are not blocked.
	            CacheJNI.releaseLock();
	            throw e;
	      }
		   
	   }
   
   /** Get state of instance.  Not implemented.
	*/
   @Override
   public int getState() 
   {
		
   		throw new UnsupportedOperationException("Method getState() is not implemented in class com.selberix.cache.jni.CacheExternalOref");
   }

   /** Clear the read state of the instance.  Not implemented.
    */
   @Override
   public void clearReadState()
   {

   		throw new UnsupportedOperationException("Method clearReadState() is not implemented in class com.selberix.cache.jni.CacheExternalOref");
   }
   
   @Override
   public com.selberix.objects.reflect.CacheClass getCacheClass() throws com.selberix.objects.CacheException
   {
      // Until setCacheClass supplies a class, each call asks the server again and refreshes
      // mTypeName.
      if(mCacheClass == null) {
         try {
            CacheJNI.getLock();
            CacheJNI.native_PushMethod(mRef, "%ClassName", 1);
            CacheJNI.InvokeMethod(0);
            String name = CacheJNI.PopString();
            CacheJNI.releaseLock();

            mTypeName = name;
         } catch(com.selberix.cache.jni.CallinException e) {
            CacheJNI.releaseLock();
            throw e;
         }
      }
      return mCacheClass;
   }

   /**
     * Update the CacheClass associated with this object.
     * @throws SystemError if a different CacheClass has already been set.
     */
   @Override
   public void setCacheClass(com.selberix.objects.reflect.CacheClass cacheClass) throws com.selberix.objects.CacheException
   {
      // Setting an equal class again is allowed. Only replacing it with a different one is
      // refused.
      if(mCacheClass != null && !mCacheClass.equals(cacheClass)) {
            throw new com.selberix.objects.SystemError("Attempt to replace CacheClass");
      }
      mCacheClass = cacheClass;
      mTypeName = mCacheClass.getName();
   }
   
   protected void incrementRefCount()  throws com.selberix.cache.jni.CallinException 
    {

        // The lock is released after the native call whether or not it raised a CallinException,
        // which is discarded.
        CacheJNI.getLock();
        try {
            CacheJNI.IncrementRefCount(mRef);
        } catch(com.selberix.cache.jni.CallinException e) {
        }

        CacheJNI.releaseLock();
    
    }

    /**
     * Finalize - release reference to oref
     */
    @Override
    protected void finalize() throws Throwable
    {
        // Errors are discarded because a finalizer has no caller to report them to. The lock is
        // released either way.
        CacheJNI.getLock();
        try {
            CacheJNI.CloseOref(mRef);
        } catch(com.selberix.cache.jni.CallinException e) {
            
        }
        CacheJNI.releaseLock();
    }

    @Override
    protected void close() throws com.selberix.objects.CacheException {
    }

    protected int init() throws com.selberix.objects.CacheException {
    	
    	
        // Every constructor path through init() therefore starts with the closed sentinel.
        return CLOSED_OREF;
    }

    protected int init(String className , boolean create) throws com.selberix.objects.CacheException {
    	
        // className and create are not used. This gives the same result as init().
        return init();
    }
}
