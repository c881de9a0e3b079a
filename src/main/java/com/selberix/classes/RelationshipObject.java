/*
 * Presents a server relationship as both a map and a java.util.List, in one of two modes fixed by
 * the constructor. Full mode wraps an ArrayOfObjects built from a CacheObject, and light mode
 * wraps a plain List through ListMap and keeps that list in mList. Most methods switch on mType.
 * Server-backed calls work only in full mode and throw in light mode, while List methods run
 * against the list returned by asList. add, addAll(Collection) and the overridden value iterator
 * insert through the relationship's Insert method rather than writing the list directly.
 */
package com.selberix.classes;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.ListMap;
import com.selberix.cache.WrapperMap;
import com.selberix.cache.quick.QuickRelationshipObject;
import com.selberix.objects.CacheCollectionException;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.ObjectClosedException;
import com.selberix.objects.StringHolder;
import com.selberix.objects.SystemError;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * This class wraps (em-compasses) Relationship instance (internal or lightweight) MIXED with WrapperMap instance.
 * The WrapperMap itself is wrapping either internal ArrayOfObjects instance or lightweight ListMap instance.
 */
public class RelationshipObject extends WrapperMap implements ObjectHandle {

    /**
     * Server class name returned by getCacheClassName.
     */
    private static String CACHE_CLASS_NAME = "%Library.RelationshipObject";

    // this instance is possible only in full Cache
    private static final int TYPE_ARRAY_OF_OBJECTS = 1003;
    // this instance is possible only in light Cache
    private static final int TYPE_QUICK = 1005;

    /**
     * Set once by the constructor to TYPE_ARRAY_OF_OBJECTS or TYPE_QUICK. Any other value reaches
     * the default branches, which throw.
     */
    private int mType;
    private Database mDB;
    /**
     * Set only by the light constructor, so in full mode it stays null and is never read by the
     * full-mode branches.
     */
    private List mList;


    public RelationshipObject(CacheObject co) throws CacheException {
        super(new ArrayOfObjects(co));
        // The database is taken from the wrapped CacheObject.
        mDB = co.getDatabase();
        mType = TYPE_ARRAY_OF_OBJECTS;
    }
    
    /**
     * Light mode: the given list backs the ListMap and is also kept in mList for the light
     * branches of get, add, addAll and asList.
     */
    public RelationshipObject(List list,Database db) {
        super(new ListMap(list));
        mDB = db;
        mType = TYPE_QUICK;
        mList = list;
    }

    /**
     * Goes through getProxy, so in light mode this asks a fresh QuickRelationshipObject.
     */
    public int getOref() throws ObjectClosedException {
        return getProxy().getOref();
    }

    public final Object getZRef() throws CacheException {
        return getProxy().getZRef();
    }

    public Database getDatabase() {
        return mDB;
    }

    /**
     * These ObjectHandle methods forward to the internal ArrayOfObjects through getHandle, so in
     * light mode each one throws CacheException.
     */
    public void _close() throws CacheException {
        getHandle()._close();
    }

    public String _className() throws CacheException {
        return getHandle()._className();
    }

    public String _className(Boolean quoted) throws CacheException {
        return getHandle()._className(quoted);
    }

    public Integer _isModified() throws CacheException {
        return getHandle()._isModified();
    }

    public void _normalizeObject() throws CacheException {
        getHandle()._normalizeObject();
    }

    public String _packageName() throws CacheException {
      return getHandle()._packageName();
    }

    public void _validateObject(Integer force) throws CacheException {
        getHandle()._validateObject(force);
    }

    public void _validateObject() throws CacheException {
        getHandle()._validateObject();
    }

    ///////////////////////

    public CacheObject getProxy() {
        // Full mode returns the ArrayOfObjects proxy. Light mode builds a new
        // QuickRelationshipObject over mList on every call, with null as its first argument.
        switch (mType) {
            case TYPE_ARRAY_OF_OBJECTS:
                return asArrayOfObjects().getProxy();
            case TYPE_QUICK:
                return new QuickRelationshipObject(null, mList);
            default:
                throw new CacheCollectionException("Unknown Java Binding type.");
        }
    }

    /**
     * Light mode gives a checked CacheException and an unknown type gives SystemError, while
     * getProxy and asArrayOfObjects throw CacheCollectionException instead.
     */
    private ObjectHandle getHandle() throws CacheException {
        switch (mType) {
            case TYPE_ARRAY_OF_OBJECTS:                
                return (ObjectHandle) getInternal();
            case TYPE_QUICK:                
                throw new CacheException("Not supporteed in Light mode. Use full Database implementation.");            
            default:
                throw new SystemError("Unknown Java Binding type.");
        }
    }

