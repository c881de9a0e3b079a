package com.privitec.tools.objects;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.Map;

/**
 * Reads the element type of a generic collection property: Foo for a List&lt;Foo&gt;, the value
 * type V for a Map&lt;K, V&gt;. DefaultMappingProvider finds this class by name.
 */
public class GenericsProcessor {

    /**
     * Null when the property is not declared with a type argument. An element type that is
     * generic itself (List&lt;List&lt;Foo&gt;&gt;) gives its raw class when nested generics are
     * ignored, and is refused otherwise.
     */
    public static Class getCollectionElementType(PropertyDescriptor pd, boolean ignoreNestedGenerics) {
        // A field gives its declared type, an accessor without parameters its return type, and any
        // other method its first parameter type, so a getter and its setter read alike. No member
        // gives null.
        Member m = PersistentPropertyDescriptor.getMember(pd);
        Type type;
        if (m instanceof Field)
            type = ((Field) m).getGenericType();
        else if (m != null && ((Method) m).getParameterTypes().length == 0)
            type = ((Method) m).getGenericReturnType();
        else if (m != null)
            type = ((Method) m).getGenericParameterTypes()[0];
        else
            return null;
        if (!(type instanceof ParameterizedType))
            return null;
        ParameterizedType pt = (ParameterizedType) type;
        Type[] args = pt.getActualTypeArguments();
        // For a Map the last argument is the value type: Map<String, Foo> gives Foo. Any other raw
        // type takes its first argument.
        Type element = Map.class.isAssignableFrom((Class) pt.getRawType()) ? args[args.length - 1] : args[0];
        if (element instanceof WildcardType)
            element = ((WildcardType) element).getUpperBounds()[0];
        if (element instanceof Class)
            return (Class) element;
        if (element instanceof ParameterizedType) {
            if (ignoreNestedGenerics)
                return (Class) ((ParameterizedType) element).getRawType();
            throw new IllegalArgumentException("Nested generic type " + element + " of property "
                                               + pd.getName() + " is not supported");
        }
        // A type variable element, as in List<T>, gives null.
        return null;
    }
}
