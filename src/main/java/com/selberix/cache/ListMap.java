package com.selberix.cache;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Allows a caller to use a list as a map keyed by Integer index.
 * Keys other than Integer are rejected with a ClassCastException.
 * If the list isn't large enough to contain an index on put,
 * the list will be expanded to that size.
 */
public class ListMap extends AbstractMap {
  /**
   * Keys are the indexes 0 to size-1; changes through this map write through to the list.
   */
  private List list;
  
  public ListMap(List list) {
    this.list = list;
  }
  
  /** 
   * Returns an entry set, which is a map entry view of the backing list
   * 
   * 
   * {@inheritDoc} 
   */
  public Set entrySet() {
    return new EntrySet();
  }
    
  public void clear() {
    list.clear();
  }
    
  public Object remove(Object key) {
    if ((key == null) || (!(key instanceof Integer))) {
      throw new ClassCastException("Key must be an Integer.");
    }
    int idx = ((Integer)key).intValue();
    // An index outside the list is reported like a missing key. Removing shifts later elements
    // down, so their keys drop by one.
    if (idx < 0 || idx >= list.size()) {
      return null;
    }
    
    return list.remove(idx);
  }


  /**
   * Unlike most collections, the backing list will grow if the
   * list isn't large enough to handle the entry.
   * @throws ClassCastException Map key type for this object must be an Integer.
   * @throws IndexOutOfBoundsException if index of key is out of range
   */
  public Object put(Object key, Object value) {
    if ((key == null) || (!(key instanceof Integer))) {
      throw new ClassCastException("Key must be an Integer.");
    }
    int idx = ((Integer)key).intValue();

    // An index past the end pads the list with nulls first; a negative index is passed on to
    // list.set.
    if (idx >= list.size()) {
      resizeList(idx+1);
    }
    return list.set(idx, value);
  }
  
  /**
   * Synchronized on this map. With size 3 and newSize 6, nulls are added at indexes 3, 4 and 5.
   */
  private synchronized void resizeList(int newSize) {
    if (newSize <= list.size()) {
      return;
    }

    if (list instanceof Vector) {
      ((Vector)list).setSize(newSize);
    }
    else if (list instanceof java.util.ArrayList) {
      int oldSize = list.size();
      ArrayList arrayList = (ArrayList)list;
      
      // Reserves room once so the padding loop does not grow the array repeatedly.
      arrayList.ensureCapacity(newSize);
      
      for (int i=oldSize; i<newSize; i++) {
        arrayList.add((Object)null);
      }
    }
    else {
      // Other lists: pad with null objects up to the new size
      for (int i=list.size(); i<newSize; i++) {
        list.add((Object)null);
      }
    }
  }
  
  private class EntrySet extends AbstractSet {
      
    public int size() {
      return list.size();
    }
      
    public Iterator iterator() {
      return new EntryIterator();
    }
  }
  
  private class EntryIterator implements Iterator {
    int idx = 0;
  
    public boolean hasNext() {
      return idx < list.size();
    }
  
    public Object next() {
      // An entry holds only its index; getValue reads the list at call time.
      return new MapEntry(idx++);
    }
  
    public void remove() {
      // removes the entry last returned by next()
      list.remove(--idx);
    }
  }
  
  private class MapEntry implements Map.Entry {
    private int idx;
    
    public MapEntry(int idx) {
      this.idx = idx;
    }
    
    public Object getKey() {
      return new Integer(idx);
    }
    
    public Object getValue() {
      return list.get(idx);
    }
    
    public Object setValue(Object value) {
      return list.set(idx, value);
    }

    
    public boolean equals(Object obj) {
      if (!(obj instanceof MapEntry)) return false;
        
      MapEntry entry = (MapEntry)obj;
      // check to make sure both are linked to a list (maybe the same)
      if (!(entry.isMyList(list))) return false;

      return (idx == entry.idx);
    }
      
      
    /**
     * Index only, which stays consistent with equals.
     */
    public int hashCode() {
      return idx;
    }
    
    
    private boolean isMyList(List listToCheck) {
      // Entries of different maps are equal when their lists are equal and the index matches.
      return list.equals(listToCheck); // test equality instead of ==
    }
  }
 }
