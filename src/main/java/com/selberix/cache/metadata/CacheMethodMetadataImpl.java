package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaClassDefPointer;
import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.classes.Compiler.LG.JavaMtdArgDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.Logger;
import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheElementInfo;
import com.selberix.objects.reflect.CacheMethod;
import com.selberix.objects.reflect.CacheModifier;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * define a single method that belong to the class.
 *
 */
abstract class CacheMethodMetadataImpl implements Comparable, CacheMethod{

    /**
     * Source definition for every value below; argument metadata is read from it lazily in
     * checkArguments, so it is kept after construction.
     */
    private JavaMethodDef mJavaMethodDef;
    private CacheClassMetadataImpl mDeclaringClass;
    private CacheClassMetadataImpl mImplementationClass;

    /**
     * Bit set built by constructModifiers and returned by getModifiers; it is separate from
     * mMethodModifier, which holds the IS_* flags.
     */
    private int mModifier;
    private String mName;
    private String mJavaName;
    private String mStoredProcName;
    private int mFirstDefaultArgument;

    private CacheElementMetadataImpl mReturnElement;

    // modifiers
    private final int IS_STORED_PROCEDURE = 0x0001;
    private final int HAS_SIGNATURE_CONFLICT = 0x0002;
    private final int IS_CLASS_METHOD = 0x0004;
    private final int IS_JAVA_METHOD = 0x0008;
    private final int IS_SPECIAL_METHOD = 0x0010;

    private int mMethodModifier;

    private boolean mIsDefinedInClass;

    private String mReturnAccessorMethod;

    private CacheArgumentMetadataImpl mArguments[];

    /**
     * Both classes are cast to CacheClassMetadataImpl, so any other CacheClassMetadata
     * implementation fails here with ClassCastException.
     */
    public CacheMethodMetadataImpl(CacheClassMetadata iClass, CacheClassMetadata dClass,
            			 JavaMethodDef javaDef) throws CacheException
    {
        mImplementationClass = (CacheClassMetadataImpl)iClass;
        mDeclaringClass = (CacheClassMetadataImpl) dClass;
        mJavaMethodDef = javaDef;

        // Reads only mJavaMethodDef, so it must come after that field is assigned. It fills
        // mModifier and leaves mMethodModifier alone, so the reset to 0 further down does not undo
        // it.
        constructModifiers();

        // construct method information
        mName = mJavaMethodDef.getmethodName();
        mJavaName = mJavaMethodDef.getjmethodName();
        mStoredProcName =  mJavaMethodDef.getsqlName();
        mFirstDefaultArgument = mJavaMethodDef.getfirstDefaultArg();
        mMethodModifier = 0;

        mIsDefinedInClass = mJavaMethodDef.getisDefinedInClass();

        if (mJavaMethodDef.getisSQLProc())
            mMethodModifier |= IS_STORED_PROCEDURE;
        if (mJavaMethodDef.getconflictingSignature())
            mMethodModifier |= HAS_SIGNATURE_CONFLICT;
        if (mJavaMethodDef.getisClassMtd())
            mMethodModifier |= IS_CLASS_METHOD;
        if (mJavaMethodDef.getisJavaMethod())
            mMethodModifier |= IS_JAVA_METHOD;
        if (mJavaMethodDef.getisSpecialMethod())
            mMethodModifier |= IS_SPECIAL_METHOD;

        // getDictionary goes through the declaring class, so mDeclaringClass must already be set
        // here.
        mReturnAccessorMethod =
                getDictionary().lookup( mJavaMethodDef.getjres().getAccessorName());

        // populate return type information
        mReturnElement = new CacheElementMetadataImpl(
                (CacheClassMetadataImpl)dClass,
                mJavaMethodDef.getjres(), mJavaMethodDef.get_res());

    }

    /**
     * The dictionary always comes from the declaring class, never from the implementation class.
     */
    private final Dictionary getDictionary()        { return ((CacheClassMetadataImpl)getDeclaringClass()).getDictionary();  }
    //
    // Construct modifiers
    //
    private void constructModifiers() throws CacheException {

        // check if we are instance or class method
        boolean isClassMethod = mJavaMethodDef.getisClassMtd();

        boolean isReturnsOref = false;

        // A null client type id means neither modifier 8 nor, through isLiteral, modifier 16 is
        // derived from the return type.
        Integer type = mJavaMethodDef.get_res().getclientTypeId();
        if (type != null) {
            // this method is either returns OREF or literal
            addModifier(CacheModifier.RETURNS_VALUE);
        }

        if (CacheElementMetadataImpl.isLiteral(type) )
            addModifier(CacheModifier.LITERAL);

        // set class method modifier (method can be both instance method and class method))
        if (isClassMethod)
            addModifier(CacheModifier.STATIC);

        if (isReturnsOref)
            addModifier(32);
    }


    /** return is method name  */
    public final String getName() {
        return mName;
    }

    // return Java method name
    public final String getJavaName() {
        return mJavaName;
    }

    /*
    *	return method modifiers(access, instance/class, etc.)
    */
    public final int getModifiers() {
        return mModifier;
    }
    /*
    * return class that implements given method
    */
    public final CacheClass getImplementationClass() {
        return mImplementationClass;
    }

    /*
    * return Java class that defines given method
    */
    public final CacheClass getDeclaringClass() {
        return mDeclaringClass;
    }


    /**
     * Resolved on every call through the declaring class; nothing is cached.
     */
    public final CacheClass getReturnType() throws CacheException {
       JavaClassDefPointer ptr;
        ptr = mJavaMethodDef.getjres().getcacheType();
        return mDeclaringClass.getAClass(ptr);
    }


    public final String getSignature() throws CacheException {
        return MethodHelper.constructSignature(mName, getArgumentIterator(),false);
    }

