package com.selberix.cache.metadata;

import com.selberix.cache.SysDatabase;
import com.selberix.classes.CPPStoredProc;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Compiler.LG.JavaClassDefPointer;
import com.selberix.classes.Compiler.LG.JavaColumnDef;
import com.selberix.classes.Compiler.LG.JavaForeignKeyDef;
import com.selberix.classes.Compiler.LG.JavaIndexDef;
import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.classes.Compiler.LG.JavaMtdArgDef;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.classes.Compiler.LG.MetaClassDef;
import com.selberix.classes.Compiler.LG.MetaQueryDef;
import com.selberix.objects.ByteArrayHolder;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheNullValueException;
import com.selberix.objects.InvalidMethodException;
import com.selberix.objects.ObjectHandleHolder;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassInfo;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheForeignKeyInfo;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CacheMethod;
import com.selberix.objects.reflect.CacheQueryDefinition;
import com.selberix.objects.reflect.CacheSerialStorageMetadata;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;
import com.selberix.objects.reflect.TypeModifierHelper;
import com.selberix.objects.reflect.TypeModifiers;
import com.selberix.objects.reflect.UniqueIndexMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * This is the abstract base implementation of the {@link CacheClass} and should not be
 * used by external users directly.
 *
 * NOTE:This class is dependent on {@link JavaClassDef} Caché class for access to all the
 * metadata. External users should try to operate against the {@link CacheClass} interface
 *
 */
abstract class CacheClassMetadataImpl implements CacheClass {

    private String mPackageName;
    private String mName;
    private JavaClassDef mJavaClassDef;
    private byte[] mSerializedState;
    private Dictionary mDict;

    private String mFlags = null;

    private int mTypeId;
    private int mClassModifiers;
    private int mTypeModifier;

    private static final int HAS_DELETE_ID_METHOD   = 0x0001;
    private static final int HAS_EXISTS_ID_METHOD   = 0x0002;
    private static final int HAS_OPEN_ID_METHOD     = 0x0004;
    private static final int HAS_OPEN_METHOD        = 0x0008;
    protected static final int IS_CHILD               = 0x0010;

    protected CacheClass[] mSupers;
    protected CacheField[] mDeclaredFields;
    protected CacheField[] mFields;
    private CacheField[][] mFieldsBySaveOrder;
    protected CacheMethod[] mMethods;
    protected CacheQueryDefinition[] mQueryDefintiions;

    private CacheSerialStorageMetadataImpl mSerialStorage;

    private CacheField mParentField;
    private String mParentClassName;

    private TableMetadata mSQLTableMetadata;
    private String mSQLTableName;
    private int mRowIdJDBCCode;
    private String mFullSQLTableName;
    private String mSchemaName;
    private CacheIndexInfo[] mCacheIndexInfo;
    private CacheForeignKeyInfo[] mForeignKeyInfo;
    private String mJavaImplements;

    private String mIdPlaceholder;
    private boolean mIdPlaceHolderInit;
    private Boolean mVersionControlEnabled = null;
    private String mVersionProperty = null;
    protected static CacheClass JGW_PROXY_CLASS = null;
    private Boolean mEagerFetch;


    public CacheClassMetadataImpl(SysDatabase db, String name, String flags, boolean serial, boolean aggDecls, boolean bTable)
            throws CacheException {
        ObjectHandleHolder javaClassDefHolder = new ObjectHandleHolder(null);
        ByteArrayHolder serialStateHolder = new ByteArrayHolder(null);
        if (bTable)
            CPPStoredProc.getJavaClassDefByTable(db, name, javaClassDefHolder, true, true, flags, true, serialStateHolder, false, aggDecls);
        else
            CPPStoredProc.getJavaClassDef(db, name, javaClassDefHolder, true, true, flags, true, serialStateHolder, false, aggDecls);

        byte[] serialState = serialStateHolder.value;
        // The stored procedure may return either a live handle or only serialized bytes. The bytes
        // are used to reopen the definition when there is no handle, and an empty or null buffer
        // is an error.
        if (javaClassDefHolder.value != null)
            mJavaClassDef = (JavaClassDef) javaClassDefHolder.value;
        else if (serialState != null && serialState.length > 0)
            mJavaClassDef = (JavaClassDef) JavaClassDef.open(db, serialState);
        else  throw new CacheException("Failed to get metadata for class "+name);
        // The server-supplied bytes are kept only for serial use, so that serialize() can return
        // them instead of asking the definition to serialize itself again.
        if (serial)
            mSerializedState = serialState;

        mFlags = flags;
        if (mJavaClassDef == null)
            throw new CacheException("Failed to get client class defintion for class " + name);
        // Must come after mJavaClassDef is set, since every step of readSerialData reads from it.
        readSerialData(db);

    }
    public CacheClassMetadataImpl(SysDatabase db, String name, boolean aggDecls, boolean bTable)
            throws CacheException {
        this(db, name, "", false, aggDecls, bTable);
    }

