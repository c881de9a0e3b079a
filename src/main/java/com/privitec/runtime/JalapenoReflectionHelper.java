package com.privitec.runtime;

import com.selberix.cache.ClassAnalizer;
import com.selberix.cache.StreamAccessHelper;
import com.selberix.objects.CacheException;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.SQLColumn;
import com.privitec.Adaptor;
import com.privitec.ObjectManager;
import com.privitec.runtime.dynamic.Shadow;

import java.io.Serializable;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;


/**
 * The JalapenoReflectionHelper is used by the RuntimeClassHelper to provide
 * information and access necessary for saving and restoring a runtime object.
 */
public class JalapenoReflectionHelper extends JalapenoBasicHelper {

    private static final Member[] EMPTY_MEMBER_ARRAY = {};
    public static final long UNDEFINED_VERSION = -1;

    /**
     * Reading this field through reflection always yields null, which is why NULL_FIELD can stand
     * for an absent property.
     */
    public static final Object NULL = null;
    private static final Field UNDEFINED_VERSION_FIELD;
    private static final Field NULL_FIELD;
    private static final Method NULL_SETTER;
    private static final Method ID_PK_GETTER;

    /** in this case every instance is eligibleForQuickSave */
    private static final int ALWAYS_ELIGIBLE = 101;
    /** in this case there is NO instance eligibleForQuickSave for the object */
    private static final int NEVER_ELIGIBLE = 102;
    /** in this case eligibility has to be checked for each instance */
    private static final int CHECK_ELIGIBILITY = 103;
    /**
     * Stays at -1 until setUpEligibilityCheck runs, then holds one of ALWAYS_ELIGIBLE,
     * NEVER_ELIGIBLE or CHECK_ELIGIBILITY. All three are positive, so a test for a value greater
     * than zero means it has been computed.
     */
    private int mEligibilityCheck = -1;
    /** set of members which according to CACHE are object references or child objects */
    private CacheField[] mFieldsToCheckForEligibility;
    /**
     * Stays null until initPKFields runs. An empty array means the key cannot be built from simple
     * properties, and it also stops initPKFields from running again.
     */
    private Member[] mPKFieldGetters;

    private CandidateKeyInfo mPKInfo = null;

    private Class mJavaClass;
    private Map mGetterMap;
    private Map mSetterMap;

    private Member mIdGetter;
    private Member mIdSetter;
    private Member mVersionGetter;
    private Member mVersionSetter;
    private Set mAdaptors;

    /**
     * Name of a field to store a row id in mapping.
     */
    public static final String DEFAULT_ROW_ID_FIELD = "rowId";

    static {
        // Sentinels let lazily resolved accessor slots tell "not looked up yet" (null) apart from
        // "looked up, nothing to use". UNDEFINED_VERSION_FIELD and NULL_FIELD are read as getters,
        // NULL_SETTER is a setter that ignores its argument, and ID_PK_GETTER marks that the id
        // comes from the primary key. The lookups run once at class load, and a failure becomes a
        // linkage error.
        try { // these hacks are required to implement poor man's ability to assign static variable to the Method or Field instead of null
            Class clazz = JalapenoReflectionHelper.class;
            UNDEFINED_VERSION_FIELD = clazz.getField("UNDEFINED_VERSION");
            NULL_FIELD = clazz.getField("NULL");
            Class[] methArgs = new Class[]{Object.class};
            NULL_SETTER = clazz.getMethod("doNothingMethod", methArgs);
            ID_PK_GETTER = clazz.getMethod("getPrimaryKey", methArgs);
        } catch (NoSuchFieldException noSuchField) {
            throw new NoSuchFieldError(noSuchField.getMessage());
        } catch (NoSuchMethodException noSuchMethod) {
            throw new NoSuchMethodError(noSuchMethod.getMessage());
        }
    }


    public JalapenoReflectionHelper(CacheClass cc, ClassLoader loader,
            Set adaptors) throws Exception {
        super(cc);
        mJavaClass = Class.forName(mCacheClass.getJavaPojoName(),
                false, loader);
        int len = mCacheClass.getFields().length;
        mGetterMap = new HashMap(len);
        mSetterMap = new HashMap(len);
        mAdaptors = adaptors;
    }

