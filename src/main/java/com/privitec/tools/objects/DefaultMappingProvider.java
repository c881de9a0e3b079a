/*
 * Maps Java classes and their bean properties to Cache class names, property types, collection
 * kinds and SQL names. Property types come from cacheFieldTypeFor, which first tries to find a
 * generic element type through a GenericsProcessor method found by reflection in the constructor.
 * It then falls back to inferCacheClassName, which checks predefined types, fixed special classes
 * and generated Cache classes before registering the type as a dependency with the
 * MappingToolInterface coordinator. Names pass through one shared NameConversionUtil, so
 * setDefaultReplacement changes every later class and field name. Most remaining getters return
 * fixed defaults such as null, false or -1.
 */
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

public class DefaultMappingProvider implements Java2DBMapping
{
  private static Map SPECIAL_CLASSES_MAP = null;

  private final NameConversionUtil mNameConversionUtil = new NameConversionUtil();
  /**
   * Coordinator that is asked to register each unmapped class as a dependency and to name its
   * Cache class.
   */
  private MappingToolInterface mClassNameMapper;
  private boolean mUpperCaseNames = false;
  private  boolean mUseGettersOnly;
  private boolean mIgnoreNestedGenerics = false;

  private int mDefaultAccessLevel = 1;

  private int mDefaultAccessType = -1;
  private String mDefaultJavaProjectionPackage = null;
  /**
   * Static method taking (PropertyDescriptor, boolean), or null when the processor class is
   * absent, which turns off element type detection.
   */
  Method mGetCollectionElementType;


  public DefaultMappingProvider(MappingToolInterface coordinator)
  {
    mClassNameMapper = coordinator;
    // Runs during construction, so a processor class that lacks the expected method makes the
    // constructor throw IllegalStateException.
    mGetCollectionElementType = lookupGenericProcessor();
  }

  public int getAccessLevel(Class clazz)
  {
    return mDefaultAccessLevel;
  }

  public int getAccessType(Class clazz)
  {
    // Any positive code set through setDefaultAccessType wins; the initial -1 falls through to the
    // getter-only flag.
    if (mDefaultAccessType > 0) return mDefaultAccessType;

    // getter access, otherwise getter and setter access
    if (mUseGettersOnly) return 12002;
    else return 12006;
  }

  public void setUseGettersOnly(boolean useGettersOnly)
  {
    mUseGettersOnly = useGettersOnly;
  }

  public void setDefaultAccessType(int defaultAccessType)
  {
    mDefaultAccessType = defaultAccessType;
  }

  public void setDefaultAccessLevel(int defaultAccessLevel)
  {
    mDefaultAccessLevel = defaultAccessLevel;
  }

  public String getJavaProjectionPackage(Class clazz)
  {
    if (mDefaultJavaProjectionPackage != null) return mDefaultJavaProjectionPackage;
    String pkg = javaPackageName(clazz);
    // For a class in a.b the result is "a.b.cache"; a class in the unnamed package gets just
    // "cache".
    if (pkg == null) return  "cache";
    return pkg + ".cache";
  }

  public void setDefaultJavaProjectionPackage(String defaultJavaProjection)
  {
    mDefaultJavaProjectionPackage = defaultJavaProjection;
  }

  public String cacheFieldTypeFor(Object field)
  {
    // The cast means any argument that is not a PropertyDescriptor throws ClassCastException here.
    Class type = typeOfField((PropertyDescriptor) field);
    String colType = getCollectionElementType(field, type);
    if (colType != null) return colType;
    // Also reached for collections whose element type is unknown, which then map to
    // "%Library.Persistent".
    return inferCacheClassName(type);
  }

  public Class javaFieldTypeFor(Object field)
  {
    Class type = typeOfField((PropertyDescriptor) field);
    Class colType = getCollectionElementJavaType(field, type);
    if (colType != null) return colType;
    return type;
  }

  public CacheRelationshipInfo relationshipFor(Object field)
  {
    return null;
  }

