/*
 * Describes one field of a class whose metadata comes from serialized storage info. Through the
 * CacheField interface it exposes only the field's name, type name, index and a bitmask of type
 * modifiers. Either constructor copies those values, from a decoded storage element or from
 * explicit arguments, and ORs the element type and collection modifier into the mask. The field's
 * CacheClass is looked up through the SysDatabase on the first getType call and kept afterwards.
 * Almost every other CacheField method throws UnsupportedOperationException; isVersionField and
 * getFetchPolicy return fixed values instead.
 */
package com.selberix.cache.serial;

import com.selberix.cache.SysDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.AbstractElementInfoImpl;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;

public class SerialField extends AbstractElementInfoImpl implements CacheField {

   private SerialCacheClass mClass;
   /**
    * Resolved type: null until getType gets a non-null class from the database, then reused so
    * later calls skip the lookup.
    */
   private CacheClass mType;
   /**
    * Name handed to SysDatabase.getCacheClass when the type is resolved; getTypeName returns it
    * unchanged whether or not resolution has happened.
    */
   private String mTypeName;
   private String mName;
   /**
    * Position of the field within the serialized element list, copied at construction with no
    * range check; no shown method changes it afterwards.
    */
   private int mIdx;
   /**
    * Starts at 0 and is built only by OR, so bits can be added but are never cleared.
    */
   private int mTypeModifiers;
   /**
    * Database consulted lazily by getType; it is not used during construction.
    */
   private SysDatabase mDB;

   /**
    * Takes type name, index, field name, element type and collection modifier from one decoded
    * storage element; the type itself is left unresolved until getType is called.
    */
   public SerialField(SysDatabase db, SerialCacheClass cl, FullSerialStorageInfo.Element el) {
      mClass = cl;
      mDB = db;
      mType = null;
      mTypeName = el.getTypeName();
      mIdx = el.getIndex();
      mName = el.getFieldName();
      constructTypeModifiers(el.getElementType(), el.getCollectionModifier());
   }

   /**
    * Same as the element-based constructor, but each value is supplied directly and stored as
    * given.
    */
   public SerialField(SysDatabase db, SerialCacheClass cl, String type, String name, int idx, int elementType, int collModifier) {
      mClass = cl;
      mType = null;
      mTypeName = type;
      mName = name;
      mIdx = idx;
      mDB = db;
      constructTypeModifiers(elementType, collModifier);
   }

   /**
    * The order of the two ORs does not matter, and shared bits merge: element type 4 with
    * collection modifier 6 gives 0|4 = 4, then 4|6 = 6.
    */
   private void constructTypeModifiers(int elementType, int collModifier) {
      addTypeModifier(elementType);
      addTypeModifier(collModifier);
   }

   /**
    * Adding a value already present leaves the mask unchanged. Because the method is final, a
    * subclass cannot change what the constructors run through it.
    */
   public final void addTypeModifier(int mod) {
       mTypeModifiers |= mod;
   }
   /**
    * Returns the merged mask; it is 0 only when no bits were passed in and none were added later.
    */
   public int getTypeModifiers() {
      return mTypeModifiers;
   }
   public String getName() {
      return mName;
   }



   /**
    * If getCacheClass throws, mType stays null and the next call tries again. If it returns null,
    * every call asks the database anew.
    */
   public CacheClass getType() throws CacheException {
      if (mType == null) {
         mType = mDB.getCacheClass(mTypeName);
      }
      return mType;
   }
   public String getTypeName() {
      return mTypeName;
   }
   public int getIndex() {
      return mIdx;
   }

   // <methods which are not supported>

