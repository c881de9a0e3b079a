package com.selberix.objects;

import com.selberix.cache.Dataholder;
import com.selberix.classes.ObjectHandle;
import com.selberix.objects.reflect.CacheClass;

import java.io.PrintStream;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collection;
import java.util.EventListener;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * An object database on one server connection: class reflection, objects, queries,
 * transactions, statistics. Get one from CacheDatabase.
 */
public interface Database {

    /**
     * Every CacheClass comes from here; it both describes a server class and opens, creates and
     * deletes its objects.
     */
    CacheClass getCacheClass(String className) throws CacheException;

    /* listeners; a MessageListener gets the server console output */
    boolean addListener(EventListener listener);

    boolean removeListener(EventListener listener);

    void setConsoleOutput(PrintStream out);

    /* closing */

    /**
     * Gives back one reference; the last one closes the Database.
     *
     * @return errors of objects closed on the server, by oref
     */
    Map close() throws CacheException;

    void closeAllObjects() throws CacheException;

    void closeAllObjects(boolean sync) throws CacheException;

    /**
     * An oref names an open object on the server; a proxy used after its object is closed meets
     * ObjectClosedException.
     */
    void closeObject(int oref) throws CacheException;

    void closeObject(Object obj) throws CacheException;

    void releaseObject(Object obj) throws CacheException;

    void flush() throws CacheException;

    /* bulk persistence */
    void createObjects(String className, Collection objects) throws CacheException;

    void saveObjects(String className, Collection objects) throws CacheException;

    void saveAllObjects() throws CacheException;

    /* JDBC on the same connection */
    Statement createStatement() throws CacheException;

    PreparedStatement prepareStatement(String sql) throws CacheException;

    /**
     * DatabaseUtilities runs all its stored procedures through this and closes each returned
     * statement itself.
     */
    CallableStatement prepareCall(String sql) throws CacheException;

    /* connection state */
    int getCacheType() throws CacheException;

    String getConnectionString();

    boolean getDefaultLockMode();

    void setDefaultLockMode(boolean lockMode);

    int getNumberOfOpenObjects();

    ObjectServerInfo getServerInfo();

    /**
     * A light Database still has to support prepareCall, since DatabaseUtilities works on both
     * kinds.
     */
    boolean isLightConnection();

    boolean isLowLevelConnectionClosed() throws CacheException;

    /**
     * isOpen reports on the Database; isLowLevelConnectionClosed asks about the connection under
     * it and may throw.
     */
    boolean isOpen();

    void setClassLoader(ClassLoader loader);

    /**
     * Administration helpers bound to this Database's own connection.
     */
    DatabaseUtilities utilities();

    /* profiling: segments are numbered from 0 */
    int getNumberOfServerCalls() throws CacheException;

    int getNumberOfServerCalls(int segment) throws CacheException;

    Map getSentMessages(int segment);

    long getServerTime() throws CacheException;

    long getServerTime(int segment) throws CacheException;

    void printStatistics();

    void printStatistics(PrintStream out);

    void setProfileOn(int segment) throws CacheException;

    void setProfileOff(int segment) throws CacheException;

    void resetProfile(int segment) throws CacheException;

    /* queries: an Iterator over the objects found */
    Iterator openByQuery(String sql) throws CacheException;

    Iterator openByQuery(String sql, Object[] args) throws CacheException;

    /**
     * Takes a class name and a condition rather than a whole SQL statement.
     */
    Iterator openByQuery(String className, String where) throws CacheException;

    Iterator openByQuery(String className, String where, Object[] args) throws CacheException;

    /* status: an error status throws CacheException */
    int parseStatus(Dataholder status) throws CacheException;

    int parseStatus(StatusCode status) throws CacheException;

    /* objects told about server calls */
    void registerSensitiveObject(CacheServerSensitive object);

    void registerSensitiveObject(CacheServerSensitive object, ObjectHandle handle) throws CacheException;

    void registerSensitiveObject(CacheServerSensitive object, Set orefs) throws CacheException;

    void registerSensitiveObject(CacheServerSensitive object, int oref) throws CacheException;

    boolean unRegisterSensitiveObject(CacheServerSensitive object) throws CacheException;

    /* transactions */
    void transactionStart() throws CacheException;

    void transactionCommit() throws CacheException;

    void transactionRollback() throws CacheException;

    int transactionLevel(boolean refresh) throws CacheException;
}
