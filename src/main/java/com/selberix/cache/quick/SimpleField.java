package com.selberix.cache.quick;

import com.selberix.classes.Compiler.LG.JavaPropDef;
import com.selberix.objects.CacheException;

/**
 * A property held in one column of its class's table (or, in a serial class, in one element of
 * the serial state): no child fields.
 */
class SimpleField extends QuickCacheField {

    SimpleField(QuickCacheClassNew cls, JavaPropDef propDef, boolean embedded) throws CacheException {
        super(cls, propDef, embedded);
    }

    /**
     * A simple field has no child fields, so this is always null.
     */
    public ColumnBasedField getChildField(String name, int ii, int jj) {
        return null;
    }

    /**
     * Always throws: only an embedded field maps properties to columns.
     */
    public String columnNameForEmbProp(String propName) throws CacheException {
        throw new CacheException("Field " + getName() + " in class " + getDeclaringCacheClass().getName()
                                 + " is not for an embedded object");
    }

    /**
     * Never set up as embedded.
     */
    public boolean isEmbeddedSetUp() {
        return false;
    }
}