    protected void setAdaptors(Set adaptors) {
        // Adaptors may be assigned only once. A second call, or a call after the constructor was
        // given a non-null set, throws.
        if (mAdaptors != null) throw new IllegalStateException();
        mAdaptors = adaptors;
    }


    /**
     * Gets object property value using its internal representation in CACHE.
     * @param obj pojo object
     * @param ii internal index of a property which value is needed
     * @return property value if any set otherwise null
     * @throws IllegalAccessException probably an underlying field is private
     * @throws InvocationTargetException there is an exception during getter execution
     */
    public Object get(Object obj, int ii) throws Exception {
        return get(obj, getGetter(ii));
    }

    /**
     * Sets object property value using its internal representation index in CACHE.
     * @param obj pojo object
     * @param ii internal index of a property which value is needed
     * @param arg value to set to a property
     * @throws IllegalAccessException probably an underlying field is private
     * @throws InvocationTargetException there is an exception during getter execution
     * @throws CacheException there is an exception during adaptor execution
     */
    public void set(Object obj, int ii, Object arg) throws Exception {
        SetData data = getSetter(ii);
        set(obj, data.mutator, arg, data.isStream, data.type);
    }


    /**
     * <p>If it is possible determines and returns pojo identifier directly.</p>
     *  <p>This method has 2 possible returns:</p>
     *  <code>null</code> -- in this case you have to use <code>ObjectManager</code>
     *  to get real ID. In most cases you should return <code>null</code> if there is no
     *  "easy way" to determine ID value directly.
     *  <p>Other values. In this case the value is used as ID and extra quiries to the
     *  <code>ObjectManager</code> are made.
     */
    public Serializable getPojoId(Object obj) throws Exception {
        checkIdGetter();
        if (mIdGetter instanceof Field) {
            // Proxies load their state lazily, so a direct field read could return an unfetched
            // value. Getter methods are left to fetch on their own.
            if (ObjectFactory.isProxy(obj))
                ((Shadow) obj).shadowObject_fetchData();
        }
        // Identity check against the sentinel. Here the id comes from the candidate key's id value
        // rather than from a property.
        if (mIdGetter == ID_PK_GETTER)
            return ((CandidateKey) getPrimaryKey(obj)).toIdValue();
        else
            return (Serializable) get(obj, mIdGetter);
    }

    /**
     * <p>Inner use. Sets ID (serial id or rowId) value for a pojo.</p>
     * <p>This method is called on add to the manager.</p>
     * @return <code>true</code> if id is set. Returns false if id > 0 too but property isn't defined.
     */
    public boolean setPojoId(Object obj, Serializable id) throws Exception {
        checkIdSetter();
        // The pojo has no id property, so there is nothing to store and the caller learns this
        // from the false result.
        if (mIdSetter == NULL_SETTER) {
            return false;
        }
        if (mIdSetter instanceof Field) {
            PojoOperations.setValueToField(obj, id, (Field) mIdSetter);
        } else {
            PojoOperations.setPojoIdAsMethod(obj, id, (Method) mIdSetter);
        }
        return true;
    }


    public Object getVersionProperty(Object obj) throws Exception {
        if (mVersionGetter == null) {
            String versionProp = mCacheClass.getVersionPropertyName();
            // When the class has no version property, NULL_FIELD is cached so later calls return
            // null without a lookup.
            if (versionProp == null) {
                mVersionGetter = NULL_FIELD;
            } else {
                CacheField field = mCacheClass.getField(versionProp);
                mVersionGetter = getGetter(field.getII());
            }
        }
        return get(obj, mVersionGetter);
    }


    public void setVersionProperty(Object obj, Object version) throws Exception {
        if (mVersionSetter == null) {
            String versionProp = mCacheClass.getVersionPropertyName();
            if (versionProp == null) {
                // With no version property, NULL_SETTER is cached, so later calls return at once
                // inside set.
                mVersionSetter = NULL_SETTER;
            } else {
                CacheField field = mCacheClass.getField(versionProp);
                mVersionSetter = getSetter(field.getII()).mutator;
            }
        }
        set(obj, mVersionSetter, version, false, null);
    }