    public CacheClassMetadataImpl(JavaClassDef definition) throws CacheException {
        mJavaClassDef = definition;
        mName = mJavaClassDef.getClientClassDef().getname();
        readSerialData((SysDatabase) definition.getDatabase());
    }
    public CacheClassMetadataImpl(CacheClassMetadataImpl def) throws CacheException {
        mJavaClassDef = def.mJavaClassDef;
        mName = def.getName();
        readSerialData(def.getDatabase());
    }
    private void readSerialData(SysDatabase db) throws CacheException {
        MetaClassDef clientClassDefinition = mJavaClassDef.getClientClassDef();
        //what type of class are we processing?
        int type = clientClassDefinition.getclassType();

        // get the dictionary for data processing
        List dict = clientClassDefinition.getdict();
        // The dictionary has to exist before any lazy superclass lookup, because checkSupers and
        // getAClass resolve names through lookupName.
        mDict = new Dictionary(dict, db);
        
        // Must run before classifyClass, because constructModifiers resets mTypeModifier to 0 and
        // would wipe the bits classifyClass adds.
        constructModifiers(clientClassDefinition);
        //type-specific initialization
        classifyClass(type, clientClassDefinition.getisAbstract());
        // Overwrites mName and the other members, so this value replaces any name a constructor
        // set earlier.
        constructMembers(clientClassDefinition);
        // Clears the cached placeholder so getIdPlaceholder reads it again from the current
        // definition.
        mIdPlaceHolderInit = false; //reset the flag
        
    }
    /**
     * Constructs all the member fields in this definition
     */
    private void constructMembers(MetaClassDef clientDefinition) throws CacheException {
        mName = clientDefinition.getname();
        mPackageName = clientDefinition.get_package();
        mParentClassName = mJavaClassDef.getparentClass();
        mRowIdJDBCCode = mJavaClassDef.getrowIdJDBCCode();
        mSchemaName = mJavaClassDef.getschemaName();
        mSerialStorage = new CacheSerialStorageMetadataImpl(mJavaClassDef);
        mSQLTableName = mJavaClassDef.gettableName();
        mTypeId = mJavaClassDef.gettypeId();
        mJavaImplements = null; //does not have to be calculated if it is not called.
    }

    /**
     * Iterates thru all the class modifiers and converts them into a single int mask
     * @param clientClassDef the client definition tot get the modifiers from
     */
    private void constructModifiers(MetaClassDef clientClassDef) throws CacheException {
        mClassModifiers = 0;
        if (clientClassDef.gethasDeleteId())
            mClassModifiers |= HAS_DELETE_ID_METHOD;
        if (clientClassDef.gethasExistsId())
            mClassModifiers |= HAS_EXISTS_ID_METHOD;
        if (clientClassDef.gethasOpen())
            mClassModifiers |= HAS_OPEN_METHOD;
        if (clientClassDef.gethasOpenId())
            mClassModifiers |= HAS_OPEN_ID_METHOD;
        
        try {
            // An unset isChild value raises CacheNullValueException, which is treated as "not a
            // child".
            if (mJavaClassDef.getisChild())
                mClassModifiers |= IS_CHILD;
        } catch (CacheNullValueException e) {}
        
        mTypeModifier = 0;
    }

    public final int getModifiers() {
        return 0;
    }

    /**
     * Caché class full-qualified name
     * @return full-qualified name
     */
    public final String getName() {
        return mName;
    }

    /**
     * The java class mirror name. For most cases this is the same as Cache full name, unless the Java
     * class is explicitely renamed in Cache. If this is the case that one will be returned
     * @return java part of the class.
     */
    public final String getJavaClassName() throws CacheException {
        return mJavaClassDef.getjavaClassName();
    }

    /**
     * Java interface for this class mirror.
     */
    public final String getJavaInterfaceName() throws CacheException {
        return mJavaClassDef.getjavaIClassName();
    }

    /**
     * POJO class file name for this class.
     */
    public final String getJavaPojoName() throws CacheException {
        return mJavaClassDef.getjavaPClassName();
    }
    
    /**
     * The Java package the code for this class should be generated under
     * @return returns package in a form: foo.bar.baz.
     */
    public final String getJavaPackage () throws CacheException {
        return mJavaClassDef.getjavaPackage();
    }

    /**
     * @return the Caché superclass for this class, if available, or null.
     */
    public final CacheClass getSuperclass() throws CacheException {
        checkSupers();
        // checkSupers runs first so that mSupers is not null. A class without a superclass returns
        // null, but a named superclass that is missing from mSupers is an error.
        String superclass = mJavaClassDef.getClientClassDef().get_super();
        if (superclass == null)
            return null;
        else
            for (int i=0; i<mSupers.length; i++)
                if (mSupers[i].getName().equals(superclass))
                    return mSupers[i]; 
        throw new SystemError("Cache superclass "+superclass+" for class "+getName()+" was not found.");
    }

    /**
     * @return an array of {@link CacheField}s of this class. A Java POJO counterpart
     * would have all these fields. This method returns all the declared fields in this class,
     * plus all the fields of the superclasses that are not overridden by same-name fields.
     */
    public final CacheField[] getFields() throws CacheException {
        checkFields();
        CacheField[] fields = new CacheField[mFields.length];
        System.arraycopy(mFields, 0, fields, 0, mFields.length);
        return fields;
    }

    /**
     * Returns an array of all the fields, ordered in their save-order.
     * @return array of fields.
     */
    public final CacheField[][] getFieldsByOrder() throws CacheException {
        checkFields();
        checkOrderedFields();
        // Returns the cached arrays themselves, not copies, so callers must not modify them.
        return mFieldsBySaveOrder;
    }