  /**
    Map Java collection types to Cache collection types.
    */
  private static int cacheCollectionTypeFor(Class type)
  {
   // For example int[] gives 33032, String[] and any List give 520, any Map gives 513, and other
   // types give 0.
   if (type.isArray()) {
      if (testForPrimitiveType(type.getComponentType()) != null)
      {
        return 33032;
      }
      else return 520;
    } else if (Collection.class.isAssignableFrom(type)) {
      return 520;
    } else if (Map.class.isAssignableFrom(type)) {
      return 513;
    } else {
      return 0;
    }
  }

  private String getCollectionElementType(Object field, Class type)
  {
    if (Collection.class.isAssignableFrom(type)
         ||  Map.class.isAssignableFrom(type) )
    {
      if (mGetCollectionElementType != null)
      {
        if (field instanceof PropertyDescriptor)
        {

          Class elementType;

          try
          {
            // Static invocation with a null receiver; the boolean is autoboxed to match the
            // boolean.class parameter.
            elementType = (Class) mGetCollectionElementType.invoke(null, field, mIgnoreNestedGenerics);

          } catch (IllegalAccessException iae)
          {
            throw new IllegalStateException("Unexpected error: method " + mGetCollectionElementType.toString() + " is not accessible.");
          } catch (InvocationTargetException ite)
          {
            // Failures inside the processor are wrapped in IllegalStateException carrying only the
            // cause's message.
            throw new IllegalStateException("Can not determine type of field " + field.toString() + ". Caused by: "
                                            + ite.getTargetException().getMessage());
          }
          // A null element type makes the method return null, so the caller falls back to the
          // declared type.
          if (elementType != null) return inferCacheClassName(elementType);
        }
      }
    }
    return null;
  }

  private Class getCollectionElementJavaType(Object field, Class type)
  {
    if (Collection.class.isAssignableFrom(type)
         ||  Map.class.isAssignableFrom(type) )
    {
      if (mGetCollectionElementType != null)
      {
        if (field instanceof PropertyDescriptor)
        {
          Class elementType;
          try
          {
            // Same lookup as getCollectionElementType, but it returns the Java class instead of a
            // Cache name.
            elementType = (Class) mGetCollectionElementType.invoke(null, field, mIgnoreNestedGenerics);

          } catch (IllegalAccessException iae)
          {
            throw new IllegalStateException("Unexpected error: method " + mGetCollectionElementType.toString() + " is not accessible.");
          } catch (InvocationTargetException ite)
          {
            throw new IllegalStateException("Can not determine type of field " + field.toString() + ". Caused by: "
                                            + ite.getTargetException().getMessage());
          }
          if (elementType != null) return (elementType);
        }
      }
    }
    return null;
  }

  private String getArrayElementType(Class type)
  {
    Class elementType = type.getComponentType();
    // Known element types map directly; for example String[] gives "%Library.String".
    String name = testForPrimitiveType(elementType);
    if (name != null) return name;
    if (elementType.isArray())
    {
      // Nested arrays look one level deeper: int[][] gives "%Library.ListOfDataTypes", while
      // String[][] gives "%Library.ListOfObjects" because String is not treated as primitive at
      // that level.
      if (testForPrimitiveType(elementType.getComponentType()) == null)
         return "%Library.ListOfObjects";
      return "%Library.ListOfDataTypes";
    }
    if (Collection.class.isAssignableFrom(elementType)) return "%Library.ListOfObjects";
  	if (Map.class.isAssignableFrom(elementType)) return "%Library.ListOfObjects";
    // Any other element class, such as one in an application package, is resolved like a scalar
    // type and may be registered as a dependency.
    return inferCacheClassName(elementType);
  }

