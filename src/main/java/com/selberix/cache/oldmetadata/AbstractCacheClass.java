package com.selberix.cache.oldmetadata;

import com.selberix.cache.AbstractCacheObject;
import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.metadata.MethodHelper;
import com.selberix.classes.CacheGeneric;
import com.selberix.classes.Persistent;
import com.selberix.classes.RegisteredObject;
import com.selberix.classes.SerialObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.InvalidMethodException;
import com.selberix.objects.Logger;
import com.selberix.objects.ObjectServerInfo;
import com.selberix.objects.Oid;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassInfo;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheMethod;
import com.selberix.objects.reflect.CacheSerialStorageMetadata;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.TableMetadata;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

/**
 * Base implementation of CacheClass for the old metadata model.
 * @see CacheClass
 */
public abstract class AbstractCacheClass implements CacheClass {
    /**
     * Prefix stripped from entries of SYS_CLASSES before "Sys" is inserted, so its length fixes
     * where the short name starts.
     */
    private static final String SYS_CLASSES_PACKAGE =
    	"com.selberix.classes.";

    // classes which have Sys equivalent (sorted for binary search)
    private static final String[] SYS_CLASSES = {
        "AbstractArray",
        "com.selberix.classes.AbstractList",
        "com.selberix.classes.ArrayOfDataTypes",
        "com.selberix.classes.ArrayOfObjects",
        "com.selberix.classes.ArrayOfObjectsWithClassName",
        "com.selberix.classes.ListOfDataTypes",
        "com.selberix.classes.ListOfObjects",
        "com.selberix.classes.ListOfObjectsWithClassName",
        "com.selberix.classes.ResultSet"
    };

    // beginning of names in SYS_CLASSES
    private static final int SYS_CLASSES_NAME_POS =
    	SYS_CLASSES_PACKAGE.length();

    /**
     * Shared by every instance and filled lazily from whichever database asks first, so later
     * databases reuse the class objects fetched by the first one.
     */
    protected static CacheClass SERIAL_CLASS = null;
    protected static CacheClass PERSISTENT_CLASS = null;
    protected static CacheClass JGW_PROXY_CLASS = null;

    /**
     * The Cache class name; equals() compares on it alone, so two instances with the same name are
     * treated as the same class.
     */
    protected String mTypeName = null;
    private Class    mJavaClass = null;
    // add Sys classes mapping
    private Class    mSysJavaClass = null;

    /**
     * Cached after the first getJavaClassName() call and never recomputed.
     */
    private String   mJavaClassName = null;
    /**
     * Cached public constructor taking a single CacheObject, looked up once by getJavaConstructor.
     */
    private Constructor mJavaConstructor = null;

    // flag to filter each class only once during first call to its constructor
    private boolean mVerified = false;

    /**
     * Null means not yet computed; the value is filled once by isSerial or isPersistent and then
     * reused.
     */
    protected Boolean mSerial = null;
    protected Boolean mPersistent = null;

    //----------------------------------------------------
    // -- Construct an instance of a CacheClass object --
    //----------------------------------------------------
    /**
     * Constructor.
     * Creates a CacheClass object for a class of name typeName.
     *
     * @param typeName Name of the Cache Class to create this object for.
     */
    public AbstractCacheClass(String typeName) {
        mTypeName = typeName;
        mJavaClass = null;
    }

    /**
     * Returns the Cache class name.
     *
     * @return A String containing the Cache class name.
     */
    public final String getName() {
        return mTypeName;
    }

    /**
     * Returns the name of the Java class used to represent this
     * class.
     * This is either the name of a Java collection class,
     * or the Java equivalent of the Cache-defined class name.
     *
     * @return A String containing the Java class name used for this class.
     *
     * @exception CacheException SystemError if class name can't be determined.
     */
    public final String getJavaClassName()
        throws CacheException {
        // Order matters: collection classes win over the %Library.BigInt mapping, which wins over
        // the package plus short name default.
        if (mJavaClassName == null) {
            // try to find a collection class
            mJavaClassName = getCollectionClassName();
            if (mJavaClassName == null &&
                getName().equals("%Library.BigInt") ) {
                // return java.lang.Long for %Library.BigInt
                mJavaClassName = "java.lang.Long";
			}
			if (mJavaClassName == null) {
                // default: java package plus short class name
                String javaPackage = getJavaPackage();
                mJavaClassName = javaPackage + '.' + getShortName();
            }
        }
        return mJavaClassName;
    }