   public String getDefaultValueString() {
      throw new UnsupportedOperationException(
         "Method getDefaultValueString() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public Object getDefaultValue() {
      throw new UnsupportedOperationException(
         "Method getDefaultValue() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public String getElementTypeName() {
      throw new UnsupportedOperationException(
         "Method getElementTypeName() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public String getJavaTypeName() {
      throw new UnsupportedOperationException(
         "Method getJavaTypeName() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public int getModifiers() {
      throw new UnsupportedOperationException(
         "Method getModifiers() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public String getJavaName() {
      throw new UnsupportedOperationException(
         "Method getJavaName() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public int getClientTypeId() {
      throw new UnsupportedOperationException(
         "Method getClientTypeId() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   /**
    * The boolean argument is ignored; the call fails for any value.
    */
   public boolean isLiteral(boolean b) {
      throw new UnsupportedOperationException(
         "Method isLiteral() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public String getAccessorName() {
      throw new UnsupportedOperationException(
         "Method getAccessorName() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public int getJDBCType() {
      throw new UnsupportedOperationException(
         "Method getJDBCType() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public String getRealClass() {
      throw new UnsupportedOperationException(
         "Method getRealClass() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   /**
    * Neither get nor set overload reads or writes values, so field access by object or by index is
    * unavailable for serial fields.
    */
   public Object get(Object obj) throws CacheException {
      throw new UnsupportedOperationException(
         "Method get() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public Object get(int i) throws CacheException {
      throw new UnsupportedOperationException(
         "Method get() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public void set(int i, Object val) throws CacheException {
      throw new UnsupportedOperationException(
         "Method set() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public void set(Object obj, Object val) throws CacheException {
      throw new UnsupportedOperationException(
         "Method set() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public int getII() {
      throw new UnsupportedOperationException(
         "Method getII() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public int getJJ() {
      throw new UnsupportedOperationException(
         "Method getJJ() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public int getKK() {
      throw new UnsupportedOperationException(
         "Method getKK() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   /**
    * Child-table queries fail, as does getChildTableMetadata further down.
    */
   public boolean isChildTable() {
      throw new UnsupportedOperationException(
         "Method isChildTable() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public String getChildTableName() {
      throw new UnsupportedOperationException(
         "Method getChildTableName() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public SQLColumn getSQLColumn() {
      throw new UnsupportedOperationException(
         "Method getSQLColumn() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public String getInverseFieldName() {
      throw new UnsupportedOperationException(
         "Method getInverseFieldName() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   /**
    * isSerial throws as well, so this object cannot be asked whether it is serial.
    */
   public boolean isSerial() throws CacheException {
      throw new UnsupportedOperationException(
         "Method isSerial() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   /**
    * Display and value lists are unavailable, as are the accessor-presence checks that follow.
    */
   public String[] getDisplayList() {
      throw new UnsupportedOperationException(
         "Method getDisplayList() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public String[] getValueList() {
      throw new UnsupportedOperationException(
         "Method getValueList() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public boolean isCalculated() {
      throw new UnsupportedOperationException(
         "Method isCalculated() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public boolean isSQLComputed() {
      throw new UnsupportedOperationException(
         "Method isSQLComputed() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public boolean hasGet() {
      throw new UnsupportedOperationException(
         "Method hasGet() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public boolean hasSet() {
      throw new UnsupportedOperationException(
         "Method hasSet() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public boolean hasGetAsMethod() {
      throw new UnsupportedOperationException(
         "Method hasGetAsMethod() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public boolean hasSetAsMethod() {
      throw new UnsupportedOperationException(
         "Method hasSetAsMethod() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public boolean definedGet() {
      throw new UnsupportedOperationException(
         "Method definedGet() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public boolean definedSet() {
      throw new UnsupportedOperationException(
         "Method definedSet() is not implemented in class com.selberix.cache.serial.SerialField");
   }
   public String getGetAccessorName() {
      throw new UnsupportedOperationException(
         "Method getGetAccessorName() is not implemented in class com.selberix.cache.serial.SerialField");
   }

   public String getDeclaredType() {
      throw new UnsupportedOperationException(
         "Method getDeclaredType() is not implemented in class com.selberix.cache.serial.SerialField");
   }

   public String getGetter() {
      throw new UnsupportedOperationException(
         "Method getGetter() is not implemented in class com.selberix.cache.serial.SerialField");
   }

    public boolean isTransient() {
        throw new UnsupportedOperationException(
           "Method isTransient() is not implemented in class class class com.selberix.cache.serial.SerialField");
   }

    /**
     * Returns false instead of throwing, so a scan over fields looking for a version field can
     * include this one without failing.
     */
    public boolean isVersionField() throws CacheException {
        return false;
    }

   public TableMetadata getChildTableMetadata() {
       throw new UnsupportedOperationException("Method getChildTableMetadata() is not implemented in class com.selberix.cache.serial.SerialField");
   }

   /**
    * Returns the constant 0 instead of throwing, whatever the field's type name or modifiers.
    */
   public int getFetchPolicy() throws CacheException {
       return 0;
   }

   public CacheClass getDeclaringCacheClass() throws CacheException {
       throw new UnsupportedOperationException("Method getDeclaringCacheClass() is not implemented in class com.selberix.cache.serial.SerialField");
   }


    /**
     * Required-field checks and the best-key check below both throw, so neither can be applied to
     * serial fields.
     */
    public boolean isRequired() throws CacheException {
        throw new UnsupportedOperationException("Method isRequired() is not implemented in class com.selberix.cache.serial.SerialField");
    }


    public boolean isIncludedInBestKey() throws CacheException {
        throw new UnsupportedOperationException("Method isIncludedInBestKey() is not implemented in class "
            + "com.selberix.cache.serial.SerialField");
    }

    // </methods which are not supported>
}