  /**
    Map Java types to Cache SQL datatypes.
    */
  private String isPredefinedClass(Class type)
  {
    // Order matters: arrays, collections and maps are checked before scalar types, special classes
    // and generated Cache classes.
    if (type.isArray())
    {
      return getArrayElementType(type);
    } else if (Collection.class.isAssignableFrom(type)) {
      return "%Library.Persistent";
    } else if (Map.class.isAssignableFrom(type)) {
      return "%Library.Persistent";

    } else
    {
      String name = testForPrimitiveType(type);
      if (name != null) return name;
      name = isSpecialClass(type);
      if (name != null) return name;
      if (ClassGenerationConstants.BASE_CACHE_CLASS.isAssignableFrom(type))
      {
        try
        {
          // Any failure while reading CACHE_CLASS_NAME, including a missing or non-static field,
          // is turned into null, so the type is then treated as unmapped.
          return getCacheClassName(type);
        } catch (Exception e)
        {
          return null;
        }
      }
    }
    return null;
  }

  private String inferCacheClassName(Class type)
  {
    String cacheclass = isPredefinedClass(type);
    if (cacheclass != null) return cacheclass;

    // Only types the coordinator accepts get a name; a refused type leaves the property type null.
    if (mClassNameMapper.registerDependency(type))
    {
      cacheclass = mClassNameMapper.cacheClassNameFor(type);
      return cacheclass;
    }
    return null;
  }

  /**
    Map a Java class to the Cache class of the same name in the same
    package, or in the <i>User</i> package if the class has none.
    */
  public String cacheClassNameFor(Class clazz)
  {
    String pkgName = javaPackageName(clazz);
    if (pkgName == null || pkgName.length() == 0) pkgName = "User";
    // For a.b.Outer$Inner the short name keeps the $, giving "a.b.Outer$Inner" before replacement;
    // a class in the unnamed package becomes "User.Outer$Inner".
    String cacheClassName = pkgName + '.' + javaShortClassName(clazz);
    // Dollars are replaced before underscores here, but cacheFieldNameFor uses the opposite order,
    // which matters if a replacement string contains the other character.
    cacheClassName = replaceDollars(cacheClassName);
    cacheClassName = replaceUnderscores(cacheClassName);
    return cacheClassName;
  }

  public String packageNameFor(Class clazz)
  {
    return null;
  }

  public String sqlSchemaNameFor(Class clazz)
  {
    return null;
  }


 public String sqlTableNameFor(Class clazz)
  {
    String tableName = javaShortClassName(clazz);
    if (SQLReservedWords.isReserved(tableName) == true)
    {
      // A class named Order becomes "_Order" only if SQLReservedWords reports that name as
      // reserved.
      tableName = "_" + tableName;
    }

    return tableName;
  }

  /**
   * @see #javaShortClassName
   */
  public static String javaPackageName(Class clazz)
  {
    Package p = clazz.getPackage();
    // the unnamed package has no Package before Java 9, an empty name since
    if (p == null || p.getName().length() == 0) return null;
    return p.getName();
  }

  /**
   * Generate the name of the compiled class file as SQL-visible class name.
   */
  public static String javaShortClassName(Class clazz)
  {
    String longName = clazz.getName();
    int lastDot = longName.lastIndexOf('.');
    // Names without a dot are returned whole; for example a.b.C gives "C".
    return (lastDot > 0 ? longName.substring(lastDot+1) : longName);
  }

  /**
    Use the Java field name as the SQL column name.
    */
  public String cacheFieldNameFor(Object field)
  {
    String name = javaFieldNameFor(field);
    // _Version maps to the %Version property.
    if ("_Version".equals(name)) return "%Version";

    String columnName = name;
    // When enabled, "firstName" becomes "FirstName"; a leading digit or capital is left as it is.
    if (mUpperCaseNames)
    {
      // force to initial upper case
      char lead = columnName.charAt(0);
      if (Character.isLowerCase(lead)) {
        char upperLead = Character.toUpperCase(lead);
        columnName = upperLead + columnName.substring(1);
      }
    }
    columnName = replaceUnderscores(columnName);
    columnName = replaceDollars(columnName);
    return columnName;
  }

  public String sqlColumnNameFor(Object field) {
    return null;
  }