    /**
     * Returns Sys prefixed java class which overrides this java class.
     * @see #mSysJavaClass
     */
    private Class getSysJavaClass()
        throws CacheException {
        // Loading the Java class also sets mSysJavaClass, so it must run first or a Sys
        // replacement would be missed.
        if (mJavaClass == null) {
            setJavaClass(getJavaClassName(),false);
        }
        if (mSysJavaClass == null) {
            return mJavaClass; // no sys java class exists
        }
        return mSysJavaClass;
    }


    /**
     * Returns the Java class associated with this Cach class.
     *
     * A java class is obtained from the classloader of the database.<br>
     * If no class is defined with this name, a CacheException
     * with the ClassNotFoundException is thrown.
     *
     * @return The Java class associated with this Cache class
     *
     * @exception CacheException SystemError
     */
    public Class getJavaClass()
        throws CacheException {
        if (mJavaClass == null) {
            setJavaClass(getJavaClassName(),false);
        }
        return mJavaClass;
    }

    /**
     * Get Java class, providing flag to allow for missing classes.
     *
     * @param allowMissing Flag to mimic behavior of setJavaClass.
     * @return The Java class associated with this Cache class
     * @exception CacheException SystemError
     */
    public Class getJavaClass(boolean allowMissing)
        throws CacheException {
        if (mJavaClass == null) {
            setJavaClass(getJavaClassName(), allowMissing);
        }
        return mJavaClass;
    }

    /**
    * Set the Java class associated with this Cachce class.
    * This method should be invoked before creating any objects
    * of this class in Cache.
    *
    * @param javaClassName The name of the interface class to use for this class.
    * @param allowMissing Flag to indicate that it is not an error if the Java class cannot be found.
    * In this case the Java class will default to the internal default objects as follows:
    * <p>    Persistent objects - {@link com.selberix.classes.Persistent}
    * <br>Non-persistent objects - {@link com.selberix.classes.RegisteredObject}
    *
    * @exception CacheException Java class cannot be found, or
    * class name has already been set for this class.
    */
    public void setJavaClass(String  javaClassName, boolean allowMissing)
        throws CacheException {
        // The Java class can be set only once; getJavaClass(...) reaches here only while it is
        // still null.
        if (mJavaClass != null) {
            throw new SystemError("Attempt to change java class name.");
        }
        // register this class with the database
        SysDatabase database = getDatabase();
        // The class is registered with the database before loading is tried, so it stays
        // registered even when loading fails.
        database.addClass(this, javaClassName);
        ClassLoader classLoader =  database.getClassLoader();
        try {
            // Without a database class loader, the one-argument Class.forName runs static
            // initializers; the loader branch passes false and defers them.
            if (classLoader == null) {
                mJavaClass = Class.forName(javaClassName);
            } else {
                // A name found by this loader but absent from the Sys table leaves mSysJavaClass
                // null.
                mJavaClass = Class.forName(javaClassName,
                    false,  // to avoid static block execution
                    classLoader);
            }
            // check if java class has Sys-prefixed Sys replacement
            setSysJavaClass(javaClassName);
        } catch(ClassNotFoundException e) {
            // if Java class can not be found
            if (allowMissing == false)
                throw new CacheException(e,
                    "Unable to find Java class for Cache class " + getName());
            else {
                // set default java class
                if (isPersistent())
                    mJavaClass = Persistent.class;
                else
                    mJavaClass = RegisteredObject.class;
            }
        }
    }

