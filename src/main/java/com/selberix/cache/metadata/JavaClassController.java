/*
 * Maps a class's metadata to a Java class and turns server objects into Java objects. The Java
 * class is resolved lazily by name, through the database's class loader when there is one. A name
 * that does not resolve to an ObjectHandle subclass either throws or, when substitute is set, is
 * replaced by a generic base class chosen by class kind. Instances are built through the class's
 * public constructor that takes a CacheObject, which is cached after the first lookup. The fields
 * are checked once before the first instance is made, unless verification was turned off at
 * construction. Server calls that open or create objects hold the database lock.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.CacheGeneric;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.Persistent;
import com.selberix.classes.RegisteredObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Id;
import com.selberix.objects.Logger;
import com.selberix.objects.Oid;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 *
 * This class is responsible for mapping cache class to java class
 */
public class JavaClassController 
  implements CacheJavaClassMapping, SysClasses
{
  private Class mJavaClass = null;
  /**
   * Set only for the names listed in SYS_CLASSES; getSysJavaClass prefers it over mJavaClass when
   * it is present.
   */
  private Class mSysJavaClass = null;
  private Constructor mJavaConstructor = null;
  /**
   * When true, newInstance skips verifyClass.
   */
  private boolean mVerified = false;
  private CacheClass mMetadata;
  private SysDatabase mDB;
  
  public JavaClassController(SysDatabase db, CacheClass metadata) {
    mJavaClass  = null;
    this.mMetadata = metadata;
    this.mDB = db;
  }
  
  public JavaClassController(SysDatabase db, CacheClass metadata, boolean verify) {
    this(db, metadata);
    // Passing verify=false marks the class as already verified, so no field check ever runs.
    mVerified = !verify;
  }
  
  /**
   * Returns java class mapped to this cache class
   */
  public synchronized Class getJavaClass() throws CacheException {
    if (mJavaClass == null) {
      setJavaClass(mMetadata.getJavaClassName(), false);
    }
    return mJavaClass;
  }
  
  /**
   * The substitute flag matters only on the first resolution; after that the stored class is
   * returned unchanged.
   */
  public synchronized Class getJavaClass(boolean substitute) throws CacheException {
    if (mJavaClass == null) {
      setJavaClass(mMetadata.getJavaClassName(), substitute);
    }
    return mJavaClass;  
  }

  /**
   * Forces specified java class name to be associated with this class
   */
  public void setJavaClass(String nillClass, boolean substitute) throws CacheException {
      
      // The mapping can be set only once; the getters avoid this error by calling here only while
      // mJavaClass is null.
      if (mJavaClass != null) 
          throw new SystemError("Attempt to change java class name.");
      
      // Registers the name with the database before loading, so the registration also happens when
      // loading fails.
      mDB.addClass(mMetadata, nillClass); 
  
      Throwable cause = null;
      // Use the database's class loader when it has one
      ClassLoader loader = mDB.getClassLoader();

      try {
	  if (loader == null) {
              mJavaClass = Class.forName( nillClass );
	  } else {
              // Loads without running static initialisers.
              mJavaClass = Class.forName( nillClass, false, loader );
          }
          
          // A loaded class that is not an ObjectHandle falls through and is handled like a missing
          // class, with a null cause.
          if (ObjectHandle.class.isAssignableFrom(mJavaClass)) {
              setSysJavaClass(nillClass);  
              // we've done everything we need
              return;
	  } 
          
      } catch (ClassNotFoundException ex) {
          cause = ex;
      }
      
      if (!substitute) {
          // Clears the half-set class so that a later call can try again instead of hitting the
          // "change" error.
          mJavaClass = null;
          throw new CacheException( cause, 
              "Unable to find Java class for Cache class "+mMetadata.getName() );
      }
      
      // Fall back to a generic base class matching the class kind
      if( mMetadata.isPersistent() ) {
	  mJavaClass = Persistent.class;   
      } else if( mMetadata.isSerial() ) {
	  mJavaClass = SerialObject.class;    
      } else {
	  mJavaClass = RegisteredObject.class; 
      }               
    }
    
    public boolean isJavaClassSet() {
	return mJavaClass != null;
    }
    
    /**
     * Instantiates object on the server and returns java representation of it
     */
    public Object openObject( Id id ) throws CacheException {
      // Holds the database lock for the server call and the wrapping, and wraps with substitution
      // allowed.
      synchronized (mDB) {
	return newInstance( mDB.openCacheObject( 
	    mMetadata.getName(), id.toString()), true);
      }
    }

    public Object openObject( Oid oid ) throws CacheException {
      synchronized (mDB) {
	return newInstance( mDB.openCacheObject( 
	    mMetadata.getName(), oid.getData()), true); 
      }
    }
    
    public Object openByKey( CandidateKey key ) throws CacheException {
      synchronized (mDB) {
	return newInstance( mDB.openByKey( 
	    mMetadata.getName(), key, -1 ), true ); 
      } 	
    }

    public Object newInstance( String service ) throws CacheException {
      // Resolves the Java class with substitution before asking the server to create the object.
      getJavaClass(true);
      synchronized (mDB) {
	return newInstance( mDB.newCacheObject(
	  mMetadata.getName(), service), true); 
      }
    }
    
    public Object newInstance( CacheObject e ) 
	throws CacheException
      { 
	  return newInstance( e, true );
      }
    
    public Object newInstance( CacheObject e, boolean substitute ) 
	throws CacheException
      {
        if (mMetadata.isExternallyMapped()) 
        { 
            // Externally mapped classes are not constructed; the database returns the object
            // stored under the reference handle, and a missing one is an error.
            Object handle = e.getZRef();
            Object obj = mDB.getExternalObject(handle);
            if (obj == null)
            {
                throw new CacheException("Externally mapped object of class "+mMetadata.getName()+
                    " and handle "+handle+" not found.");
            }

            return obj;
        }

        Constructor ctr 	= getJavaConstructor( substitute );
	try {
	  // The check runs under this controller's lock, so only one thread calls verifyClass before
	  // mVerified is set.
	  synchronized (this) {
	    if (!mVerified) {
	      verifyClass(); 
	    } 
	  } 
	  ctr.setAccessible(true);
	  return ctr.newInstance( e );
	} catch (InvocationTargetException ee) { 
	  // Exceptions thrown by the constructor are unwrapped into CacheException, while access and
	  // instantiation failures become SystemError.
	  Throwable t = ee.getTargetException();
	  throw new CacheException ( t, "Exception during call to invoke of " + this ); 	  
	} catch (IllegalAccessException ee) { 
	  throw new SystemError ( ee, "Exception during call to invoke of " + this ); 
	} catch (InstantiationException ee) {
	  throw new SystemError ( ee, "Exception during call to invoke of " + this ); 
	} 
      }
    
    // whether this class & its fields have been checked.
    public final boolean isVerified() { return mVerified; }
    
    // to check if this class & its fields are ok to be used.
    public void verifyClass() throws CacheException {
      String cacheClassName = mMetadata.getName();
      if (Logger.debugOn()) {
	Logger.out.println( "Loading class " + cacheClassName + 
	  "[" + mMetadata.getJavaClassName() + "]" );
      }
      try {
	// Checks the fields against the Sys variant when one exists. Access and security exceptions
	// are only logged in debug mode, and the class is still marked verified below.
	CacheGeneric.checkFieldsLimited(mDB, cacheClassName, getSysJavaClass() );
      } catch (IllegalAccessException e) {
        if (Logger.debugOn()) { 
	  Logger.out.println( "Exception occured while verifying class " + 
	    cacheClassName + ". Class unverified." );
	  e.printStackTrace(Logger.out);
	}
      }  catch (SecurityException e) {
        if (Logger.debugOn()) {
	  Logger.out.println( "Exception occured while verifying class " + 
	    cacheClassName + ". Class unverified." );	
	  e.printStackTrace(Logger.out);	
	}
      }
      mVerified = true;
    } 
	
    private synchronized Class getSysJavaClass() throws CacheException {
      // Ensure that Java class is set
      if (mJavaClass == null) {
	// Resolves without substitution, so a missing class throws here.
	setJavaClass(mMetadata.getJavaClassName(), false);
      }
      // the null is expected for user classes.
      // If we derived a Sys version of the class, use it.
      if( mSysJavaClass == null ) return mJavaClass;
      else return mSysJavaClass;
    }
    
    private void setSysJavaClass(String className) throws ClassNotFoundException {
        // Arrays.binarySearch expects SYS_CLASSES in sorted order; names not found leave
        // mSysJavaClass null.
        if (Arrays.binarySearch(SYS_CLASSES, className) < 0) return;
    
        // Builds the Sys class name by putting the fixed package prefix in front of the part of
        // className that starts at SYS_CLASSES_NAME_POS.
        mSysJavaClass = Class.forName("com.selberix.classes.Sys" + 
                                      className.substring(SYS_CLASSES_NAME_POS));  
    }    
    
    /**
     * Searches or builds constructor of java/native class which corresponds to this cache object
     */
    private Constructor getJavaConstructor(boolean substitute) throws CacheException {
        // Cached after the first call, so the substitute flag of that first call decides which
        // class supplies the constructor.
        if (mJavaConstructor == null) 
        {
            try {
                mJavaConstructor = getJavaClass(substitute).
                    getConstructor( new Class[] { CacheObject.class } );
                
            } catch( NoSuchMethodException ee ) {
                // A class without a public constructor taking a CacheObject cannot be
                // instantiated, and this is reported as a SystemError.
                throw new SystemError ( ee, "Exception during call to invoke of " + this );
            }
        }

      return mJavaConstructor;
    }
}
