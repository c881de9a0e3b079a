package com.selberix.cache.metadata;

import com.selberix.cache.CacheObject;
import com.selberix.cache.SysDatabase;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Compiler.LG.JavaColumnDef;
import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.classes.Compiler.LG.JavaMtdArgDef;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.classes.Compiler.LG.MetaQueryDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheMethod;
import com.selberix.objects.reflect.CacheQueryDefinition;
import com.selberix.objects.reflect.SQLColumn;

/**
 * Metadata-only implementation of a Cache class; object operations are not supported.
 */
public class CacheClassIntrospector extends CacheClassMetadataImpl implements CacheClass {

    // database object
    private SysDatabase mDB;

    /**
     * Given to every class built through createClass(String) when no factory is set, so related
     * classes share this class's serial handling.
     */
    private boolean mKeepSerial = false;

    /**
     * When set, createClass(String) takes definitions from this factory instead of the database;
     * null means use the database.
     */
    private ProtoMetadataFactory mMPF = null;

    /*
    * Constructors
    */
    public CacheClassIntrospector(Database db,
                                  String className,
                                  String flags,
                                  boolean keepSerial) throws CacheException {
        // db must be a SysDatabase or the cast throws ClassCastException before any metadata is
        // read. Definitions are read through the read-only view of the database.
        super(((SysDatabase) db).getReadOnlyDatabase(), className, flags, keepSerial, true, false);
        mKeepSerial = keepSerial;
        init(db);
    }

    public CacheClassIntrospector(Database db,
                                  String className,
                                  ProtoMetadataFactory mpf)
            throws CacheException {
        // The definition comes from the factory, so this constructor never reads the database
        // directly; mKeepSerial stays false here.
        super(mpf.getJavaClassDef(className));
        mMPF = mpf;
        init(db);
    }

    public CacheClassIntrospector(Database db,
                                  String className,
                                  String flags) throws CacheException {
        this(db, className, flags, false);
    }

    public CacheClassIntrospector(Database db,
                                  String className,
                                  boolean keepSerial) throws CacheException {
        // Same as the four-argument constructor with empty flags.
        super(((SysDatabase) db).getReadOnlyDatabase(), className, "", keepSerial, true, false);
        mKeepSerial = keepSerial;
        init(db);
    }

    public CacheClassIntrospector(Database db,
                                  String className)
            throws CacheException {
        this(db, className, false);
    }

    public CacheClassIntrospector(Database db, JavaClassDef javaclassdef)
            throws CacheException {
        // No factory is kept, so createClass(String) on this instance loads later classes from the
        // database.
        super(javaclassdef);
        init(db);
    }

    /**
     * Ties database and this class together.
     *
     * @param db Database
     * @throws com.selberix.objects.CacheException
     *          Cache error
     */
    private void init(Database db) throws CacheException {
        // The cast is repeated here because the factory and JavaClassDef constructors do not cast
        // in their super call.
        mDB = (SysDatabase) db;
        // Registration needs getJavaClassName(), so it can only run after the superclass
        // constructor has loaded the definition.
        mDB.addClass(this, getJavaClassName());
    }

    /**
     * Verification is done on placeholder objects, not on classes.
     *
     * @return <code>true</code>.
     */
    public final boolean isVerified() {
        // Nothing is ever checked here, so callers always see this class as verified.
        return true;
    }

    /**
     * Verify Class - does nothing on CacheClassIntrospector.
     */
    public void verifyClass() {
    }

    /**
     * Does nothing.
     */
    public void close() {}

    /**
     * Get reference to database
     *
     * @return database reference
     */
    public SysDatabase getDatabase() {
        return mDB;
    }

    //--------------------------------------------------------------------------------

    /**
     * Load corresponding java class
     *
     * @return java class
     */
    public Class getJavaClass() throws CacheException {
        try {
            // Class.forName(String) resolves the name through the class loader of this class, so
            // the generated Java class must be visible to it.
            return Class.forName(this.getJavaClassName());
        } catch (ClassNotFoundException cnf) {
            throw new CacheException(cnf,
                    "Java class " + this.getJavaClassName() +
                            " for Cache class " + this.getName() +
                            " was not found");
        }
    }

    /**
     * Create Cache field
     *
     * @param fielddef field def
     * @return Cache field
     */

    public CacheField createField(JavaPropDef fielddef)
            throws CacheException {
        // Fields are created as metadata-only introspectors, whose get and set calls throw.
        return new CacheFieldIntrospector(this, fielddef);
    }

    /**
     * Create Cache method
     *
     * @param mcc a method class
     * @param mtddef method def
     * @return Cache method
     */
    public CacheMethod createMethod(CacheClassMetadata mcc,
                                    JavaMethodDef mtddef) throws CacheException {
        return new CacheMethodIntrospector(mcc, this, mtddef);
    }

    /**
     * Create Cache column
     *
     * @param colnddef column def
     * @return Cache column
     */
    protected SQLColumn createColumn(JavaColumnDef colnddef)
            throws CacheException {
        // A class-level column has no dictionary class, so null is passed. Field-level columns
        // pass their field's dictionary class instead.
        return new ColumnIntrospector(getSQLTableMetadata(), this, null,
                colnddef);
    }

