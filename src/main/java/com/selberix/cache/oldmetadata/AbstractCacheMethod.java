package com.selberix.cache.oldmetadata;

import com.selberix.cache.metadata.MethodHelper;
import com.selberix.cache.metadata.MethodInvocator;
import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheMethod;
import com.selberix.objects.reflect.CacheModifier;

import java.util.Iterator;

/**
 * Provides common implementation for the class method info object.
 */
public abstract class AbstractCacheMethod implements CacheMethod,MethodInvocator {
    // return type and modifiers as it is defined in Cache database
    protected final String mReturnType;
    // java return type mapped from Cache data tyoe
    protected final String mJavaReturnType;
    protected final String mName;
    protected final CacheClass mClass;
    protected int mModifiers;

    public AbstractCacheMethod(
        CacheClass cacheClass, String type, String java_type, String name) {
        // Null return types become "", so getDeclaration and getJavaReturnType never see null.
        mReturnType = (type == null ? "" : type.trim());
        mJavaReturnType = (java_type == null ? "" : java_type.trim());
        mClass = cacheClass;
        mName = name;
    }

    /**
     * Return the CacheClass object of the class implementing this method.
     *
     * @return the CacheClass object of the class implementing this method
     *
     * @exception CacheException
     */
    public CacheClass getImplementationClass() throws CacheException {
        return mClass;
    }

    /**
     * Returns the CacheClass object of the class declaring this method.
     *
     * @return the CacheClass object of the class declaring this method
     *
     * @exception CacheException
     */
    public CacheClass getDeclaringClass() throws CacheException {
        return mClass;
    }

    /**
     * Returns the name of this method.
     *
     * @return The name of this method.
     */
    public String getName() {
        return mName;
    }

    /**
     * Returns the name of Java class correponding to the Cache return type
     * of this CacheMethod object.
     *
     * @return The Java class name for the return type of this method.
     *
     * @exception CacheException
     */
    public String getJavaReturnTypeName()
    throws CacheException
    {
        return mJavaReturnType;
    }

    /**
     * Returns the class of the object returned by this method
     * in the equivalent Java object implementation.
     *
     * @return A class object that is the equivalent
     *      Java object return type for this method.
     *
     * @exception CacheException
     */
    public Class getJavaReturnType()
    throws CacheException
    {
        try {
            return Class.forName(mJavaReturnType);
        } catch (ClassNotFoundException e) {
            throw new CacheException(e,
                "Can not find return type for method " + getName());
        }
   }

    /**
     * Invoke this method via Java instance for the given object
     * with the given arguments.
     *
     * @param object The object to invoke this method on.
     * @param values The method argument values to use for invocation.
     * @return java object returned by invoking this method
     *          on this object instance.
     *
     * @exception CacheException
     * @exception IllegalArgumentException
     */
    public Object invoke(RegisteredObject object, Object[] values)
        throws CacheException, IllegalArgumentException {

        // A null target gives oref 0, which invokes the method with no instance; the last flag is
        // false here and true in invoke(int, Object[]).
        return MethodHelper.invokeLow(this, ((object == null) ? 0 : object.getOref()), values, false);
    }

    /**
     * Invoke this method via Excecute method.
     *
     * @param oref objects reference of the '$this' object.
     * @param values The method argument values to use for invocation.
     * @return java object returned by invoking this method
     *          on this object instance.
     * @exception CacheException
     * @exception IllegalArgumentException
     */
    public Object invoke(int oref, Object[] values)
        throws CacheException, IllegalArgumentException {

        // Takes a raw oref and passes true, unlike the RegisteredObject variant above.
        return MethodHelper.invokeLow(this, oref, values, true);
    }

    public int getModifiers() {
        return mModifiers;
    }

    public String toString() {
        try {
            return getImplementationClass() + ": " + getDeclaration();
        } catch (CacheException e) {
            return mName +
                " <exception occured: " + e.toString() + '>';
        }
    }

    /**
     * @param   o object to compare with
     * @return  true if <code>o</code> is a {@link CacheMethod} object
     *          with the same signature as this object,
     * or  if <code>o</code> is a string containing the full or simple
     * signature of this object.
     */
    public boolean equals( Object o ){
        try {
            String name = getSignature();
            if (o instanceof String) {
                String that = (String)o;
                if (name.equals(that)) {
                    return true;
                } else {
                    // check if simple signature
                    String simple_name = getSignature(false);
                    return simple_name.equals(that);
                }
            } else if (o instanceof CacheMethod) {
                return name.equals(((CacheMethod)o).getSignature());
            } else {
                return false;
            }
        } catch (Exception e) {
            //if either method is unable to return a signature then we don't want equals() to barf...
            return false;
        }
    }

    /**
     * Hash of the signature, consistent with equals.
     */
    public int hashCode() {
        try {
            return getSignature().hashCode();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns full signature of this method.
     * The signature contains full name of the class for each argument.
     */
    public String getSignature() throws CacheException {
        return MethodHelper.constructSignature(mName, getArgumentIterator(), true);
    }

    private String getSignature(boolean forcedatatype) throws CacheException {
        return MethodHelper.constructSignature(mName, getArgumentIterator(), forcedatatype);
    }

    /**
     * Returns string representation of the this method.
     * This string could be used for documentation status.
     * String representation of the method consists of return type,
     * method name followed by list of arguments. Each argument
     * contains its type and name
     *
     * @return string representation of the meethod, for example
     *		"STRING hello(STRING name, INTEGER value)".
     */
    public String getDeclaration()
        throws CacheException
    {
        // Gives, e.g., "STRING hello(STRING name, INTEGER& value)"; '&' marks a by-reference
        // argument.
        String result = mReturnType + " " + mName + '(';
        Iterator i = getArgumentIterator();
        while(i.hasNext()) {
           CacheArgument arg = (CacheArgument) i.next();

           result += arg.getTypeName();
           if(CacheModifier.byReference(arg.getModifiers()))
               result+="&";
           result += " " + arg.getName();

           if(i.hasNext()) {
               result += ", ";
            }
        }
       return result + ')';
    }
}