    /**
     * @return an array of {@link CacheField}s declared in this class.
     */
    public final CacheField[] getDeclaredFields() throws CacheException {
        checkDeclaredFields();
        CacheField[] declared = new CacheField[mDeclaredFields.length];
        System.arraycopy(mDeclaredFields, 0, declared, 0, mDeclaredFields.length);
        return declared;
    }

    /**
     *  @see CacheClass#getAvailableCandidateKeys()
     */
    public CandidateKeyInfo[] getAvailableCandidateKeys() throws CacheException {
        if (mSQLTableName == null) //not persistent
            return new CandidateKeyInfo[0];
        TableMetadata tableMeta = getSQLTableMetadata();
        if (tableMeta == null)
            return new CandidateKeyInfo[0];
        return tableMeta.getUniqueIndicies();
    }

    /**
     * @see CacheClass#getBestCandidateKey()
     */
    public CandidateKeyInfo getBestCandidateKey() throws CacheException {
        if (!isPersistent())
            return null;
        TableMetadata table = getSQLTableMetadata();
        if (table == null)
            return null;
        //see if there is primary key
        CandidateKeyInfo result = table.getPrimaryKey();
        if (result == null) {
            UniqueIndexMetadata[] indices = table.getUniqueIndicies();
            if (indices.length > 0) 
                result = indices[0];
        }
        return result;
    }

    /**
     * @see CacheClass#getKeyInfo(String)
     */
    public CandidateKeyInfo getKeyInfo(String keyName) throws CacheException {
        TableMetadata table = getSQLTableMetadata();
        // Without table metadata no key can exist, so this throws instead of returning null.
        if (table == null)
            throw new CacheException("No key with name "+keyName+" available in class "+getName());
        return table.getCandidateKey(keyName); 
    }

    /**
     * @return an array of {@link CacheMethod}s declared in this class and its superclasses.
     * A Java POJO counterpart would have all these methods.
     */
    public final CacheMethod[] getMethods() throws CacheException {
        checkMethods();
        CacheMethod[] methods = new CacheMethod[mMethods.length];
        System.arraycopy(mMethods, 0, methods, 0, mMethods.length);
        return methods;
    }

    /**
     * Looks up and returns a registered field
     * @param fieldName name of the field
     * @return a field if found, or null
     */
    public final CacheField getField(String fieldName) throws CacheException {
        if (fieldName == null)
            throw new NullPointerException("Field name can not be null. Class "+getName());
        checkFields();
        // Searches with a plain name string, which relies on mFields being sorted by the field
        // ordering in checkFields and on the elements comparing against a name.
        int index = Arrays.binarySearch(mFields, fieldName);
        if (index >= 0)
            return mFields[index];
        return null;
    }

    /**
     * This is an internal template method that validates whether the field, if declared in a superclass, is suitable
     * for the use in the given class. After the validation of that field, the downcast into the field from the
     * super class is possible.
     * @param field a field found in the superclass
     * @exception CacheException if the field is invalid, the usage exception is thrown.
     */
    protected CacheField validateFieldFromSuper(CacheField field) throws CacheException {
        return field;
    }
    
    /**
     * Looks up and returns a method by its unique signature registered in this CacheClass
     * @param methodSignature signature of the method
     * @return method instance or null if no such a method exists
     */
    public final CacheMethod getMethod(String methodSignature) throws CacheException {
        checkMethods();
        int index = Arrays.binarySearch(mMethods, methodSignature);
        if (index >= 0)
            return mMethods[index];
        else if (-index-1 < mMethods.length && mMethods[-index-1].getName().equals(methodSignature))
            return mMethods[-index-1];
        // Falls back to the superclasses in declaration order, depth-first; the first match wins.
        checkSupers();
        for (int i=0; i<mSupers.length; i++) {
            CacheMethod m = mSupers[i].getMethod(methodSignature);
            if (m != null)
                return m;
        }
        return null;
    }
    
    
    /**
     * Looks up and returns a method by its name and argument types registered in this CacheClass
     * @param methodName name of the method
     * @param args argument types of the method
     * @return method instance
     * @exception InvalidMethodException if no such method is registered. Attempts to
     * suggest all possible mathes with matching method name.
     */
    public final CacheMethod getMethod(String methodName, CacheClassInfo[] args) throws CacheException {
        String signature = methodName;
        if (args != null) {
            // With null args, the bare name is looked up, which relies on the name-prefix match in
            // getMethod(String).
            signature = MethodHelper.constructSignature(methodName, Arrays.asList(args).iterator(), false);
        }
        CacheMethod m = getMethod(signature);
        if (m != null)
            return m;
        //find all possible variants of this method signature and throw
        CacheMethod[] methods = getMethods();
        String params = "";
        // Collects every overload with the requested name so the exception can list them, one per
        // line.
        for (int i=0; i < methods.length; i++) {
            if (methods[i].getName().equals(methodName))
                params +=methods[i]+"\n";
        }
        String message;
        if (params.length() == 0)
            message = "No method with name "+methodName+" in class "+getName();
        else {
            String callSignature = methodName+"(";
            if (args != null)
                for (int i=0; i<args.length; i++) {
                    callSignature += args[i].getName();
                    if (i < args.length - 1)
                        callSignature += ",";
                }
            callSignature +=")";
            message = "Method " + callSignature + " not found in class "+getName()+ " Possible variants are: \n"+params;
        }
        throw new InvalidMethodException(getDatabase(), getName(), methodName, message);
    }
    
