/*
 * Exposes a serial class's metadata: each storage element in the supplied FullSerialStorageInfo
 * becomes a SerialField, kept both in an array in element order and in a map keyed by field name.
 * Loading the Java class, opening objects, creating instances and verification are all forwarded
 * to a JavaClassController created at construction, after the fields are built and with this
 * instance passed in. The remaining reflective, key and persistence operations either return empty
 * or null results or throw UnsupportedOperationException, so callers must only use the field,
 * Java-class and instance paths on a serial class.
 */
package com.selberix.cache.serial;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.metadata.ArrayIterator;
import com.selberix.cache.metadata.JavaClassController;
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
import com.selberix.objects.reflect.TableMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SerialCacheClass implements CacheClass {

    /**
     * Database handle passed to every SerialField and to the controller; it is not used directly
     * anywhere else.
     */
    private SysDatabase mDB;

    /**
     * Storage description whose elements define the fields; it is read only once, by
     * createFieldArray during construction.
     */
    private FullSerialStorageInfo mStorage;

    private String mName;

    /**
     * One SerialField per storage element, in the same order as the elements, so the array length
     * is the serial element count reported by getNumberOfSerialElements.
     */
    private CacheField fields[];
    /**
     * Raw map from field name to field, filled alongside the array; if two elements share a name,
     * the later one replaces the earlier in the map while both stay in the array.
     */
    private Map fieldsByName;

    /**
     * Assigned in the constructor with the three-argument form; getController only builds one with
     * the two-argument form if this is still null.
     */
    private JavaClassController mController = null;

    /**
     * Fields are built first and the controller last, so the controller receives an instance whose
     * fields array and name map are already populated.
     */
    protected SerialCacheClass(String classname, SysDatabase db, FullSerialStorageInfo storage) {
        mName = classname;
        mDB = db;
        mStorage = storage;
        createFieldArray();
        mController = new JavaClassController(mDB, this, false);
    }

    private void createFieldArray() {
        // The cast requires the storage elements array to actually have runtime type
        // FullSerialStorageInfo.Element[]; any other array type fails here with
        // ClassCastException. An empty element array yields zero fields and an empty map.
        FullSerialStorageInfo.Element elements[] = (FullSerialStorageInfo.Element[]) mStorage.getStorageElements();
        fields = new CacheField[elements.length];
        fieldsByName = new HashMap();
        for (int n=0;n<elements.length;n++) {
            fields[n] = new SerialField(mDB, this, elements[n]);
            // The name comes from the freshly created field, so the map key is whatever
            // SerialField reports for the element.
            fieldsByName.put(fields[n].getName(), fields[n]);
        }
    }

    /**
     * get JavaClassController which manages java class for associated SerialCacheClass
     */
    private JavaClassController getController() {
        // Lazy fallback: creates a controller with the two-argument constructor only when none has
        // been assigned.
        if(mController == null) {
            mController = new JavaClassController(mDB, this);
        }
        return mController;
    }

    public String getName() {
        return mName;
    }

    /**
     * A serial class has no table of its own, so there is no SQL table name to report.
     */
    public String getFullSQLTableName() {
        return null;
    }

    public String getPackageName() {
        throw new UnsupportedOperationException("Method getPackageName() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    public Class getJavaClass() throws CacheException {
        // Uses the shared controller, so the loaded class is the one set through setJavaClass or
        // resolved by the controller.
        return getController().getJavaClass();
    }

    /**
     *  Method for go from class to name of a java-class to be loaded for serial object of this class
     *
     */
    public String getJavaClassName() {
        // Only classes under the %Compiler.LG. prefix are remapped. For example "%Compiler.LG.Foo"
        // becomes "com.selberix.classes.Compiler.LG.Foo". Every other name is returned unchanged
        // as the Java class name.
        if(mName.startsWith("%Compiler.LG.")) {
            return "com.selberix.classes.Compiler.LG."+mName.substring("%Compiler.LG.".length());
        }
        return getName();
    }

    /**
     * Returns the internal array itself rather than a copy, so changes made by a caller are seen
     * by every later lookup through this class.
     */
    public CacheField[] getFields() {
        return fields;
    }

    /**
     * lookup CacheFiled by field name
     */
    public CacheField getField(String filedName) {
        // Returns null for a name that no storage element produced; SerialCacheObject.getProperty
        // checks for this null and answers with an empty Dataholder.
        return (CacheField)fieldsByName.get(filedName);
    }
    /**
     * get number of serial elements
     */
    int getNumberOfSerialElements() {
        // Equals the number of storage elements; SerialCacheObject uses it to size its
        // SerialStorageReader, so it must stay in step with the element order used by the reader.
        return fields.length;
    }

    public String getJavaPackage() throws CacheException {
        throw new UnsupportedOperationException("Method getJavaPackage() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    public CacheMethod[] getMethods() throws CacheException {
        // A serial class exposes no methods, so callers get an empty array rather than an
        // exception.
        return new CacheMethod[0];
    }

    public CacheQueryDefinition[] getQueries() throws CacheException {
        return new CacheQueryDefinition[0];
    }

    public Iterator getFieldNames() throws CacheException {
        // Iterates the field array in element order, so names come out in storage order rather
        // than map order.
        return new ArrayIterator.FieldNameIterator(fields);
    }

    public Iterator getMethodSignatures() throws CacheException {
        // Empty because getMethods exposes no methods either.
        return new ArrayList().iterator();
    }

    public CacheMethod getMethod(String methodName) throws CacheException {
        throw new UnsupportedOperationException("Method getMethod() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    public CacheMethod getMethod(String methodName, CacheClassInfo[] args) throws CacheException {
        throw new UnsupportedOperationException("Method getMethod() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    public CacheQueryDefinition getQuery(String queryName) throws CacheException {
        throw new UnsupportedOperationException("Method getQuery() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }


    public CacheClass getSuperclass() throws CacheException {
        throw new UnsupportedOperationException("Method getSuperclass() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    public CacheClass[] getCacheSuperclasses() throws CacheException {
        throw new UnsupportedOperationException("Method getCacheSuperclasses() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    public boolean isAssignableFrom(CacheClassInfo cls) throws CacheException {
        throw new UnsupportedOperationException("Method isAssignableFrom() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    public int getModifiers() {
        throw new UnsupportedOperationException("Method getModifiers() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    public boolean isPersistent() throws CacheException {
        throw new UnsupportedOperationException("Method isPersistent() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    public boolean isSerial() throws CacheException {
        throw new UnsupportedOperationException("Method isSerial() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    public boolean isDatatype() {
        throw new UnsupportedOperationException("Method isDatatype() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    public boolean isAbstract() {
        throw new UnsupportedOperationException("Method isAbstract() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    public TableMetadata getSQLTableMetadata() {
        throw new UnsupportedOperationException("Method getSQLTableMetadata() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    public CacheField[] getDeclaredFields() throws CacheException {
        throw new UnsupportedOperationException("Method getDeclaredFields() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    public CandidateKeyInfo[] getAvailableCandidateKeys() throws CacheException {
        // No candidate keys exist for a serial class, which is why getBestCandidateKey returns
        // null and getKeyInfo always throws.
        return new CandidateKeyInfo[0];
    }

    public CandidateKeyInfo getBestCandidateKey() throws CacheException {
        return null;
    }

    public CandidateKeyInfo getKeyInfo(String keyName) throws CacheException {
        // Every key name fails here, because the class never defines keys; the message carries
        // both the requested key and this class's name.
        throw new CacheException("No key with name "+keyName+" available in class "+getName());
    }

    // ------------------------------- Initialization ---------------------

    public Class getJavaClass(boolean create) throws CacheException {
        // With create set, the controller may build the class instead of only looking it up.
        return getController().getJavaClass(create);
    }

    public void setJavaClass(String javaClassName, boolean doVerify) throws CacheException {
        // doVerify is forwarded unchanged, so verification of the named class is decided by the
        // controller.
        getController().setJavaClass(javaClassName, doVerify);
    }

    public boolean isJavaClassSet() {
        return getController().isJavaClassSet();
    }

    public Object openObject(Id oid) throws CacheException {
        // Both overloads go through the same controller; this one takes an Id, the next an Oid.
        return getController().openObject(oid);
    }

    public Object openObject(Oid oid) throws CacheException {
        return getController().openObject(oid);
    }

    public void deleteObject(Id id) throws CacheException {
        throw new UnsupportedOperationException("Method deleteObject() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    public CandidateKey createBestCandidateKey() throws CacheException {
        return null;
    }

    public Object newInstance(String poid) throws CacheException {
        // Instance creation from a string poid is handled entirely by the controller.
        return getController().newInstance(poid);
    }

    public Object newInstance(CacheObject sysOref) throws CacheException {
        // Used by SerialCacheObject.newJavaInstance() to wrap an existing serial object in a Java
        // instance.
        return getController().newInstance(sysOref);
    }

    public Object newInstance(CacheObject sysOref, boolean isProperty) throws CacheException {
        // The isProperty flag is passed through unchanged;
        // SerialCacheObject.newJavaInstance(boolean) calls this overload.
        return getController().newInstance(sysOref, isProperty);
    }

    public Object createClientObject() throws CacheException {
        // Goes through newInstance(String), so client objects are created by the same controller
        // path as string poids.
        return newInstance("");
    }

    public boolean isVerified() {
        // Reports the controller's verification state; verifyClass below is what changes it.
        return getController().isVerified();
    }

    public void verifyClass() throws CacheException {
        getController().verifyClass();
    }

    public void close() {
        throw new UnsupportedOperationException("Method close() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial class
     */
    public CandidateKey createKey(String name) throws CacheException {
        throw new UnsupportedOperationException("Method createKey() can not be used for serial class");
    }

    /**
     * Not used for serial class
     */
    public CandidateKey createKey(String name, String fieldName) throws CacheException {
        throw new UnsupportedOperationException("Method createKey() can not be used for serial class");
    }

    /**
     * Not used for serial
     */
    public CandidateKey createPrimaryKey() throws CacheException {
        throw new UnsupportedOperationException("Method createPrimaryKey() can not be used for serial class");
    }

    /**
     * Not used for serial
     */
    public CandidateKey createPrimaryKey(String fieldName) throws CacheException {
        throw new UnsupportedOperationException("Method createPrimaryKey() can not be used for serial class");
    }

    /**
     * Not used for serial
     */
    public Object openByKey(CandidateKey key) throws CacheException {
        throw new UnsupportedOperationException("Method openByKey() can not be used for serial class");
    }

    public Object openByPrimaryKey(String key) throws CacheException {
        throw new UnsupportedOperationException("Method openByKey() can not be used for serial class");
    }

    /**
     * Not used for serial
     */
    public boolean deleteObjectByKey(CandidateKey key) throws CacheException {
        throw new UnsupportedOperationException("Method deleteObjectByKey() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial
     */
    public boolean deleteObjectByPrimaryKey(String key) throws CacheException {
        throw new UnsupportedOperationException("Method deleteObjectByPrimaryKey() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial
     */
    public int getClassTypeId() {
        throw new UnsupportedOperationException("Method getClassTypeId() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial
     */
    public boolean hasDeleteIdMethod() {
        throw new UnsupportedOperationException("Method hasDeleteIdMethod() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial
     */
    public boolean hasExistsIdMethod() {
        throw new UnsupportedOperationException("Method hasExistsIdMethod() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial
     */
    public boolean hasOpenIdMethod() {
        throw new UnsupportedOperationException("Method hasOpenIdMethod() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial
     */
    public boolean hasOpenMethod() {
        throw new UnsupportedOperationException("Method hasOpenMethod() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial
     */
    public boolean isChild() {
        throw new UnsupportedOperationException("Method isChild() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial
     */
    public String getParentClassName() {
        throw new UnsupportedOperationException("Method getParentClassName() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial
     */
    public CacheSerialStorageMetadata getSerialStateInfo() {
        throw new UnsupportedOperationException("Method getSerialStateInfo() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial
     */
    public String getSchemaName() {
        throw new UnsupportedOperationException("Method getSchemaName() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial
     */
    public int getRowIdJDBCCode() {
        throw new UnsupportedOperationException("Method getRowIdJDBCCode() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Serial classes are never externally mapped
     */
    public boolean isExternallyMapped() throws CacheException {
        return false;
    }

    /**
     * Not used for serial
     */
    public CacheField getParentField() throws CacheException {
        throw new UnsupportedOperationException("Method getParentField() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial
     */
    public String getSQLTableName() {
        throw new UnsupportedOperationException("Method getSQLTableName() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial
     */
    public String getIdPlaceholder() {
        throw new UnsupportedOperationException("Method getIdPlaceholder() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not implemented for serial
     */
    public boolean eagerFetchRequiredForPOJO() throws CacheException {
        throw new UnsupportedOperationException("Method eagerFetchRequiredForPOJO() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial
     */
    public String getVersionPropertyName() throws CacheException {
        // No version property exists for a serial class, so null is returned rather than an
        // exception.
        return null;
    }

    /**
     * Not implemented for serial
     */
    public CacheField[][] getFieldsByOrder() throws CacheException {
        throw new UnsupportedOperationException("Method getFieldsByOrder() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial
     */
    public String getJavaImplements() {
        throw new UnsupportedOperationException("Method getJavaImplements() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial
     */
    public String getJavaInterfaceName() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Method getJavaInterfaceName() is not implemented in class com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial
     */
    public String getJavaPojoName() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("Method getJavaPojoName() is not implemented in com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial
     */
    public CacheIndexInfo [] getIndexInfo() throws CacheException {
        throw new UnsupportedOperationException("Method getIndexInfo() is not implemented in com.selberix.cache.serial.SerialCacheClass");
    }

    /**
     * Not used for serial
     */
    public CacheForeignKeyInfo [] getForeignKeyInfo() throws CacheException {
        throw new UnsupportedOperationException("Method getForeginKeyInfo() is not implemented in com.selberix.cache.serial.SerialCacheClass");
    }
}
