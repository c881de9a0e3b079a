package com.privitec.tools.objects;

import com.selberix.cache.ClassAnalizer;
import com.selberix.cache.ClassGenerationConstants;
import com.selberix.cache.NameConversionUtil;
import com.selberix.cache.jdbcutil.SQLReservedWords;
import com.selberix.objects.Id;
import com.selberix.objects.Oid;
import com.selberix.objects.SList;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CacheRelationshipInfo;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Default implementation of Java2DBMapping interface. Maps Java classes to Cache classes and SQL elements.
 * It uses <CODE>MappingToolInterface</CODE> to resolve Cache class names of dependent classes.
 */
public class DefaultMappingProvider implements Java2DBMapping
{
    private static Map SPECIAL_CLASSES_MAP = null;
    
    /*-------------------------------------------------
     * Class attributes
     *-------------------------------------------------*/
    
    private final NameConversionUtil mNameConversionUtil = new NameConversionUtil();

    private MappingToolInterface mClassNameMapper;
    
    /**
     * If true the first letter of Cache field names is capitalized.
     */
    private boolean mUpperCaseNames = false;

    /**
     * If true default property access type is methods. Otherwise it is property.
     */
    private boolean mUseGettersOnly;
    
    /**
     * Passed to the generics processor when resolving collection element types.
     */
    private boolean mIgnoreNestedGenerics = false;

    /**
     * Accesses to all properties mapped by this mapper will have access level of that value.
     */
    private int mDefaultAccessLevel = 1;

    /**
     * If positive all properties mapped by this mapper will have access type of that value.
     */
    private int mDefaultAccessType = -1;

    /**
     * If not null, used as the projection package for all classes.
     */
    private String mDefaultJavaProjectionPackage = null;

    /**
     * Reference to generic type processor.
     */
    Method mGetCollectionElementType;

    /**
     * Constructor.
     * @param mmti               Resolves Cache class names of Java classes that need to be projected.
     */
    public DefaultMappingProvider(final MappingToolInterface mmti)
    {
        mClassNameMapper = mmti;
        // Resolved once per instance; a null result disables generic element resolution for every
        // collection or map field mapped by this provider.
        mGetCollectionElementType = lookupGenericProcessor();
    }


    //--------------------------------------
    // Property access methods
    //--------------------------------------

    /**
     * Default access level mapping. Returns the value set through <CODE>setDefaultAccessLevel</CODE>, 1 if none was set.
     */
    public int getAccessLevel(final Class cls)
    {
        return mDefaultAccessLevel;
    }

    /**
     * Default access type mapping. Returns either 12002 (getters only) or 12006
     * unless <CODE>setDefaultAccessType</CODE> was called and had positive parameter value.
     */
    public int getAccessType(final Class clazz)
    {
        // Only a positive explicit type wins; zero or a negative value falls back to the
        // getters-only flag.
        if (mDefaultAccessType > 0)
        {
            return mDefaultAccessType;
        }

        // 12002 is the getters-only type and 12006 the other default, as described for
        // setUseGettersOnly.
        return (mUseGettersOnly) ? 12002 : 12006;
    }

    /**
     * If set true default access type (if no different type is set by setDefaultAccessType)
     * will be returned as 12002. If false and setDefaultAccessType(-1) all fields
     * will be set 12006.
     */
    public void setUseGettersOnly(final boolean val)
    {
        mUseGettersOnly = val;
    }

    /**
     * Lets all classes mapped using this mapper to be accessed using proposed type. 
     * @param accessType  If negative setUseGettersOnly will have effect the way it described for that method.
     */
    public void setDefaultAccessType(final int accessType)
    {
        mDefaultAccessType = accessType;
    }

    /**
     * Lets all classes mapped by this mapper to be accessed as described in getAccessLevel
     */
    public void setDefaultAccessLevel(final int level)
    {
        mDefaultAccessLevel = level;
    }

    //--------------------------------------
    // end of Property access methods
    //--------------------------------------

    /**
     * Returns the default projection package if one is defined. Otherwise returns
     * <CODE>javaPackageName</CODE>.cache, or "cache" if the class has no package.
     * Call <CODE>setDefaultJavaProjectionPackage</CODE> to set a different default projection package name.
     */
    public String getJavaProjectionPackage(final Class clazz)
    {
        if (mDefaultJavaProjectionPackage != null)
        {
            return mDefaultJavaProjectionPackage;
        }

        final String packageName = javaPackageName(clazz);

        // Classes without a package get the projection package "cache"; otherwise ".cache" is
        // appended, e.g. com.acme gives com.acme.cache.
        if (packageName == null)
        {
            return "cache";
        }

        return packageName + ".cache";
    }

