package com.selberix.EJB.objects;

import com.selberix.classes.ObjectHandle;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;
import com.selberix.objects.Oid;

import java.io.Serializable;

import javax.ejb.EJBException;

/**
 * Turns server objects into EJB-side objects and back. The EJB-side object of a persistent
 * object keeps its Oid (it is serializable and reopened from the database it is used with); that
 * of any other object keeps the handle itself.
 */
public class EJBFactory {

    private EJBFactory() {
    }

    /** The EJB-side object of a server object, with an initial state. */
    public static class EJBObject implements CacheGeneratedEJBObject, Serializable {
        private Oid mOid;
        /**
         * Not serialized. Only an object without an Oid needs it, and after serialization
         * getNewObjectHandle reports it as lost.
         */
        private transient ObjectHandle mHandle;
        private Object mState;

        /**
         * Package-private, so EJBObjects are made only from this package.
         */
        EJBObject(Oid oid, ObjectHandle handle, Object state) {
            mOid = oid;
            mHandle = handle;
            mState = state;
        }

        public Oid getOid() {
            return mOid;
        }

        public Object getState() {
            return mState;
        }

        public void setState(Object state) {
            mState = state;
        }
    }

    public static CacheGeneratedEJBObject getNewEJBObject(EJBDB database, ObjectHandle handle) throws EJBException {
        return getNewEJBObject(database, handle, null);
    }

    public static CacheGeneratedEJBObject getNewEJBObject(EJBDB database, ObjectHandle handle, Object initialState)
            throws EJBException {
        // A null handle gives null, and getNewObjectHandle maps null back to null.
        if (handle == null)
            return null;
        try {
            Oid oid = (handle instanceof Persistent) ? ((Persistent) handle).getOid() : null;
            // Keeps the Oid or the handle, never both. A persistent object is reopened by its Oid;
            // any other object keeps its live handle.
            return new EJBObject(oid, oid == null ? handle : null, initialState);
        } catch (CacheException e) {
            throw new EJBException("Can not make EJB object: " + e.getMessage());
        }
    }

    /** The server object of an EJB-side object: the persistent object opened by its Oid. */
    public static ObjectHandle getNewObjectHandle(EJBDB database, CacheGeneratedEJBObject ejb) throws EJBException {
        if (ejb == null)
            return null;
        // Only EJBObject instances can be turned back; any other CacheGeneratedEJBObject is
        // rejected.
        if (!(ejb instanceof EJBObject))
            throw new EJBException("Not an object of EJBFactory: " + ejb.getClass().getName());
        EJBObject o = (EJBObject) ejb;
        if (o.mOid == null) {
            if (o.mHandle == null)
                throw new EJBException("The object's handle was lost in serialization");
            return o.mHandle;
        }
        try {
            // The object is opened anew from the given database on every call; the opened handle
            // is not stored in the EJBObject.
            return (ObjectHandle) Persistent._open(database.db, o.mOid);
        } catch (CacheException e) {
            throw new EJBException("Can not open object " + o.mOid + ": " + e.getMessage());
        }
    }
}