    /**
     * Serializes this object state and returns it as the byte array buffer.
     */
    public byte[] serialize() throws CacheException {
        int[] status = new int[1];
        if (mSerializedState == null) {
            // status[0] receives the number of valid bytes. Zero or a negative value means
            // failure. The returned buffer may be longer than that count, so it is cut down: for
            // example, a 4096-byte buffer with status 1200 becomes a 1200-byte array. The result
            // is cached, so later calls return the same array.
            mSerializedState = mJavaClassDef.serialize(new byte[0], status);
            if (status[0] <= 0)
                throw new SystemError("Serialization of class metadata for "+getName()+ " failed.");
            if (mSerializedState.length != status[0]){
                byte[] tmp = new byte[status[0]]; 
                System.arraycopy(mSerializedState, 0, tmp, 0, status[0]);
                mSerializedState = tmp;
            }
        }
        return mSerializedState;
    }


    /**
     * Finds and returns a Caché query definition.
     * @param queryname name of the query registered in this class.
     * @return query definition if found, or null
     */
    public final CacheQueryDefinition getQuery(String queryname) throws CacheException {
        checkQueryDefs();
        int index = Arrays.binarySearch(mQueryDefintiions, queryname);
        if (index >= 0)
            return mQueryDefintiions[index];
        checkSupers();
        // This class's own queries shadow those of superclasses. The superclasses are searched in
        // declaration order, each recursing into its own superclasses.
        for (int i=0; i<mSupers.length; i++) {
            CacheQueryDefinition q = mSupers[i].getQuery(queryname);
            if (q != null)
                return q;
        }
        return null;
    }

    /**
     * Returns all the queries registered in this class
     * @return all the registered queries.
     */
    public final CacheQueryDefinition[] getQueries() throws CacheException {
        checkQueryDefs();
        CacheQueryDefinition[] defs = new CacheQueryDefinition[mQueryDefintiions.length];
        System.arraycopy(mQueryDefintiions, 0, defs, 0, mQueryDefintiions.length);
        return defs;
    }

    /**
     * @return an iterator over field names.
     */
    public final Iterator getFieldNames() throws CacheException {
        checkFields();
        return new ArrayIterator.FieldNameIterator(mFields);
    }

    /**
     * @return <code>Iterator</code> of {@link CacheMethod} over all the methods&constructors available in this object.
     */
    public final Iterator getMethodSignatures() throws CacheException {
        checkMethods();
        return new ArrayIterator.MethodSignatureIterator(mMethods);
    }

    /**
     * All the superclasses of this class. This could be more than one if this class recruits its properties from its
     * parents.
     * @return array of superclasses of this class.
     */
    public final CacheClass[] getCacheSuperclasses() throws CacheException {
        checkSupers();
        CacheClass[] ccs = new CacheClass[mSupers.length];
        System.arraycopy(mSupers, 0, ccs, 0, mSupers.length);
        return ccs;
    }

    //
    // -=================================================================-
    //            Interface methods to support CacheClassInfo
    // -=================================================================-
    //

    public boolean isAssignableFrom(CacheClassInfo clazz) throws CacheException {
       // True when clazz is this class or has it somewhere among its ancestors. Equality is by
       // name, and the search recurses depth-first through clazz's superclasses.
       if (this.equals(clazz))
       {
           return true;
       }
       else
       {
           CacheClass[] superArray = clazz.getCacheSuperclasses();
           for (int i=0; i<superArray.length; i++ )
           {
               if (isAssignableFrom(superArray[i]))
               {
                   return true;
               }
           }

       }
       return false;



    }


    /**
     * Checks if there are any supers registered. If not, it will scan and initialize all supers
     */
    protected final void checkSupers() throws CacheException {
        if (mSupers != null)
            return;

        List superList = mJavaClassDef.getsupers();
        mSupers = new CacheClass[superList.size()];
        int i=0;
        for (Iterator it = superList.iterator(); it.hasNext(); i++) {
            JavaClassDefPointer pointer = (JavaClassDefPointer) it.next();
            // A pointer may carry its definition inline; otherwise the class is resolved by name
            // through the dictionary.
            JavaClassDef ptrDef = (JavaClassDef) pointer.getJavaClassDef();
            if (ptrDef != null)
                mSupers[i] = getAClass(ptrDef);
            else
                mSupers[i] = getAClass(lookupName(pointer.getName())); 
        }
    }