  public String primaryKeyNameFor(Class clazz) {
    return null;
  }

  public CacheIndexInfo[] allIndicesFor(Class clazz) {
    return null;
  }

  ///////////////////////////////////////////////////////////////////
  /// These next methods are needed for generating Java projections.
  ///

  public String getJavaProjectionClassName(Class clazz) {
    String className = clazz.getName();
    int nameIdx = className.lastIndexOf('.');
    if (nameIdx < 0) return className;  // class in the default package
    return className.substring(nameIdx+1);
  }

  public List getNamedQueries(Class c) {
    return null;
  }

  public boolean isSerial(Class clazz) {
    return false;
  }

  public String getVersionID(Class clazz) {
    return null;
  }

  public int getPropertyKind(Object field)
  {
    // Same mapping as cacheCollectionTypeFor, applied to the property's declared type.
    return cacheCollectionTypeFor(typeOfField((PropertyDescriptor) field));
  }

  public boolean isFetchTypeEager(Object field) {
    return false;
  }

  public boolean isClassTransient(Class clazz) {
    return false;
  }

  public boolean isMemberTransient(Object field) {
    return false;
  }


    public Map getPropertyParameters(Object field) {
    return null;
  }

  public String getDatabaseID(Class clazz) {
    return null;
  }

  public int getDatabaseIDType(Class clazz) {
    return -1;
  }

  public void close() {
    // nothing to do
  }

  public void setHelperMapping(Java2DBMapping mapping) {
    // no helper mapping is used
  }

  public boolean isPopulatable (Class clazz) {
  	return false;
  }

  public boolean isXMLSerializable(Class clazz) {
  	return false;
  }

     public Map getClassParameters(Class clazz) {
    return null;
  }

    /**
      Extended superclass, if any.
      The default value is <tt>null</tt>.
      @return The name of the Cache class extended by this Java class.
      */
     public String getExtendedClass(Class clazz) {
    return null;
  }

  public String[] getImplementedClasses(Class clazz) {
    return null;
  }


  public boolean isPropertyRequired(Object member) {
    return false;
  }

  protected static Class typeOfField(PropertyDescriptor field)
  {
    return field.getPropertyType();
  }

  /**
   * @see #javaPackageName
   */
  protected static String javaFieldNameFor(Object member)
  {
    String name = null;
    if (member instanceof PropertyDescriptor) {
      name = ((PropertyDescriptor) member).getName();
    } else if (member instanceof Field) {
      name = ((Field) member).getName();
    } else if (member instanceof Method) {
      // Method names are converted by ClassAnalizer; member types other than the three checked
      // give null.
      name = ClassAnalizer.methodName2PropertyName(((Method) member).getName());
    }
    return name;
 }


  ///////////////////////////////////////////////////////////////////
  /// These next methods are for generating Cache class definitions.
  ///
  /**
    Map Java classes to Cache intrinsic classes.
    */
  protected static String testForPrimitiveType(Class type)
  {
    // Character and Byte map to integers, BigDecimal maps to a float, and both java.sql.Date and
    // java.util.Date map to a date.
    if (type.equals(Integer.class) || type.equals(int.class)) {
      return "%Library.Integer";
    } else if ((type.equals(Long.class) || type.equals(long.class))
      || type.equals(BigInteger.class) || type.equals(long.class)) {
      return "%Library.Integer";
    } else if (type.equals(Short.class) || type.equals(Short.TYPE)) {
      return "%Library.Integer";
    } else if (type.equals(Float.class) || type.equals(float.class)) {
      return "%Library.Float";
    } else if (type.equals(Double.class) || type.equals(double.class)) {
      return "%Library.Float";
    } else if (type.equals(BigDecimal.class) || type.equals(double.class)) {
      return "%Library.Float";
    } else if (type.equals(Character.class) || type.equals(char.class)) {
      return "%Library.Integer";
    } else if (type.equals(Byte.class) || type.equals(byte.class)) {
      return "%Library.Integer";
    } else if (type.equals(Boolean.class) || type.equals(boolean.class)) {
      return "%Library.Boolean";
    } else if (type.equals(String.class)) {
      return "%Library.String";
    } else if (type.equals(Date.class)) {
      return "%Library.Date";
    } else if (type.equals(java.util.Date.class)) {
      return "%Library.Date";
    } else if (type.equals(Time.class)) {
      return "%Library.Time";
    } else if (type.equals(Timestamp.class)) {
      return "%Library.TimeStamp";
    } else {
      return null;
    }
  }

