package com.selberix.cache;

import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Logger;
import com.selberix.objects.ObjectClosedException;
import com.selberix.objects.Oid;
import com.selberix.objects.ReferenceCountingException;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;

import java.util.HashSet;
import java.util.Set;

/**
 * Base class for Java proxies of objects living in a Caché database.
 * It links objects in Caché to the ones representing them on the Java side
 * and keeps track of their references and lifetime.
 */
public abstract class AbstractCacheObject implements CacheObject {

  /**
   * Sentinel oref of a proxy that is not open; getOref throws while mRef holds it, and the
   * previous oref is kept in mOrefBeforeClose.
   */
  static final int CLOSED_OREF = -123;
  protected SysDatabase mDB;
  /** Name of Caché class this object is instance of. */
  protected String mTypeName;
  /** Identifies corresponding object on Caché side. */
  private int mRef = CLOSED_OREF;
  /**
   * When set, letting the local count fall to zero in decreaseCountSynchronized throws instead of
   * discarding the object.
   */
  private boolean mAssertNotClosed = false;
  /** Server-side reference count. */
  protected int mServerSideReferences = 0;
  /** Cached class descriptor of this object. */
  protected CacheClass mCacheClass = null;

  /** User-defined object associated with the proxy class. */
  private Object mUserData = null;

  /** Saved mRef value put by {@link #setOrefClosed()}.*/
  private int mOrefBeforeClose = 0;

  // Life-time policy data members
  /** Local reference count used by the lifetime policy. */
  private int mCount = -1;
  /**
   * mCount is -1 until first counted, 0 when discarded but still open, and positive while in use.
   * mClosedAtOnce lets increaseCountSynchronized reopen a closed proxy with its previous oref.
   */
  private boolean mClosedAtOnce = false;
  /**
   * Threads that hold the object locked; being a set, a thread locks at most once and a single
   * unlock releases it.
   */
  private Set mLockedThreads;

  /** 
   * Bit field that holds the read and write state of the object.
   */
  protected int mState;

	protected AbstractCacheObject(Database db, 
								  String type, 
								  int oref)
	{
		mDB = (SysDatabase) db;
		mTypeName = type;
		mRef = oref;
		mLockedThreads = new HashSet();
	}

	/**
	 * Returns itself.
	 */
	public CacheObject getMe()
	{
		return this;
	}

	/**
	 * Returns Caché object class name this proxy object is instance of.
	 * @return Caché object class name 
	 */
	public String getTypeName()
	{
		return mTypeName;
	}

	public SysDatabase getDatabase()
	{
		return mDB;
	}

	/**
	 * Returns Caché object reference (oref) uniquely identifying the
	 * object within a database.
	 * @return Caché object reference
	 */
	public final int getOref() throws ObjectClosedException	{
		if (mRef == CLOSED_OREF)
			throw new ObjectClosedException(this, mOrefBeforeClose);
		return mRef;
	}

	/**
	 * Unlike getOref, a closed proxy still yields the oref it had before closing; a saved oref of
	 * zero or less means it was never opened.
	 */
	protected final int getOrefForced() throws ObjectClosedException {
		if (mRef == CLOSED_OREF) {
			if (mOrefBeforeClose <= 0)
				throw new ObjectClosedException(this, "Attempt to access object that was never opened");
			return mOrefBeforeClose;
		}
		return mRef;
	}
	
	private Id getIdInternal() throws CacheException {
		Dataholder ret = runInstanceMethod("%Id", new Dataholder[0], 0);
		return new Id(ret.getString());
	}
	/**
	 * Returns <code>Oid</code> uniquely identifying the object.
	 * @return the object Oid
	 */
	protected Oid getOidInternal() throws CacheException {
		Dataholder ret = runInstanceMethod("%Oid", new Dataholder[0], 0);
		return new Oid(ret.getBinary());
	}
	
	/** 
	 * {@inheritDoc}
	 */
	public int save(boolean required) throws CacheException {
		Dataholder params[]= {new Dataholder(required)};
		Dataholder res = runInstanceMethod("%Save", params, 0);
        return mDB.parseStatus(res);
	}

	/** 
	 * {@inheritDoc} 
	 */
	public int saveRequiredFields() throws CacheException {
		return save(false);
	}

	/**
	 * {@inheritDoc}
	 */
	public Object getSerialState(Object state) throws CacheException {
		throw new CacheException("Object of class " 
								 + getCacheClass().getName() 
								 + " is not serializable.");
	}

	/** 
	 * {@inheritDoc}
	 */
	public Dataholder runInstanceMethod(String name, 
										Dataholder arguments[], 
										int timeout) 
		throws CacheException
	{
		// No by-reference arguments are requested, and only the first returned Dataholder is used.
		return runInstanceMethod(name, new int[0], arguments, timeout)[0];
	}

