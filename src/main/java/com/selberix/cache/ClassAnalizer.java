/*
 * Gathers persistence metadata for a class by reflection: getter and setter pairs become property
 * descriptors, and non-static, non-transient fields become field descriptors. Helpers also list
 * the types a class depends on, its class hierarchy and accessor names. Every member scan filters
 * with checkAccess, where memberReflectionType 1 admits only public members, 2 admits any member
 * and 4 admits public or protected ones. The getter scan sorts declared methods with
 * MemberComparator and binary-searches a plain String key, which is why that comparator accepts
 * both Strings and reflected members. The only state is one lazily created comparator.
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
 * 
 * Produces Set of PersistentPropertyDescriptor instances for specified Class
 * using Reflection Core API
 * 
 */
public class ClassAnalizer {

  /**
   * Created on the first fallback scan and reused by later calls; the comparator has no fields.
   */
  private static MemberComparator memberComparator = null; 
  
  /**
   * With type 1 the JavaBeans Introspector is tried first and its result is returned as it is; the
   * hand-written scan below runs only when it throws, and for types 2 and 4 the scan always runs.
   */
  public static Set getGetSetPairs(Class cls, int memberReflectionType, boolean includeReadOnlyProperties){
    if (memberReflectionType == 1){
      /*
      First try standard mechanism to locate valid pairs of Get/Set methods
      */
      try {
        return getBeanProperties(cls, includeReadOnlyProperties);
      } catch (IntrospectionException e) {
        // no-op, fallback on custom algorithm
      }
    }
    
      if (memberComparator == null) memberComparator = new MemberComparator();
      Set descriptors = new HashSet();
      Method[] methods = cls.getDeclaredMethods();
      Arrays.sort(methods, memberComparator);
      // search for getter
      int sInd = Arrays.binarySearch(methods, "get", memberComparator);
      int ptr = 0;
      // A negative result encodes the insertion point as -(point)-1; an exact hit means a method
      // named get with no parameters, which is skipped by starting one past it.
      if(sInd < 0) ptr = -sInd-1; else ptr = sInd+1;
      for(int i = ptr; i < methods.length; i++){  
        Method m = methods[i];
        int mod = m.getModifiers();
        if(!checkAccess(memberReflectionType, mod)) continue;
        if((Modifier.isStatic(mod))) continue;
        String name = m.getName();
        // Sorted order means "get..." and then "is..." names follow one another; names between
        // them (hashCode, init) are passed over, and the first name after "is..." ends the scan.
        if((name.startsWith("get") || name.startsWith("is"))){
          // Only no-argument methods count as getters; get or is methods with parameters are
          // passed over.
          if ((m.getParameterTypes().length == 0)){
            Class propType = m.getReturnType();
            // check whether we have overloaded getter. pick most specific
            int j;
            for(j = i+1; j < methods.length; j++){  
              Method mObs = methods[j];
              if(!name.equals(mObs.getName())) break;// also break
              //check whether has the same siggy
              if ((mObs.getParameterTypes().length != 0)) continue;
              Class propTypeObs = mObs.getReturnType();
              if(propType.isAssignableFrom(propTypeObs)){
                  propType = propTypeObs;
                  m = mObs;
              }
            }
            i = j - 1; // skip the overloads already examined
            Method setter = null;
            // When read-only properties are excluded a setter is required, except for Collection
            // or Map types, which are kept even with a null setter. For example, getItems
            // returning List with no setItems is still included.
            boolean needsSetter = !includeReadOnlyProperties; 
            if(!includeReadOnlyProperties) {
              // check whether this is read-only property, ie there is no setter
              if((Collection.class.isAssignableFrom(propType)
                || Map.class.isAssignableFrom(propType))){
                  needsSetter = false; 
              }
            }
            // The get or is prefix is dropped and the rest decapitalized. getFirstName gives
            // setter setFirstName and property firstName, while isURL gives URL, because
            // decapitalize leaves two leading capitals alone.
            String propNameOrig; 
            if (name.startsWith("is"))
                propNameOrig = name.substring(2);
            else
                propNameOrig = name.substring(3);
            String setterName = "set" + propNameOrig;
            String propName = Introspector.decapitalize(propNameOrig);
            try {
              // The setter must be declared on cls itself and take exactly the chosen getter's
              // return type, so a setter taking a supertype or inherited from a superclass is not
              // found.
              setter = cls.getDeclaredMethod(setterName, propType);
            } catch (NoSuchMethodException exc) {/* ok in general case */ }
            if(!needsSetter || setter != null){
              try {
                PersistentPropertyDescriptor pd 
                  = new PersistentPropertyDescriptor(propName, m, setter);
                descriptors.add(pd);
              } catch (IntrospectionException e) {
                throw new IllegalStateException(
                  "Can not create Property Descriptor for class: "  
                  + cls.getName() + ", getter: " + m.getName() + " and setter "
                  + setter);
              }
            }
          }
        }
        else if (name.compareTo("is") > 0) break;
      }
      
      return descriptors;
    } 
  
