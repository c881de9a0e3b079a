/*
 * Uses reflection and the JavaBeans Introspector to list a class's properties, fields and the
 * types its methods depend on, and converts between property names and accessor names. Each lookup
 * takes an access level that checkAccess applies: 1 admits only public members, Modifier.PRIVATE
 * admits every member, and Modifier.PROTECTED admits public and protected ones. getGetSetPairs
 * uses the Introspector at level 1. At other levels, or when introspection throws, it scans
 * declared methods sorted by a shared name comparator, so binary search can use plain strings as
 * keys.
 */
package com.selberix.cache;

import com.privitec.tools.objects.PersistentPropertyDescriptor;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class should find all Getters/Setters, Fields etc for the Java classes.
 */

public class ClassAnalizer {

  /**
   * Level value that restricts results to public members and switches getGetSetPairs and
   * getPersistableFields to JavaBeans behaviour.
   */
  private final static int JAVABEANS = 1;

  /**
   * Returns property descriptors for getter methods declared by clazz itself. A getter is an
   * accessible, non-static method with no arguments whose name starts with get or is. It is kept
   * when readonly is true, when it returns a Collection or Map, or when it has a matching setter;
   * for getFoo the setter looked up is setFoo and the property is foo.
   */
  public static Set getGetSetPairs(Class clazz, int level, boolean readonly)
          throws IllegalStateException {
    try {
      if (level == JAVABEANS)
        return getBeanProperties(clazz, readonly);
    } catch (IntrospectionException e) {

    }

    // The comparator is created once and then shared by every later call through the static field
    // mc.
    if (mc == null)
      mc = new MemberComparator();

    Set result = new HashSet();

    Method[] methods = clazz.getDeclaredMethods();

    // methods are sorted by name; scanning starts right after "get"
    Arrays.sort(methods, mc);

    // binarySearch returns the index of a method named exactly get, which +1 skips, or -(insertion
    // point)-1, which is turned back into the insertion point; e.g. -4 becomes 3, the first name
    // that sorts after get.
    int ind = Arrays.binarySearch(methods, "get", mc);

    if (ind < 0)
      ind = -ind - 1;
    else
      ind += 1;

    Method method;

    // Because methods are sorted by name, the scan returns at the first accessible, non-static
    // method that starts with neither "get" nor "is" and sorts after all "is" names.
    for (int i = ind; i < methods.length; i++) {

      method = methods[i];

      int mod = method.getModifiers();

      if (checkAccess(level, mod) && !Modifier.isStatic(mod)) {
        String name = method.getName(); //e.g. getFoo

        if (name.startsWith("get") || name.startsWith("is")) {
          boolean noSetter;
          Method setter = null;
          Method getter = null;
          if (method.getParameterTypes().length == 0) { //0 parameters for getter
            getter = method;

            // True means a setter is required: readonly is false and the return type is neither a
            // Collection nor a Map.
            noSetter = !readonly &&
                    !(Collection.class.isAssignableFrom(method.getReturnType()) ||
                            Map.class.isAssignableFrom(method.getReturnType()));
            String propName = null;
            if (name.startsWith("is"))
              propName = name.substring(2);
            else
              propName = name.substring(3);
            String setterName = "set" + propName; //e.g. setFoo

            // Introspector.decapitalize lowercases only the first letter unless the first two are
            // uppercase, so Foo becomes foo while URL stays URL.
            String bp = Introspector.decapitalize(propName);
            // Among overloaded setters only one match is found. It is rejected unless it has
            // exactly one parameter whose type equals the getter's return type; a subtype or
            // wrapper type does not match.
            int ind2 = Arrays.binarySearch(methods, setterName, mc);
            if (ind2 >= 0) {
              setter = methods[ind2];
              Class[] params = setter.getParameterTypes();
              if (params.length == 1) {//and only 1 parameter for setter
                if (!getter.getReturnType().equals(params[0]))
                  setter = null;
              } else
                setter = null;
            }

            if (!noSetter || setter != null) {
              try {
                PersistentPropertyDescriptor pd = new PersistentPropertyDescriptor(bp, getter, setter);
                result.add(pd);
              } catch (IntrospectionException e) {
                throw new IllegalStateException("Can not create Property Descriptor for class: " +
                        clazz.getName() + ", getter: " + getter.getName() + " and setter " + setter);
              }
            }

          }
        } else if (name.compareTo("is") > 0) return result;
      }
    }

    return result;
  }


  /**
   * Uses the superclass as the Introspector stop class, so only properties introduced by theClass
   * itself are returned. When readonly is false, properties without a write method are dropped.
   */
  public static Set getBeanProperties(Class theClass, boolean readonly)
          throws IntrospectionException {

    BeanInfo bi = Introspector.getBeanInfo(theClass, theClass.getSuperclass());
    PropertyDescriptor[] properties = bi.getPropertyDescriptors();
    Set result = new HashSet(properties.length);


    for (int i = 0; i < properties.length; i++) {

      PropertyDescriptor bd = properties[i];
      if (readonly || bd.getWriteMethod() != null)
        result.add(bd);
    }

    return result;
  }