    /**
     * Every _count, _first and similar collection method goes through this method, so all of them
     * fail with an unchecked exception in light mode.
     */
    private final ArrayOfObjects asArrayOfObjects() {
        if (mType == TYPE_ARRAY_OF_OBJECTS) {
            return (ArrayOfObjects) getInternal();
        }
        throw new CacheCollectionException("Not supported in Light mode. Use full Database implementation.");
    }

    /**
     * Concrete custom method to return the underlying java.util.List of this RelationshipObject either
     * from full Cache connection or from Light connection/db
     * @return
     * @throws CacheException
     */
    public List asList() throws CacheException
    {
      // Light mode returns mList itself; full mode returns the inherited valuesAsList view.
      if(mType == TYPE_QUICK) return mList;
      return valuesAsList();
    }


    // ***********************
    private List getAsList() 
    {
    	// Turns the checked CacheException into an unchecked one, because the List methods below
    	// cannot declare it.
    	try {		
			return asList();
		} catch (CacheException e) {
			 throw new CacheCollectionException(e);
		}
    }
    

    ///////////////////////////

    public void _relate(RegisteredObject object) throws CacheException {
        // A null object sends a null INTEGER Dataholder in place of an oref; UnRelate below builds
        // its argument the same way.
        final Dataholder[] inargs = new Dataholder[] {object == null ? new Dataholder(Dataholder.INTEGER, null) : new Dataholder(object.getOref())};
        getProxy().runInstanceMethod("Relate", inargs, 3);
    }

    public void _unRelate(RegisteredObject object) throws CacheException {
        final Dataholder[] inargs = new Dataholder[] {object == null ? new Dataholder(Dataholder.INTEGER, null) : new Dataholder(object.getOref())};
        getProxy().runInstanceMethod("UnRelate", inargs, 3);
    }

    /**
     * Inserts the given object into this relationship.
     *
     * @param toBeInserted
     * @throws CacheException
     */
    public void insert(RegisteredObject toBeInserted) throws CacheException {
        // Null is rejected before any server call. The object itself is sent to Insert, and the
        // status goes to the proxy database's parseStatus.
        if(toBeInserted == null) throw new NullPointerException();
        final Dataholder[] inargs = new Dataholder[] {new Dataholder(toBeInserted)};
        final Dataholder result = getProxy().runInstanceMethod("Insert", inargs, 0);
        getProxy().getDatabase().parseStatus(result);
    }

    public Object get(int index) {

        // Full mode looks the value up through the inherited map get with an Integer key; light
        // mode reads the list by position.
        switch (mType) {
            case TYPE_ARRAY_OF_OBJECTS:
                return get(new Integer(index));
            case TYPE_QUICK:
                return mList.get(index);
            default:
                throw new CacheCollectionException("Unknown Java Binding type.");
        }

    }

    public boolean add(Object o) {

        // In full mode a failed insert returns false rather than throwing, and an element that is
        // not a RegisteredObject throws ClassCastException. Light mode rejects an element already
        // in the list, so adding the same object twice returns false the second time.
        switch (mType) {
            case TYPE_ARRAY_OF_OBJECTS:
                try {
                    insert((RegisteredObject) o);
                    return true;
                } catch (CacheException e) {
                    return false;
                }
            case TYPE_QUICK:
                if (contains(o)) return false;
                return mList.add(o);
            default:
                throw new CacheCollectionException("Unknown Java Binding type.");
        }

    }

    public void add(int i, Object o) {
      // Insertion by position is not offered in either mode.
      throw new UnsupportedOperationException();
    }

    public boolean addAll(Collection collection) {
        
    	switch (mType) { // earlier inserts are not rolled back when one fails
    		case TYPE_ARRAY_OF_OBJECTS:
                try {
                	// An empty collection gives false. A failed insert is rethrown as an unchecked
                	// CacheCollectionException.
                	boolean isModified = false;
                	Iterator it = collection.iterator();
                	while(it.hasNext())
                	{
                		insert((RegisteredObject) it.next());
                		 isModified = true;
                	}
                	return isModified;               
                } catch (CacheException e) {
                    throw new CacheCollectionException(e);
                }
            case TYPE_QUICK:
      
                
                // Appends through the list's own addAll, with no contains check like the one in
                // add.
                return mList.addAll(collection);
            default:
                throw new CacheCollectionException("Unknown Java Binding type.");}
    }

    public String getKeyType() {
        // Key type exists only in full mode; in light mode both accessors throw
        // CacheCollectionException.
        return asArrayOfObjects().getKeyType();
    }