    /**
     * Checks if the methods have been initialized. If not, it will create the methods of this class
     * and the unique class methods of all its superclasses
     */
    protected final void checkMethods() throws CacheException {
        if (mMethods != null)
            return;
        //create all methods in this class
        List supers = new ArrayList();
        List methodHolder = new ArrayList();
        Set names = new HashSet();

        //recruit all class methods
        List methodList = mJavaClassDef.getmethods();
        for (Iterator it = methodList.iterator(); it.hasNext();) {
            JavaMethodDef mtd = (JavaMethodDef) it.next();
            names.add(mtd.getmethodName());
        }

        // Walks only the single superclass chain returned by getSuperclass, nearest first, so a
        // nearer superclass claims a method name before a more distant one.
        for (CacheClassMetadataImpl meta = (CacheClassMetadataImpl) getSuperclass(); meta != null; meta = (CacheClassMetadataImpl) meta.getSuperclass()) {
            supers.add(meta);
        }
        //recruit all the class methods of the superclasses which are unique
        for (Iterator it=supers.iterator(); it.hasNext();) {
            CacheClassMetadataImpl meta = (CacheClassMetadataImpl) it.next();
            List superMethodList = meta.mJavaClassDef.getmethods();
            for (Iterator mit = superMethodList.iterator(); mit.hasNext();) {
                JavaMethodDef mtd = (JavaMethodDef) mit.next();
                // Only class methods are inherited here, and the check is by name rather than
                // signature: any method of this class or of a nearer superclass with the same name
                // hides every overload of that name further up the chain.
                if (mtd.getisClassMtd() && !names.contains(mtd.getmethodName())) {
                    names.add(mtd.getmethodName());
                    methodHolder.add(new MethodPair(meta, mtd));
                }
            }
        }

        mMethods = new CacheMethod[methodList.size()+methodHolder.size()];
        int i = 0;
        for (Iterator it = methodList.iterator(); it.hasNext(); i++) {
            mMethods[i] = createMethod(this, (JavaMethodDef) it.next());
        }
        for (Iterator it = methodHolder.iterator(); it.hasNext();) {
            MethodPair pair = (MethodPair) it.next();
            if (pair.jmd.getisClassMtd())
                mMethods[i++] = pair.cls.createMethod(this, pair.jmd);
        }
        // getMethod(String) runs a binary search on this array, so it must stay sorted by the
        // elements' natural order.
        Arrays.sort(mMethods);
    }

    /**
     * helper method that makes sure ordered fields have been be initialized.
     */
    private void checkOrderedFields() throws CacheException {
        if (mFieldsBySaveOrder != null)
            return;
        // Three save-order buckets, indexed by preSaveOrder; its return values must stay in 0..2.
        mFieldsBySaveOrder = new CacheField[3][];
        int[] buf = new int[mFieldsBySaveOrder.length];
        // First pass only counts the fields per bucket so that each sub-array can be allocated at
        // its exact size. For example, a required literal, an optional field and a calculated
        // field give sizes [1,0,1], and the calculated field is skipped. Requires checkFields to
        // have filled mFields already.
        for (int i = 0; i < mFields.length; i++) {
            if (isFieldTransient(mFields[i]))
                continue;
            int index = preSaveOrder(mFields[i]);
            buf[index]++;
        }
        //now initialize individual sub arrays
        for (int i = 0; i < mFieldsBySaveOrder.length; i++) {
            mFieldsBySaveOrder[i] = new CacheField[buf[i]];
            // The counters are reset here so that the second pass can reuse them as write
            // positions.
            buf[i] = 0;
        }
        //now scan again
        for (int i = 0; i < mFields.length; i++) {
            if (isFieldTransient(mFields[i]))
                continue;
            int index = preSaveOrder(mFields[i]);
            mFieldsBySaveOrder[index][buf[index]] = mFields[i];
            buf[index]++;
        }

    }

    private static boolean isFieldTransient(CacheField field) {
        // Calculated fields are never saved, and transient fields are skipped unless they are
        // collections, which are still saved.
        return field.isCalculated() || ((field.isTransient() && !field.isCollection()));
    }

    /**
     * Defines the pre-save order for a given field
     * @param field field to get the order for
     */
    private static int preSaveOrder(CacheField field) throws CacheException {
        // Bucket 0 holds required or best-key literals, bucket 1 holds required or best-key
        // non-literals, and bucket 2 holds everything else.
        if (field.isRequired() || field.isIncludedInBestKey()) {
            if (field.isLiteral()) //literals get highest priority
            {
                return 0;
            } else {
                return 1;
            }
        } else {
            return 2;
        }
    }
    
    /**
     * Loads all Caché fields defined in this Caché class avoiding duplicate same-name
     * fields and using same-name overrides of a field in a superclass. By convention, all
     * these fields are declared as private, and to deal with the field ovreriding problem
     * the names have to match.
     */
    protected final void checkFields() throws CacheException {
        if (mFields != null)
            return;
        checkDeclaredFields();
        // Declared fields are collected first, so a field in this class overrides a superclass
        // field with the same name. Among superclasses, the first one in mSupers to supply a name
        // wins.
        List fields = new ArrayList(Arrays.asList(mDeclaredFields));
        //create a set of names
        Set names = new HashSet();
        for (Iterator it = fields.iterator(); it.hasNext();)
            names.add(((CacheField) it.next()).getName());
        checkSupers();
        for (int i=0; i<mSupers.length; i++) {
            CacheField[] superFields = mSupers[i].getFields();
            if (superFields != null)
            for (int k=0; k<superFields.length; k++) {
                // Subclasses may reject or convert an inherited field here; an exception aborts
                // the whole initialization and leaves mFields null.
                CacheField f = validateFieldFromSuper(superFields[k]);
                if (!names.contains(f.getName())){
                    fields.add(f);
                    names.add(f.getName());
                }
            }
        }
        mFields = new CacheField[fields.size()];
        mFields = (CacheField[]) fields.toArray(mFields);
        // Sorted so that getField can find a field by name with a binary search.
        Arrays.sort(mFields);
    }

