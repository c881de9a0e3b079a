/*
 * Turns a class definition's serial state, a flat list alternating field names and collection
 * words, into one storage element per pair. Each element maps its collection word to a numeric
 * modifier and carries a 1-based position. When the class has no serial state, the array stays
 * null and getStorageElements returns null.
 */
package com.selberix.cache.metadata;

import com.selberix.classes.Compiler.LG.JavaClassDef;
import com.selberix.objects.CacheException;
import com.selberix.objects.SList;
import com.selberix.objects.reflect.CacheSerialStorageMetadata;

import java.util.Iterator;

/**
 * Stores information about how object state should be stored in persistent instance
 *
 */
class CacheSerialStorageMetadataImpl implements CacheSerialStorageMetadata {

    private SerialStorageElementImpl[] mElements;

    CacheSerialStorageMetadataImpl(JavaClassDef clazzDef ) throws CacheException {

        SList al;
        
        Object contour;
        Object name;

        al = clazzDef.getserialState();
        if(al == null) {
            mElements = null;
            return;
        }
        Iterator i = al.iterator();
        contour = null;
        name = null;
        int j = 0;
        // Half the list length, one slot per pair; an odd trailing name is caught in the loop and
        // throws.
        mElements = new SerialStorageElementImpl[al.size()/2];

        // serial state is a flat list of (field name, collection modifier) pairs
        while(i.hasNext()) {
            name = i.next();
            if(!i.hasNext())
                throw new CacheException("bad serial storage");
            contour = i.next();
            // j++ picks the slot before j is incremented, so the index passed is one higher: the
            // first pair fills slot 0 with index 1.
            mElements[j++] = new SerialStorageElementImpl( name, contour, new Integer(j));
        }
    }


    public SerialStorageElement[] getStorageElements() {
        return mElements;
    }

    public static class SerialStorageElementImpl implements SerialStorageElement  {

        private int mCollectionModifier;
        private String mFieldName;
        private int mIndex;
        
        SerialStorageElementImpl(Object field, Object contour, Object index) throws CacheException {
            String cm = (String) contour;
            // A null word means a plain field (0); "array" gives 1, "list" gives 8, and any other
            // word throws.
            if (cm != null)  {
                if (cm.equals("array"))
                    mCollectionModifier = 1;
                else if (cm.equals("list"))
                    mCollectionModifier = 8;
                else
                    throw new CacheException("unknown collection modifier in serial storage=" + cm);
            } else
                mCollectionModifier = 0;
            mFieldName = (String)field;
            Integer i = (Integer)index;
            // A null index falls back to 0; the enclosing constructor passes a non-null one.
            if (i != null)
                mIndex = i.intValue();
            else
                mIndex = 0;
        }


        public int getCollectionModifier() {
            return mCollectionModifier;
        }

        public String getFieldName() {
            return mFieldName;
        }

        public int getIndex() {
            return mIndex;
        }
    }

}