    /**
     * fullURL true is used only for getDeclaration; comparison and equality use the false form.
     */
    private String getSignature(boolean fullURL) throws CacheException {
        return MethodHelper.constructSignature(mName, getArgumentIterator(),fullURL);
    }

    public String getDeclaration() throws CacheException {
        return getReturnType().getName() + " " + getSignature(true);
    }

    public Class getJavaReturnType() throws CacheException {
        return ((CacheClassMetadataImpl)getReturnType()).getJavaClass();
    }

    public CacheElementInfo getJavaReturnElement() throws CacheException {
        return mReturnElement;
    }

    public String getJavaReturnTypeName() throws CacheException {
        return getReturnType().getJavaClassName();
    }

    /**
     * Returns a copy, so callers cannot replace entries in the cached array.
     */
    public CacheArgument[] getArgumentTypes() throws CacheException {
        checkArguments();
        CacheArgument[] result = new CacheArgument[mArguments.length];
        System.arraycopy(mArguments,0,result,0,mArguments.length);
        return result;
    }

    /*
    * return iterator over method arguments
    */
    public Iterator getArgumentIterator() throws CacheException {
        checkArguments();
        return Arrays.asList(mArguments).iterator();
    }

    private void addModifier(int modifier) {
        mModifier |= modifier;
    }

    /**
     * Lazy and unsynchronized; once mArguments is non-null the definition is not read again. An
     * empty argument list gives a zero-length array, which also counts as loaded.
     */
    private void checkArguments() throws CacheException {
        if (mArguments != null)
            return;

        List args =  mJavaMethodDef.getjargs();

        mArguments = new CacheArgumentMetadataImpl[args.size()];

        int i = 0, ref = 0;
        for (Iterator it = args.iterator(); it.hasNext(); i++)
            mArguments[i] = (CacheArgumentMetadataImpl) mDeclaringClass.createArgument((JavaMtdArgDef)it.next());

        // set argument reference ordinal
        ref = 0;
        for (i=0; i < mArguments.length; i ++) {
            if (mArguments[i].isByReference()) {
                mArguments[i].setRefOrdinal(ref++);
            }
        }
    }

    /**
     * compare method current method definition  with given one.
     */
    public int compareTo(Object o) {
        try {
            if (o instanceof String)
                return getSignature(false).compareTo((String)o);
            else {
                CacheMethodMetadataImpl other = (CacheMethodMetadataImpl) o;
                return getSignature().compareTo(other.getSignature());
            }
        } catch(CacheException e) {
            if (Logger.debugOn())
            e.printFullTrace(Logger.out);
            // compareTo cannot throw a checked exception, so metadata failures surface as
            // ClassCastException, which sorting code already expects.
            throw new ClassCastException("Method definition is invalid:" + e.getMessage());
        }
    }

    /*
    * check if method is SqlProc
    */
    public boolean isStoredProcedure() {
        return (mMethodModifier & IS_STORED_PROCEDURE) != 0;
    }

    /*
    * name of the stored procedure inder which this method is implemented
    */
    public String getStoredProcName() {
        return mStoredProcName;
    }

    /*
    * get number of first optional argument.
    */
    public int getFirstDefaultArgument() {
        return mFirstDefaultArgument;
    }

    /*
    * check if we have more then one method with the same name and signature and different scurity class
    */
    public boolean hasSignatureConflict() {
        return (mMethodModifier & HAS_SIGNATURE_CONFLICT) != 0;
    }

    /*
    *	check if method is class method (can be accessed by class name)
    */
    public boolean isClassMethod() {
        return (mMethodModifier & IS_CLASS_METHOD) != 0;
    }

    /*
    *	check if method is inner method of java class (and not @ImplementationMethod)
    */
    public boolean  isJavaMethod() {
        return (mMethodModifier & IS_JAVA_METHOD) != 0;
    }

    /*
    * returns name of accessor method for returned value
    */
    public String getReturnAccessorMethod() {
        return mReturnAccessorMethod;
    }

    /**
     * return order of reference argument
     */
    public int getRefOrdinal(int i) {
        try {
            checkArguments();
        } catch (CacheException e) {
            throw new IllegalStateException("Method definition is invalid:" + e.getMessage());
        }
        return mArguments[i].getRefOrdinal();
    }

    /**
     * return true is method is defined directly in this class. If its true it means that
     * proxy class need to be generated for it and method still have to be registered
     * with cache.
     * If method is false it means that we are dealing with inherited method , which already have
     * proxy generated in in Super and so can be ignored.
     */
    public boolean isDefinedInClass() {
        return mIsDefinedInClass;
    }


    /**
     * check if method is special method.
     **/
    public boolean isSpecialMethod() {
        return (mMethodModifier & IS_SPECIAL_METHOD) != 0;
    }

    /**
     * Falls back to the bare name, so printing never throws even when argument or return metadata
     * cannot be resolved.
     */
    public String toString() {
        try {
            return getImplementationClass() + ": " + getDeclaration();

        } catch (CacheException e) {
            return mName  + " <exception occured: " + e.toString() + ">";
        }
    }

    /**
     * Equality is by signature only, so the same method seen through different implementation
     * classes compares equal. Any failure while building a signature yields false.
     */
    public boolean equals(Object other) {
        try {
            String sig1 = getSignature();
            if (other instanceof String) {
                String sig2 = (String) other;
                if (sig1.equals(sig2))
                    return true;
                return getSignature(false).equals(sig2);
            }
            if (other instanceof CacheMethod)
                return sig1.equals(((CacheMethod)other).getSignature());
        } catch (Exception e) {
            // missing information about argument type. Can't consider objects equal
        }
        return false;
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
}
