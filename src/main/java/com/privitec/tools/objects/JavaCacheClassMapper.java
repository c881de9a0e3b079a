package com.privitec.tools.objects;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Maps Java classes to server proxy classes: collects the classes that the public signatures of
 * each mapped class refer to (field types, constructor and method parameter and return types),
 * so that their proxy classes can be made as well. Exclusions are applied when the dependencies
 * are read, so they may be added after the classes are mapped.
 */
public class JavaCacheClassMapper extends DefaultMappingTool {
    /**
     * Used only to leave the mapped classes out of getDependencies when it is asked to.
     */
    private final Set mMapped = new HashSet();
    /**
     * Linked set: each referenced class is kept once, in the order first met. Mapping a class
     * again adds no duplicates.
     */
    private final Set mReferenced = new LinkedHashSet();
    private boolean mIgnoreNestedGenerics = false;

    /** Leaves out the type arguments of generic signatures (List&lt;X&gt; gives List, not X). */
    public void ignoreNestedGenerics() {
        mIgnoreNestedGenerics = true;
        // Passes the setting on to the base tool as well, so both follow it.
        setIgnoreNestedGenerics(true);
    }

    /** Records the classes the public members of cls refer to. */
    public void mapClass(Class cls) {
        mMapped.add(cls);
        // getFields and getMethods include inherited public members. getConstructors gives only
        // the public constructors declared by cls itself.
        Field[] fields = cls.getFields();
        for (int i = 0; i < fields.length; i++)
            reference(fields[i].getGenericType());
        Constructor[] constructors = cls.getConstructors();
        for (int i = 0; i < constructors.length; i++)
            reference(constructors[i].getGenericParameterTypes());
        Method[] methods = cls.getMethods();
        for (int i = 0; i < methods.length; i++) {
            reference(methods[i].getGenericReturnType());
            reference(methods[i].getGenericParameterTypes());
        }
    }

    /**
     * The classes referred to by the mapped classes, less the excluded ones.
     * @param excludeMapped leave out the mapped classes themselves
     */
    public Collection getDependencies(boolean excludeMapped) {
        ArrayList result = new ArrayList();
        for (Iterator it = mReferenced.iterator(); it.hasNext();) {
            Class c = (Class) it.next();
            // Exclusions are tested by name here, at read time, not in mapClass.
            if (!testForExclusion(c.getName()) && !(excludeMapped && mMapped.contains(c)))
                result.add(c);
        }
        return result;
    }

    private void reference(Type[] types) {
        for (int i = 0; i < types.length; i++)
            reference(types[i]);
    }

    private void reference(Type type) {
        // A type variable such as T matches no branch and records nothing, not even its bounds.
        if (type instanceof ParameterizedType) {
            reference(((ParameterizedType) type).getRawType());
            // With type arguments, Map<String, Foo> records Map, String and Foo; with nested
            // generics ignored, only Map.
            if (!mIgnoreNestedGenerics)
                reference(((ParameterizedType) type).getActualTypeArguments());
        } else if (type instanceof GenericArrayType) {
            reference(((GenericArrayType) type).getGenericComponentType());
        } else if (type instanceof WildcardType) {
            // Both bound lists are read. "? extends Foo" records Foo, and "? super Bar" records
            // Object (its upper bound) and Bar.
            reference(((WildcardType) type).getUpperBounds());
            reference(((WildcardType) type).getLowerBounds());
        } else if (type instanceof Class) {
            Class c = (Class) type;
            // Arrays are unwrapped to their element class, so Foo[][] records Foo, and int[]
            // records nothing.
            while (c.isArray())
                c = c.getComponentType();
            // Primitives and non-public classes are never recorded.
            if (!c.isPrimitive() && Modifier.isPublic(c.getModifiers()))
                mReferenced.add(c);
        }
    }
}