    /**
     * Tells mapping policy to not to use package name provided by Java class but use <CODE>defaultName</CODE>input instead.
     */
    public void setDefaultJavaProjectionPackage(final String defaultName)
    {
        mDefaultJavaProjectionPackage = defaultName;
    }

    /**
     * Returns Cache type of the collection's element if the field is a collection,
     * otherwise Cache type of the field.
     * @param field           Field to map
     * @return                Result of a map
     */
    public String cacheFieldTypeFor(final Object field)
    {
        // Callers must pass a PropertyDescriptor here; any other field kind fails the cast before
        // the instanceof checks further down.
        final Class type = typeOfField((PropertyDescriptor) field);

        final String result = getCollectionElementType(field, type);
        if (result != null)
        {
            return result;
        }

        return inferCacheClassName(type);
    }


    /**
     * Returns field type. If field is a collection returns Java type of the collection's element.
     * @param field           Field to map
     * @return                Result of a map
     */
    public Class javaFieldTypeFor(final Object field)
    {
        final Class type = typeOfField((PropertyDescriptor) field);

        final Class result = getCollectionElementJavaType(field, type);
        if (result != null)
        {
            return result;
        }

        return type;
    }
    
    /**
     * @return always return null;
     */
    public CacheRelationshipInfo relationshipFor(final Object propertyName)
    {
        return null;
    }

    /**
     * Returns cache collection type for specific type
     * @param type            Java type to check
     * @return                Cache collection type (0 if not set)
     */
    private static int cacheCollectionTypeFor(final Class type)
    {
        /*
         * Arrays of primitive types are treated as lists of data types
         */
        if (type.isArray())
        {
            final Class elementClazz = type.getComponentType();

            // An array whose element has a Cache data type gets 33032, e.g. int[] or String[]; any
            // other array gets 520, the same kind as a Collection.
            if (testForPrimitiveType(elementClazz) != null)
            {
                return 33032;
            }
            return 520;
        }
        else if (Collection.class.isAssignableFrom(type))
        {
            return 520;
        }
        else if (Map.class.isAssignableFrom(type))
        {
            // Maps are checked after Collection, so a class implementing both gets the collection
            // kind 520.
            return 513;
        }

        // Zero means the property is a single value, not a collection.
        return 0;
    }

    /**
     * Returns type name for collection's element
     */
    private String getCollectionElementType(final Object field, final Class collectionType)
    {
        if (!Collection.class.isAssignableFrom(collectionType) && !Map.class.isAssignableFrom(collectionType))
        {
            return null;
        }

        if (mGetCollectionElementType == null)
        {
            /*
             * No generics processor available.
             */
            return null;
        }

        if (! (field instanceof PropertyDescriptor))
        {
            /*
             * This implementation processes only fields that are represented by PropertyDescriptor.
             */
            return null;
        }

        try
        {
            // Invoked statically with the descriptor and the nested-generics flag; a null element
            // class falls through to mapping the collection type itself in cacheFieldTypeFor.
            final Class elementClass = (Class)mGetCollectionElementType.invoke(null, new Object[]{field, Boolean.valueOf(mIgnoreNestedGenerics)});
            if (elementClass == null)
            {
                return null;
            }

            return inferCacheClassName(elementClass);
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException("Unexpected error: method " + mGetCollectionElementType.toString() + " is not accessible.");
        }
        catch (InvocationTargetException e)
        {
            // Any failure inside the processor is rethrown unchecked with only the target's
            // message, so one unresolvable field stops the whole mapping.
            throw new IllegalStateException("Can not determine type of field " + field.toString() + ". Caused by: " + e.getTargetException().getMessage());
        }
    }

