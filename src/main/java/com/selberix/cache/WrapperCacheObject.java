/*
 * Forwards CacheObject calls to one AbstractCacheObject while managing how that object is counted.
 * The constructor raises the wrapped object's plain count. The first call to either
 * newJavaInstance overload, or finalization if no instance was ever created, turns that count into
 * a reference count: it raises the reference count and then lowers the plain count. mInstantiated
 * makes this hand-over happen at most once per wrapper, and the other methods pass their arguments
 * straight through without adding state.
 */
package com.selberix.cache;

import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.selberix.objects.ObjectClosedException;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;

class WrapperCacheObject implements CacheObject {

    AbstractCacheObject mCacheObject;
	/**
	 * Stays false until the count hand-over has run; after that, neither newJavaInstance nor
	 * finalize repeats it.
	 */
	private boolean mInstantiated;

	public WrapperCacheObject(AbstractCacheObject cacheObject) throws CacheException {
        mCacheObject = cacheObject;
		mInstantiated = false;
        // This plain count holds the wrapped object until a Java instance exists; if it throws,
        // the constructor fails and no wrapper reaches the caller.
        mCacheObject.increaseCount();
    }

	/**
	 * Returns the wrapped object itself, letting callers bypass the wrapper and its count
	 * hand-over.
	 */
	public CacheObject getMe() {
		return mCacheObject;
	}

	public void setProperty(int oref, int typeId, int propId, int pcode, String name, Dataholder val) throws CacheException {
        mCacheObject.setProperty(oref, typeId, propId, pcode, name, val);
    }

    public Dataholder getProperty(int oref, int typeId, int propId, String name) throws CacheException {
        return mCacheObject.getProperty(oref, typeId, propId, name);
    }

    public int save(boolean svall) throws CacheException {
        return mCacheObject.save(svall);
    }

    public int saveRequiredFields() throws CacheException {
        return mCacheObject.saveRequiredFields();
    }

    /**
     * The obj argument is not used; the wrapped object always receives null.
     */
    public Object getSerialState(Object obj) throws CacheException {
        return mCacheObject.getSerialState(null);
    }

    public String getTypeName() {
        return mCacheObject.getTypeName();
    }

    public void delete() throws CacheException {
        mCacheObject.delete();
    }

    public boolean isClosed() {
        return mCacheObject.isClosed();
    }

    public int getOref() throws ObjectClosedException {
        return mCacheObject.getOref();
    }

    public Object getZRef() throws CacheException {
        return mCacheObject.getZRef();
    }

    public SysDatabase getDatabase() {
        return mCacheObject.getDatabase();
    }

    public void setCacheClass(CacheClass cacheClass) throws CacheException {
        mCacheObject.setCacheClass(cacheClass);
    }

    public Object newJavaInstance() throws CacheException {
        Object res = mCacheObject.newJavaInstance();
		// The reference count is raised before the plain count is lowered, so the wrapper's hold
		// moves from one count to the other without a gap. If newJavaInstance above throws, no
		// count changes and the flag stays false, so a later call or finalize still does the
		// hand-over.
		if (!mInstantiated) {
			increaseReferenceCount();
            mCacheObject.decreaseCount();
		}
		mInstantiated = true;
		return res;
    }

    /**
     * Does the same hand-over as the no-argument overload; d is only passed through.
     */
    public Object newJavaInstance(boolean d) throws CacheException {
        Object res = mCacheObject.newJavaInstance(d);
		if (!mInstantiated) {
			increaseReferenceCount();
            mCacheObject.decreaseCount();
		}
		mInstantiated = true;
		return res;
    }

    public CacheClass getCacheClass() throws CacheException {
        return mCacheObject.getCacheClass();
    }

    public Id getId() throws CacheException {
        return mCacheObject.getId();
    }

    public Oid getOid() throws CacheException {
        return mCacheObject.getOid();
    }

    public void forceClose() throws CacheException {
        mCacheObject.forceClose();
    }

    public void increaseReferenceCount() throws CacheException {
        mCacheObject.increaseReferenceCount();
    }

    public void decreaseReferenceCount() throws CacheException {
        mCacheObject.decreaseReferenceCount();
    }

    public Dataholder runInstanceMethod(String methodName,
                                        Dataholder dataholders[], int i)
            throws CacheException {

        return mCacheObject.runInstanceMethod(methodName, dataholders, i);
    }

    public Dataholder[] runInstanceMethod(String s, int ai[],
                                          Dataholder dataholders[], int i)
            throws CacheException {

        return mCacheObject.runInstanceMethod(s, ai, dataholders, i);
    }



    public void setUserData(Object o) {
        mCacheObject.setUserData(o);
    }

    public Object getUserData() {
        return mCacheObject.getUserData();
    }

    public void increaseCount() throws CacheException {
        mCacheObject.increaseCount();
    }

    public void decreaseCount() throws CacheException {
        mCacheObject.decreaseCount();
    }

    public void assertNotClosed(boolean bDontCareRefCount) throws CacheException {
        mCacheObject.assertNotClosed(bDontCareRefCount);
    }

    public String toOrefString() throws CacheException {
        return mCacheObject.toOrefString();
    }



    public int getState() {
        return mCacheObject.getState();
    }

    public void setStateReadDirty() {
        mCacheObject.setStateReadDirty();
    }

    public void clearReadState() {
        mCacheObject.clearReadState();
    }

    public Object getPojo() {
        return mCacheObject.getPojo();
    }

    public void setPojo(Object pojo) {
        mCacheObject.setPojo(pojo);
    }

	/**
	 * When no Java instance was created, finalization performs the hand-over that the first
	 * newJavaInstance would have done, so the constructor's plain count does not stay raised.
	 */
	protected void finalize() throws Throwable {
		if (!mInstantiated) {
			if (mCacheObject != null) {
				increaseReferenceCount();
				mCacheObject.decreaseCount();
			}
		}
		mInstantiated = true;
		super.finalize();
	}


}