	/** 
	 * {@inheritDoc}
	 */
	public void increaseReferenceCount() throws CacheException
	{
		mServerSideReferences ++;
		if (Logger.getDebugReferenceCountLevel() > 0) {
			// With reference debugging on, this getOref call throws on a closed proxy after the
			// count has already changed.
			Logger.out.println("ref count for oref " + getOref() + " now is " + mServerSideReferences);
		}
	}

	/** 
	 * {@inheritDoc}
	 */
	public void decreaseReferenceCount() throws CacheException {
		mServerSideReferences --;
		if (Logger.getDebugReferenceCountLevel() > 0) {
			Logger.out.println("ref count for oref " + getOref() + " now is " + mServerSideReferences);
		}
	}

	/**
	 * {@inheritDoc}
	 * <br>
	 * Creates the Java instance through the class returned by
	 * <code>{@link CacheObject#getCacheClass()}</code>, without loading
	 * data immediately.
	 * @see CacheObject
	 */
	public Object newJavaInstance() throws CacheException {
		return newJavaInstance(false);
	}

	/** 
	 * {@inheritDoc} 
	 * @see #newJavaInstance()
	 */
	public Object newJavaInstance(boolean loadImmediately)
		throws CacheException
	{
		return getCacheClass().newInstance(this, loadImmediately);
	}

	/** {@inheritDoc} */
	public CacheClass getCacheClass() throws CacheException {
		// Fetched from the server once and cached; the server's class name also replaces
		// mTypeName.
		if (mCacheClass == null) {
			Dataholder ret = runInstanceMethod("%ClassName",
												 new Dataholder[]{new Dataholder(true)},
												 0);
			String name  = ret.getString();
			mCacheClass = mDB.getCacheClass(name);
			mTypeName = name;
		}
		return mCacheClass;
	}

	/** 
	 * {@inheritDoc} 
	 */
	public void setCacheClass(CacheClass cl) throws CacheException {
		// The class may be set once, set again to an equal class, or cleared with null; replacing
		// it with a different class is a SystemError.
		if (mCacheClass != null 
			&& cl != null
			&& !mCacheClass.equals(cl)) {
			throw new SystemError("Attempt to replace CacheClass mCacheClass=" + mCacheClass.getName()
				+ " with cl=" + cl.getName());
		}
		mCacheClass = cl;
		if (mCacheClass != null) {
			mTypeName = mCacheClass.getName();
		}
	}

	/**
	 * Checks whether this object is equal to the target object. Returns 
	 * <code>true</code>
	 * if and only if the argument is valid <code>CacheObject</code> instance
	 * with the same oref value.
	 * Compares oref values but not values of object properties. For example, 
	 * objects opened from different databases can be equal.
	 * @param obj the target object
	 * @return <code>true</code> if objects are equal
	 * @see #hashCode()
	 */
	public boolean equals(Object obj) {
		try {
			CacheObject o = (CacheObject) obj;
			return getOref() == o.getOref();
		}
		catch (ClassCastException ex) {
			return false;
		}
        catch (CacheException ex) {
			return false;
        }
	}

	/**
	 * Returns a hash code for this object.
	 * @return a hash code for this object.
	 */
	public int hashCode() {
		// The database hash contributes its upper 16 bits. An oref above zero adds nothing, while
		// a non-positive one is shifted left 16; the closed sentinel -123 adds -8060928.
		return (getDatabase().hashCode() >> 16) 
			+ ((mRef > 0 ? 0 : mRef) << 16); 
	}

	/** 
	 * {@inheritDoc}
	 */
	public void forceClose() throws CacheException {
		if (Logger.getDebugReferenceCountLevel() > 0) {
			Logger.out.println("Forcibly closed Oref " + getOref() + ": " + mCount);
		}
		// close() and the event come before removeFromMap, which still needs the live oref and
		// then marks the proxy closed.
		close();
		sendEvent(CacheEvent.FORCE_CLOSED);
		removeFromMap();
	}

	// **********************************************************************
	// Section:  Lifetime policy 
	// **********************************************************************
	