    /**
     * Returns Java type of collection's element
     */
    private Class getCollectionElementJavaType(final Object field, final Class collectionType)
    {
        if (!Collection.class.isAssignableFrom(collectionType) && !Map.class.isAssignableFrom(collectionType))
        {
            return null;
        }

        if (mGetCollectionElementType == null)
        {
            /*
             * No generics processor available.
             */
            return null;
        }

        if (! (field instanceof PropertyDescriptor))
        {
            /*
             * This implementation processes only fields that are represented by PropertyDescriptor.
             */
            return null;
        }

        try
        {
            // Same call as in getCollectionElementType, but the Java element class is returned
            // without mapping it to a Cache name or registering it as a dependency.
            final Class elementClass = (Class)mGetCollectionElementType.invoke(null, new Object[]{field, Boolean.valueOf(mIgnoreNestedGenerics)});
            return elementClass;
        }
        catch (IllegalAccessException e)
        {
            throw new IllegalStateException("Unexpected error: method " + mGetCollectionElementType.toString() + " is not accessible.");
        }
        catch (InvocationTargetException e)
        {
            throw new IllegalStateException("Can not determine type of field " + field.toString() + ". Caused by: " + e.getTargetException().getMessage());
        }
    }

    /**
     * Returns Cache type name for the element type of an array class
     */
    private String getArrayElementType(final Class componentClazz)
    {
        final Class elementClazz = componentClazz.getComponentType();
        final String elementTypeName = testForPrimitiveType(elementClazz);

        if (elementTypeName != null)
        {
            return elementTypeName;
        }
        else if (elementClazz.isArray())
        {
            // Nested arrays map to a list of data types only when the innermost component is
            // primitive or basic, e.g. int[][] gives ListOfDataTypes, String[][] gives
            // ListOfObjects only if String were not basic; Object[][] gives ListOfObjects.
            if (testForPrimitiveType(elementClazz.getComponentType()) == null)
            {
                return "%Library.ListOfObjects";
            }
            return "%Library.ListOfDataTypes";
        }
        else if (Collection.class.isAssignableFrom(elementClazz))
        {
            return "%Library.ListOfObjects";
        }
        else if (Map.class.isAssignableFrom(elementClazz))
        {
            return "%Library.ListOfObjects";
        }

        return inferCacheClassName(elementClazz);
    }

    /**
     * If class is known to have Cache equivalent returns Cache class name. Otherwise returns null
     */
    private String isPredefinedClass(final Class componentClazz)
    {
        // Arrays are checked first so that an array of a collection is mapped by its element type
        // rather than as a plain persistent object.
        if (componentClazz.isArray())
        {
            return getArrayElementType(componentClazz);
        }
        else if (Collection.class.isAssignableFrom(componentClazz))
        {
            // A bare collection or map used as an element or field type maps to the generic
            // persistent class, not a list class.
            return "%Library.Persistent";
        }
        else if (Map.class.isAssignableFrom(componentClazz))
        {
            return "%Library.Persistent";
        }

        final String elementTypeName = testForPrimitiveType(componentClazz);
        if (elementTypeName != null)
        {
            return elementTypeName;
        }


        final String specialClass = isSpecialClass(componentClazz);
        if (specialClass != null)
        {
            return specialClass;
        }

        // Generated Cache projection classes carry their Cache name in a static CACHE_CLASS_NAME
        // field; if it is missing, not static or unreadable, null is returned and the class is
        // treated as an ordinary dependency.
        if (ClassGenerationConstants.BASE_CACHE_CLASS.isAssignableFrom(componentClazz))
        {
            try
            {
                return getCacheClassName(componentClazz);
            }
            catch (Exception e)
            {
                return null;
            }
        }

        return null;
    }

    /**
     * Returns Cache class name for predefined classes
     * @param componentClazz  Component type to work with
     * @return                Cache class name for predefined classes. 
     *                        If expecting object is not of predefined type registers this type as mapping dependency.
     */
    private String inferCacheClassName(final Class componentClazz)
    {
        final String predefinedClass = isPredefinedClass(componentClazz);

        if (predefinedClass != null)
        {
            return predefinedClass;
        }

        // Only classes with no predefined Cache equivalent reach here; registering them makes the
        // mapping tool project them too, and if registration is refused the field type becomes
        // null.
        if (mClassNameMapper.registerDependency(componentClazz))
        {
            return mClassNameMapper.cacheClassNameFor(componentClazz);
        }

        return null;
    }

    /**
     * Returns Cache class name using this class's Java package name ("User" if there is none)
     * @param clazz          Class to map
     * @return               Cache class name
     */
    public String cacheClassNameFor(final Class clazz)
    {
        final String packageName = javaPackageName(clazz);
        // A class with no package, or the unnamed package, is placed in the Cache package "User",
        // e.g. class Foo becomes User.Foo.
        final String dotPackageName = ((packageName != null && packageName.length() > 0)) ? packageName : "User";

        // Dollars from nested class names are replaced before underscores, e.g. a.b.Outer$Inner is
        // converted from a.b.Outer$Inner using the helper's replacements.
        final String cacheClassName = replaceUnderscores(replaceDollars(dotPackageName + '.' + javaShortClassName(clazz)));

        return cacheClassName;
    }

