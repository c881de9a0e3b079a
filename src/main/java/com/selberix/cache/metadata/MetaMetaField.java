/*
 * A minimal CacheField that carries only a name and an int, both given to the constructor and
 * returned unchanged by getName and getII. Five queries give fixed answers without reading any
 * state: getJJ, getKK and getFetchPolicy return 0, and isVersionField and isObject return false.
 * Every other CacheField method throws UnsupportedOperationException, so code that handles these
 * fields may call only those seven members. The class keeps no state beyond its two fields and
 * needs no particular order of calls.
 */
package com.selberix.cache.metadata;

import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.SQLColumn;
import com.selberix.objects.reflect.TableMetadata;

/**
 * A field for the cache metaclasses.
 */
public final class MetaMetaField implements CacheField {

       /**
        * Package-visible and not final, so other classes in com.selberix.cache.metadata can change
        * it after construction; getII reads the current value on each call.
        */
       int mII;
       /**
        * Package-visible and not final like mII; getName returns whatever it holds at the moment
        * of the call.
        */
       String mName;

       /**
        * Stores both arguments with no check, so a null name is kept and later returned by
        * getName.
        */
       public MetaMetaField(String name, int ii) {
           mName = name;
           mII = ii;
       }

       public int getII() {
           return mII;
       }

       public String getName() {
           return mName;
       }

