package com.privitec;

import com.selberix.objects.ObjectServerInfo;
import com.privitec.runtime.PopulateUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Iterator;

/**
 * Stores plain Java objects (POJOs) as objects of their server classes. Saving with cascade also
 * stores the objects reached from the saved one; opened objects are detached copies.
 */
public interface ObjectManager {

    /** inserts or updates; returns the object's id */
    Serializable save(Object pojo, boolean cascade) throws Exception;

    /** refuses an object that is already stored */
    Serializable insert(Object pojo, boolean cascade) throws Exception;

    /** refuses an object that is not stored */
    void update(Object pojo, boolean cascade) throws Exception;

    /**
     * id is a value as returned by save, insert or getId.
     */
    Object openById(Class clazz, Object id) throws Exception;

    /** pk: a CandidateKey, an array of key values, "Class:Key{[value]}" or a bare value */
    Object openByPrimaryKey(Class clazz, Object pk) throws Exception;

    /**
     * args fill the parameters of the condition in order.
     */
    Iterator openByQuery(Class clazz, String condition, Object[] args) throws Exception;

    /**
     * args fill the parameters of the SQL statement in order.
     */
    Iterator openByQuery(String sql, Object[] args) throws Exception;

    /** with getOIDs the iterator gives the objects as they are read, not as POJOs */
    Iterator openByQuery(String sql, Object[] args, boolean getOIDs) throws Exception;

    void removeFromDatabase(Object pojo) throws Exception;

    /**
     * id is a value as returned by save, insert or getId.
     */
    void removeFromDatabase(Class clazz, Serializable id) throws Exception;

    /**
     * pk takes the same forms as in openByPrimaryKey.
     */
    void removeFromDatabaseByPrimaryKey(Class clazz, Object pk) throws Exception;

    void attach(Object pojo) throws Exception;

    /**
     * Returns an id, as save does.
     */
    Serializable attach(Object pojo, boolean cascade) throws Exception;

    Object detach(Object pojo) throws Exception;

    void refresh(Object pojo) throws Exception;

    void refresh(Object pojo, boolean cascade) throws Exception;

    void swizzle(Object pojo) throws Exception;

    void startTransaction() throws Exception;

    void commit() throws Exception;

    void commit(boolean flushFirst) throws Exception;

    void rollback() throws Exception;

    boolean isInTransaction() throws Exception;

    void flush() throws Exception;

    void flushWithoutRefresh() throws Exception;

    Object getPrimaryKey(Object pojo) throws Exception;

    /** the id of a stored POJO, null for one that is not stored */
    Serializable getId(Object pojo) throws Exception;

    void purgeFromMemory(Object pojo) throws Exception;

    void purgeEverything() throws Exception;

    Collection attachAll() throws Exception;

    Utilities utilities();

    ExtentManager extentManager();

    PopulateUtils populateUtils() throws Exception;

    /**
     * The policies this manager uses, coded as described in Settings.
     */
    Settings settings();

    /**
     * Adaptors are asked in turn, and the first one that accepts a value converts it.
     */
    void setAdaptor(Adaptor adaptor);

    boolean removeAdaptor(Adaptor adaptor);

    void removeAllAdaptors();

    void close() throws Exception;

    boolean isOpen() throws Exception;

    ObjectServerInfo getServerInfo();
}