    /**
     * Asks the Introspector only for properties declared below the superclass, so inherited ones
     * are left out. The set holds the plain PropertyDescriptor objects it returns, minus those
     * without a write method unless read-only properties are wanted.
     */
    public static Set getBeanProperties(Class cls, boolean includeReadOnlyProperties) 
    throws IntrospectionException{
        BeanInfo biDef = Introspector.getBeanInfo(cls, cls.getSuperclass());
        PropertyDescriptor[] pDescrs = biDef.getPropertyDescriptors();
        
        Set descriptors = new HashSet(pDescrs.length);
        forPD:
        for(int j = 0; j < pDescrs.length; j++){
          PropertyDescriptor pDescr = pDescrs[j];
          Method setter = pDescr.getWriteMethod();
          if(!includeReadOnlyProperties && (setter == null)) continue forPD; 
          descriptors.add(pDescr); 
        }  
        return descriptors;
    }
  
    /**
     * Adds to set, creating it when null, and returns it. With type 1 and succesors, getFields
     * supplies the public fields of the class and all its supertypes in one call. Otherwise the
     * class's own declared fields are made accessible and filtered by checkAccess, and when
     * succesors is set and the type is not 1 the method recurses up the superclass chain into the
     * same set.
     */
    public static Set getPersistableFields(Class cls, Set set, int memberReflectionType, boolean succesors) {
        if (set == null)
            set = new HashSet();
        Field[] fields;
        if (memberReflectionType == 1 && succesors)
            fields = cls.getFields();
        else{
          fields = cls.getDeclaredFields();
          Field.setAccessible(fields, true);
        }
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            int mod = field.getModifiers();
            if(!checkAccess(memberReflectionType, mod)) continue;
            if((Modifier.isStatic(mod))) continue;
            if((Modifier.isTransient(mod))) continue;
            try {
                PersistentPropertyDescriptor pd = 
                    new PersistentPropertyDescriptor(cls, field);
                set.add(pd);
            } catch (IntrospectionException e) {
              throw new IllegalStateException(
                  "Can not create Property Descriptor for class: "  
                  + cls.getName() + " and field: " + field.getName());
            }
        }
        if (memberReflectionType != 1 && succesors) {
            Class superclass = cls.getSuperclass();
            if (superclass != null)
                getPersistableFields(superclass, set, memberReflectionType, succesors);
        }
        return set;
    }
    
    /**
     * Collects the element types of return and parameter types of the
     * accessible methods, skipping void
     */
    public static Set getMethodDependentTypes(Class clazz, int memberReflectionType){
      // Each type is reduced to its element class, so a String[][] parameter adds String;
      // primitive types such as int are added as well.
      Set set = new HashSet();
      Method[] methods = clazz.getMethods();
      for (int i = 0; i < methods.length; i++) {
        Method m = methods[i];
        int mod = m.getModifiers();
        if(!checkAccess(memberReflectionType, mod)) continue;
        Class clazzRet = m.getReturnType();
        Class elemClass = getElementClass(clazzRet);
        if(elemClass != void.class) set.add(elemClass);
        Class[] clazzArgs = m.getParameterTypes();
        for (int j = 0; j < clazzArgs.length; j++) {
          elemClass = getElementClass(clazzArgs[j]);
          set.add(elemClass);
        }
      }
      return set;
    }
    
    
    /**
     * Public members always pass. Type 1 admits nothing else, type 2 admits every member, and type
     * 4 adds protected members and falls through to false for the rest; any other value behaves
     * like 1.
     */
    private static boolean checkAccess(int memberReflectionType, int mod){
      if(Modifier.isPublic(mod)) return true;
      switch(memberReflectionType){
        case 1:
          return false;
        case 2:
          return true;
        case 4:
          if(Modifier.isProtected(mod)) return true;
          //'continue' to default:
        default:
          return false;
      }
    }
    
    private static Class getElementClass(Class cls){
      Class element;
      // strip all array dimensions
      element = cls;
      while(element.isArray()) {
        element = element.getComponentType();
      }
      return element;
    }
    
    /**
     * Keys are running counters as strings: first the class and each superclass up to Object, then
     * only the interfaces cls declares directly. For Foo extending Object and implementing Bar the
     * map is 0 Foo, 1 Object, 2 Bar. For an interface, the first loop yields only the interface
     * itself.
     */
    public static Map getAllClasses(Class cls) {
        Map result = new HashMap();
        int ind = 0; 
        for(Class i = cls; i != null; i = i.getSuperclass()) {
            String name = i.getName();
            result.put(String.valueOf(ind++), name);
        }
        Class[] interfs = cls.getInterfaces();
        for (int i = 0; i < interfs.length; i++) {
            String name = interfs[i].getName();
            result.put(String.valueOf(ind++), name);
        }
        return result;
    }


    /**
     * Orders methods by their name followed by comma-separated parameter type names, so getX sorts
     * before getX,int. A String is its own key, which lets Arrays.binarySearch take a name as the
     * search target. Other members compare by name alone, and any other object throws
     * ClassCastException.
     */
    private static class MemberComparator implements Comparator {
    
      public int compare(Object o1, Object o2) {
        return toString(o1).compareTo(toString(o2));
      }
    
      public boolean equals(Object obj) {
        return getClass().isInstance(obj);
      }
    
      private static String toString(Object thing){
        if (thing instanceof String){
          return (String)thing;
        }
        else if (thing instanceof Method){
          Method m = (Method)thing;
          String res = m.getName();
          Class[] args = m.getParameterTypes();
          if(args.length == 0) return res;
          for(int i = 0; i < args.length; i++){
            res += ("," + args[i].getName());
          }
          return res;
        }
        else if (thing instanceof Member){
          Member m = (Member)thing;
          return m.getName();
        }
        else throw new ClassCastException();
      }
    }
    
    /**
     * getFoo and setFoo both give foo, and isActive gives active; a name without those prefixes
     * comes back unchanged.
     */
    public static String methodName2PropertyName(String methodName){
        if(methodName.startsWith("get") || methodName.startsWith("set")){
            return Introspector.decapitalize(methodName.substring(3));
        } else if (methodName.startsWith("is")) {
            return Introspector.decapitalize(methodName.substring(2));
        }
        
        return methodName;
    }
    
    /**
     * Only the first character is upper-cased, so foo gives setFoo; an empty name makes charAt
     * throw StringIndexOutOfBoundsException.
     */
    public static String propertyName2SetterName(String property){
        String propName = String.valueOf(Character.toUpperCase(property.charAt(0)))
            + property.substring(1);
        return "set"+propName;
    }
    /**
     * boolGetter picks is over get: active gives isActive or getActive.
     */
    public static String propertyName2GetterName(String property, boolean boolGetter){
        String propName = String.valueOf(Character.toUpperCase(property.charAt(0)))
        + property.substring(1);
        if(boolGetter) return "is"+propName;
        return "get"+propName;
    }
}