       /**
        * Like each member below that has no fixed answer, this throws
        * UnsupportedOperationException on every call; a caller that walks all CacheField flags
        * must catch that exception or leave these fields out.
        */
       public boolean isCalculated() {
          throw new UnsupportedOperationException("Method isCalculated() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       public boolean isTransient() {
          throw new UnsupportedOperationException("Method isTransient() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       public boolean isRequiredInProjection() {
          throw new UnsupportedOperationException("Method isRequiredInProjection() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       /**
        * Returns false without reading any state, so no instance counts as a version field; it
        * declares CacheException but never throws it.
        */
       public boolean isVersionField() throws CacheException {
           return false;
       }

       /**
        * Returns 0 whatever was passed as ii, so it does not follow the value that getII reports.
        */
       public int getJJ() {
         return 0;
       }

       /**
        * Also a fixed 0, independent of both fields.
        */
       public int getKK() {
         return 0;
       }

       public boolean isStatic() {
          throw new UnsupportedOperationException("Method isStatic() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       public boolean isByReference() {
          throw new UnsupportedOperationException("Method isByReference() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       public boolean hasDefaultValue() {
          throw new UnsupportedOperationException("Method hasDefaultValue() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       public boolean returnsValue() {
          throw new UnsupportedOperationException("Method returnsValue() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       public boolean isLiteral() {
          throw new UnsupportedOperationException("Method isLiteral() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       public boolean isServerOnly() {
          throw new UnsupportedOperationException("Method isServerOnly() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       public boolean isReadOnly() {
          throw new UnsupportedOperationException("Method isReadOnly() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       public boolean isChildTable() {
          throw new UnsupportedOperationException("Method isChildTable() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       public boolean isSQLComputed() {
          throw new UnsupportedOperationException("Method isSQLComputed() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       public boolean hasGet() {
          throw new UnsupportedOperationException("Method hasGet() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       public boolean hasSet() {
          throw new UnsupportedOperationException("Method hasSet() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       public boolean hasGetAsMethod() {
          throw new UnsupportedOperationException("Method hasGetAsMethod() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       public boolean hasSetAsMethod() {
          throw new UnsupportedOperationException("Method hasSetAsMethod() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       public boolean definedSet() {
          throw new UnsupportedOperationException("Method definedSet() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       public boolean definedGet() {
          throw new UnsupportedOperationException("Method definedGet() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       /**
        * Both accessor-name lookups throw, so no getter or setter name can be derived for this
        * field.
        */
       public String getAccessorName() throws CacheException {
           throw new UnsupportedOperationException("Method getAccessorName() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       public String getGetAccessorName() throws CacheException {
           throw new UnsupportedOperationException("Method getGetAccessorName() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
       }
       /**
        * No SQL column is tied to this field; the call throws instead of returning null, so a null
        * check does not protect a caller.
        */
       public SQLColumn getSQLColumn() {
           throw new UnsupportedOperationException("Method getSQLColumn() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public String getDeclaredType() {
			throw new UnsupportedOperationException("Method getDeclaredType() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public String getChildTableName() throws CacheException {
			throw new UnsupportedOperationException("Method getChildTableName() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public String getInverseFieldName() throws CacheException {
			throw new UnsupportedOperationException("Method getInverseFieldName() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isSerial() throws CacheException {
			throw new UnsupportedOperationException("Method isSerial() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isPersistent() throws CacheException {
			throw new UnsupportedOperationException("Method isPersistent() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public String[] getDisplayList() throws CacheException {
			throw new UnsupportedOperationException("Method getDisplayList() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public String[] getValueList() throws CacheException {
			throw new UnsupportedOperationException("Method getValueList() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public String getGetter() throws CacheException {
			throw new UnsupportedOperationException("Method getGetter() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public TableMetadata getChildTableMetadata() throws CacheException {
			throw new UnsupportedOperationException("Method getChildTableMetadata() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		/**
		 * Fixed 0 and no exception, even though the method declares CacheException.
		 */
		public int getFetchPolicy() throws CacheException {
			return 0;
		}
		public String getInverseColumnName() throws CacheException {
			throw new UnsupportedOperationException("Method getInverseColumnName() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public CacheClass getDeclaringCacheClass() throws CacheException {
			throw new UnsupportedOperationException("Method getDeclaringCacheClass() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isRequired() throws CacheException {
			throw new UnsupportedOperationException("Method isRequired() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isIncludedInBestKey() throws CacheException {
			throw new UnsupportedOperationException("Method isIncludedInBestKey() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public String getDefaultValueString() {
			throw new UnsupportedOperationException("Method getDefaultValueString() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public Object getDefaultValue() {
			throw new UnsupportedOperationException("Method getDefaultValue() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		/**
		 * Both get overloads and both set overloads throw, whether the object reference is passed
		 * as an int or as an Object, so field values can be neither read nor written through this
		 * class.
		 */
		public Object get(int oref) throws CacheException {
			throw new UnsupportedOperationException("Method get() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public void set(int oref, Object value) throws CacheException {
			throw new UnsupportedOperationException("Method set() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public Object get(Object oref) throws CacheException {
			throw new UnsupportedOperationException("Method get() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public void set(Object oref, Object value) throws CacheException {
			throw new UnsupportedOperationException("Method set() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		/**
		 * Neither the CacheClass type nor the type name is available; each call throws.
		 */
		public CacheClass getType() throws CacheException {
			throw new UnsupportedOperationException("Method getType() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public String getTypeName() {
			throw new UnsupportedOperationException("Method getTypeName() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public String getElementTypeName() {
			throw new UnsupportedOperationException("Method getElementTypeName() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public String getElementTypeJavaPojoName() throws CacheException {
			throw new UnsupportedOperationException("Method getElementTypeJavaPojoName() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isCollection() {
			throw new UnsupportedOperationException("Method isCollection() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isArray() {
			throw new UnsupportedOperationException("Method isArray() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isTrulyArray() {
			throw new UnsupportedOperationException("Method isTrulyArray() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isList() {
			throw new UnsupportedOperationException("Method isList() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isElementPersistent() {
			throw new UnsupportedOperationException("Method isElementPersistent() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isElementSerial() {
			throw new UnsupportedOperationException("Method isElementSerial() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isElementDatatype() {
			throw new UnsupportedOperationException("Method isElementDatatype() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isElementObject() {
			throw new UnsupportedOperationException("Method isElementObject() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isArrayOfObjects() {
			throw new UnsupportedOperationException("Method isArrayOfObjects() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isArrayOfDatatypes() {
			throw new UnsupportedOperationException("Method isArrayOfDatatypes() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isListOfObjects() {
			throw new UnsupportedOperationException("Method isListOfObjects() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isListOfDatatypes() {
			throw new UnsupportedOperationException("Method isListOfDatatypes() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		/**
		 * Returns false directly, unlike the other type checks around it, which all throw.
		 */
		public boolean isObject() {
			return false;
		}
		public boolean isStream() {
			throw new UnsupportedOperationException("Method isStream() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isCharacterStream() {
			throw new UnsupportedOperationException("Method isCharacterStream() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isBinaryStream() {
			throw new UnsupportedOperationException("Method isBinaryStream() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		/**
		 * The collection, element and JDBC type codes all throw rather than return a default code.
		 */
		public int getCollectionType() throws CacheException {
			throw new UnsupportedOperationException("Method getCollectionType() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public int getElementType() throws CacheException {
			throw new UnsupportedOperationException("Method getElementType() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public int getJDBCType() throws CacheException {
			throw new UnsupportedOperationException("Method getJDBCType() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public String getRealClass() throws CacheException {
			throw new UnsupportedOperationException("Method getRealClass() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public int getTypeModifiers() {
			throw new UnsupportedOperationException("Method getTypeModifiers() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isOneToManyRelationship() {
			throw new UnsupportedOperationException("Method isOneToManyRelationship() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isParentChildRelationship() {
			throw new UnsupportedOperationException("Method isParentChildRelationship() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isRelationship() {
			throw new UnsupportedOperationException("Method isRelationship() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		/**
		 * The overloads that take flags throw the same exception as the forms without arguments
		 * above, whatever the flags hold.
		 */
		public boolean isOneToManyRelationship(int flags) {
			throw new UnsupportedOperationException("Method isOneToManyRelationship() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isParentChildRelationship(int flags) {
			throw new UnsupportedOperationException("Method isParentChildRelationship() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public boolean isRelationship(int flags) {
			throw new UnsupportedOperationException("Method isRelationship() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public String getJavaName() {
			throw new UnsupportedOperationException("Method getJavaName() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public String getJavaTypeName() {
			throw new UnsupportedOperationException("Method getJavaTypeName() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public int getModifiers() {
			throw new UnsupportedOperationException("Method getModifiers() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		/**
		 * This overload throws regardless of evaluate, as isLiteral() does.
		 */
		public boolean isLiteral(boolean evaluate) {
			throw new UnsupportedOperationException("Method isLiteral() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
		public int getClientTypeId() {
			throw new UnsupportedOperationException("Method getClientTypeId() is not implemented in class com.selberix.cache.metadata.MetaMetaField");
		}
   }
