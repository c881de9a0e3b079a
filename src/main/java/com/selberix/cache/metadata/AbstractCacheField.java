/*
 * Base for field metadata built on the field introspector. Subclasses must supply a character
 * writer and a binary output stream for the field's value on a given object.
 */
package com.selberix.cache.metadata;

import com.selberix.cache.CacheObject;
import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;

import java.io.OutputStream;
import java.io.Writer;

public abstract class AbstractCacheField extends CacheFieldIntrospector implements CacheField{

  public AbstractCacheField(CacheClass cClass,JavaPropDef cdef) throws CacheException {
    // The class argument must be a CacheClassMetadataImpl, or the cast fails.
    super((CacheClassMetadataImpl)cClass, cdef);
  }

  public abstract Writer getWriter(CacheObject obj) throws CacheException;
  public abstract OutputStream getBStream(CacheObject obj) throws CacheException;

}
