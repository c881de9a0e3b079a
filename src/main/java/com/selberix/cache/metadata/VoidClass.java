/*
 * Provides a null object for the "void" class, so code that expects a CacheClass can be given one
 * that has no fields, methods, keys, queries or table. A single shared instance is exposed as
 * CLASS, and the private constructor means no other instance can be made. Listing methods return
 * empty arrays or iterators, most single lookups return null, and boolean and numeric properties
 * return false or 0. Calls that would open or create an object throw, either CacheException or
 * UnsupportedOperationException depending on the method. The class maps to java.lang.Void on the
 * Java side.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.CacheObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassInfo;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheForeignKeyInfo;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CacheMethod;
import com.selberix.objects.reflect.CacheQueryDefinition;
import com.selberix.objects.reflect.CacheSerialStorageMetadata;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;

import java.util.Iterator;

public class VoidClass implements CacheClass
{

    /**
     * No row id column exists, so the JDBC type code is 0.
     */
    public int getRowIdJDBCCode()
    {
        return 0;
    }

    public boolean isExternallyMapped() throws CacheException
    {
        return false;
    }

    /**
     * Always throws, which matches isChild returning false.
     */
    public CacheField getParentField() throws CacheException
    {
        throw new CacheException("VOID Class is not a child in parent-child relationship.");
    }

    public String getSchemaName()
    {
        return null;
    }

    public boolean isDatatype()
    {
        return false;
    }

    public boolean isPersistent()
    {
        return false;
    }

    public boolean isSerial()
    {
        return false;
    }

    /**
     * Private, so CLASS is the only instance of this class.
     */
    private VoidClass()
    {
    }

    public final static VoidClass CLASS = new VoidClass();

    public int getModifiers()
    {
        return 0;
    }

    public String getName()
    {
        return "void";
    }

    /**
     * Returns true for any argument without looking at it, including null.
     */
    public boolean isAssignableFrom(CacheClassInfo info) throws CacheException
    {
        return true;
    }

    public CacheClass getSuperclass() throws CacheException
    {
        return null;
    }

    public CacheField[] getFields() throws CacheException
    {
        return new CacheField[0];
    }

    public CacheField[] getDeclaredFields() throws CacheException
    {
        return new CacheField[0];
    }

    /**
     * Returns an empty array rather than null, so callers can loop over the result without a null
     * check.
     */
    public CandidateKeyInfo[] getAvailableCandidateKeys() throws CacheException
    {
        return new CandidateKeyInfo[0];
    }

    public CandidateKeyInfo getBestCandidateKey() throws CacheException
    {
        return null;
    }

    /**
     * No key names exist, so every lookup throws, and the message names the class as "void".
     */
    public CandidateKeyInfo getKeyInfo(String key) throws CacheException
    {
        throw new CacheException("No key with name " + key + " available in class " + getName());
    }


    public CacheMethod[] getMethods() throws CacheException
    {
        // The array's element type is CacheMethodMetadataImpl, but it is still returned as an
        // empty CacheMethod array.
        return new CacheMethodMetadataImpl[0];
    }

    /**
     * Unlike getKeyInfo, an unknown field name returns null instead of throwing.
     */
    public CacheField getField(String fieldName) throws CacheException
    {
        return null;
    }

    public CacheMethod getMethod(String methodName) throws CacheException
    {
        return null;
    }

    public CacheMethod getMethod(String methodName, CacheClassInfo[] parameters) throws CacheException
    {
        return null;
    }

    /**
     * Holds no resources, so there is nothing to release.
     */
    public void close()
    {
        // do nothing
    }

    public CacheQueryDefinition getQuery(String name) throws CacheException
    {
        return null;
    }

    /**
     * Both the Class and its name come from java.lang.Void.
     */
    public Class getJavaClass() throws CacheException
    {
        return Void.class;
    }

    public String getJavaClassName() throws CacheException
    {
        return Void.class.getName();
    }

    public CacheQueryDefinition[] getQueries() throws CacheException
    {
        return new CacheQueryDefinition[0];
    }

    /**
     * Each call returns an iterator over a new empty list, so hasNext is false at once.
     */
    public Iterator getFieldNames() throws CacheException
    {
        return new java.util.ArrayList().iterator();
    }

    public Iterator getMethodSignatures() throws CacheException
    {
        return new java.util.ArrayList().iterator();
    }

    public CacheClass[] getCacheSuperclasses() throws CacheException
    {
        return new CacheClass[0];
    }

    /**
     * Opening by oid or id, and createClientObject, throw the checked CacheException; the
     * newInstance overloads below throw UnsupportedOperationException instead.
     */
    public Object openObject(Oid oid) throws CacheException
    {
        throw new CacheException("Can not instantiate VOID class");
    }

    public void deleteObject(Id id) throws CacheException
    {
        throw new UnsupportedOperationException("Method deleteObject() is not implemented in class " + getClass().getName());
    }

    /**
     * All key factory methods return null rather than throwing.
     */
    public CandidateKey createKey(String key) throws CacheException
    {
        return null;
    }

    public CandidateKey createKey(String key, String className) throws CacheException
    {
        return null;
    }

    public CandidateKey createBestCandidateKey() throws CacheException
    {
        return null;
    }

    public CandidateKey createPrimaryKey() throws CacheException
    {
        return null;
    }

    public CandidateKey createPrimaryKey(String className) throws CacheException
    {
        return null;
    }

    public Object openByKey(CandidateKey key) throws CacheException
    {
        throw new UnsupportedOperationException("Method openByKey() is not implemented in class " + getClass().getName());
    }

    public Object openByPrimaryKey(String key) throws CacheException
    {
        throw new UnsupportedOperationException("Method openByKey() is not implemented in class " + getClass().getName());
    }

    public boolean deleteObjectByKey(CandidateKey key) throws CacheException
    {
        throw new UnsupportedOperationException("Method deleteObjectByKey() is not implemented in class " + getClass().getName());
    }

    public boolean deleteObjectByPrimaryKey(String key) throws CacheException
    {
        throw new UnsupportedOperationException("Method deleteObjectByPrimaryKey() is not implemented in class " + getClass().getName());
    }

    public String getJavaInterfaceName() throws CacheException
    {
        throw new UnsupportedOperationException("Method getJavaInterfaceName() is not implemented in class " + getClass().getName());
    }

    public String getJavaPojoName() throws CacheException
    {
        throw new UnsupportedOperationException("Method getJavaPojoName() is not implemented in class " + getClass().getName());
    }

    public Object newInstance(String name) throws CacheException
    {
        throw new UnsupportedOperationException("Can not instantiate VOID class");
    }

    public Object newInstance(CacheObject object) throws CacheException
    {
        throw new UnsupportedOperationException("Can not instantiate VOID class");
    }


    public Object newInstance(CacheObject object, boolean flag) throws CacheException
    {
        throw new UnsupportedOperationException("Can not instantiate VOID class");
    }

    public Object createClientObject() throws CacheException
    {
        throw new CacheException("Can not instantiate VOID class");
    }

    public Object openObject(Id id) throws CacheException
    {
        throw new CacheException("Can not instantiate VOID class");
    }

    /**
     * Final and always true, so callers never call verifyClass on this object to prepare it;
     * verifyClass does nothing anyway.
     */
    public final boolean isVerified()
    {
        return true;
    }

    public void verifyClass()
    {
    }

    /**
     * Class type id 0; no other type id is defined in this class.
     */
    public int getClassTypeId()
    {
        return 0;
    }

    /**
     * Reports none of the open, exists or delete-by-id methods, so callers that check these flags
     * first never reach the throwing open and delete methods.
     */
    public boolean hasDeleteIdMethod()
    {
        return false;
    }

    public boolean hasExistsIdMethod()
    {
        return false;
    }

    public boolean hasOpenIdMethod()
    {
        return false;
    }

    public boolean hasOpenMethod()
    {
        return false;
    }

    public boolean isChild()
    {
        return false;
    }

    public String getParentClassName()
    {
        return null;
    }

    /**
     * There is no SQL table, so both table names, the table metadata and the schema name are null.
     */
    public String getFullSQLTableName()
    {
        return null;
    }

    public String getSQLTableName()
    {
        return null;
    }

    public String getIdPlaceholder()
    {
        throw new UnsupportedOperationException("Method getIdPlaceholder() is not implemented in class " + getClass().getName());
    }

    public boolean eagerFetchRequiredForPOJO() throws CacheException
    {
        throw new UnsupportedOperationException("Method eagerFetchRequiredForPOJO() is not implemented in class " + getClass().getName());
    }

    public String getVersionPropertyName() throws CacheException
    {
        return null;
    }

    public CacheField[][] getFieldsByOrder() throws CacheException
    {
        throw new UnsupportedOperationException("Method getFieldsByOrder() is not implemented in class " + getClass().getName());
    }

    public String getPackageName()
    {
        return null;
    }

    public TableMetadata getSQLTableMetadata()
    {
        return null;
    }

    public CacheSerialStorageMetadata getSerialStateInfo()
    {
        return null;
    }

    public final String getJavaPackage()
    {
        return null;
    }

    public boolean isAbstract()
    {
        return false;
    }

    /**
     * Returns null, unlike getFields, which returns an empty array, so callers must check for null
     * here.
     */
    public SQLColumn[] getSQLColumns() throws CacheException
    {
        return null;
    }

    public String getJavaImplements()
    {
        return null;
    }

    /**
     * Index and foreign key listings are null, not empty arrays.
     */
    public CacheIndexInfo[] getIndexInfo() throws CacheException
    {
        return null;
    }

    public CacheForeignKeyInfo[] getForeignKeyInfo() throws CacheException
    {
        return null;
    }

}