    protected final void checkDeclaredFields() throws CacheException {
        if (mDeclaredFields != null)
            return;
        List propertyList = mJavaClassDef.getproperties();
        mDeclaredFields = new CacheField[propertyList.size()];
        int i=0;
        for (Iterator it = propertyList.iterator(); it.hasNext(); i++) {
            JavaPropDef prop = (JavaPropDef) it.next();
            mDeclaredFields[i] = createField(prop);
        }
        // Sorted by the field ordering, the same order as mFields.
        Arrays.sort(mDeclaredFields);
    }

    protected final void checkQueryDefs() throws CacheException {
        if (mQueryDefintiions != null)
            return;
        List queries = mJavaClassDef.getClientClassDef().getqueries();
        mQueryDefintiions = new CacheQueryDefinition[queries.size()];
        int i=0;
        for (Iterator it=queries.iterator(); it.hasNext(); i++)
            mQueryDefintiions[i] = createQueryDef((MetaQueryDef) it.next());
        
        // Sorted so that getQuery can use a binary search.
        Arrays.sort(mQueryDefintiions);
    }

    /**
     * Not cached: each call builds and sorts a new array.
     */
    protected final SQLColumn[] checkColumns()  throws CacheException {
        List columns = mJavaClassDef.getcolumns();
        SQLColumn[] cols = new SQLColumn[columns.size()];
        int j=0;
        for (Iterator it = columns.iterator(); it.hasNext();)
            cols[j++] = createColumn((JavaColumnDef)  it.next());
        Arrays.sort(cols);
        return cols;
    }
    
    /**
     * Two cache classes are assumed to be equal if they have the same name, may be from the
     * different connections.
     */
    public boolean equals(Object o) {
        // Equality compares only the class name, so instances from different connections are
        // equal.
        if (!(o instanceof CacheClassMetadataImpl))
            return false;
        CacheClassMetadataImpl meta = (CacheClassMetadataImpl) o;
        return mName.equals(meta.getName());
    }
    
    /**
     * @return full name of the class
     */
    public String toString() {
        return getName();
    }
    
    /**
     * @return the name of the Caché class without package prefix if a fully-qualified does not specify it.
     */
    protected String getShortName() {
        // For "A.B.C" this gives "C"; a name without a dot is returned whole.
        int index = mName.lastIndexOf('.');
        if (index < 0)
            return mName;
        return mName.substring(index+1);
    }

    /**
     * The implementation differs from the {@link #getAClass(String)} in that it first checks
     * if there is class def available in a pointer.
     */
    protected final CacheClass getAClass(JavaClassDefPointer pointer) throws CacheException {
        if (pointer == null)
            return VoidClass.CLASS;
        JavaClassDef def = (JavaClassDef) pointer.getJavaClassDef();
        if (def != null)
            return getAClass(def);
        return getAClass(lookupName(pointer.getName()));
    }

    /**
     * The implementation differs from the {@link #getAClass(String)} in that it first checks
     * if there is class def available in a pointer.
     */
    protected final CacheClass getAClass(JavaClassDef def) throws CacheException {
        if (def == null)  //void class
            return VoidClass.CLASS;

        String clsName = def.getClientClassDef().getname();
        // Reuses a class the database already has loaded under this name before creating a new
        // one.
        CacheClass cacheClass = getDatabase().getCacheClassIfLoaded(clsName);
        if (cacheClass != null)
            return cacheClass;
        return createClass(def);
    }
    
    protected final CacheClass getAClass(String name) throws CacheException {
        if (name == null || name.length() == 0)  //void class
                return VoidClass.CLASS;
        CacheClass cacheClass = getDatabase().getCacheClassIfLoaded(name);
        if (cacheClass != null)
            return cacheClass;
        return createClass(name);
    }

    public Class getJavaClass() throws CacheException {
        try  {
            return Class.forName(getJavaClassName());
        } catch (ClassNotFoundException e) {
            throw new CacheException(e, "Java class "+getJavaClassName()+" for Cache class "+getName()+" was not found");
        }
    }

    protected abstract CacheClass createClass(JavaClassDef def) throws CacheException ;
    protected abstract CacheClass createClass(String name) throws CacheException ;
    protected abstract CacheField createField(JavaPropDef def) throws CacheException;
    protected abstract CacheMethod createMethod(CacheClassMetadata clazz, JavaMethodDef def) throws CacheException;
    protected abstract CacheArgument createArgument(JavaMtdArgDef def)throws CacheException;
    protected abstract CacheQueryDefinition createQueryDef(MetaQueryDef def) throws CacheException;
    protected abstract SysDatabase getDatabase();
    protected abstract SQLColumn createColumn(JavaColumnDef def) throws CacheException;

    /**
     * Must be re-implemented for Field lazy-initialization
     */
    protected void forceLazyInitializers() throws CacheException {
        // Fields are left out here; subclasses that initialize fields lazily must add them.
        checkMethods();
        checkQueryDefs();
    }
    /**
     * Queries Cache to see if version count variable should be checked. 
     * @return true if version number check has to be done
     */
    protected final boolean isVersionControlEnabled() throws CacheException {
        if (mVersionControlEnabled == null) {
            mVersionControlEnabled = new Boolean(mJavaClassDef.getVersionChecking());
        }
        return mVersionControlEnabled.booleanValue();
    }
    /**
     * @return version property name or null, if the version is not checkable (implemented)
     */
    public final String getVersionPropertyName() throws CacheException {
        if (mVersionProperty != null)
            return mVersionProperty;
        // When version checking is off, mVersionProperty stays null, so each call repeats this
        // check; the check itself is cached in isVersionControlEnabled.
        if (!isVersionControlEnabled())
            return null;
        mVersionProperty = mJavaClassDef.getVersionProperty();
        //default version property name
        if (mVersionProperty == null)
            mVersionProperty = "%Version";
        return mVersionProperty;
    }