    /**
     * Returns SQL table name to use for this class
     * @param clazz          Class to map
     * @return               SQL name
     */
    public String sqlTableNameFor(final Class clazz)
    {
        String sqlTableName = javaShortClassName(clazz);

        // A short name that is an SQL reserved word gets a leading underscore, e.g. Order becomes
        // _Order.
        if (SQLReservedWords.isReserved(sqlTableName))
        {
            sqlTableName = "_" + sqlTableName;
        }

        return sqlTableName;
    }

    /**
     * Always returns null in this implementation
     * @param clazz          Class to map
     * @return               null
     */
    public String packageNameFor(final Class clazz)
    {
        return null;
    }

    /**
     * Always returns null in this implementation
     * @param clazz          Class to map
     * @return               null
     */
    public String sqlSchemaNameFor(final Class clazz)
    {
        return null;
    }

    /**
     * Returns Java package name for this class. If Java package is null
     * returns null.
     * @return               Java package name for this class
     * @param clazz          Class to map
     */
    public static String javaPackageName(final Class clazz)
    {
        final Package pkg = clazz.getPackage();

        if (pkg == null)
        {
            return null;
        }

        return pkg.getName();
    }

    /**
     * Returns short name for this class without package name.
     * @return               Java short class name
     * @param clazz          Class to map
     */
    public static String javaShortClassName(final Class clazz)
    {
        final String clazzName = clazz.getName();
        final int lastDotInd = clazzName.lastIndexOf('.');

        // A dot at index 0 is not treated as a package separator, so the full name is returned
        // unchanged in that case.
        if (lastDotInd > 0)
        {
            return clazzName.substring(lastDotInd + 1);
        }
        else
        {
            return clazzName;
        }
    }

    /**
     * Returns Cache field name to be used for <CODE>field</CODE>.
     *
     * @param field           Field to map. 
     * @return               Cache field name
     */
    public String cacheFieldNameFor(final Object field)
    {
        final String fieldName = javaFieldNameFor(field);
        // The bean property "_Version" maps to the Cache system property %Version, bypassing
        // capitalisation and underscore replacement.
        if ("_Version".equals(fieldName))
        {
            return "%Version";
        }

        String cacheFieldName = fieldName;

        if (mUpperCaseNames)
        {
            // Assumes a non-empty name; an empty field name would throw here, and a field of an
            // unknown kind gives a null name that throws on the equals-free path below.
            final char firstChar = cacheFieldName.charAt(0);

            if (Character.isLowerCase(firstChar))
            {
                final char capit = Character.toUpperCase(firstChar);
                cacheFieldName = capit + cacheFieldName.substring(1);
            }
        }

        // Underscores are not legal in Cache member names, so they are replaced by the name
        // conversion helper.
        return replaceUnderscores(cacheFieldName);
    }

    /**
     * Returns null from this implementation
     */
    public String primaryKeyNameFor(final Class clazz)
    {
        return null;
    }

    /**
     * Return null for this implementation
     */
    public String sqlColumnNameFor(final Object field)
    {
        return null;
    }

	/**
     * Always returns null in this implementation.
     * @param  thisClazz          Java type to work with
     * @return                    null
     */
	public CacheIndexInfo[] allIndicesFor(final Class thisClazz)
    {
        return null;
    }

    /**
     * Return Object java name
     */
    public String getJavaProjectionClassName(final Class clazz)
    {
        final String name = clazz.getName();

        final int lastDotInd = name.lastIndexOf('.');

        // Nested classes keep their dollar sign here, e.g. a.b.Outer$Inner gives Outer$Inner.
        if (lastDotInd < 0)
        {
            return name;
        }

        return name.substring(lastDotInd + 1);
    }

    /**
     * Default implementation returns false.
     */
    public boolean isSerial(final Class thisClazz)
    {
        return false;
    }

    /**
     * @return always returns null 
     */
    public String getVersionID(final Class thisClazz)
    {
        return null;
    }

    /**
     * @param field property in question, described by java.beans.PropertyDescriptor
     * @return If property is an array or collection returns its collection type
     * or 0 otherwise
     */
    public int getPropertyKind(final Object field)
    {
        // Requires a PropertyDescriptor; the kind comes from the declared property type only, not
        // from generics.
        return cacheCollectionTypeFor(typeOfField((PropertyDescriptor) field));
    }