    /**
     * Create Cache argument
     *
     * @param argddef argument def
     * @return Cache argument
     */
    public CacheArgument createArgument(JavaMtdArgDef argddef)
            throws CacheException {
        return new CacheArgumentIntrospector(this, argddef);
    }

    /**
     * Create Cache query
     *
     * @param mqdef query def
     * @return Cache query
     */
    public CacheQueryDefinition createQueryDef(MetaQueryDef mqdef)
            throws CacheException {
        return new CacheQueryIntrospector(this, mqdef);
    }


    /**
     * Create Cache class
     *
     * @param classname fully qualified class name
     * @return Cache class
     */
    public CacheClass createClass(String classname) throws CacheException {
        // New classes are built the same way as this one: through the factory if there is one,
        // otherwise from the database with this class's flags and serial setting.
        if (mMPF == null) {
            return new CacheClassIntrospector(mDB, classname, getFlags(), mKeepSerial);
        } else {
            return new CacheClassIntrospector(mDB, classname, mMPF);
        }
    }

    /**
     * Create Cache class from a class definition
     *
     * @param classdef class def
     * @return Cache class
     */
    public CacheClass createClass(JavaClassDef classdef)
            throws CacheException {
        // The new instance gets no factory and keepSerial false, whatever this instance holds.
        return new CacheClassIntrospector(mDB, classdef);
    }

    /**
     * @throws UnsupportedOperationException always
     */
    public Object createClientObject() throws CacheException {
        // Object creation throws. The open and newInstance methods below return null instead, so
        // callers must check both ways.
        throw new UnsupportedOperationException(
                "Method createClientObject() is not implemented in class " +
                        "com.selberix.cache.metadata.CacheClassIntrospector");
    }

    /**
     * Not supported.
     *
     * @param id object identity (id)
     * @return null
     */
    public Object openObject(Id id) throws CacheException {
        // Always null, whatever the id, so a null result does not mean the object is missing.
        return null;
    }

    /**
     * Not supported.
     *
     * @param oid object identity
     * @return null
     */
    public Object openObject(Oid oid) throws CacheException {
        return null;
    }

    /**
     * Not supported.
     *
     * @param classname class name
     * @return null
     */
    public Object newInstance(String classname) throws CacheException {
        return null;
    }

    /**
     * Not supported.
     *
     * @param co cache object
     * @return null
     */
    public Object newInstance(CacheObject co) throws CacheException {
        return null;
    }

    /**
     * Not supported.
     *
     * @param co             cache object
     * @param touchActivable touch activable
     * @return null
     */
    public Object newInstance(CacheObject co, boolean touchActivable)
            throws CacheException {
        return null;
    }

    /**
     * @throws UnsupportedOperationException
     */
    public void deleteObject(Id id)
            throws CacheException {
        throw new UnsupportedOperationException(
                "Method deleteObject() is not implemented in class " +
                        "com.selberix.cache.metadata.CacheClassIntrospector");
    }

    /**
     * @param name index name
     * @throws UnsupportedOperationException always
     */
    public CandidateKey createKey(String name) throws CacheException {
        throw new UnsupportedOperationException(
                "Method createKey() is not implemented in class " +
                        "com.selberix.cache.metadata.CacheClassIntrospector");
    }

    /**
     * @param name1 index name
     * @param name2 index name
     * @throws UnsupportedOperationException always
     */
    public CandidateKey createKey(String name1, String name2)
            throws CacheException {
        throw new UnsupportedOperationException(
                "Method createKey() is not implemented in class " +
                        "com.selberix.cache.metadata.CacheClassIntrospector");
    }

    /**
     * @return null
     */
    public CandidateKey createBestCandidateKey()
            throws CacheException {
        // Key lookups return null rather than throwing. Only the delete and createKey methods
        // throw.
        return null;
    }

    /**
     * @return null
     */
    public CandidateKey createPrimaryKey()
            throws CacheException {
        return null;
    }

    /**
     * @param field1 index name
     * @return null
     */
    public CandidateKey createPrimaryKey(String field1)
            throws CacheException {
        return null;
    }

    /**
     * @return null
     */
    public Object openByKey(CandidateKey key1) throws CacheException {
        return null;
    }

    /**
     * @param key1 index name
     * @return null
     */
    public Object openByPrimaryKey(String key1)
            throws CacheException {
        return null;
    }

    /**
     * @throws UnsupportedOperationException
     */
    public boolean deleteObjectByKey(CandidateKey key1)
            throws CacheException {
        throw new UnsupportedOperationException(
                "Method deleteObjectByKey() is not implemented in class " +
                        "com.selberix.cache.metadata.CacheClassIntrospector");
    }

    /**
     * @throws UnsupportedOperationException
     */
    public boolean deleteObjectByPrimaryKey(String key)
            throws CacheException {
        throw new UnsupportedOperationException(
                "Method deleteObjectByPrimaryKey() is not implemented in class " +
                        "com.selberix.cache.metadata.CacheClassIntrospector");
    }
}