    public boolean hasIdPlaceholder() throws CacheException {
        checkIdGetter();
        // True only when the id comes from a real pojo member, not from the primary key and not
        // absent.
        return (mIdGetter != NULL_FIELD) && (mIdGetter != ID_PK_GETTER);
    }


    /**
     * Finds out if an object is "comparable" to avoid unnecessary quiries to CACHE.
     * @param obj an object to check eligibility
     * @param forbidReferences if <code>true</code> than any reference not resolved
     * in the ObjectManager cache causes result -- <i>not eligible</i>
     * @param requiredOnly only properties marked as required are checked
     * @return <code>true</code> if an object doesn't have set children and
     * doesn't have any non-cached referenced objects otherwise <code>false</code>
     * @throws RuntimeException some sub-problem of non-eligibility
     */
    public boolean eligibleForQuickSave(
            Object obj, ObjectManager om, boolean forbidReferences, boolean requiredOnly)
            throws Exception {

        // Classification is computed once and cached. Only CHECK_ELIGIBILITY needs the
        // per-instance loop below.
        setUpEligibilityCheck();
        switch (mEligibilityCheck) {
            case ALWAYS_ELIGIBLE:
                return true;

            case NEVER_ELIGIBLE:
                return false;

            default:
                for (int i = 0; i < mFieldsToCheckForEligibility.length; i++) {
                    CacheField cacheField = mFieldsToCheckForEligibility[i];
                    if (requiredOnly && !cacheField.isRequired())
                        continue;
                    Object childObj = get(obj, cacheField.getII());
                    if (childObj != null) {
                        // A collection that is non-empty makes the object ineligible. An empty
                        // collection, or a value that is neither a Collection nor a Map, is
                        // accepted.
                        if (cacheField.isCollection()) {  // child will do
                            if (childObj instanceof Collection) {
                                if (!((Collection) childObj).isEmpty()) {
                                    return false; // child table element
                                }
                            } else if (childObj instanceof Map) { // may be nicer via abstract class
                                if (!((Map) childObj).isEmpty())
                                    return false; // child table element
                            }
                        } else { // property -- persistent object
                            if (forbidReferences) {
                                return false;
                            } else {
                                // going to check if referenced object is mapped
                                Serializable id = om.getId(childObj);
                                // A reference to an object the manager does not know about has no
                                // id yet, so it would have to be saved first.
                                if (id == null) {
                                    return false;
                                }
                           }
                        }
                    }
                }
                return true;
        }
    }

    public Class getJavaType(int ii) throws CacheException {
        Member mutator = getGetter(ii);
        // Null or NULL_FIELD means the property has no pojo member, so there is no Java type to
        // report.
        if ((mutator == null) || (mutator == NULL_FIELD)) {
            return null;
        } else if (mutator instanceof Field) {
            return ((Field) mutator).getType();
        } else {
            return ((Method) mutator).getReturnType();
        }
    }

    public Object newInstance() throws IllegalAccessException, InstantiationException {
        return mJavaClass.newInstance();
    }

    public Object getPrimaryKey(Object obj) throws Exception {
        if (mPKFieldGetters == null) {
            initPKFields();
        }
        // An empty getter array covers both a missing key and a key with a column that is not a
        // simple property. In either case this returns null and not a key.
        if (mPKFieldGetters.length == 0) { // primary key is not defined on server
            return null;
        }
        CandidateKey primaryKey = new CandidateKey(mPKInfo);
        for (int i = 0; i < mPKFieldGetters.length; i++) {
            Object property = get(obj,  mPKFieldGetters[i]);
            // Each key column is stored as its string form, with null kept as null.
            primaryKey.set(i, property==null?null:property.toString());
        }
        return primaryKey;
    }