  private static String getCacheClassName(Class j2bc) throws Exception
   {
     // getDeclaredField searches only the class itself, so a constant inherited from a superclass
     // throws NoSuchFieldException.
     Field cacheClassNameField = j2bc.getDeclaredField("CACHE_CLASS_NAME");
     int mods = cacheClassNameField.getModifiers();
     if (! Modifier.isStatic(mods)) throw new Exception("Class " + j2bc.getName() + " does not seem to be a Cache class");
       // Ensure the constant can be read.
     cacheClassNameField.setAccessible(true);
     // Reading with a null receiver works only because the field was checked to be static above.
     return (String ) cacheClassNameField.get(null);
   }

  private static String isSpecialClass(Class clazz)
  {
    // The map is built on first use; get matches exact classes only, so subclasses of Oid, Id or
    // SList are not found.
    if (SPECIAL_CLASSES_MAP == null)
    {
      initSpecialClassesMap();
    }
    return (String) SPECIAL_CLASSES_MAP.get(clazz);
  }

  private static void initSpecialClassesMap()
  {
    SPECIAL_CLASSES_MAP = new HashMap();
    SPECIAL_CLASSES_MAP.put(Oid.class, "%Library.String");
    SPECIAL_CLASSES_MAP.put(Id.class, "%Library.String");
    SPECIAL_CLASSES_MAP.put(SList.class, "%Library.List");
  }

  public NameConversionUtil getNameConversionUtil()
  {
    return mNameConversionUtil;
  }

  /**
    Sets the string that replaces all the instances of a given character
    in a class or field name.

  @param targetChar The dollar-sign (<b>$</b>) or underscore character.
  @param replacement The replacement string.
   */
  public void setDefaultReplacement(char targetChar, String replacement)
  {
    mNameConversionUtil.setDefaultReplacement(targetChar, replacement);
  }

  public String replaceDollars (String originalName)
  {
    return mNameConversionUtil.replaceDollars(originalName);
  }

  public String replaceUnderscores (String originalName)
  {
    return mNameConversionUtil.replaceUnderscores(originalName);
  }

  public String replace(String originalName, char replaceWhat, String replaceWithWhat)
  {
    return mNameConversionUtil.replace(originalName, replaceWhat, replaceWithWhat);
  }

  public Method lookupGenericProcessor()
  {
    String genericsProcessorName =
      getClass().getPackage().getName() + ".GenericsProcessor";

    String mKeyGeneratorMethodName = "getCollectionElementType";
    Method gep = null;

    try
    {
      Class genericProcessor = Class.forName(genericsProcessorName);
      gep = genericProcessor.getMethod(mKeyGeneratorMethodName, new Class[] {PropertyDescriptor.class, boolean.class});
    } catch (ClassNotFoundException e)
    {
      // A missing processor class is allowed and leaves generic element detection switched off.
      gep = null;
    } catch (NoSuchMethodException e)
    {
      throw new IllegalStateException("Unexpected error: class " + genericsProcessorName
      + " has no method " + mKeyGeneratorMethodName);
    }
    return gep;
  }

  public boolean isIgnoreNestedGenerics()
  {
    return mIgnoreNestedGenerics;
  }

  /**
   * Takes effect on later element type lookups, because the flag is passed on each invocation.
   */
  public void setIgnoreNestedGenerics(boolean ignoreNested)
  {
    mIgnoreNestedGenerics = ignoreNested;
  }

}