    /**
     * @return never returns true
     */
    public boolean isFetchTypeEager(final Object field)
    {
        return false;
    }

    /**
     * @return always return false
     */
    public boolean isClassTransient(final Class clazz)
    {
        return false;
    }

    public boolean isMemberTransient(final Object field)
    {
        return false;
    }

    /**
     * Always returns null since this implementation does not know about runtime passed parameters
     */
    public Map getPropertyParameters(final Object field)
    {
        return null;
    }

    /**
     * Default implementation of <CODE>getClassParameters</CODE> always returns null
     */
    public Map getClassParameters(final Class clazz)
    {
        return null;
    }
    
    /**
     * Always returns null in this implementation
     */
    public String getExtendedClass(final Class clazz)
    {
        return null;
    }
    
    /**
     * Always returns null in this implementation
     */
    public String[] getImplementedClasses(final Class clazz)
    {
        return null;
    }

    /**
     * @return always returns null
     */
    public String getDatabaseID(final Class thisClazz)
    {
        return null;
    }

    /**
     * @return                always -1
     */
    public int getDatabaseIDType(final Class field)
    {
        return -1;
    }

    
    /**************************************************
     * Private methods 
     *************************************************/

    /**
     * Returns property type of JavaBean PropertyDescriptor
     */
    protected static Class typeOfField(final PropertyDescriptor field)
    {
    	return field.getPropertyType();
    }

    /**
     * Returns field name of implementing JavaBean PropertyDescriptor 
     */
    protected static String javaFieldNameFor(final Object field)
    {
        String name = null;

        if (field instanceof PropertyDescriptor)
        {
            name = ((PropertyDescriptor)field).getName();
        }
        else if (field instanceof Field)
        {
            name = ((Field) field).getName();
        }
        else if (field instanceof Method)
        {
            // Method names are converted to property names, e.g. a getter name becomes its bean
            // property name.
            name = ClassAnalizer.methodName2PropertyName(((Method)field).getName());
        }

        return name;
    }

    /**
     * Returns Cache data type name for primitive and basic Java types, or null
     */
    protected static String testForPrimitiveType(final Class type)
    {
        if (type.equals(Integer.class) || type.equals(int.class))
        {
            return "%Library.Integer";
        }
        if (type.equals(Long.class) || type.equals(long.class))
        {
            return "%Library.Integer";
        }
        // The long.class test repeats an earlier check and cannot match here; only BigInteger is
        // new.
        if (type.equals(BigInteger.class) || type.equals(long.class))
        {
            return "%Library.Integer";
        }

        if (type.equals(Short.class) || type.equals(short.class))
        {
            return "%Library.Integer";
        }

        if (type.equals(Float.class) || type.equals(float.class))
        {
            return "%Library.Float";
        }
        if (type.equals(Double.class) || type.equals(double.class))
        {
            return "%Library.Float";
        }

        // The double.class test repeats an earlier check; only BigDecimal is new.
        if (type.equals(BigDecimal.class) || type.equals(double.class))
        {
            return "%Library.Float";
        }


        
        // Characters and bytes are stored as integers, not strings.
        if (type.equals(Character.class) || type.equals(char.class))
        {
            return "%Library.Integer";
        }
        if (type.equals(Byte.class) || type.equals(byte.class))
        {
            return "%Library.Integer";
        }

        if (type.equals(Boolean.class) || type.equals(boolean.class))
        {
            return "%Library.Boolean";
        }

        if (type.equals(String.class))
        {
            return "%Library.String";
        }

        if (type.equals(Date.class))
        {
            return "%Library.Date";
        }
        // Both java.sql.Date and java.util.Date map to a date; Time and Timestamp are matched only
        // by exact class after these checks.
        if (type.equals(java.util.Date.class))
        {
            return "%Library.Date";
        }
        if (type.equals(Time.class))
        {
            return "%Library.Time";
        }
        if (type.equals(Timestamp.class))
        {
            return "%Library.TimeStamp";
        }

        return null;
    }

    /**
     * Returns cache class name of this class. 
     * @param clazz          Class to inspect
     * @return               Cache class name of this class
     */
    private static String getCacheClassName(final Class clazz) throws Exception
    {
        final Field f = clazz.getDeclaredField("CACHE_CLASS_NAME");
        if (!Modifier.isStatic(f.getModifiers()))
        {
            throw new Exception("Class " + clazz.getName() + " does not seem to be a Cache class");
        }
        // The field may be non-public, so access checks are switched off before reading it.
        f.setAccessible(true);

        return (String)f.get(null);
    }