    /**
     * @return the type ID of this class' serialization
     */
    public final int getClassTypeId() {
        return mTypeId;
    }

    public final boolean hasDeleteIdMethod() {
        return (mClassModifiers & HAS_DELETE_ID_METHOD) != 0;
    }

    public final boolean hasExistsIdMethod() {
        return (mClassModifiers & HAS_EXISTS_ID_METHOD) != 0;
    }

    public final boolean hasOpenIdMethod() {
        return (mClassModifiers & HAS_OPEN_ID_METHOD) != 0;
    }

    public final boolean hasOpenMethod() {
        return (mClassModifiers & HAS_OPEN_METHOD) != 0;
    }
    public final boolean isChild() {
        return (mClassModifiers & IS_CHILD) != 0;
    }

    /**
     * If the class is a child, returns a name of its parent class
     * @return name of the parent class, if available
     */
    public final String getParentClassName() {
        return mParentClassName;
    }

    /**
     * If the class is a child in a parent-child relationship, returns the parent field
     */
    public final CacheField getParentField() throws CacheException  {
        if (!isChild())
            throw new CacheException("Class "+getName()+" is not a child in parent-child relationship.");
        if (mParentField == null)
             mParentField = getField(mJavaClassDef.getparent());
        return mParentField;
    }

    /**
     * Extra metadata avaialable for a SQL Table if this
     * class maps to a table.
     *
     * @return a {@link com.selberix.objects.reflect.TableMetadata} structure.
     */
    public final TableMetadata getSQLTableMetadata() throws CacheException {
        // If init fails, the field is cleared so that the next call retries instead of returning
        // half-built metadata.
        if (mSQLTableMetadata == null) {
            mSQLTableMetadata = new TableMetadataImpl(this, mJavaClassDef);
            try {
                ((TableMetadataImpl) mSQLTableMetadata).init();
            } catch (CacheException e) {
                mSQLTableMetadata = null;
                throw e;
            }
        }
        return mSQLTableMetadata;
    }

    protected void setSQLTableMetadata(TableMetadata meta) {
        mSQLTableMetadata = meta;
        // Takes the table name from the given metadata, so isMappedToTable reports true
        // afterwards; meta must not be null.
        mSQLTableName = meta.getName();
    }

    /**
     * Checks if the Caché class is mapped to an SQL table
     */
    public boolean isMappedToTable() {
        return mSQLTableName != null;
    }

    /**
     * @return a handle to the metadata for the serial storing of the object.
     */
    public final CacheSerialStorageMetadata getSerialStateInfo() {
        return mSerialStorage;
    }

    /**
     * Combines the name with the table schema, if availble.
     * @return full name of the table in the format <Schema>.<Table Name>
     */
    public final String getFullSQLTableName() {
        if (mFullSQLTableName == null)
            mFullSQLTableName = mSchemaName + '.' + mSQLTableName;
        return mFullSQLTableName;
    }

    public final String getSQLTableName() {
        return mSQLTableName;
    }

    /**
     * @return place holder name for SQL based on attibute. If not set, check for
     * one provided by its super class.
     */
    public String getIdPlaceholder() {
        if (mIdPlaceHolderInit)
            return mIdPlaceholder;

        // Falls back recursively up the superclass chain when this class has no placeholder of its
        // own. Any CacheException yields null, and the flag is set in finally, so that null is
        // cached and not retried.
        try {
            mIdPlaceholder = mJavaClassDef.getIdPlaceholder();
            if (mIdPlaceholder == null)
            {
                CacheClass cacheSuper = getSuperclass();
                if (cacheSuper != null) {
                    mIdPlaceholder = cacheSuper.getIdPlaceholder();
                }
            }

        } catch (CacheException e) {
            mIdPlaceholder = null;
        } finally {
            mIdPlaceHolderInit = true;
        }
        return mIdPlaceholder;
    }

    /**
     * This method determines whether the POJO pattern for this class invovles
     * an eager fetching. The method returns whatever attribute value is set;
     * if the attribute is not set, eager fetching is assumed.
     */
    public boolean eagerFetchRequiredForPOJO() throws CacheException {
    		if (mEagerFetch == null) {
    			boolean b;
    			// An unset attribute raises CacheNullValueException, which is taken to mean eager
    			// fetching is required.
    			try {
    				b = mJavaClassDef.getEagerFetchRequired();
    			} catch (CacheNullValueException e) {
    				b = true;
    			}
    			mEagerFetch = new Boolean(b);
    		}
    		return mEagerFetch.booleanValue();
    }
  
