/*
 * Adds to CacheField the column indexes, embedded-object lookups and collection and serial details
 * that the quick layer uses to map a property onto table columns.
 */
package com.selberix.cache.quick;

import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheField;

public interface ColumnBasedField extends CacheField {

  int getColumnIndexForGet() throws CacheException;

  int getColumnIndexForSet() throws CacheException;

  ColumnBasedField getChildField(String propName, int cacheType, int collectionType);

  int getCollectionType() throws CacheException;

  String columnNameForEmbProp(String propName) throws CacheException;

  boolean isEmbeddedSetUp();

  int getSerialStorageIndex();
  
  boolean isEmbedded();

}
