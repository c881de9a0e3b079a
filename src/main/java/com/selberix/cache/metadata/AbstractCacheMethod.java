/*
 * Method metadata that can also call the method it describes. Both invoke overloads pass this
 * metadata, an object reference and the arguments to MethodHelper.invokeLow.
 */
package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaMethodDef;
import com.selberix.classes.RegisteredObject;
import com.selberix.objects.CacheException;
import com.selberix.objects.reflect.CacheClassMetadata;

public abstract class AbstractCacheMethod extends CacheMethodMetadataImpl implements MethodInvocator{

  public AbstractCacheMethod(CacheClassMetadata cClass, CacheClassMetadata retType, JavaMethodDef methodDef) throws CacheException {
    super(cClass, retType, methodDef);
  }

  public Object invoke(RegisteredObject self, Object[] args) throws CacheException, IllegalArgumentException {
    // A null target is sent as reference 0. This overload passes false as the last flag, while the
    // int overload passes true.
    int oref = self == null ? 0 : self.getOref();
    return MethodHelper.invokeLow(this, oref, args, false);
  }

  public Object invoke(int oref, Object[] args) throws CacheException, IllegalArgumentException {
    return MethodHelper.invokeLow(this, oref, args, true);
  }
}
