/*
 * Declares the server calls of the object binding as one interface on top of GeneralDBAdapter,
 * grouped as session, objects, methods, reference counts, collections and profiling. Most calls
 * hand their reply back as bytes, which the caller reads itself, section by section, in the
 * layouts that ServerOutputProcessor and the caches describe. Calls returning void give the caller
 * no reply to read.
 */
package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.cache.jdbcutil.GeneralDBAdapter;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;

import java.io.InputStream;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Map;

/**
 * The server calls of the object binding (JBindDatabase). Each returns the raw reply; the
 * byte[] "callOptions"/"tlevel" arguments are the request prefix built by JBindDatabase.
 */
interface DBAdapter extends GeneralDBAdapter {

    /* session */
    byte[] initDb(boolean flag, int mode) throws CacheException;
    byte[] destroyDb(boolean flag, int mode, byte[] data) throws CacheServerException;
    void close(boolean sendToServer) throws CacheServerException;
    Connection getConnection();
    boolean isConnectionClosed() throws CacheServerException;
    boolean isNewServer();
    double getVersion();
    int getReflectionVersion() throws CacheServerException;

    /* objects */
    byte[] openObj(byte[] oid, int concurrency, int timeout, byte[] callOptions) throws CacheException;
    /**
     * Opens by class name and id instead of by oid; concurrency and timeout come in the same order
     * as in openObj.
     */
    byte[] openIdObj(String className, String id, int concurrency, int timeout, byte[] callOptions) throws CacheException;
    byte[] deleteObj(byte[] oid, int concurrency) throws CacheException;
    /**
     * isObject tells an object property from a literal, like the bool after the property name in
     * the set list of UnsetProperties.
     */
    byte[] getProperty(byte[] tlevel, int oref, String propName, boolean isObject) throws CacheException;
    byte[] setProperty(byte[] tlevel, int oref, String propName, boolean isObject, Dataholder value) throws CacheException;

    /* methods */
    byte[] runMethod(int oref, String className, String methodName, int[] byRefIndices, Dataholder[] args,
            boolean isFunction, byte[] callOptions, boolean objectReturn, int argsProtocol) throws CacheException;

    /* reference counts, synchronisation, transactions, status */
    void increaseServerReferenceCount(int oref) throws CacheException;
    /**
     * Releases count references in one call, while increaseServerReferenceCount adds one per call;
     * the client counts one reference for each object it receives.
     */
    void decreaseServerReferenceCount(int oref, int count) throws CacheException;
    byte[] sync(byte[] tlevel) throws CacheServerException;
    byte[] transactionControl(byte[] tlevel, int action) throws CacheException;
    byte[] decomposeStatus(byte[] status) throws CacheException;

    /* collections */
    byte[] getListElements(int oref, int from, int to) throws CacheException;
    byte[] getArrayElements(int oref, String subscript, int from, int to) throws CacheException;
    /**
     * The object variants take the tlevel prefix and return a reply, while the literal variants
     * above take none.
     */
    byte[] getObjectListElements(byte[] tlevel, int oref, int from, int to) throws CacheException;
    byte[] getObjectArrayElements(byte[] tlevel, int oref, String subscript, int from, int to) throws CacheException;
    /**
     * Literal elements go out with no reply to read; the object puts below return one and take a
     * single list instead of a Collection or Map.
     */
    void putListElements(int oref, Collection elements) throws CacheException;
    void putArrElements(int oref, Map elements) throws CacheException;
    byte[] putObjListElements(Object list) throws CacheException;
    byte[] putObjArrElements(Object list) throws CacheException;
    byte[] bulkLoad(byte[] tlevel, String className, String query, Object[] params) throws CacheException;

    /* other */
    byte[] getZobjVal(int oref) throws CacheException, SQLException;
    /**
     * The stream goes with its length and an oref given as a String, not the int used by the other
     * calls.
     */
    void sendBinaryStream(String oref, InputStream stream, int length) throws CacheException;
    void sendCharacterStream(String oref, Reader reader, int length) throws CacheException;
    ResultSet getCacheResultSet(String sql) throws CacheServerException;
    Statement createStatement() throws CacheException;
    PreparedStatement prepareStatement(String sql) throws CacheServerException;
    CallableStatement prepareCall(String sql) throws CacheServerException;

    /* profiling */
    long getServerTime();
    /**
     * Each counter has a per-segment overload; the segment is the number passed to setProfileOn,
     * setProfileOff and resetProfile.
     */
    long getServerTime(int segment);
    int getNumberServerCalls();
    int getNumberServerCalls(int segment);
    void setProfileOn(int segment);
    void setProfileOff(int segment);
    void resetProfile(int segment);
}