    /**
     * Checks if java class has Sys-prefixed Sys replacement
     * @param name of the java class
     * @exception ClassNotFoundException
     */
    private void setSysJavaClass(String name)
        throws ClassNotFoundException
    {
        // Arrays.binarySearch needs SYS_CLASSES in ascending String order; an entry out of order
        // can be missed even when present. "AbstractArray" has no package prefix, so a full class
        // name never matches it, and if it did match, substring would cut into the short name
        // itself.
        int idx = Arrays.binarySearch(SYS_CLASSES, name);
        if (idx < 0) {
            // there is no sys class
            return;
        }
        // Use expected name of the Sys class
        mSysJavaClass = Class.forName(
            SYS_CLASSES_PACKAGE + "Sys" + name.substring(SYS_CLASSES_NAME_POS));
    }

    /**
     * Returns true if this class can store data as persistant records in Cache.
     *
     * @return true if class objects are persistant, false otherwise.
     *
     * @exception CacheException
     */
    public boolean isPersistent()
    throws CacheException
    {
    	// The two root classes are answered by name, which avoids a database lookup for Persistent
    	// and SerialObject themselves.
    	if (mPersistent == null) {
    		// check if this is SerialObject or Persistent class
    		if (Persistent.getCacheClassName().equals(getName())) {
    			mPersistent = Boolean.valueOf(true);
    		} else {
    			if (SerialObject.getCacheClassName().equals(getName())) {
    				mPersistent = Boolean.valueOf(false);
    			} else {
        			// figure out if class is derived from Persistant or not
   					checkPersistentClass(getDatabase());
    				// Walks the superclass chain through isAssignableFrom; checkPersistentClass
    				// must run first or PERSISTENT_CLASS is null.
    				mPersistent = new Boolean(PERSISTENT_CLASS.isAssignableFrom(this));
    		   	}
       		}
    	}
    	return mPersistent.booleanValue();
  	}

    /**
     * Returns true if this is Cache SerialObject
     * @return true if class objects is SerialObject
     * @exception CacheException
     */
    public boolean isSerial()
    throws CacheException
    {
    	// Mirrors isPersistent: names of the two root classes first, otherwise an inheritance
    	// check against SERIAL_CLASS.
    	if (mSerial == null) {
    		if (SerialObject.getCacheClassName().equals(getName())) {
    			mSerial = Boolean.valueOf(true);
    		} else {
    			if (Persistent.getCacheClassName().equals(getName())) {
    				mSerial = Boolean.valueOf(false);
    			} else {
                    checkPersistentClass(getDatabase());
    				mSerial = new Boolean(SERIAL_CLASS.isAssignableFrom(this));
    			}
        	}
		}
		return mSerial.booleanValue();
    }

    /**
     * Return true if java class is set
     *
     * @return true if java class is set.
     */
    public boolean isJavaClassSet(){
        return mJavaClass != null;
    }

    /**
     * Open Cache object of this Cache Class by its Id.
     *
     * @param   oid Id of the object to open.
     *
     * @return  The object corresponding to the given id.
     *
     * @exception  CacheException if the object does not exist.
     */
    public Object openObject(Id oid)
        throws CacheException {

        // checkAccess is true, so a missing Java class throws here instead of falling back to a
        // default class.
        return newInstance(getDatabase().openCacheObject(getName(), oid.toString()), true);
    }


    /**
     * Open Cache object of this Cache Class by its Oid.
     *
     * @param   oid Id of the object to open.
     *
     * @return  The object corresponding to the given id.
     *
     * @exception  CacheException if the object does not exist.
     */
    public Object openObject(Oid oid)
        throws CacheException {

        return newInstance(getDatabase().openCacheObject(getName(), oid.getData()), true);
    }

