/*
 * Reflection helpers that find a POJO's identifier member and write ids and field values into it,
 * converting each value to the declared type first. lookupPojoIdSetter chooses a field or a
 * getter-derived setter from the cache class's id placeholder, and setValueToField or
 * setPojoIdAsMethod then writes through whichever member was found. tryConvertValue, arrayToList
 * and classForName adapt values, arrays and type names for the same reflective access. All methods
 * are static and share no state.
 */
package com.privitec.runtime;

import com.selberix.cache.metadata.AbstractCacheClass;
import com.selberix.objects.CacheException;
import com.selberix.objects.Id;
import com.selberix.objects.reflect.CacheClass;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class PojoOperations 
{
  /**
   * Climbs the superclass chain with getDeclaredField, so private fields of ancestors are found;
   * the exception rethrown comes from the lookup on the class whose superclass is null.
   */
  public static Field getPrivateField(Class pojoClass, String fieldName) throws NoSuchFieldException
  {
    Field field = null;
    try {
      field = pojoClass.getDeclaredField(fieldName);
    } catch (NoSuchFieldException ex) {
      Class superClass = pojoClass.getSuperclass();
      if (superClass == null) 
        throw ex;
      return getPrivateField(superClass, fieldName);
    }
    return field;
  }
  
  /**
   * Id values pass through, String and Integer use the matching Id constructors, and anything else
   * goes through toString, so a null argument throws NullPointerException.
   */
  public static Id toId(Object id)
  {
    if (id instanceof Id) {
      return (Id) id;
    } else if (id instanceof String) {
      return new Id((String)id);
    } else if (id instanceof Integer) {
      return new Id(((Integer)id).intValue());
    } else {          
      return new Id(id.toString()); 
    }
  }
  
  /**
   * Returns a Field or a setter Method, or null when neither exists. For placeholder "getKey" it
   * first tries setKey taking getKey's return type, then a field literally named "getKey"; for the
   * default "rowId" the field is tried first and the method fallback always yields null because
   * the name lacks the "get" prefix.
   */
  public static Member lookupPojoIdSetter(Class pojoClass, CacheClass cacheClass)
  {
    // find pojo id setter
    String idPlaceHolder = cacheClass.getIdPlaceholder(); 
    // use 'rowId' as default when no id placeholder is given
    
    if (idPlaceHolder == null) 
      idPlaceHolder = "rowId";
    
    Member po_id = null;
    
    if (idPlaceHolder.startsWith("get")) { // place holder represents getter
      po_id = PojoOperations.lookupPojoIdSetterMethod(pojoClass, idPlaceHolder);
      if (po_id == null) 
        po_id = PojoOperations.lookupPojoIdField(pojoClass, idPlaceHolder); 
    } else {
      po_id = PojoOperations.lookupPojoIdField(pojoClass, idPlaceHolder); 
      if (po_id == null) 
        po_id = PojoOperations.lookupPojoIdSetterMethod(pojoClass, idPlaceHolder);
    }
    
    return po_id;
  }
  
  /**
   * Turns the lookup failure into null so callers can try the method route; setAccessible lets
   * private fields be written later.
   */
  private static Field lookupPojoIdField(Class pojoClass, String idPropName)
  {
    Field f_id = null;
    try {      
      f_id = PojoOperations.getPrivateField(pojoClass, idPropName);
      f_id.setAccessible(true);
    } catch (NoSuchFieldException ex) {
    }   
    return f_id;
  }
  
  /**
   * The getter must be a public no-argument method, since getMethod sees only public members; its
   * return type becomes the single parameter type the setter must declare, and the setter, not the
   * getter, is returned.
   */
  private static Method lookupPojoIdSetterMethod(Class pojoClass, String idPropName)
  {
    Method m_id = null;
    try {
      m_id = pojoClass.getMethod(idPropName);
      m_id.setAccessible(true);

      Class type = m_id.getReturnType();
      String propSetterName;
      if (idPropName.startsWith("get")) // setter name is derived from the getter name
        propSetterName = "set" + idPropName.substring(3);
      else
        return null;
      m_id = pojoClass.getMethod(propSetterName, type);
    } catch (NoSuchMethodException ex) {
      return null;
    }   
    return m_id;
  }
  
  /**
   * Returns true whenever no exception is thrown; an IllegalArgumentException from Field.set is
   * not caught.
   */
  public static boolean setValueToField(Object object, Object value, Field property)
  		throws CacheException 
  {
    Class propertyType = property.getType();
    try {
      // True for String and its supertypes, so an Object field also receives the value's string
      // form, e.g. Integer 7 is stored as "7".
      if (propertyType.isAssignableFrom(String.class)) {
        if (value != null) 
          value = value.toString();
      } else if (value != null && isNumberField(propertyType) && !(value instanceof Number)) 
      	{
    	  // A Number-typed field also matches here, so "42" is stored as Integer 42; other numeric
    	  // or primitive types get the value unchanged.
    	  if (propertyType.equals(Integer.TYPE) || propertyType.isAssignableFrom(Integer.class)) 
    	    value = Integer.valueOf(value.toString());
    	  else if (propertyType.equals(Long.TYPE) || propertyType.isAssignableFrom(Long.class)) 
    	  	value = Long.valueOf(value.toString());
    	}      
      property.set(object, value);
    } catch (IllegalAccessException ex) {
      throw new CacheException(ex, "Insufficeint permissions to set value of " + 
                               property.getName() + " in instance of " + 
                               object.getClass().getName());
    }
    return true;
  }
  
  private static boolean isNumberField(Class fieldClass)
  {
  	// This holds for Number, its supertypes and its subtypes such as Integer or Long;
  	// primitives, including boolean and char, match through isPrimitive.
  	if (fieldClass.isAssignableFrom(Number.class)) 
      return true;
    if (Number.class.isAssignableFrom(fieldClass))
      return true;
    if (fieldClass.isPrimitive())
      return true;
    return false;
  }
  
  public static List arrayToList(Object array) {
	// Primitive arrays are copied with boxing, e.g. int[]{1,2} becomes a list of Integer 1 and 2;
	// object arrays become a fixed-size list backed by the array itself.
	if (array.getClass().getComponentType().isPrimitive()) {
	  int count = Array.getLength(array);
	  List list = new ArrayList(count);
	  for (int k=0; k < count; k++) {
	    list.add(Array.get(array, k));
	  }
	  return list;
	}
  
	return Arrays.asList((Object[]) array);
  }
  
  /**
   * Converts the id to the setter's first parameter type and invokes it; IllegalAccessException
   * and the target exception of a failed invocation are both wrapped in CacheException.
   */
  public static boolean setPojoIdAsMethod(Object pojoInstance, Serializable id, 
		  Method propertySetter) throws CacheException 
	{
	try {
	  Class idType = propertySetter.getParameterTypes()[0];
	  if (idType.isAssignableFrom(String.class))  {
	    id = id.toString();
	  } else {
	    // Only Id values are parsed from their string form into Integer or Long; other ids reach
	    // the setter unchanged.
	    if (id instanceof Id) {

	      if (idType.isAssignableFrom(Integer.class)) {
	    	id = Integer.valueOf(id.toString());
	      } else if (idType.isAssignableFrom(Long.class)) {
	    	id = Long.valueOf(id.toString());
	      }
	    }        
	   }
	   propertySetter.invoke(pojoInstance, new Object[] { id });
	   return true;
  	} catch (IllegalAccessException ex) {
	  throw new CacheException(ex, "Insufficeint permissions to set Id in instance of " + 
	  pojoInstance.getClass().getName());
	} catch (InvocationTargetException ex) {
	  throw new CacheException(ex.getTargetException(), "Failed to set Id in instance of " + 
		  pojoInstance.getClass().getName());
	}
  }
  
  /**
   * A null value yields an empty collection when one can be built; a non-null value is narrowed
   * only for primitive targets, and any other target throws IllegalArgumentException.
   */
  public static Object tryConvertValue(Class targetClass, Object value,
                                        Class impl)
  {
    if (value == null) {
      // try to find correct default empty value assignment
      if (Collection.class.isAssignableFrom(targetClass)) {
        // for interfaces use the given implementation class if any
        Class implClass = targetClass;
        if (targetClass.isInterface() && impl != null)
          implClass = impl;
        // Interfaces count as abstract, so an interface target without impl keeps null, as does a
        // failed instantiation.
        if (!Modifier.isAbstract(implClass.getModifiers())) {
          try {
            value = implClass.newInstance();
          } catch (Exception ex) {
          }
        }        
      }
      return value;
    }
    if (targetClass.isPrimitive()) {
      if (targetClass.equals(Byte.TYPE)) {
        // Narrowing follows Java casts, e.g. Integer 300 becomes byte 44; a non-Number value
        // throws ClassCastException.
        byte byteValue = ((Number)value).byteValue();
        return new Byte(byteValue);
      } else if (targetClass.equals(Character.TYPE)) {
        if (value instanceof Character) {
          return value;
        } else if (value instanceof Number) {
          // Numbers become the char with that code, e.g. 65 gives 'A'; other values fall through
          // to the unchanged return below.
          char chValue = (char)((Number)value).intValue();
          return new Character(chValue);
        }
      } else if (targetClass.equals(Short.TYPE)) {
        short shValue = ((Number)value).shortValue();
        return new Short(shValue);
      } else if (targetClass.equals(Integer.TYPE)) {
          int intValue = ((Number)value).intValue();
          return new Integer(intValue);
      } else if (targetClass.equals(Long.TYPE)) {
        long longValue = ((Number)value).longValue();
        return new Long(longValue);
      } else if (targetClass.equals(Float.TYPE)) {
        float longValue = ((Number)value).floatValue();
        return new Float(longValue);
      } else if (targetClass.equals(Double.TYPE)) {
        double dlValue = ((Number)value).doubleValue();
        return new Double(dlValue);
      }
      // Reached for boolean, and for char when the value is neither Character nor Number.
      return value;
    }
      
    throw new IllegalArgumentException("Can not convert value " + value +
                                       " of type " + value.getClass().getName()+
                                       " to type " + targetClass.getName());
  }
  
  public static Class classForName(String className, ClassLoader loader) 
                                    throws ClassNotFoundException
  {
    // Class.forName cannot load primitive names such as "int", so these eight are matched first.
    if (float.class.getName().equals(className))
      return float.class;
    if (double.class.getName().equals(className))
      return double.class;
    if (int.class.getName().equals(className))
      return int.class;
    if (long.class.getName().equals(className))
      return long.class;
    if (short.class.getName().equals(className))
      return short.class;
    if (byte.class.getName().equals(className))
      return byte.class;
    if (char.class.getName().equals(className))
      return char.class;
    if (boolean.class.getName().equals(className))
      return boolean.class;

    // Some com.selberix class names are replaced by the Java class name that
    // checkIfCollectionClassJavaName returns, when it returns one, before loading.
    if (className.startsWith("com.selberix")) {
      String collClassName = AbstractCacheClass.checkIfCollectionClassJavaName(className);
      if (collClassName != null)
        className = collClassName;
    }
  	try {
  		// The true argument makes the loaded class initialize, running its static initializers.
  		return Class.forName(className, true, loader);
  	} catch (ClassNotFoundException e) {
  		throw e;
    }
  }

}