    private void initPKFields() throws Exception {
        mPKInfo = mCacheClass.getBestCandidateKey();
        if (mPKInfo == null) { // primary key is not defined on server
            mPKFieldGetters = EMPTY_MEMBER_ARRAY;
        } else {
            SQLColumn[] pkColumns = mPKInfo.getColumns();
            if (pkColumns == null) { // primary key is not defined on server
                mPKFieldGetters = EMPTY_MEMBER_ARRAY;
            } else {
                mPKFieldGetters = new Member[pkColumns.length];
                // first parameter is a column (field metadata) to set a property value
                for (int i = 0; i < pkColumns.length; i++) {
                    CacheField cacheField = pkColumns[i].getField();
                    // The whole key is abandoned if any single column is embedded, a reference, or
                    // has no field. A partial key is never built.
                    if ((cacheField == null) || pkColumns[i].isFromEmbeddedObject() ||
                            pkColumns[i].isReference()) {
                        // primary key is not defined exclusively via simple properties
                        mPKFieldGetters = EMPTY_MEMBER_ARRAY;
                        break; // quit from the cycle and avoid local retries on next calls
                    }
                    mPKFieldGetters[i] = getGetter(cacheField.getII());
                }
            }
        }
    }

    // gets property value
    private Object get(Object obj, Member getter) throws Exception {
        // Absent properties read as null, so callers need no sentinel checks of their own.
        if ((getter == null) || (getter == NULL_FIELD)) {
            return null;
        }
        Class type;
        Object result;
        if (getter instanceof Method) {
            type = ((Method) getter).getReturnType();
            try {
                result = ((Method) getter).invoke(obj);
            } catch (InvocationTargetException targetException) {
                // Exceptions thrown by the pojo's own getter are unwrapped and rethrown as
                // CacheException.
                throw new CacheException(targetException.getTargetException());
            }
        } else {
            type = ((Field) getter).getType();
            result = ((Field) getter).get(obj);
        }
        return customConvertOnGet(getter, type, result);
    }

    // sets property value
    private void set(Object obj, Member setter, Object arg,
            boolean isStream, Class type) throws Exception {
        if ((setter == null) || (setter == NULL_SETTER)) {
            return;
        }
        if (isStream) {
            // Stream properties may be reached through a getXxxOut accessor that returns the
            // pojo's stream. Data is then copied into that stream instead of replacing it.
            if ((setter instanceof Method) && setter.getName().startsWith("get")) { // type to convert to
                StreamAccessHelper.copyStream(arg, get(obj, setter));
                return;
            } else {
                arg = StreamAccessHelper.copyStream(arg, type);
            }
        }
        Class argClazz = null;
        if (setter instanceof Method) {
            argClazz = ((Method) setter).getParameterTypes()[0];
        } else {
            argClazz = ((Field) setter).getType();
        }
        Object realArg = customConvertOnSet(setter, argClazz, arg);
        // Reflection cannot assign null to a primitive. This fails with the class and member name
        // instead of a less clear reflection error.
        if (realArg == null && argClazz.isPrimitive()) {
            throw new NullPointerException("Attempt to set null value for property " 
                    + mJavaClass.getName() + '#' + setter.getName());
        }
        // The value is converted only when it does not already fit the parameter or field type,
        // which is often the case after adaptor conversion.
        if (!argClazz.isInstance(realArg)) {
            realArg = PojoOperations.tryConvertValue(argClazz, realArg, type);
        }

        if (setter instanceof Method) {
            try {
                ((Method) setter).invoke(obj, realArg);
            } catch (InvocationTargetException targetException) {
                throw new CacheException(targetException.getTargetException());
            }
        } else {
            ((Field) setter).set(obj, realArg);
        }
    }

    /** Looks up getter or field in a pojo for further retrieving its value */
    private synchronized Member getGetter(int ii) throws CacheException {
        Member getter = null;
        // Lookups are cached per internal index. The method is synchronized because the HashMap is
        // shared between callers.
        getter = (Member) mGetterMap.get(new Integer(ii));
        if (getter == null) {
            CacheField cacheField = getField(ii);
            String propName = cacheField.getJavaName();
            // For a stream, a getXxxIn accessor is preferred over a plain getter or field.
            if (cacheField.isStream()) {
                getter = getGetterMethod(propName + "In");
            }
            if (getter == null) {
                getter = getGetterMethod(propName);
            }
            if (getter == null) {
                // If neither a getter nor a field exists, this either throws or returns a
                // sentinel, depending on the name and whether the property is a stream.
                getter = getField(propName, cacheField.isStream());
            }
            ((AccessibleObject) getter).setAccessible(true);
            mGetterMap.put(new Integer(ii), getter);
        }
        return getter;
    }