  /**
   * Adds a descriptor for each accessible field that is neither static nor transient to result,
   * creating the set when null, and returns that same set. With level 1 and superclasses true,
   * getFields already yields all public fields including inherited ones, so there is no recursion.
   * Otherwise declared fields are made accessible and, when superclasses is true, the superclass
   * chain is walked recursively into the same set.
   */
  public static Set getPersistableFields(Class theClass,
                                         Set result,
                                         int level,
                                         boolean superclasses)
          throws IllegalStateException {
    if (result == null)
      result = new HashSet();

    Field[] fields = null;

    if (level == JAVABEANS && superclasses) {
      fields = theClass.getFields();
    } else {
      fields = theClass.getDeclaredFields();
      Field.setAccessible(fields, true);
    }

    Field field;

    for (int i = 0; i < fields.length; i++) {

      field = fields[i];

      int mod = field.getModifiers();

      if (checkAccess(level, mod)
              && !Modifier.isStatic(mod)
              && !Modifier.isTransient(mod)) {

        try {
          PersistentPropertyDescriptor pd = new PersistentPropertyDescriptor(theClass, field);
          result.add(pd);
        } catch (IntrospectionException e) {
          throw new IllegalStateException("Can not create Property Descriptor for class: " +
                  theClass.getName() + " and field: " + field.getName());
        }
      }
    }

    if (level == JAVABEANS || !superclasses)
      return result;

    Class superclass = theClass.getSuperclass();
    if (superclass != null)
      getPersistableFields(superclass, result, level, superclasses);

    return result;
  }


  /**
   * Collects the element types of the return and parameter types of theClass's public methods,
   * inherited ones included. Arrays are stripped to their component type, so int[][] adds int, and
   * a void return is skipped. Since getMethods returns only public methods, checkAccess admits
   * each one at any level.
   */
  public static Set getMethodDependentTypes(Class theClass, int level) {
    Set set = new HashSet();

    Method m;

    Method[] methods = theClass.getMethods();

    for (int i = 0; i < methods.length; i++) {
      m = methods[i];
      if (checkAccess(level, m.getModifiers())) {

        Class t = getElementClass(m.getReturnType());
        if (t != java.lang.Void.TYPE)
          set.add(t);

        Class[] pc = m.getParameterTypes();

        for (int j = 0; j < pc.length; j++) {
          set.add(getElementClass(pc[j]));
        }

      }
    }

    return set;
  }


  /**
   * Public members pass at every level; otherwise level 1 rejects, Modifier.PRIVATE accepts
   * anything, Modifier.PROTECTED accepts protected members, and any other level rejects.
   */
  private static boolean checkAccess(int level, int modifiers) {

    if (Modifier.isPublic(modifiers))
      return true;

    switch (level) {
      case JAVABEANS:
        return false;
      case Modifier.PRIVATE:
        return true;
      case Modifier.PROTECTED:
        return Modifier.isProtected(modifiers);
    }

    return false;
  }

  private static Class getElementClass(Class theClass) {

    while (theClass.isArray())
      theClass = theClass.getComponentType();

    return theClass;
  }


  /**
   * Maps the keys "0", "1", ... to class names: first theClass and its superclasses up to the
   * root, then only the interfaces theClass declares directly. For a class C that extends Object
   * and implements Runnable the result is 0 to C, 1 to java.lang.Object and 2 to
   * java.lang.Runnable.
   */
  public static Map getAllClasses(Class theClass) {

    Map types = new HashMap();

    Class currentClass = theClass;

    int count = 0;

    while (currentClass != null) {
      String name = currentClass.getName();
      types.put(String.valueOf(count++), name);
      currentClass = currentClass.getSuperclass();
    }

    Class[] interfaces = theClass.getInterfaces();

    for (int i = 0; i < interfaces.length; i++) {
      String name = interfaces[i].getName();
      types.put(String.valueOf(count++), name);
    }

    return types;
  }


  private static MemberComparator mc = null;

  /**
   * Strips get, set or is and decapitalizes the rest: getFoo gives foo and isURL gives URL; any
   * other name is returned unchanged.
   */
  public static String methodName2PropertyName(String name) {
    if (name.startsWith("get") || name.startsWith("set"))
      return Introspector.decapitalize(name.substring(3));
    else if (name.startsWith("is"))
      return Introspector.decapitalize(name.substring(2));
    return name;
  }

  /**
   * Capitalizes the first character, so foo gives setFoo; an empty name throws
   * StringIndexOutOfBoundsException from charAt.
   */
  public static String propertyName2SetterName(String name) {
    name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
    return "set" + name;
  }

  /**
   * boolProp selects the is prefix, so done gives isDone instead of getDone; an empty name throws
   * just as in propertyName2SetterName.
   */
  public static String propertyName2GetterName(String name, boolean boolProp) {
    name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
    String prefix = boolProp ? "is" : "get";
    return prefix + name;
  }


  /**
   * Orders Strings and reflection Members by name, so a Method array can be sorted and then
   * binary-searched with a String key; any other object type throws ClassCastException.
   */
  private static class MemberComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      String name1 = toString(o1);
      String name2 = toString(o2);
      return name1.compareTo(name2);
    }

    /**
     * Every MemberComparator counts as equal, since they all order the same way.
     */
    public boolean equals(Object o) {
      return getClass().isInstance(o);
    }


    private static String toString(Object o) {
      if (o instanceof String) {
        return (String) o;
      } else if (o instanceof Member) {
        return ((Member) o).getName();
      }
      throw new ClassCastException();
    }
  }


}
