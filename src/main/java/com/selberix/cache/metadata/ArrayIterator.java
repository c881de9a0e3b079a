/*
 * Read-only iterator that walks an array in order. Its nested subclasses return each field's name
 * or each method's signature instead of the element itself.
 */
package com.selberix.cache.metadata;

import com.selberix.objects.reflect.CacheFieldInfo;
import com.selberix.objects.reflect.CacheMethodMetadata;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 *
 *  Array Iterator
 */

public class ArrayIterator implements Iterator{

  Object[] mArr;
  int cur;


  public static class FieldNameIterator extends ArrayIterator{
    public FieldNameIterator(CacheFieldInfo[] at){
      super(at);
    }

    public Object next() {
      return ((CacheFieldInfo) super.next()).getName();
    }
  }



  public static class MethodSignatureIterator extends  ArrayIterator{

    public MethodSignatureIterator(CacheMethodMetadata[] at){
      super(at);
    }

    public Object next() {
      CacheMethodMetadata md = (CacheMethodMetadata) super.next();
      try{
        return md.getSignature();
      } catch (Exception e){
        // Iterator.next cannot throw checked exceptions, so a failed signature lookup is rethrown
        // as IllegalStateException carrying only the message.
        throw new IllegalStateException(e.getMessage());
      }
    }

  }




  public ArrayIterator(Object[] arg){
    // The caller's array is kept as given, so later changes to it show through.
    mArr = arg;
    cur = 0;
  }


  public boolean hasNext() {
    return cur < mArr.length;
  }

  public Object next() {
    if (hasNext()){
      return mArr[cur++];
    } else
      throw new NoSuchElementException();
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }
}