    public final String getPackageName() {
        return mPackageName;
    }
    /**
     * Apply type-specific transormations.
     * @param type type code of the class
     * @param isAbstract true, if this Caché class is abstract.
     */
    protected void classifyClass(int type, boolean isAbstract) throws CacheException {
        //add proper class transforms.
        if (type==1)
            addTypeModifier(TypeModifiers.PERSISTENT);
        else if (type ==2)
            addTypeModifier(TypeModifiers.SERIAL);
        else if (type ==3)
            addTypeModifier(TypeModifiers.DATATYPE);
        // 2048 is the same bit (0x800) that isAbstract tests.
        if (isAbstract)
            addTypeModifier(TypeModifiers.ABSTRACT);
    }
    /**
     * All the derivatives of this class should use it to set the type modifiers.
     * @param modifier if passed, sets the <a>mTypeModifier<a> field
     */
    public final void addTypeModifier(int modifier) {
        mTypeModifier |= modifier;
    }

    /**
     * All the derivatives of this class should use it to set the class modifiers.
     * @param mod if passed, sets the <a>mClassModifiers<a> field.
     */
    protected final void addClassModifier(int mod) {
        mClassModifiers |= mod;
    }

    /**
     * Checks if the Caché class is persitent
     */
    public final boolean isPersistent() {
        return TypeModifierHelper.isPersistent(mTypeModifier);
    }
    
    /**
     * Checks if the Cache class is a serial class
     */
    public final boolean isSerial() {
        return TypeModifierHelper.isSerial(mTypeModifier);
    }
    
    /**
     * Checks if the Cache class is a data type class
     */
    public final boolean isDatatype() {
        return TypeModifierHelper.isDatatype(mTypeModifier);
    }
    
    /**
     * CHecks if the Cache class is abstract
     * @return true if this Caché class is abstract and cannot be instantiated, false otherwise.
     */
    public final boolean isAbstract() {
        return (mTypeModifier & 0x800) != 0;
    }
    
    public final boolean isCollection() {
        return TypeModifierHelper.isCollection(mTypeModifier);
    }

    public final String getSchemaName() {
        return mSchemaName;
    }
    
    public final int getRowIdJDBCCode() {
        return mRowIdJDBCCode;
    }

    /**
     * implements the Caché "javaimplements" definition
     */
    public String getJavaImplements() throws CacheException {
        if (mJavaImplements == null)
            mJavaImplements = mJavaClassDef.getJavaImplements();
        return mJavaImplements;
    }

    /**
     * returns the flags argument passed
     */
    protected String getFlags() {
            return mFlags;
    }

    public boolean isExternallyMapped() throws CacheException {
        SysDatabase db = getDatabase();
        // Without an object mapper the proxy class is never loaded.
        if (!db.hasObjectMapper())
            return false;
        // Loaded once and kept in a static field shared by all instances.
        if (JGW_PROXY_CLASS == null) {
             JGW_PROXY_CLASS = db.getCacheClass("EnsLib.JavaGateway.JavaGatewayProxy");
        }
        return JGW_PROXY_CLASS.isAssignableFrom(this);
    }

    public String lookupName(Integer id) {
        return mDict.lookup(id);
    }

    public Dictionary getDictionary() {
        return mDict;
    }

    /**
     * Keeps the superclass that declares an inherited method, so that superclass's createMethod is
     * the one used to build it.
     */
    static private class MethodPair {
        public CacheClassMetadataImpl cls;
        public JavaMethodDef jmd;
        public MethodPair(CacheClassMetadataImpl cls, JavaMethodDef jmd) {
            this.cls= cls;
            this.jmd = jmd;
        }
    }
    
    /**
     * @return an array of user- and system-defined indices defined for this class.
     */
    public synchronized CacheIndexInfo[] getIndexInfo() throws CacheException {
        if (mCacheIndexInfo == null) {
            // Only servers with a reflection version above 10 supply index definitions; older
            // servers fall back to the table's unique indices.
            if (serverSupportsIndices()) {
                List indices = mJavaClassDef.getindices();
                mCacheIndexInfo = new CacheIndexInfo[indices.size()];
                for (int i = 0; i < indices.size(); i++) {
                    JavaIndexDef jid = (JavaIndexDef) indices.get(i);
                    mCacheIndexInfo[i] = new CacheIndexMetadataImpl(this, jid);
                }
            } else {
                // Returns candidate keys in place of index definitions when the server cannot
                // supply them.
                mCacheIndexInfo = (CacheIndexInfo[])getAvailableCandidateKeys();
            }
        }
        return mCacheIndexInfo; 
    }
    
    /**
     * @return an array of foreign keys defined for this class.
     */
    public synchronized CacheForeignKeyInfo[] getForeignKeyInfo() throws CacheException {
        if (mForeignKeyInfo == null) {
            List filteredForeignkeys = mJavaClassDef.getforeignKeys();
            mForeignKeyInfo = new CacheForeignKeyInfo[filteredForeignkeys.size()];
            for(int i=0; i<filteredForeignkeys.size(); i++){
                JavaForeignKeyDef jfkd = (JavaForeignKeyDef) filteredForeignkeys.get(i);
                // Built once and cached; synchronized so that concurrent callers do not build the
                // array twice.
                mForeignKeyInfo[i] = new CacheForeignKeyMetadataImpl(mJavaClassDef, jfkd);
            }
        }
        return mForeignKeyInfo;
    }

    /**
     * A helper to check if Caché server reflection service
     * supports indices.
     * @return true if Caché reflection supports indices.
     */
    public boolean serverSupportsIndices() {
        try
        {
            // A failure to read the version is treated as no index support.
            return getDatabase().getReflectionVersion() > 10;
        }
        catch (CacheException ex)
        {
            //ignore because we return false at the end
        }
        return false;
    }
    
}