	/** 
	 * Increases local reference count (used in life-time policy). A
	 * discarded object (count zero) is reinstated in the database map.
	 * @see #decreaseCount()
	 * @see #unlock()
	 */
	public void increaseCount() throws CacheException {
		// The database lock is taken in both branches, because the count can fall to zero before
		// the object's own monitor is entered, and reinstating a discarded object updates the
		// database map. It is taken before the object's own monitor, the same order decreaseCount
		// uses.
		if (mCount == 0) {
			synchronized(mDB) {	
				increaseCountSynchronized();
			}
		} else if (mCount != 0) {
			synchronized(mDB) {
				increaseCountSynchronized();
			}
		} else {
			increaseCount();
		} 
	}
	
	
	public synchronized void increaseCountSynchronized() throws CacheException {
		// Reopening a closed proxy works only when mClosedAtOnce is set; it restores the saved
		// oref and restarts counting from zero.
		if (mRef == CLOSED_OREF) {
			if (mClosedAtOnce) {
				mClosedAtOnce = false;
				mCount = 0;
				mRef = mOrefBeforeClose;					
				mOrefBeforeClose = 0;
			} else {
				throw new ObjectClosedException(this, mOrefBeforeClose);
			}
		} else if (mCount == 0) {
			if (!isLockedByMe()) {
				// a discarded object must be locked by the current thread
				throw new SystemError("Discarded obj is not locked: " + mRef);
			}
			DatabaseWithReferenceMap database = (DatabaseWithReferenceMap)mDB;
			if (Logger.getDebugReferenceCountLevel() > 2) {
				Logger.out.println(getOref() + ": " + this.toString());
			}
			database.objectReinstated(mRef, this);
		} else if (mCount == -1) {
			// First use: -1 becomes 0, so the increment below yields 1.
			mCount = 0;
		}
		
		// The current thread's lock is released on every successful increase, not only for
		// reinstated objects.
		unlock();
		mCount ++;
		if (Logger.getDebugReferenceCountLevel() > 2) {
			Logger.out.println("Increase local count for " + getOref() + ": " + mCount);
		}
	}
	
	/** 
	 * Decreases local reference count and discards the object if the count
	 * becomes zero, otherwise the object stays open.
	 * @see #increaseCount()
	 * @see #decreaseCountImmediately()
	 */
	public void decreaseCount() throws CacheException {
		synchronized (mDB){
			decreaseCountSynchronized();
		}
	}

	/**
	 * Does the work of {@link #decreaseCount()} without holding the
	 * database lock.
	 * @see #decreaseCount()  
	 */
	public synchronized void decreaseCountSynchronized() throws CacheException {
		if (mRef == CLOSED_OREF) 
			throw new ObjectClosedException(this, mOrefBeforeClose);
		// Decreasing at zero or below is a counting error, and that includes the never-counted
		// state of -1.
		if (mCount <= 0)
		    throw new ReferenceCountingException(
				"Attempt to decrease zero reference count for oref " + mRef);
		mCount --;
		if (Logger.getDebugReferenceCountLevel() > 2) {
			Logger.out.println("Decrease local count for " + getOref() + ": " + mCount);
		}
		// At zero the object is not closed. It is reported to the database as discarded and can be
		// reinstated by increaseCount from a thread that holds its lock.
		if (mCount == 0) {
			// The count is already zero when this throws.
			if (mAssertNotClosed) {
				String msg = "Object with oref " + mRef+ " registered for assertion "
					+ "and is being closed";
				CacheException ex = new CacheException(msg);
				ex.printStackTrace();
				if (Logger.getDebugReferenceCountLevel() > 2) {
					ex.printStackTrace(Logger.out);
				}
				throw ex;
			}
			DatabaseWithReferenceMap database = (DatabaseWithReferenceMap)mDB;
			if (Logger.getDebugReferenceCountLevel() > 2) {
				Logger.out.println(getOref() + ": " + this.toString());
			}
			database.objectDiscarded(getOref());
			sendEvent(CacheEvent.DISCARDED);
		} else if (mAssertNotClosed
				   && Logger.getDebugReferenceCountLevel() > 2) 
		{
			String msg = "Object with oref " + mRef+ " registered for assertion. "
				+ "Its reference count was decreased.";
			CacheException ex = new CacheException(msg);
			ex.printStackTrace(Logger.out);
		}
	}
	
	/**
	 * Throws if the object is already closed; otherwise sets whether
	 * discarding the object through {@link #decreaseCount()} should fail.
	 * @see #decreaseCount()
	 * @throws CacheException
	 */
	public void assertNotClosed(boolean on) throws CacheException {
        if (isClosed()) {
			throw new ObjectClosedException(this, mOrefBeforeClose);
        }
		mAssertNotClosed = on;
	}

	/** 
	 * Decreases reference count and closes object if refcount becomes
	 * zero.
	 *
	 * @see #increaseCount()
	 * @see #decreaseCount()
	 */
	public void decreaseCountImmediately() throws CacheException {
		synchronized(mDB) {
			if (mRef == CLOSED_OREF) {
                throw new ObjectClosedException(this, mOrefBeforeClose);
			}	
			if (mCount <= 0)
		 	   throw new ReferenceCountingException(
				"Attempt to decrease zero reference count for oref " + mRef);
			mCount --;
			if (Logger.getDebugReferenceCountLevel() > 2) {
				Logger.out.println("Decrease local count for " + getOref() + ": " + mCount);
			}
			// Here zero closes the proxy and drops it from the map at once instead of leaving it
			// discarded; close() runs first while the oref is still valid.
			if (mCount == 0) {
				if (Logger.getDebugReferenceCountLevel() > 2) {
					Logger.out.println(getOref() + ": " + this.toString());
				}
				close();
				removeFromMap();
			}
		}
	}