    /**
     * Not supported by this implementation.
     */
    public void deleteObject(Id oid)
        throws CacheException {
        throw new UnsupportedOperationException("Method deleteObject() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    /**
     * Not supported by this implementation.
     */
    public CandidateKey createKey(String keyName)
        throws CacheException {
        throw new UnsupportedOperationException("Method createKey() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    /**
     * Not supported by this implementation.
     */
    public CandidateKey createKey(String keyName, String keyValue)
        throws CacheException {
        throw new UnsupportedOperationException("Method createKey() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

   /**
     * Not supported by this implementation.
     */
    public CandidateKey createBestCandidateKey()
        throws CacheException {
        throw new UnsupportedOperationException("Method createBestCandidateKey() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    /**
     * Creates a new instance of the Java class for the given Id.
     *
     * If the Java class implementation for this class can not be found,
     * a default Java class is used.
     *
     * @param  id The id for the requested object.
     *
     * @return java instance corresponding to the given id.
     *
     * @exception  CacheException SystemError
     */
    public Object newInstance(String id)
        throws CacheException
    {
        // we should check if java class is set
        getJavaClass(true);
        // getJavaClass(true) above installs Persistent or RegisteredObject when no generated class
        // exists, so the constructor lookup below succeeds.
        return newInstance(
            getDatabase().newCacheObject(getName(), id), true);
    }

    /**
     * Creates a new instance of the Java class from the CacheObject.
     *
     * @param cobj
     * @return java instance corresponding to the given id.
     * @exception CacheException
     */
    public Object newInstance(CacheObject cobj) throws CacheException
    {
        return newInstance(cobj, true);
    }

    public Object newInstance(CacheObject cobj, boolean checkAccess)
        throws CacheException {
        // Objects mapped through the Java gateway are taken from the database's external object
        // table, not built from the constructor.
        if (isExternallyMapped()) {
            Object zRef = cobj.getZRef();
            Object obj = getDatabase().getExternalObject(zRef);
            if (obj == null)
                throw new CacheException(
"Externally mapped object of class " + getName() + " and handle " + zRef +
" not found.");
            // decrement count for org object
            if (cobj instanceof AbstractCacheObject) {
                ((AbstractCacheObject)cobj).increaseCount();
                ((AbstractCacheObject)cobj).decreaseCount();
            }
            return obj;
        }
        // The constructor is fetched before verification, so a missing constructor fails before
        // the class is ever marked verified.
        Constructor cons = getJavaConstructor(checkAccess);
        try {
            // The lock makes verifyClass run at most once per instance even when threads create
            // instances at the same time.
            synchronized(this) {
                if (!mVerified) {
                    verifyClass();
                }
            }
            cons.setAccessible(true);
            // The constructor's own exception is unwrapped, so callers see the cause and not the
            // reflection wrapper.
            return cons.newInstance(new Object[]{cobj});
        } catch(InvocationTargetException e) {
            Throwable ee = e.getTargetException();
            throw new CacheException(ee,
                "Exception during call to invoke of " + this);
        } catch (IllegalAccessException e) {
            throw new SystemError(e,"Exception during call to invoke of " + this);
        } catch (InstantiationException e) {
            throw new SystemError(e,"Exception during call to invoke of " + this);
        }
    }

    /**
     * Creates a new client proxy object to represent a
     * Cache in-memory object instance for the given Cache class.
     *
     * @return A client proxy for a Cache in-memory object of this class.
     *
     * @exception CacheException Java object for the created client proxy cannot be instantiated
     */
    public Object createClientObject()
        throws CacheException {
        return newInstance(getDatabase().newClientObject(getName()),
            true);
    }

    /**
     * Returns true if class has been verified.
     */
    public final boolean isVerified(){
        return mVerified;
    }

    /**
     * Check class is loadable.
     *
     * This method is called once per class when first class instance is requested.
     *
     * @exception CacheException failed to load the class.
     */
    public void verifyClass()
        throws CacheException {
        if (Logger.debugOn()) {
            Logger.out.println("Loading class " + getName() + '[' +
                               getJavaClassName() + ']');
        }

        // Fields are checked against the Sys replacement class when one exists, otherwise against
        // the plain Java class.
        try {
            // using sys java
            CacheGeneric.checkFieldsLimited(
                getDatabase(), getName(), getSysJavaClass());
        } catch (IllegalAccessException e) {
            if (Logger.debugOn())
            {
                Logger.out.println("Exception occured while verifying class " +
                                   getName() + ". Class unverified.");
                e.printStackTrace(Logger.out);
            }
        } catch (SecurityException e) {
            if (Logger.debugOn())
            {
                Logger.out.println("Exception occured while verifying class " +
                                   getName() + ". Class unverified.");
                e.printStackTrace(Logger.out);
            }
        }
        // Set even when the checks above threw and were swallowed, so a class is never checked
        // twice.
        mVerified = true;
    }


    /**
     * Returns the method object for the given method.
     *
     * Note that this may be a method defined either in the object itself
     * or one inherited from  any of the superclasses for this one.
     *
     * @param name The name of the requested method.
     * @param argClasses The argument classes of the requested method, or null.
     *
     * @return   The requested method info.
     *
     * @exception CacheException if the method is not defined
     * or exception occured while looking for the method
     */
    public CacheMethod getMethod(String name, CacheClassInfo[] argClasses)
        throws CacheException {

        // With null argClasses the lookup uses the bare name; the error message then lists every
        // overload of that name.
        String methodSignature = name;
        if (argClasses != null) {
            methodSignature = MethodHelper.constructSignature(
                name, Arrays.asList(argClasses).iterator(), false);
        }
        CacheMethod method = getMethod(methodSignature);
        if (method != null) {
            return method;
        }
        // Reached only when no exact match exists; the loop builds the error text from every
        // method with the same name.
        CacheMethod[] methods = getMethods();
        String variants = "";
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].getName().equals(name)) {
                variants += methods[i] + "\n";
            }
        }
        if (variants.equals("")) {
            variants = "No method with name " + name + " in class " + getName();
        } else {
            // Rebuilt from the caller's argument names so the message shows what was asked for,
            // e.g. "m(A,B)".
            String sig = name + "(";
            if (argClasses != null) {
                for (int i = 0; i < argClasses.length; i++) {
                    sig += argClasses[i].getName();
                    if (i < argClasses.length - 1) {
                        sig += ",";
                    }
                }
            }
            sig += ")";
            variants = "Method " + sig + " not found in class " + getName() +
                " Possible variants are: \n" + variants;
        }

        throw new InvalidMethodException(getDatabase(), getName(), name, variants);
    }

    /**
     * Returns supered class.
     *
     * The last class in the list of superclasses is taken.
     *
     * @return CacheClass of the superclass for this class,
     *        or null if no superclass is defined.
     *
     * @exception CacheException SystemError
     */
    public CacheClass getSuperclass() throws CacheException{
        CacheClass[] supers = getCacheSuperclasses();

        if (supers.length > 0) {
            // With several superclasses the last one listed is taken as the superclass.
            return supers[supers.length-1];
        } else {
            return null;
        }
    }

    /**
     * Check is it allowed to assign object of one class to object of another.
     *
     * Method returns true if an instance of objects of this class
     * can be cast directly to the given class,
     * or within an inheritance chain for this class.
     *
     * @param cl Class to test for assignment compatability with this class.
     *
     * @return true if such a cast is allowed, false otherwise
     *
     * @exception CacheException
     */
    public boolean isAssignableFrom (CacheClassInfo cl)
        throws CacheException {

        // Recursive depth-first walk over cl's superclasses; a class counts as assignable from
        // itself.
        if (this.equals(cl))
            return true;
        CacheClass[] suprs = cl.getCacheSuperclasses();

        for (int i = 0; i < suprs.length; i++) {
            if (isAssignableFrom(suprs[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares two classes.
     *
     * @param a CacheClass to be compared against.
     *
     * @return true if this class has the same Cache name as the given class, false otherwise.
     *
     */
    public boolean equals(Object a) {
        // Equality rests only on the Cache name; hashCode is not overridden here.
        if (!(a instanceof AbstractCacheClass)) {
            return false;
        }
        AbstractCacheClass ac = (AbstractCacheClass) a;
        return mTypeName.equals(ac.getName());
    }

    /**
     * Return a string representation of this CacheClass,
     * using the Cache class name of the class this object represents.
     *
     * @return The Cahce class name of this CacheClass object.
     *
     */
    public String toString() {
        return getName();
    }

    protected String getShortName() {
        // "User.Sample.Person" gives "Person"; a name with no dot is returned whole.
        int i  = mTypeName.lastIndexOf('.');
        if(i < 0)
            return mTypeName;
        else
            return mTypeName.substring(i + 1);
    }

    /**
     * Method tries to find default java collection class for
     * Cache Array and List classes.
     *
     * @return name of the java Array or List class corresponding to the given
     * Cache class, or null if cache class name does not contains any collection.
     *
     * @exception CacheException
     *
     */
    protected String getCollectionClassName()
        throws CacheException {

        // old implementation of collections
        if (!serverUsesNewCollections()) {
            // On servers before 5.1 only ListOfObjects subclasses map to a Java collection, and
            // names ending in "WithClassName" are left to user classes.
            if (getName().endsWith("WithClassName")) {
                // assume that WithClassName is reserved for user classes
                return null;
            } else {
                // legacy ListOfObjects
                if (getDatabase().getCacheClass("%Library.ListOfObjects").isAssignableFrom(this))
                {
                    // Setting this here skips verifyClass for legacy list classes.
                    mVerified = true; // don't verify collection class
                    return "com.selberix.classes.ListOfObjects";
                } else {
                    // Cache class does not to be collection class
                    return null;
                }
            }
        }

        // new collections implementation is supported

        // 1. Persistent classes are not collections
        if (getDatabase().getCacheClass(Persistent.getCacheClassName())
            .isAssignableFrom(this)) {
            // Checked first so a persistent class that also inherits a collection base never maps
            // to a collection class.
            return null;
        }

        // 2. Check if object has one of the Java collection classes
        if (getDatabase().getCacheClass("%Collection.AbstractListOfDT")
            .isAssignableFrom(this))
        {
            return "com.selberix.classes.ListOfDataTypes";
        }
        if (getDatabase().getCacheClass("%Collection.AbstractArrayOfDT")
            .isAssignableFrom(this))
        {
            return "com.selberix.classes.ArrayOfDataTypes";
        }
        if (getDatabase().getCacheClass("%Collection.AbstractListOfObj")
            .isAssignableFrom(this))
        {
            return "com.selberix.classes.ListOfObjects";
        }
        if (getDatabase().getCacheClass("%Collection.AbstractArrayOfObj")
            .isAssignableFrom(this))
        {
            return "com.selberix.classes.ArrayOfObjects";
        }
        return null;
    }

    private boolean serverUsesNewCollections()
        throws CacheException
    {
        ObjectServerInfo osi = getDatabase().getServerInfo();
        // True for object version 5.1 and later, e.g. 5.0 gives false, 5.1 and 6.0 give true.
        if (osi.getMajorObjectVersion() > 5)
            return true;
        if (osi.getMajorObjectVersion() < 5)
            return false;
        // major version == 5
        if (osi.getMinorObjectVersion() >= 1)
            return true;
        return false;
    }
    /**
     * Return constructor  which taked one Cache Object as an argument.
     *
     * Constructor must be public.
     *
     * @return Java constructor taking single CacheObject as an argument
     *
     * @exception CacheException SystemError:if constructor for the given
     * CacheObject is not defined in the given class.
     */
    private Constructor getJavaConstructor(boolean explicit)
        throws CacheException
    {
        if (mJavaConstructor == null) {
            try {
            // Only public constructors are found by getConstructor; a missing one becomes a
            // SystemError.
            mJavaConstructor = getJavaClass(explicit).getConstructor(
                                   new Class[] {CacheObject.class});
            } catch (java.lang.NoSuchMethodException e)
            {
                throw new SystemError(e,
                                      "Exception during call to invoke of " +
                                      this);
            }
        }
        return mJavaConstructor;
    }

    protected static void checkPersistentClass(Database database) throws CacheException
    {
        // Each root class is fetched lazily on the first call and then shared.
        if (PERSISTENT_CLASS == null)
            PERSISTENT_CLASS = database.getCacheClass(Persistent.getCacheClassName());
        if (SERIAL_CLASS == null)
            SERIAL_CLASS = database.getCacheClass(SerialObject.getCacheClassName());
    }

    protected abstract SysDatabase getDatabase();

    public boolean isExternallyMapped()
        throws CacheException {
        SysDatabase db = getDatabase();
        // Without an object mapper no class is treated as externally mapped, and the gateway class
        // is never looked up.
        if (!db.hasObjectMapper()) {
            return false;
        }
        if (JGW_PROXY_CLASS == null) {
            JGW_PROXY_CLASS = db.getCacheClass(
                "EnsLib.JavaGateway.JavaGatewayProxy");
        }
        return JGW_PROXY_CLASS.isAssignableFrom(this);
    }
    /**
     * Not supported by this implementation.
     */
    public boolean eagerFetchRequiredForPOJO() throws CacheException{
        throw new UnsupportedOperationException("Method eagerFetchRequiredForPOJO() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    /**
     * Not supported by this implementation.
     */
    public String getVersionPropertyName() throws CacheException {
        throw new UnsupportedOperationException("Method getVersionPropertyName() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    /**
     * Not supported by this implementation.
     */
    public CacheField[][] getFieldsByOrder() throws CacheException {
        throw new UnsupportedOperationException("Method getFieldsByOrder() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    /**
     * Not supported by this implementation.
     */
    public CandidateKey createPrimaryKey()
        throws CacheException {
        throw new UnsupportedOperationException("Method createPrimaryKey() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    /**
     * Not supported by this implementation.
     */
    public CandidateKey createPrimaryKey(String primaryKeyName)
        throws CacheException {
        throw new UnsupportedOperationException("Method createPrimaryKey() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    public Object openByKey(CandidateKey pkey)
        throws CacheException {
        throw new UnsupportedOperationException("Method openByKey() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    public Object openByPrimaryKey(String primaryKeyValue)
        throws CacheException {
        throw new UnsupportedOperationException("Method openByKey() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    public boolean deleteObjectByKey(CandidateKey pkey)
        throws CacheException {
        throw new UnsupportedOperationException("Method deleteObjectByKey() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    public boolean deleteObjectByPrimaryKey(String primaryKeyValue)
        throws CacheException {
        throw new UnsupportedOperationException("Method deleteObjectByPrimaryKey() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    public int getClassTypeId()
    {
        throw new UnsupportedOperationException("Method getClassTypeId is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }
    /**
     * Not supported by this implementation.
     */
    public boolean hasDeleteIdMethod(){
        throw new UnsupportedOperationException("Method hasDeleteIdMethod() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }
    /**
     * Not supported by this implementation.
     */
    public boolean hasExistsIdMethod(){
        throw new UnsupportedOperationException("Method hasExistsIdMethod() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }
    /**
     * Not supported by this implementation.
     */
    public boolean hasOpenIdMethod() {
        throw new UnsupportedOperationException("Method hasOpenIdMethod() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }
    /**
     * Not supported by this implementation.
     */
    public boolean hasOpenMethod(){
        throw new UnsupportedOperationException("Method hasOpenMethod() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    public boolean isChild(){
        throw new UnsupportedOperationException("Method isChild() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    public String getParentClassName() {
        throw new UnsupportedOperationException("Method getParentClassName() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    /**
     * Not supported by this implementation.
     */
    public TableMetadata getSQLTableMetadata()
    {
        throw new UnsupportedOperationException("Method getChildTableMetadata() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    /**
     * Not supported by this implementation.
     */
    public CandidateKeyInfo[] getAvailableCandidateKeys()
        throws CacheException
    {
        throw new UnsupportedOperationException("Method getAvailableCandidateKeys() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    /**
     * Not supported by this implementation.
     */
    public CandidateKeyInfo getBestCandidateKey()
        throws CacheException
    {
        throw new UnsupportedOperationException("Method getBestCandidateKey() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    /**
     * Not supported by this implementation.
     */
    public CandidateKeyInfo getKeyInfo(String keyName)
        throws CacheException
    {
        throw new UnsupportedOperationException("Method getKeyInfo() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    /**
     * Not supported by this implementation.
     */
    public CacheSerialStorageMetadata getSerialStateInfo()
    {
        throw new UnsupportedOperationException("Method getSerialStateInfo() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    /**
     * Not supported by this implementation.
     */
    public String getSchemaName()
    {
        throw new UnsupportedOperationException("Method getSchemaName() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }

    /**
     * Not supported by this implementation.
     */
    public int getRowIdJDBCCode()
    {
        throw new UnsupportedOperationException("Method getRowIdJDBCCode() is not implemented in class com.selberix.cache.oldmetadata.AbstractCacheClass");
    }
}
