package com.selberix.cache.serial;

import com.selberix.cache.Dataholder;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.Oid;
import com.selberix.objects.reflect.TypeModifierHelper;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the values of a serial object image by element position.
 * <p>
 * The image is a $LIST [state, class name]; state is a $LIST holding one item per element of
 * the class's layout, in layout order (trailing undefined items may be left out). An element
 * that is a serial object holds its own image as one item. A list element holds one item, a $LIST
 * of the values; an array element one item, a $LIST of key, value pairs.
 */
public class SerialStorageReader {

    private SerialObjectFactory mFactory;
    private byte[] mImage;
    private byte[] mState;
    private Object[] mItems;

    /**
     * Items past numberOfElements are never read; elements the state leaves out stay null and read
     * as undefined.
     */
    public SerialStorageReader(SerialObjectFactory factory, Object image, int numberOfElements) throws CacheException {
        mFactory = factory;
        mItems = new Object[numberOfElements];
        try {
            Object state = SysListProxy.getSysList(image);
            SysListProxy.rewind(image);
            mImage = SysListProxy.getBinaryData(image);
            // With no state, the original serial state is an empty array, never null.
            mState = state == null ? new byte[0] : SysListProxy.getBinaryData(state);
            // Stops at the end of the state, so trailing items left out of the image stay null.
            for (int i = 0; i < numberOfElements && state != null && !SysListProxy.atEnd(state); i++)
                mItems[i] = SysListProxy.getWrappedItem(state);
        } catch (SQLException e) {
            throw new CacheException(e, "Bad serial object image");
        }
    }

    /**
     * The value of element index (from 0).
     * @param collectionType TypeModifiers.LIST or ARRAY, else a single value
     * @param elementType the kind of the value or of the collection elements (TypeModifiers)
     * @param typeName the class of the value or of the collection elements
     */
    public Dataholder getProperty(int index, int collectionType, int elementType, String typeName) throws CacheException {
        // An index past the layout reads as undefined, like an item left out.
        Object item = index < mItems.length ? mItems[index] : null;
        boolean serial = TypeModifierHelper.isSerial(elementType);
        try {
            if (TypeModifierHelper.isCollection(collectionType)) {
                Object values = item == null ? null : SysListProxy.getSysList(item);
                // Rewinding leaves the item at its start, so a later call for the same element can
                // read it again.
                if (item != null)
                    SysListProxy.rewind(item);
                if (TypeModifierHelper.isList(collectionType)) {
                    List list = new ArrayList();
                    // An undefined collection element gives an empty collection, not null.
                    while (values != null && !SysListProxy.atEnd(values))
                        list.add(element(values, serial, typeName));
                    return new Dataholder(Dataholder.COLLECTION, list);
                }
                Map map = new HashMap();
                // Items come in pairs, a string key then its value; the HashMap does not keep the
                // server's key order.
                while (values != null && !SysListProxy.atEnd(values))
                    map.put(SysListProxy.getString(values), element(values, serial, typeName));
                return new Dataholder(Dataholder.COLLECTION, map);
            }
            if (item == null)
                return Dataholder.create(null);
            if (!serial)
                return new Dataholder(Dataholder.ITEM, item);
            Object image = SysListProxy.getSysList(item);
            SysListProxy.rewind(item);
            // An empty nested image gives an OBJECT holder with a null value.
            return new Dataholder(Dataholder.OBJECT, image == null ? null : mFactory.deserializeObject(typeName, image));
        } catch (SQLException e) {
            throw new CacheException(e, "Bad serial object element " + index);
        }
    }

    private Object element(Object values, boolean serial, String typeName) throws SQLException, CacheException {
        if (!serial)
            return SysListProxy.getObject(values);
        Object image = SysListProxy.getSysList(values);
        // Unlike a single element, a serial object inside a collection is given as its Java
        // instance.
        return image == null ? null : mFactory.deserializeObject(typeName, image).newJavaInstance();
    }

    /**
     * A serial object has no id; its oid is its image.
     */
    public Oid getOid() {
        // The whole image bytes, state and class name, make the oid.
        return new Oid(mImage);
    }

    public byte[] getOriginalSerialState() {
        return mState;
    }
}