	/**
	 * Notifies listener that the object has changed its state
	 */
	protected void sendEvent(int eventID) throws CacheException {
        // Events reach user data only when it is a CacheEventListener; any other user data is
        // ignored.
        if (mUserData instanceof CacheEventListener) {
			((CacheEventListener)mUserData).
				handleEvent(new CacheEvent(eventID, this));
        }
	}

	/**
	 * Returns the Id of the object's Oid.
	 * @return Id of the object
	 */
	public Id getId() throws CacheException
	{
	  return getOid().getId();
	}

	/**
	 * Checks if object is closed and needs to be reopened to access
	 * data properties.
	 * @return <code>true</code> if object is closed
	 */
	public boolean isClosed() {
		return mRef == CLOSED_OREF;
	}

	/**
	 * Locks object for the current thread until {@link #unlock()}
	 * is called.
	 * @return <code>true</code> if the current thread did not hold a lock yet
	 */
	protected boolean lock() {
		// lock and unlock synchronize on the set itself, which is separate from the object's own
		// monitor.
		synchronized (mLockedThreads) {
			return mLockedThreads.add(Thread.currentThread());
		}
	}
	
	/**
	 * Unlocks object.
	 * @return <code>true</code> if the current thread held a lock
	 */
	public boolean unlock() {
		synchronized (mLockedThreads) {
			return mLockedThreads.remove(Thread.currentThread());
		}
	}

	/**
	 * Checks if object is locked.
	 * @return <code>true</code> if object is locked
	 */
	public boolean isLocked() {
		return !mLockedThreads.isEmpty();
	}

	/**
	 * Checks if object is locked by current thread.
	 * @return <code>true</code> if object is locked by current thread
	 */
	public boolean isLockedByMe() {
		return mLockedThreads.contains(Thread.currentThread());
	}

	public int getState() {
		return mState;
	}

	/**
	 * Associates Java object with the proxy.
	 * You can associate a user object with the proxy class instance.
	 * This allows to use OREF to user object mapping.
	 */
	public void setUserData(Object data) {
		mUserData = data;
	}

	/**
	 * Returns associated user object.
	 * @return user object
	 * @see #setUserData
	 */
	public Object getUserData() {
		return mUserData;
	}

	/** Close object and free its resources. */
	protected abstract void close() throws CacheException;

	/**
	 * Removes itself from database map of objects and sets
	 * {@link #CLOSED_OREF} oref value.
	 * @see #setOrefClosed()
	 */
	protected void removeFromMap() throws CacheException {
		((DatabaseWithReferenceMap)mDB).removeObjectFromMap(getOref());
		// The getOref call above must run before this, since it throws once mRef holds the
		// sentinel.
		setOrefClosed();
	}

	/**
	 * Sets  object reference (oref) to the value
	 * corresponding of the closed object state (-123). This method should be
	 * called when object reference becomes invalid.
	 */
	void setOrefClosed() {
		mOrefBeforeClose = mRef;
		mRef = CLOSED_OREF;
	}

	/**
	 * Returns object string representation. By default it is proxy object's
	 * class name and oref value.
	 */
	public String toString() {
		return super.toString() + '[' + String.valueOf(mRef) + ']';
	}

    /**
	 * Returns object string representation that describes object reference as
	 * a concatenation of oref and class name like
	 * "&lt;orefValue&gt;@&lt;CacheClass&gt;"
	 */
	public String toOrefString() throws CacheException {
		return String.valueOf(mRef) + '@' + getCacheClass().getName();
	}

	/**
	 * Marks the object state as read and dirty (sets bits 0x0000ff01).
	 */
	public void setStateReadDirty()	{
		// Sets bit 0 and bits 8 to 15 and leaves the other bits untouched; a state of 0x0 becomes
		// 0xff01.
		mState |= 0xff01;
	}

	/**
	 * Returns pojo object associated with the proxy object.
	 * @return pojo object associated with the proxy
	 * @see #setPojo(Object)
	 */
	public Object getPojo() {
		return null;
	}

	/**
	 * Associates pojo object.
	 * @param pojo pojo to associate with the proxy
	 * @see #getPojo()
	 */
	public void setPojo(Object pojo) {}

	protected void finalize() throws Throwable
    	{
    	}

	/**
	 * Sets the read state to clear on the object.
	 */
	public void clearReadState() {
		// Clears only the low four bits, so 0xff01 becomes 0xff00.
		mState &= ~0xf;
	}
}
