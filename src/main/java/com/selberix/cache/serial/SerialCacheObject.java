/*
 * Gives a read-only view of one serial object's state. The constructor wraps the raw state in a
 * SerialStorageReader sized by the class's serial element count; getProperty finds the field by
 * name in the SerialCacheClass and reads it from the reader by the field's index, collection type,
 * element type and type name. getSerialState writes the reader's original serial bytes followed by
 * the class name into a list object. Identity, saving, mutation and lifecycle operations throw
 * UnsupportedOperationException, while reference-count calls are silently ignored.
 */
package com.selberix.cache.serial;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.SysDatabase;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.selberix.objects.ObjectClosedException;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;

import java.sql.SQLException;

public class SerialCacheObject implements CacheObject
{
    /**
     * Typed as the factory but returned by getDatabase as the SysDatabase, so the factory serves
     * both as reader source and as the object's database.
     */
    private SerialObjectFactory mDB;
    private SerialCacheClass mClass;
    /**
     * Holds the decoded state; all property reads, the Oid and the original bytes come from here.
     */
    private SerialStorageReader mStorage;

    public SerialCacheObject(SerialObjectFactory db, SerialCacheClass cls, Object state) throws CacheException {
        mClass = cls;
    	mDB = db;
        // mClass must be assigned before this line because its serial element count sizes the
        // reader.
        mStorage = new SerialStorageReader(mDB, state, mClass.getNumberOfSerialElements());
    }

    /**
     * Leaves all three fields null, so any method here that dereferences them throws
     * NullPointerException on such an instance.
     */
    protected SerialCacheObject() {
    }

    public CacheObject getMe() {
        return this;
    }

    public String getTypeName() {
        return mClass.getName();
    }

    public int getOref() throws ObjectClosedException {
    	// A serial object has no server-side object reference, so the oref is always 0.
    	return 0;
    }

    public Object getZRef() throws CacheException {
        return null;
    }

    public SysDatabase getDatabase() {
        return mDB;
    }

    public Object newJavaInstance() throws CacheException {
        // Java instances are created through the class, which forwards to its JavaClassController
        // with this object.
        return mClass.newInstance(this);
    }

    public Object newJavaInstance(boolean serial) throws CacheException {
        return mClass.newInstance(this, serial);
    }

    public CacheClass getCacheClass() {
        return mClass;
    }

    public Oid getOid() {
        return mStorage.getOid();
    }

    public Dataholder getProperty(int prefix, int priv, int ifAttached, String name) throws CacheException {
        // The cast holds because SerialCacheClass builds only SerialField instances for its
        // fields.
        SerialField field = (SerialField)mClass.getField(name);
        if(field == null) {
        	// An unknown property name gives a Dataholder wrapping null instead of an error.
        	return Dataholder.create(null);
        }
    	// The field's index is its position in the class's field array, which is the same order
    	// the reader was sized from.
    	return mStorage.getProperty(field.getIndex(), field.getCollectionType(), field.getElementType(), field.getTypeName() );
    }

    public void setCacheClass(CacheClass cls) throws CacheException {
        throw new UnsupportedOperationException("Method setCacheClass() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public Id getId() throws CacheException {
        throw new UnsupportedOperationException("Method getId() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public int save(boolean timeChanged) throws CacheException {
        throw new UnsupportedOperationException("Method save() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public int saveRequiredFields() throws CacheException {
        throw new UnsupportedOperationException("Method saveRequiredFields() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public void delete() throws CacheException {
        throw new UnsupportedOperationException("Method delete() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public boolean isClosed() {
        throw new UnsupportedOperationException("Method isClosed() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public void forceClose() throws CacheException {
        throw new UnsupportedOperationException("Method forceClose() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public void increaseReferenceCount() throws CacheException {
        throw new UnsupportedOperationException("Method increaseReferenceCount() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public void decreaseReferenceCount() throws CacheException {
        throw new UnsupportedOperationException("Method decreaseReferenceCount() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public void setProperty(int prefix, int priv, int ifAttached, int collType, String name, Dataholder value) throws CacheException {
        throw new UnsupportedOperationException("Method setProperty() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public Dataholder[] runInstanceMethod(String methodName, int[] argtypes, Dataholder[] args, int priv) throws CacheException {
        throw new UnsupportedOperationException("Method runInstanceMethod() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public Dataholder runInstanceMethod(String methodName, Dataholder[] args, int priv) throws CacheException {
        throw new UnsupportedOperationException("Method runInstanceMethod() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public void setUserData(Object userData) {
        throw new UnsupportedOperationException("Method setUserData() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public Object getUserData() {
        throw new UnsupportedOperationException("Method getUserData() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public void increaseCount() throws CacheException {
        // IGNORE for serial
    }

    public void decreaseCount() throws CacheException {
        // IGNORE for serial
    }

    public void assertNotClosed(boolean oid) throws CacheException {
        throw new UnsupportedOperationException("Method assertNotClosed() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public String toOrefString() throws CacheException {
        // No oref exists, so the text is built from the class name only; class "Sample.Address"
        // gives "<serial>@Sample.Address".
        return "<serial>@"+mClass.getName();
    }

    public int getState() {
        throw new UnsupportedOperationException("Method getState() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public void clearReadState() {
        throw new UnsupportedOperationException("Method clearReadState() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public void setStateReadDirty() {
        throw new UnsupportedOperationException("Method setStateReadDirty() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public Object getPojo() {
        throw new UnsupportedOperationException("Method getPojo() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public void setPojo(Object jobj) {
        throw new UnsupportedOperationException("Method setPojo() is not implemented in class com.selberix.cache.serial.SerialCacheObject");
    }

    public Object getSerialState(Object osref) throws CacheException {
        // With no target supplied, a new list is created from a fresh ConnectionInfo; otherwise
        // the caller's list is filled and returned.
        if(osref == null) {
            ConnectionInfo ci = new ConnectionInfo();
            osref = SysListProxy.createSysList(ci);
        }
        try {
            // Bytes are written before the class name, so a reader of the list sees the original
            // state first and the type name second.
            SysListProxy.setByte(osref, mStorage.getOriginalSerialState());
            SysListProxy.setString(osref, mClass.getName());
        } catch (SQLException e) {
            // SQLException from the list proxy is wrapped so callers only deal with
            // CacheException.
            throw new CacheException(e);
        }
        return osref;
    }
}