    /**
     * Returns Cache class if clazz is one of the known special classes
     */
    private static String isSpecialClass(final Class clazz)
    {
        // Lazy initialisation without synchronisation; concurrent first calls may each build the
        // map, which holds the same fixed entries.
        if (SPECIAL_CLASSES_MAP == null)
        {
            initSpecialClassesMap();
        }

        return (String)SPECIAL_CLASSES_MAP.get(clazz);
    }

    /**
     * Initializes SPECIAL_CLASSES_MAP.
     */
    private static void initSpecialClassesMap()
    {
        // Lookup is by exact class, so subclasses of Oid, Id or SList are not matched.
        SPECIAL_CLASSES_MAP = new HashMap();

        SPECIAL_CLASSES_MAP.put(Oid.class, "%Library.String");
        SPECIAL_CLASSES_MAP.put(Id.class, "%Library.String");
        SPECIAL_CLASSES_MAP.put(SList.class, "%Library.List");
    }

    /**
     * Does nothing in this implementation.
     */
    public void close()
    {
    }

    /**
     * This implementation does nothing
     */
    public void setHelperMapping(final Java2DBMapping java2db)
    {
    }

    /**
     * @return always returns false
     * @see #getClassParameters(Class)
     */
    public boolean isPopulatable(final Class clazz)
    {
        return false;
    }

    /**
     * @return always returns false
     */
    public boolean isXMLSerializable(final Class clazz)
    {
        return false;
    }

    /**
     * @return ALWAYS returns false-value.
     */
    public boolean isPropertyRequired(final Object property)
    {
        return false;
    }

    /**
     * @return always returns null
     */
    public List getNamedQueries(final Class clazz)
    {
        return null;
    }
    
    /*************
     * Other methods from NameUtil
     *************/
    
    /**
     * @return name conversion helper used by this mapper
     */
    public NameConversionUtil getNameConversionUtil()
    {
        return mNameConversionUtil;
    }

    /* (non-Javadoc)
     * @see com.selberix.cache.NameConversionUtil#setDefaultReplacement(char, java.lang.String)
     */
    public void setDefaultReplacement(final char c, final String replacement)
    {
        mNameConversionUtil.setDefaultReplacement(c, replacement);
    }

    /* (non-Javadoc)
     * @see com.selberix.cache.NameConversionUtil#replaceDollars(java.lang.String)
     */
    public String replaceDollars(final String s)
    {
        return mNameConversionUtil.replaceDollars(s);
    }

    /* (non-Javadoc)
     * @see com.selberix.cache.NameConversionUtil#replaceUnderscores(java.lang.String)
     */
    public String replaceUnderscores(final String s)
    {
        return mNameConversionUtil.replaceUnderscores(s);
    }

    /* (non-Javadoc)
     * @see com.selberix.cache.NameConversionUtil#replace(java.lang.String, char, java.lang.String)
     */
    public String replace(final String text, final char c, final String replacement)
    {
        return mNameConversionUtil.replace(text, c, replacement);
    }

    /**
     * @return reference to method that extracts generic type value
     */
    public Method lookupGenericProcessor()
    {
        // The generics processor is looked up by name in this class's own package, so it is
        // optional at runtime; a subclass in another package looks in that package instead.
        final String classname = getClass().getPackage().getName() + ".GenericsProcessor";
        final String methodName = "getCollectionElementType";

        try
        {
            // The processor must expose a public static method taking a PropertyDescriptor and a
            // boolean, because callers invoke it with a null target and those two arguments.
            return Class.forName(classname).getMethod(methodName, new Class[]{PropertyDescriptor.class, boolean.class});
        }
        catch (ClassNotFoundException e)
        {
            // No generics processor available; collection element types are not resolved
            return null;
        }
        catch (NoSuchMethodException e)
        {
            throw new IllegalStateException("Unexpected error: class " + classname + " has no method " + methodName);
        }
    }

    /**
     * Returns the flag passed to the generics processor when resolving collection element types.
     *
     * @return true if nested generics are ignored
     */
    public boolean isIgnoreNestedGenerics()
    {
        return mIgnoreNestedGenerics;
    }

    /**
     * Sets the flag passed to the generics processor when resolving collection element types.
     *
     * @param  value if true nested generics are ignored
     */
    public void setIgnoreNestedGenerics(final boolean value)
    {
        mIgnoreNestedGenerics = value;
    }
}