    /** Looks up setter or field in a pojo for further setting its value */
    private synchronized SetData getSetter(int ii) throws Exception {
        SetData setData = (SetData) mSetterMap.get(new Integer(ii));
        if (setData == null) {
            Class argClazz = null;
            Member setter = null;
            CacheField cacheField = getField(ii);
            String propName = cacheField.getJavaName();
            if (cacheField.isStream()) {
                setter = getGetterMethod(propName + "Out");
            }
            if (setter == null) {
                // The setter is found by the parameter type, which is taken from the getter's
                // type. A setter with a different parameter type is not found.
                setter = getSetterMethod(propName, getJavaType(ii));
            }
            if (setter == null) {
                setter = getField(propName, cacheField.isStream());
            }
            // A missing field is turned into the setter sentinel, so set() skips it silently.
            if (setter == NULL_FIELD) {
                setter = NULL_SETTER;
            }
            ((AccessibleObject) setter).setAccessible(true);
            if (cacheField.isStream()) {
                String streamClassName = cacheField.getJavaTypeName();
                // if this is com.selberix.classes package class skip argClazz calculation
                if ((streamClassName == null) || !streamClassName.startsWith("com.selberix.classes")) {
                    argClazz = getJavaType(ii);
                }
            } else if (isAbstractCollection(ii)) {
                String jtClazz = cacheField.getJavaTypeName();
                // if this is com.selberix.classes package class get a class from
                // our own class loader
                ClassLoader loader;
                // Library collection classes are loaded through this helper's own loader. User
                // types are loaded through the pojo's loader.
                if (jtClazz.startsWith("com.selberix.classes")) {
                    loader = this.getClass().getClassLoader();
                } else {
                    loader = mJavaClass.getClassLoader();
                }
                argClazz = PojoOperations.classForName(jtClazz, loader);
            }
            setData = new SetData(setter, cacheField.isStream(), argClazz);
            mSetterMap.put(new Integer(ii), setData);
        }
        return setData;
    }

    /** Checks if a property is declared as an abstract collection or map type. */
    private boolean isAbstractCollection(int ii) throws CacheException {
        Class javaType = getJavaType(ii);
        // Only abstract types count. A concrete collection class such as ArrayList needs no
        // implementation class to be resolved.
        if (!Modifier.isAbstract(javaType.getModifiers())) {
            return false;
        }
        if (Collection.class.isAssignableFrom(javaType)) {
            return true;
        }
        if (Map.class.isAssignableFrom(javaType)) {
            return true;
        }
        return false;
    }

    /** Searches a field info by its internal index into the class.
     * @param ii internal index of a field
     * @return field metadata
     * @throws CacheException SystemError field wasn't found - it indicates that this
     * mapping instance is corrupted
     */
    private CacheField getField(int ii) throws CacheException {
        CacheField cacheField = null;
        CacheField[] fields = mCacheClass.getFields();
        // This is a linear scan by internal index. Its result is cached indirectly through the
        // getter and setter maps.
        for (int i = 0; i < fields.length; i++) {
            if (fields[i].getII() == ii) {
                cacheField = fields[i];
                break;
            }
        }
        if (cacheField == null) {
            throw new SystemError("Wrong ii for class " + mCacheClass.getName());
        }
        return cacheField;
    }

    private synchronized void checkIdGetter() throws CacheException {
        if (mIdGetter == null) {
            mIdGetter = calculateIdGetter();
            ((AccessibleObject) mIdGetter).setAccessible(true);
        }
    }

