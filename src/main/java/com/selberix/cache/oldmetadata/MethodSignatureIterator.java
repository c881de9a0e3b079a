package com.selberix.cache.oldmetadata;

import com.selberix.cache.jbind.JBindDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.InvalidClassException;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Internal class used for iterating over the method signatures of a class.
 */
class MethodSignatureIterator implements Iterator
{
   private Iterator methods;
 
   /**
    * Creates a new Method signature iterator
    * by getting the iterator of methods.
    */
   MethodSignatureIterator(JBindDatabase aDB, byte[] aMethods) throws InvalidClassException, CacheServerException
   {
      // No class is given, so the wrapped iterator must not need mClass except in its error
      // messages, which would then fail on a null class.
      methods = new MethodIterator(aDB, null, aMethods);
   }
   
   public boolean hasNext() 
   {
      return methods.hasNext();
   }
   
   public Object next() 
   {
      try {
         return ((JBindCacheMethod) methods.next()).getSignature();
      }
      catch (CacheException e) {
         // Checked exceptions from getSignature are wrapped because Iterator.next cannot declare
         // them.
         throw new NoSuchElementException(e.getMessage());
      }
   }
   
   public void remove()
   {
      // Always throws UnsupportedOperationException, since MethodIterator does not support
      // removal.
      methods.remove();
   }
}
