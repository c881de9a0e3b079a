package com.selberix.cache.metadata;

import com.selberix.cache.Dataholder;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Compiler.LG.JavaClassDefPointer;
import com.selberix.classes.Compiler.LG.JavaElemDef;
import com.selberix.classes.Compiler.LG.MetaElemDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheNullValueException;
import com.selberix.objects.reflect.AbstractElementInfoImpl;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheElementInfo;
import com.selberix.objects.reflect.CacheModifier;
import com.selberix.objects.reflect.TypeModifierHelper;
import com.selberix.objects.reflect.TypeModifiers;

/**
 * Holds the metadata shared by elements of a Cache class
 * (fields, arguments and similar).
 */
class CacheElementMetadataImpl extends AbstractElementInfoImpl 
       implements CacheElementInfo {

    /*for field access method*/
    protected Dictionary mDictionary;

    protected String                   mName;
    protected String                   mJavaName;

    /**
     * default Value
     */
    protected Object mDefaultValue;

    /**
     * default Value string
     */
    protected String mDefaultValueString;

    /**
     * Field Type Class
     */
    protected CacheClassMetadataImpl    mType;

    /**
     * Field Type name 
     */
    protected String                   mTypeName;

    /**
     * Parameterized element type name 
     * (used in collections)
     */
    protected String                   mElementTypeName;

    /**
     * -1 means not yet computed. A negative result from Dataholder.toIntType is computed again on
     * every call.
     */
    private int mJavaTypeDHType = -1;

    /**
     * Field Java type
     */
    protected String                   mJavaTypeName;

    /**
     * Field Modifier
     */
    protected int               mModifier;

    /**
     * Field Type modifier
     */
    protected int               mTypeModifier;

    /**
     * Field type Id
     */
    protected int               mClientTypeId;

    /**
     * Field accessor name
     */
    protected String            mAccessorName;

    /**
     * -1 marks the JDBC type as not yet read.
     */
    private int  mJDBCType = -1;
    private String mRealClass; 
    /**
     * Kept apart from mRealClass because the lookup may give null, and null must still count as
     * already read.
     */
    private boolean mRealClassSet = false;

    /**
     * For internal use
     */
    protected MetaElemDef mElemDef;

    protected JavaElemDef mJElemDef;

    /**
     * Converts a ClientTypeId into the boolean
     * indicating whether type is primitive type.
     */
    protected static boolean isLiteral(Integer clientTypeId) {
        // A missing client type id counts as not literal and never reaches TypeModifierHelper.
        return (null==clientTypeId)
                ? false : TypeModifierHelper.isPrimitive(clientTypeId.intValue(), true);
    }

    /**
     * Base class of Cache element
     *
     * @param dc       element declaring class
     * @param jelemdef Java element def
     * @param eltdef   element def
     * @throws com.selberix.objects.CacheException Cache error
     */
    public CacheElementMetadataImpl(
        CacheClassMetadataImpl      dc,
        JavaElemDef                 jelemdef,
        MetaElemDef                 eltdef
    ) throws CacheException {

        mElemDef = eltdef;
        mJElemDef = jelemdef;
        mDictionary = dc.getDictionary();

        try {
            // Must run before processObjectType, which clears bit 8192 that a classifier of 2
            // (8704 = 8192 + 512) may have set. A missing classifier adds no type modifier.
            classifyObject(mElemDef.getclientObjTypeClassifier());
        } catch (CacheNullValueException e) {
        }

        int type = -1;
        // A missing object type id leaves type at -1, so no object type processing is done.
        try {
            type = mElemDef.getclientObjTypeId();
        } catch (CacheNullValueException e) {
        }

        Integer id = mElemDef.getclientTypeId();
        // A missing client type id is stored as 0. isLiteral(boolean) then uses 0, while the
        // literal test below sees null.
        mClientTypeId = id == null ? 0 : id.intValue();

        // literal modifier
        if (isLiteral(id))
            addModifier(CacheModifier.LITERAL);

        if (type >= 0) {
            // get collection element classifier
            int clientObjTypeClassifier = 0;

            // The collection element classifier is used only when the element type id is 4.
            // Otherwise it stays 0, which classifyObject ignores.
            try {
                if (mElemDef.getcolnElemTypeId() == 4)
                    clientObjTypeClassifier = mElemDef.getcolnElemObjTypeClassifier();
            } catch (CacheNullValueException e) {
            }

            processObjectType(type, clientObjTypeClassifier);
        }

        JavaClassDefPointer cct = mJElemDef.getcacheType();
        JavaClassDef cctjdef = (JavaClassDef) cct.getJavaClassDef();

        // Only one of mType and mTypeName is filled here. getTypeName derives the name from mType
        // later.
        if (cctjdef != null) {
            mType = (CacheClassMetadataImpl) dc.getAClass(cctjdef);
        } else {
            mTypeName = dc.lookupName(cct.getName());
        }
        mJavaTypeName = dc.lookupName(mJElemDef.gettype());
    }

    /**
     * Get Name of Cache field
     *
     * @return field name
     * @see com.selberix.objects.reflect.CacheElementInfo#getName
     */
    public final String getName() {
        return mName;
    }

    public final String getJavaName() {
        return mJavaName;
    }

    public final String getDefaultValueString() {
        return mDefaultValueString;
    }

    public final Object getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * Get Type Class of Cache field
     *
     * @return field type as a class
     * @throws com.selberix.objects.CacheException
     *          Cache error
     * @see com.selberix.objects.reflect.CacheElementInfo#getType
     */
    public final CacheClass getType()
            throws CacheException {
        if (mType == null) {
            // getTypeInternal returns null in this class, so without a subclass override getType
            // stays null when no class definition was found.
            mType = (CacheClassMetadataImpl) getTypeInternal();
        }

        return mType;
    }

    /**
     * Get Type name of Cache field
     *
     * @return cache field type name
     * @see com.selberix.objects.reflect.CacheElementInfo#getTypeName
     */
    public final String getTypeName() {
        // The name is cached only once mType exists. Before that, null is returned and nothing is
        // stored.
        if (mTypeName == null && mType != null) {
            mTypeName = mType.getName();
        }

        return mTypeName;
    }

    /**
     * Get Parametrized Element Type Name
     *
     * @return cache field type name
     * @see com.selberix.objects.reflect.CacheElementInfo#getElementTypeName
     */
    public final String getElementTypeName() {
        return mElementTypeName;
    }

    /**
     * Get Java Type name of Cache field
     *
     * @return cache field type name
     * @see com.selberix.objects.reflect.CacheElementInfo#getJavaTypeName
     */
    public final String getJavaTypeName() {
        return mJavaTypeName;
    }

    public final int getJavaTypeDHType() throws CacheException {
        if (mJavaTypeDHType < 0) {
            mJavaTypeDHType = Dataholder.toIntType(mJavaTypeName);
        }
        return mJavaTypeDHType;
    }

    /**
     * Get Field Modifier
     *
     * @return field modifier
     * @see com.selberix.objects.reflect.CacheElementInfo#getModifiers
     */
    public final int getModifiers() {
        return mModifier;
    }

    /**
     * Get cache field type modifier
     *
     * @return cache field type modifier
     * @see com.selberix.objects.reflect.CacheElementInfo#getTypeModifiers
     */
    public final int getTypeModifiers() {
        return mTypeModifier;
    }

    /**
     * Add modifier
     *
     * @param mod modifier to add
     */
    public final void addModifier(int mod) {
        mModifier |= mod;
    }

    /**
     * Add type modifier
     *
     * @param mod type modifier to add
     */
    public final void addTypeModifier(int mod) {
        mTypeModifier |= mod;
    }

    /**
     * Ask if this field is literal (primitive type)
     *
     * @param argOutsideMode flag to indicate argument outside mode
     * @return true if field is literal
     * @see com.selberix.objects.reflect.CacheElementInfo#isLiteral
     */
    public boolean isLiteral(boolean argOutsideMode) {
        return TypeModifierHelper.isPrimitive(mClientTypeId, argOutsideMode);
    }

    /**
     * Get type Class of cache field
     *
     * @return type class
     * @throws com.selberix.objects.CacheException
     *          Cache error
     */
    protected CacheClassMetadata getTypeInternal()
            throws CacheException {
        return null;
    }

    /**
     * internal class method
     * Classify object for field or method
     *
     * @param type object type classifier (1 = list, 2 = array)
     */

    protected void classifyObject(int type) {
        // Type 1 adds 4608 and type 2 adds 8704. Any other value, including 0, adds nothing.
        if (type == 1) {
            addTypeModifier(TypeModifiers.PERSISTENT);
        }

        if (type == 2) {
            addTypeModifier(TypeModifiers.SERIAL);
        }
    }

    /**
     * Internal class method
     *
     * @param type      client object type
     * @param colctntyp parametrized collection type
     */
    protected void processObjectType(int type, int colctntyp) {
        // Each known type ORs its bits into mTypeModifier. Bits already set are never removed
        // here, apart from 8192 below.
        switch (type) {
            case 1:
                addTypeModifier(264);
                break;

            case 2:
                addTypeModifier(257);
                break;

            case 3:
                addTypeModifier(520);
                break;

            case 4:
                addTypeModifier(513);
                break;

            case 5:
                addTypeModifier(17);
                break;

            case 6:
                addTypeModifier(TypeModifiers.BINARY_STREAM);
                addTypeModifier(TypeModifiers.OBJECT);
                break;

            case 7:
                addTypeModifier(TypeModifiers.CHARACTER_STREAM);
                addTypeModifier(TypeModifiers.OBJECT);
                break;

            default:
                // Unknown types leave bit 8192 set and skip the collection element classifier.
                return;
        }

        // clear the system collection flag
        mTypeModifier &= ~8192;

        // Runs after the clear, so bit 8192 comes back only when the collection element classifier
        // is 2.
        classifyObject(colctntyp);
    }

  public int getClientTypeId() {
    return mClientTypeId;
  }

  public String getAccessorName() throws CacheException{
    // A null lookup result is not cached, so the lookup is tried again on the next call.
    if( mAccessorName == null)
      mAccessorName = mDictionary.lookup( mJElemDef.getAccessorName());
    return mAccessorName;
  }

  public int getJDBCType() throws CacheException{
    // If the definition itself reports -1, it is read again on every call.
    if( mJDBCType == -1)
      mJDBCType = mJElemDef.getJDBCType();
    return mJDBCType;
  }

  public String getRealClass() throws CacheException{
    if( !mRealClassSet) {
        mRealClassSet = true;
        mRealClass = mDictionary.lookup( mJElemDef.getRealClass());
    }
    return mRealClass;
  }

}