    private synchronized void checkIdSetter() throws CacheException {
        if (mIdSetter == null) {
            mIdSetter = PojoOperations.lookupPojoIdSetter(mJavaClass, mCacheClass);
            if (mIdSetter == null) {
                mIdSetter = NULL_SETTER;
            }
        }
    }

    /**
     * Sequence to calculate Id getter. First idPlaceholder from the cacheClass,
     * if it is defined. Otherwise check Id field / property "id", if it exists, then
     * "rowId". If both they exist return NULL_FIELD. If no rowId field is found
     * and the best candidate key is the ID key, the primary key getter is used.
     */
    private synchronized Member calculateIdGetter() throws CacheException {
        Member idGetter;
        String idPlaceholder = mCacheClass.getIdPlaceholder();
        if (idPlaceholder != null) {
            if (idPlaceholder.startsWith("get")) {
                try {
                    return mJavaClass.getMethod(idPlaceholder);
                } catch (NoSuchMethodException methodEx) {
                    // ignored
                }
            }
            return getField(idPlaceholder, false);
        } else if (mCacheClass.getField("id") != null) { // has id field
            if (mCacheClass.getField(DEFAULT_ROW_ID_FIELD) != null) {
                return NULL_FIELD;
            }
            idGetter = getField(DEFAULT_ROW_ID_FIELD, true);
        } else {
            try {
                return mJavaClass.getMethod("getId");
            } catch (NoSuchMethodException methodEx) {
                idGetter = getField(DEFAULT_ROW_ID_FIELD, true);
            }
        }
        // When no rowId member is found, an ID key may still serve as the id through ID_PK_GETTER.
        if (idGetter == NULL_FIELD) {
            CandidateKeyInfo bestKey = mCacheClass.getBestCandidateKey();
            if ((bestKey != null) && bestKey.isIdKey()) {
                return ID_PK_GETTER;
            }
        }
        return idGetter;
    }

    // looks up a getter method
    private Method getGetterMethod(String propName) {
        Class[] params = {};
        Method method;
        // Lookup order is getter name, then the alternate getter form, then a method named exactly
        // like the property. Null is returned when none exists.
        String getterName = ClassAnalizer.propertyName2GetterName(propName, false);
        try {
            method = mJavaClass.getMethod(getterName, params);
        } catch (NoSuchMethodException methodEx) {
            getterName = ClassAnalizer.propertyName2GetterName(propName, true);
            try {
                method = mJavaClass.getMethod(getterName, params);
            } catch (NoSuchMethodException methodEx2) {
                try {
                    method = mJavaClass.getMethod(propName, params);
                } catch (NoSuchMethodException methodEx3) {
                    return null;
                }
            }
        }
        return method;
    }

    // looks up a setter method
    private Method getSetterMethod(String propName, Class type) {
        Class[] paramClasses = {type};
        Method setter;
        String setterName = ClassAnalizer.propertyName2SetterName(propName);
        try {
            setter = mJavaClass.getMethod(setterName, paramClasses);
        } catch (NoSuchMethodException methodEx) {
            try {
                setter = mJavaClass.getMethod(propName, paramClasses);
            } catch (NoSuchMethodException methodEx2) {
                return null;
            }
        }
        return setter;
    }


    private Field getField(String fieldName, boolean dontFailOnNoField) throws CacheException {
        Field field;
        try {
            field = mJavaClass.getField(fieldName);
        } catch (NoSuchFieldException fieldEx) {
            try {
                field = PojoOperations.getPrivateField(mJavaClass, fieldName);
            } catch (NoSuchFieldException fieldEx2) {
                // A missing "Id" is always tolerated and gives NULL_FIELD, whatever the flag says.
                if (fieldName.equals("Id"))
                    return NULL_FIELD; //unmapped identifier
                if (dontFailOnNoField)
                    return NULL_FIELD;
                // A missing "_Version" field maps to UNDEFINED_VERSION_FIELD, whose value reads as
                // -1 instead of null.
                if (fieldName.equals("_Version")) {
                    // no version property in the pojo
			return UNDEFINED_VERSION_FIELD;
		}
		throw new CacheException("Neither accessor method nor field is found for property " + fieldName +
				" in class " + mJavaClass.getName() );
            }
        }
        return field;
    }


