package com.selberix.objects.reflect;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;

import java.util.Iterator;

/**
 * A server class: its metadata (fields, methods, queries, keys, indices, SQL table, serial
 * layout, Java mapping) and the operations on its objects. Get one from
 * Database.getCacheClass.
 */
public interface CacheClass extends CacheClassMetadata {

    /* naming and kind */
    String getPackageName();

    /**
     * TypeModifiers of the class: persistent, serial, datatype, abstract.
     */
    int getModifiers();

    int getClassTypeId();

    boolean isPersistent() throws CacheException;

    boolean isSerial() throws CacheException;

    boolean isDatatype();

    boolean isAbstract();

    CacheClass getSuperclass() throws CacheException;

    /* Java side */
    Class getJavaClass() throws CacheException;

    String getJavaClassName() throws CacheException;

    String getJavaPackage() throws CacheException;

    String getJavaInterfaceName() throws CacheException;

    String getJavaPojoName() throws CacheException;

    String getJavaImplements() throws CacheException;

    boolean isExternallyMapped() throws CacheException;

    boolean eagerFetchRequiredForPOJO() throws CacheException;

    String getVersionPropertyName() throws CacheException;

    String getIdPlaceholder();

    /* parent-child */
    boolean isChild();

    String getParentClassName();

    CacheField getParentField() throws CacheException;

    /* fields */
    CacheField[] getFields() throws CacheException;

    CacheField[] getDeclaredFields() throws CacheException;

    /**
     * May give null for an unknown name; getInverseColumnName allows for that.
     */
    CacheField getField(String name) throws CacheException;

    Iterator getFieldNames() throws CacheException;

    /**
     * The fields in the groups they are saved in.
     */
    CacheField[][] getFieldsByOrder() throws CacheException;

    /* methods */
    CacheMethod[] getMethods() throws CacheException;

    CacheMethod getMethod(String signature) throws CacheException;

    CacheMethod getMethod(String name, CacheClassInfo[] argumentTypes) throws CacheException;

    Iterator getMethodSignatures() throws CacheException;

    /* queries */
    CacheQueryDefinition[] getQueries() throws CacheException;

    CacheQueryDefinition getQuery(String name) throws CacheException;

    /* SQL */
    TableMetadata getSQLTableMetadata() throws CacheException;

    String getSQLTableName();

    String getFullSQLTableName();

    String getSchemaName();

    int getRowIdJDBCCode();

    /* keys and indices */
    CandidateKeyInfo[] getAvailableCandidateKeys() throws CacheException;

    /**
     * The primary key, else the first unique index; null if there is none.
     */
    CandidateKeyInfo getBestCandidateKey() throws CacheException;

    CandidateKeyInfo getKeyInfo(String name) throws CacheException;

    CacheIndexInfo[] getIndexInfo() throws CacheException;

    CacheForeignKeyInfo[] getForeignKeyInfo() throws CacheException;

    CacheSerialStorageMetadata getSerialStateInfo();

    /* system methods of the class */
    boolean hasDeleteIdMethod();

    boolean hasExistsIdMethod();

    boolean hasOpenIdMethod();

    boolean hasOpenMethod();

    /* objects */
    Object openObject(Id id) throws CacheException;

    /**
     * An Oid also carries the class name, which an Id does not.
     */
    Object openObject(Oid oid) throws CacheException;

    Object newInstance(String initValue) throws CacheException;

    Object newInstance(CacheObject obj) throws CacheException;

    Object newInstance(CacheObject obj, boolean ensureInMap) throws CacheException;

    Object createClientObject() throws CacheException;

    void deleteObject(Id id) throws CacheException;

    CandidateKey createKey(String keyName) throws CacheException;

    CandidateKey createKey(String keyName, String value) throws CacheException;

    CandidateKey createBestCandidateKey() throws CacheException;

    CandidateKey createPrimaryKey() throws CacheException;

    CandidateKey createPrimaryKey(String value) throws CacheException;

    Object openByKey(CandidateKey key) throws CacheException;

    Object openByPrimaryKey(String value) throws CacheException;

    boolean deleteObjectByKey(CandidateKey key) throws CacheException;

    boolean deleteObjectByPrimaryKey(String value) throws CacheException;

    /* life cycle */
    boolean isVerified();

    /**
     * Checks the Java class mapped to this class against the metadata.
     */
    void verifyClass() throws CacheException;

    void close();
}
