package com.selberix.cache.metadata;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheClassInfo;
import com.selberix.objects.reflect.CacheModifier;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Method signatures and calls, shared by the old and the new metadata.
 */
public class MethodHelper {

    private MethodHelper() {
    }

    /**
     * The signature "name(Type1,Type2)" that methods are sorted and found by.
     * @param args CacheClassInfo (argument classes) or CacheArgument elements
     * @param fullURL true for full class names, false for the names without their package
     */
    public static String constructSignature(String name, Iterator args, boolean fullURL) {
        StringBuilder sb = new StringBuilder(name).append('(');
        while (args.hasNext()) {
            Object arg = args.next();
            // Any element that is not a CacheArgument is cast to CacheClassInfo, so other element
            // types throw ClassCastException.
            String type = arg instanceof CacheArgument ? ((CacheArgument) arg).getTypeName() : ((CacheClassInfo) arg).getName();
            // A missing type name leaves an empty slot. For example, "f(,Integer)" is built for
            // two arguments whose first has no type.
            if (type == null)
                type = "";
            if (!fullURL)
                type = type.substring(type.lastIndexOf('.') + 1);
            sb.append(type);
            if (args.hasNext())
                sb.append(',');
        }
        return sb.append(')').toString();
    }

    /**
     * Runs the method with the given arguments. The values of by-reference arguments come back in
     * args. An object return value is the Java object, or the CacheObject when rawOref is set.
     * @param oref the object, 0 for none (class methods ignore it)
     */
    public static Object invokeLow(MethodInvocator m, int oref, Object[] args, boolean rawOref)
            throws CacheException, IllegalArgumentException {
        // A null args array counts as no arguments, so nothing can come back by reference.
        if (args == null)
            args = new Object[0];
        CacheArgument[] types = m.getArgumentTypes();
        // Fewer arguments than parameters are allowed, and only the given ones are sent.
        if (args.length > types.length)
            throw new IllegalArgumentException("Method " + m.getName() + " takes " + types.length
                    + " arguments, " + args.length + " given.");
        if (oref == 0 && !CacheModifier.isStatic(m.getModifiers()))
            throw new IllegalArgumentException("Instance method " + m.getName() + " needs an object.");
        Dataholder[] values = new Dataholder[args.length];
        int[] byRefPos = new int[args.length];
        int n = 0;
        for (int i = 0; i < args.length; i++) {
            values[i] = Dataholder.create(args[i]);
            if (CacheModifier.byReference(types[i].getModifiers()))
                byRefPos[n++] = i + 1;
        }
        byRefPos = Arrays.copyOf(byRefPos, n);
        int mods = m.getModifiers();
        // Mode 3 means no return value, 0 means a literal and 1 means an object.
        int returnMode = !CacheModifier.returnsValue(mods) ? 3 : CacheModifier.isLiteral(mods) ? 0 : 1;
        String cls = m.getImplementationClass().getName();
        Dataholder[] ret = m.runMethodLow(oref, cls, m.getName(), byRefPos, values, returnMode);
        for (int i = 0; i < byRefPos.length; i++) {
            CacheArgument arg = types[byRefPos[i] - 1];
            args[byRefPos[i] - 1] = value(ret[i + 1], CacheModifier.isLiteral(arg.getModifiers()), arg.getJavaTypeName(), rawOref);
        }
        return returnMode == 3 ? null : value(ret[0], returnMode == 0, m.getJavaReturnTypeName(), rawOref);
    }

    private static Object value(Dataholder dh, boolean literal, String javaType, boolean rawOref)
            throws CacheException {
        if (literal)
            return dh.getObject(javaType);
        CacheObject obj = dh.getCacheObject();
        // A null result stays null. With rawOref, the CacheObject itself is returned instead of
        // its Java instance.
        return obj == null || rawOref ? obj : obj.newJavaInstance();
    }
}