    /**
     * Searches fields whose type is not java comparable (i.e. non-properties).
     */
    private void setUpEligibilityCheck() throws CacheException {
        // This runs only once, because every completed path sets a positive constant.
        if (mEligibilityCheck > 0)
            return;
        ArrayList eligibilityFields = new ArrayList();
        CacheField[] fields = mCacheClass.getFields();
        for (int i = 0; i < fields.length; i++) {
            CacheField cfield = fields[i];
            // Literal fields cannot hold references, so they are skipped.
            if (cfield.isLiteral())
                continue;
            if (cfield.isChildTable()) {
                eligibilityFields.add(cfield);
            } else {
                // Any stream field makes the class never eligible, no matter what any instance
                // holds.
                if (cfield.isStream()) {
                    mEligibilityCheck = NEVER_ELIGIBLE;
                    return;
                }
                // Collections of datatypes cannot hold object references, so they need no check.
                if (cfield.isCollection() && cfield.isElementDatatype()) {
                    continue; // checking for children tables or non-comparable objects
                } else if (cfield.isCollection()) {
                    eligibilityFields.add(cfield);
                } else if (cfield.isPersistent()) {
                    // non-mapped persistent
                    eligibilityFields.add(cfield);
                } else if (cfield.isSerial()) {
                    // A serial property is ignored only when checkIfSerialObjectLiteral accepts
                    // its type. Otherwise the class is never eligible.
                    if (!checkIfSerialObjectLiteral(cfield.getType())) {
                        mEligibilityCheck = NEVER_ELIGIBLE;
                        return;
                    }
                } // datatype
            } // not child table
        }
        // Nothing needs a check per instance, so every instance is eligible.
        if (eligibilityFields.isEmpty()) {
            mEligibilityCheck = ALWAYS_ELIGIBLE;
            return;
        }

        mFieldsToCheckForEligibility = new CacheField[eligibilityFields.size()];
        mFieldsToCheckForEligibility = (CacheField[]) eligibilityFields.toArray(mFieldsToCheckForEligibility);
        mEligibilityCheck = CHECK_ELIGIBILITY;
    }

    /**
     * This body is the NULL_SETTER target and must stay public with a single Object parameter, or
     * the lookup in the static initializer fails.
     */
    public static void doNothingMethod(Object val) {
    }


    private Object customConvertOnSet(Member prop, Class expectedJavaType, Object val) {
        if ((mAdaptors == null) || mAdaptors.isEmpty())
            return val;
        for (Iterator iterator = mAdaptors.iterator(); iterator.hasNext();) {
            Adaptor adaptor = (Adaptor) iterator.next();
            // Adaptors are tried in set iteration order, and the first one that accepts wins, so
            // any overlap between adaptors depends on that order.
            if (adaptor.acceptToRetrieve(prop, expectedJavaType, val)) {
                return adaptor.fromStoredValue(prop, val);
            }
        }
        return val;
    }


    private Object customConvertOnGet(Member prop, Class expectedJavaType, Object val) {
        if ((mAdaptors == null) || mAdaptors.isEmpty())
            return val;
        for (Iterator iterator = mAdaptors.iterator(); iterator.hasNext();) {
            Adaptor adaptor = (Adaptor) iterator.next();
            // This mirrors the conversion done on set. The value read from the pojo is turned into
            // its stored form by the first adaptor that accepts it.
            if (adaptor.acceptToStore(prop, expectedJavaType, val)) {
                return adaptor.toStoredValue(prop, val);
            }
        }
        return val;
    }

    // contains all necessary information to set object property value
    // for the best performance
    private static class SetData {
        public SetData(Member setter, boolean isStream, Class type) {
            this.isStream = isStream;
            this.mutator = setter;
            this.type = type;
        }

        /**
         * Holds the member to invoke, or NULL_SETTER. For a stream it may be a getXxxOut method.
         */
        public Member mutator;
        public boolean isStream;
        /**
         * Target class used when converting streams or abstract collections. It is null for
         * ordinary properties.
         */
        public Class type;
    }

}
