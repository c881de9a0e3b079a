package com.selberix.cache.metadata;

import com.selberix.cache.Dataholder;
import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.classes.Compiler.LG.JavaClassDefPointer;
import com.selberix.classes.Compiler.LG.JavaMtdArgDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheArgument;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheClassMetadata;
import com.selberix.objects.reflect.CacheModifier;

/**
 *
 * 	Class that describe one of the command's argument
 *
 */
abstract class  CacheArgumentMetadataImpl extends CacheElementMetadataImpl implements CacheArgument{

  /**
   * Class, where the argument is defined.
   */


  private CacheClassMetadataImpl mClass;


  /**
   * The position of an argument within a command
   */
  private int mRefOrdinal;

  /**
   * Builds the argument description from its definition.
   *
   * @param cClass
   *          the class the argument belongs to
   * @param argDef
   *          the argument definition
   * @throws CacheException
   */
  public CacheArgumentMetadataImpl(CacheClass cClass, JavaMtdArgDef argDef) throws CacheException {
    super((CacheClassMetadataImpl)cClass, argDef.getjarg(), argDef.getarg());

    CacheClassMetadataImpl cClassImpl = (CacheClassMetadataImpl)cClass;
    mName = argDef.getarg().getname();
    mJavaName = argDef.getjarg().getname();
    // Falls back to the server-side name when no Java name is defined.
    if (mJavaName == null)
      mJavaName = mName;
    mDefaultValueString = argDef.getdefaultVal();

    // Set mType or (mClass and mTypeName), as appropriate.
    JavaClassDefPointer cacheTypePointer = argDef.getjarg().getcacheType();
    JavaClassDef cacheType = (JavaClassDef) cacheTypePointer.getJavaClassDef();
    // A resolved definition sets mType directly. Otherwise only the type name is stored, and
    // mClass is set so getTypeInternal can resolve it later against the defining class.
    if (cacheType != null) {
      mType = (CacheClassMetadataImpl) cClassImpl.getAClass(cacheType);
    } else {
      mClass = cClassImpl;
      mTypeName = cClassImpl.lookupName(cacheTypePointer.getName());
    }
    mJavaTypeName = cClassImpl.lookupName(argDef.getjarg().gettype());

    //setting mDefaultValue
    Dataholder dh = new Dataholder(mDefaultValueString);
    // A default that cannot be converted to the Java type leaves mDefaultValue null, and only
    // mDefaultValueString keeps the text.
    if (mDefaultValueString != null) {
      try {
        mDefaultValue = dh.getObject(mJavaTypeName);
      } catch (Exception e) {
        // keeping the stringvalue is all there is
        mDefaultValue = null;
      }
    }

    constructModifiers(argDef);
  }

  /**
   * mClass is non-null only when the constructor could not resolve the type definition.
   */
  protected CacheClassMetadata getTypeInternal() throws CacheException {
    // class impl is picked up for that "class/package" at which field
    // is defined
    // and not the class on which field is 'called'
    return mClass.getAClass(getTypeName());
  }

  /**
   * Builds the set of modifiers from the argument definition.
   */
  private void constructModifiers(JavaMtdArgDef argi) throws CacheException {
    // Each flag adds its own modifier independently, so an argument may carry any combination of
    // the three.
    final boolean isByRef, isLiteral, isDefault;
    isLiteral = isLiteral(argi.getarg().getclientTypeId());
    isByRef = argi.getisByRef();
    isDefault = argi.getisDefault();

    if (isLiteral) 
      addModifier(CacheModifier.LITERAL);
    if (isByRef) 
      addModifier(CacheModifier.BY_REFERENCE);
    if (isDefault) 
      addModifier(CacheModifier.HAS_DEFAULT);
  }

  /**
   * Position of this argument within its command, set by the owner after construction.
   */
  public void setRefOrdinal(int ordinal) {
    mRefOrdinal = ordinal;
  }

  public int getRefOrdinal() {
    return mRefOrdinal;
  }
}
