/*
 * Holds index or unique constraint metadata and exposes it through CacheIndexInfo. The package
 * constructor fills in the descriptive fields, while createUniqueConstraintOnColumns builds a
 * unique index that has only column names and a generated name. Several getters return fixed
 * values and ignore the stored data.
 */
package com.privitec.tools.objects;

import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheIndexInfo;

public class IndexMetadata implements CacheIndexInfo {
  private String[] data;
  private String description;
  private boolean isIdKey;
  private String name;

  private boolean isPrimaryKey;


  private String[] propertyNames;
  /**
   * Set only by the column-name constructor; the package constructor leaves it null.
   */
  private String[] columnNames;

  private String SQLName;
  private String type;
  private boolean isUnique;
  private String[] collation;

  IndexMetadata(String[] data,
                String description,
                boolean isIdKey,
                String name,
                boolean isPrimaryKey,
                String[] propertyNames,
                String SQLName,
                String type,
                boolean isUnique,
                String[] collation) {
    this.data = data;
    this.description = description;
    this.isIdKey = isIdKey;
    this.name = name;
    this.isPrimaryKey = isPrimaryKey;
    this. propertyNames = propertyNames;
    this.SQLName = SQLName;
    this.type = type;
    this.isUnique = isUnique;
    this.collation = collation;
  }

  private IndexMetadata(String[] columnNames) {
    this.columnNames = columnNames;
  }

  static IndexMetadata createUniqueConstraintOnColumns(String[] columnNames) {
    IndexMetadata idx = new IndexMetadata(columnNames);
    idx.isUnique = true;
    // Keep the generated index name short by truncating long column names.
    int len = 0;
    for (int i = 0; i < columnNames.length; i++)
    {
       len += columnNames[i].length();
    }
    // The total name length decides truncation. Under 20 characters nothing is cut. With more than
    // 20 columns, each name is cut to one character. Otherwise each name is cut to the average
    // length. An empty array gives a total of 0, so it takes the first branch and no division
    // happens.
    int leng = (len < 20) ? 0 :
         ((columnNames.length > 20) ? 1 : len/columnNames.length);

    String start = "";
    for (int i = 0; i < columnNames.length; i++)
    {
      // For columns customerNumber (14) and accountIdentifier (17), the average is 15, so only the
      // second is cut, giving "customerNumberaccountIdentifiUIdx".
      if ((leng > 0) && (columnNames[i].length()> leng))
          start += columnNames[i].substring(0, leng);
      else start += columnNames[i];
    }
    idx.name = start + "UIdx";
    return idx;
  }

  public String getCondition() {
    return null;
  }

  public String getData() {
    return null;
  }

  public String getDescription() {
    return description;
  }

  public boolean isExtent() {
    return false;
  }


  public boolean isIdKey() {
    return isIdKey;
  }

  public String getName() {
    return name;
  }

  public Object[] getParameters() {
    return null;
  }

  public boolean isPrimaryKey() {
    return isPrimaryKey;
  }

  public String getProperties() throws CacheException {
    // Indexes built by createUniqueConstraintOnColumns have no property names and return null
    // here.
    if (propertyNames == null) return null;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < propertyNames.length; ++i) {
      // Names are joined with commas and no spaces; {"a","b"} gives "a,b".
      if (i > 0) sb.append(',');
      sb.append(propertyNames[i]);
    }
    return sb.toString();
  }

  public int getSequenceNumber() {
      return -1;
  }

  public String getSQLName() {
       // An empty SQL name is reported as null, the same way as an unset one.
       if (SQLName != null && SQLName.length() == 0) return null;
       return SQLName;
  }

  public String getType() {
      return type;
  }

  public boolean isUnique() {
      // Primary keys always count as unique, even if isUnique was passed as false.
      return isUnique || isPrimaryKey;
  }

  public String getObjectName() {
      return name;
  }

  public int isRunnable() {
        return 0;
  }


  public int[] getColumnNumbers() {
      // only partial implementation
      return null;
  }

  public String[] getColumnArray() {
     return columnNames;
  }

}