    public void setKeyType(String keyType) {
        asArrayOfObjects().setKeyType(keyType);
    }

    public boolean equals(Object o) {
        // When the internal object is an ArrayOfObjects its equals decides; otherwise WrapperMap's
        // equals is used.
        Object i = getInternal();
        if (i != null) {
            if (i instanceof ArrayOfObjects) return i.equals(o);
        }
        return super.equals(o);
    }

    public String toString() {
        return getInternal().toString() + ": "+super.toString();
    }

    ////////////////////////////

    public Integer _count() throws CacheException {
        return asArrayOfObjects()._count();
    }

    public Object _first() throws CacheException {
        return asArrayOfObjects()._first();
    }

    public Object _next(Object key) throws CacheException {
        return asArrayOfObjects()._next(key);
    }

    public Object _previous(Object key) throws CacheException {
        return asArrayOfObjects()._previous(key);
    }

    public Object _getFirst(StringHolder key) throws CacheException {
        return asArrayOfObjects()._getFirst(key);
    }

    public Object _getNext(StringHolder key) throws CacheException {
        return asArrayOfObjects()._getNext(key);
    }

    public Object _getPrevious(StringHolder key) throws CacheException {
        return asArrayOfObjects()._getPrevious(key);
    }

    public Object _removeAt(Object key) throws CacheException {
        return asArrayOfObjects()._removeAt(key);
    }

    public Object _find(Object value) throws CacheException {
        return asArrayOfObjects()._find(value);
    }

    public Boolean _isDefined(Object key) throws CacheException {
        return asArrayOfObjects()._isDefined(key);
    }

    public Object _getAt(String key) throws CacheException {
        return asArrayOfObjects()._getAt(key);
    }

    public void _setAt(Object value, Object key) throws CacheException {
        asArrayOfObjects()._setAt(value, key);
    }

    public void _clear() throws CacheException {
        asArrayOfObjects()._clear();
    }

    //////////////////////////////
    // Most of method below are delegated to the java.util.List
    
    public Object[] toArray() {
	  // The List methods from here on act on whatever asList returns. In full mode that is
	  // valuesAsList, not the server relationship directly.
	  return getAsList().toArray();
	}

	
	/**
	 * Since this is contract for a List we have implemented it here.
	 */
	public Object remove(int i) {
	  return getAsList().remove(i);
	}

	public int indexOf(Object o) {
	  return getAsList().indexOf(o);
	}

	public int lastIndexOf(Object o) {
	   return getAsList().lastIndexOf(o);
	}

	public boolean contains(Object o) {
      return getAsList().contains(o);
	}
	
	/**
	 * Unlike add and addAll(Collection), this method and set go straight to the list and do not
	 * call insert.
	 */
	public boolean addAll(int i, Collection collection) {
      return getAsList().addAll(i, collection);
	}
	public boolean containsAll(Collection collection) {
	  return getAsList().containsAll(collection);
	}

	

	public boolean removeAll(Collection collection) {
      return getAsList().removeAll(collection);
	}

	public boolean retainAll(Collection collection) {
	  return getAsList().retainAll(collection);
	}

    /**
     * Returns the list's own iterator, not a RelationshipIterator.
     */
    public Iterator iterator() {
	  return getAsList().iterator();
	}

	public List subList(int i, int i1) {
      return getAsList().subList(i, i1);
	}
    public ListIterator listIterator() {
      return getAsList().listIterator();
	}

	public ListIterator listIterator(int i) {
      return getAsList().listIterator(i);
	}

	public Object set(int i, Object o) {
      return getAsList().set(i,o);
	}

	public Object[] toArray(Object[] objects) {
      return getAsList().toArray(objects);
	}



	///////////////////////////

    public static String getCacheClassName() {
        return CACHE_CLASS_NAME;
    }
    
    
    //we have to override inherited WrapperMap behaviour (add method) because it is not correct for relations
	protected WrapperMap.ValueListIterator createValueListIterator(int index) {
	
		return new RelationshipIterator(index);
		 
	}
	
	private class RelationshipIterator extends ValueListIterator
	{
     
		public RelationshipIterator(int index) {
		  super(index);
		}

		
		 /**
		  * Casts the value to RegisteredObject and inserts it through the relationship. A
		  * CacheException is wrapped as an unchecked CacheCollectionException, because
		  * ListIterator.add cannot declare it.
		  */
		 public void add(Object value)
		 {
		   // Add the value using the relationship's insert method.
		   try {
			insert((RegisteredObject)value);
		} catch (CacheException e) {
			throw new CacheCollectionException(e);
		}
		 }
	    
	  
	}
	


}
