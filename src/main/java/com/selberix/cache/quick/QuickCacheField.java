/*
 * Reads and writes one property of a cache object for the quick binding, moving values through
 * Dataholder objects. At construction the field takes the declaring class's database and works out
 * its storage position: a serial-storage index for embedded fields, or get and set column indices
 * derived from the SQL column number and the kind of declaring class. get and set unwrap an
 * ObjectHandle to its CacheObject proxy, then fetch or store a Dataholder. Literals are converted
 * by Java type, and object references become new Java instances. Streams and collections are
 * written through the objects already held in the property, and column indices are recomputed
 * lazily while they stay negative.
 */
package com.selberix.cache.quick;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.StreamAccessHelper;
import com.selberix.cache.metadata.AbstractCacheField;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.classes.ObjectHandle;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheModifier;
import com.selberix.objects.reflect.CacheSerialStorageMetadata;
import com.selberix.objects.reflect.SQLColumn;

import java.io.OutputStream;
import java.io.Writer;
import java.sql.Date;

abstract class QuickCacheField extends AbstractCacheField implements
						             Mappings
						           , ColumnBasedField
{
  /**
   * -1 means not yet computed, and the public getters retry the computation while the value stays
   * negative.
   */
  private int mColumnIdxForGet = -1;
  protected int mColumnIdxForSet = -1;
  /**
   * Kept as read from the serial element; getSerialStorageIndex subtracts one before returning it.
   */
  private int mSerialStorageIdx = -1;  
  
  protected LightDatabase mDB;


  QuickCacheField(QuickCacheClassNew cacheClass, JavaPropDef def, boolean embedded) throws com.selberix.objects.CacheException {
    super(cacheClass, def);
    // The cast requires the declaring class's database to be a LightDatabase, or a
    // ClassCastException is thrown.
    mDB = (LightDatabase)cacheClass.getDatabase();
    init(embedded);
  }

  private void init(boolean embedded) {
    if (embedded)
      initEmbedded();
    else
      initNormal();
    // Runs for embedded fields too, and leaves both indices at -1 when the field is not mapped or
    // has no SQL column.
    checkColumnIndices();
  }
  
  /**
   * With column number n = 3, an array child table gives get 2 and set 3, a list child table gives
   * get 1 and set 3, any other child class gives get 4 and set 3, and a plain class gives get 3
   * and set 2.
   */
  private void checkColumnIndices() {
    if (!isMappedToTable())
      return;
    
    SQLColumn sqlColumn = getSQLColumn();
    if (sqlColumn == null)
      return;
    
    CacheClass cls = getDeclaringCacheClass();
    // A ChidTableClass that is neither an array nor a list keeps both indices unchanged.
    if (cls instanceof ChidTableClass) {
      if (((ChidTableClass)cls).isArray()) {
        mColumnIdxForGet = sqlColumn.getNumber() - 1;
        mColumnIdxForSet = sqlColumn.getNumber();
      } else if (((ChidTableClass)cls).isList()) {
        mColumnIdxForGet = sqlColumn.getNumber() - 2;
        mColumnIdxForSet = sqlColumn.getNumber();
      }
    } else if (cls.isChild()) {
      mColumnIdxForGet= sqlColumn.getNumber() + 1;
      mColumnIdxForSet = sqlColumn.getNumber();
    } else {
      mColumnIdxForGet = sqlColumn.getNumber();      
      mColumnIdxForSet = sqlColumn.getNumber() - 1;
    }
  }

  private void initNormal() {
  }

  private void initEmbedded() {
    CacheSerialStorageMetadata.SerialStorageElement element = ((QuickCacheClassNew)getDeclaringCacheClass()).getSerialElementByName(getName());
    // With no serial element of this name, the index stays -1, so getSerialStorageIndex returns
    // -2.
    if (element == null) return;
      
    mSerialStorageIdx = element.getIndex();
  }

  public CacheField cloneForColumn(SQLColumn sqlColumn, QuickCacheClassNew newCls) throws CacheException {
    QuickCacheField newField = (QuickCacheField) super.cloneForColumn(sqlColumn, newCls);
    // Reset so the clone recomputes its indices from its own column on first use.
    newField.mColumnIdxForGet = -1;
    newField.mColumnIdxForSet = -1;
    return newField;
  }
  
  protected CacheField cloneForSerialElement(CacheSerialStorageMetadata.SerialStorageElement serialElement, QuickCacheClassNew newCls) throws CacheException {
    QuickCacheField newField = (QuickCacheField) cloneFor(newCls);
    newField.mSerialStorageIdx = serialElement.getIndex();
    return newField;
  }
  
  protected CacheField cloneForChildTable(QuickCacheClassNew cacheClass, int columnIdxForSet) throws CacheException {
    QuickCacheField field = (QuickCacheField)cloneFor(cacheClass);
    // Only the set index is forced here; the get index is whatever cloneFor carried over, or is
    // computed later.
    field.mColumnIdxForSet = columnIdxForSet;
    return field;
  }
  
  public int getColumnIndexForGet() throws CacheException {
    if ((mColumnIdxForGet < 0) && isMappedToTable()) 
      checkColumnIndices();
    return mColumnIdxForGet;
  }

  public final int getColumnIndexForSet() throws CacheException {
    if ((mColumnIdxForSet < 0) && isMappedToTable()) {
      checkColumnIndices();
      // If recomputation still leaves it negative, a calculated property that is not SQL-computed
      // is rejected; any other field returns the negative value as is.
      if (mColumnIdxForSet < 0)
        if (isCalculated() && !isSQLComputed() )
          throw new CacheException("Calculated property must be also SQLComputed to be usable from Light Java Binding. Property: "+getName()+" of class "+getDeclaringCacheClass().getName());
    }
    return mColumnIdxForSet;
  }
  
  public final int getSerialStorageIndex() {
    // For example, a stored element index of 4 gives 3.
    return mSerialStorageIdx - 1;
  }
  
  /**
   * Cached after the first call: collections and fields without a column are not embedded, and the
   * rest follow their column's embedded-object flag.
   */
  private Boolean mEmbedded = null;
  public final boolean isEmbedded() {
    if (mEmbedded == null) {
      if (isCollection())
        mEmbedded = new Boolean(false);
        else
          if (getSQLColumn() == null)
            mEmbedded = new Boolean(false);
            else
              mEmbedded = new Boolean(getSQLColumn().isForEmbeddedObject());
    }
    return mEmbedded.booleanValue();
  }

  public final Object get(int sideId) throws CacheException {
    throw new CacheException("Not supported in this implementation.");
  }

  public final Object get(Object obj) throws CacheException {    
    // Transient non-collection fields read as null without touching the object.
    if (isTransient() && !isCollection())
      return null;
    
    CacheObject cacheObj;
    if (obj instanceof ObjectHandle)
      cacheObj = ((ObjectHandle)obj).getProxy();
    else if (obj instanceof CacheObject)
      cacheObj = (CacheObject)obj;
    else
      throw new CacheException("Can not get field value on object of type "+obj.getClass().getName());    
    
    boolean literal = CacheModifier.isLiteral(getModifiers());
    // 0 = literal property, 1 = object property
    int dh_property_type = (literal ? 0 : 1);
    
    Dataholder dh;
    
    // The direct per-field lookup is used only when the object's class equals this field's
    // declaring class; otherwise the property is fetched by name through the generic accessor.
    if (cacheObj instanceof QuickPersistentObject && cacheObj.getCacheClass().equals(getDeclaringCacheClass()))
      dh = ((QuickPersistentObject)cacheObj).getProperty(this);
    else
      dh = cacheObj.getProperty(getII(), getJJ(), dh_property_type, mName);
    
    if (literal) {
      int dh_type = 0;
      try {
        dh_type = getJavaTypeDHType();
      } catch(CacheException ex) {
        return dh.getObject();
      }
      return dh.getObject(dh_type);
    } else {
      CacheObject oref = dh.getCacheObject();
      // An empty reference reads as null; otherwise the referenced object is turned into a new
      // Java instance.
      if (oref == null) 
        return null;
      return oref.newJavaInstance(true);
    }
    
  }
  
  
  public final void set(int si, Object obj) throws CacheException {
    throw new CacheException("Not supported in this implementation.");    
  }
  
  
  public final void set(Object obj, Object data) throws CacheException {
    // Writes to transient non-collection fields are ignored, and targets that are not handles are
    // rejected below.
    if (isTransient() && !isCollection()) 
      return;
    
    if (obj instanceof ObjectHandle) {
      CacheObject cacheObj = ((ObjectHandle)obj).getProxy();
      
      boolean literal = CacheModifier.isLiteral(getModifiers());
      // 0 = literal property, 1 = object property
      int dh_property_type = (literal ? 0 : 1);

      Dataholder dh;
      // For an object property given a handle, its proxy is stored as the reference.
      if (dh_property_type == 1 && data instanceof ObjectHandle) {
        ObjectHandle handle = (ObjectHandle)data;
        // 1026 = object reference dataholder type
        dh = new Dataholder(Dataholder.OBJECT, handle.getProxy());
      } else
	    if (Date.class.getName().endsWith(mJavaTypeName)) {
	      Dataholder tmp = Dataholder.create(data);
	      // 64 = date dataholder type
	      dh = new Dataholder(Dataholder.DATE, tmp.getDate());
	    } else if (isStream()){
          // Streams and collections are written through the helper objects already held in the
          // property, so setProperty is skipped.
          StreamAccessHelper.setStreamValue(this,data,cacheObj);
          return;
        } else if (isCollection() && !(data instanceof QuickCacheObject)){
               setCollection(cacheObj,data);
               return;
	    }
	      else 
	        dh = Dataholder.create(data);
      
      cacheObj.setProperty(getII(), getJJ(), getKK(), dh_property_type, mName, dh);
    } else 
      throw new CacheException("Can not set field value on object of type "+obj.getClass().getName());
    
    return;
  }

    public Writer getWriter(CacheObject oref) throws CacheException{
        // The object held in the property must be a QuickReaderObject, or the cast throws.
        QuickReaderObject obj = (QuickReaderObject)oref.getProperty(getII(),getJJ(), 1, getName()).getCacheObject();
        return obj.getOut();
    }

    public OutputStream getBStream(CacheObject oref) throws CacheException {
        // The object held in the property must be a QuickStreamObject, or the cast throws.
        QuickStreamObject obj = (QuickStreamObject)oref.getProperty(getII(),getJJ(), 1, getName()).getCacheObject();
        return obj.getOut();
    }
    
    private void setCollection(CacheObject oref, Object data) throws CacheException {
        // Fetches the collection object held in the property and hands it the whole new value.
        QuickCollectionObject obj = (QuickCollectionObject)(oref.getProperty(getII(), getJJ(), 1, mName).getCacheObject());
        obj.setCollection(data);
    }
}
