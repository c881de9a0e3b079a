/*
 * Turns a serialized list describing serial storage into an array of Element entries. The list is
 * read as a cursor: each Element consumes four strings in turn (field name, collection kind, type
 * name and element kind). Building stops when the list reports its end. Each element's index is
 * its position in that sequence.
 */
package com.selberix.cache.serial;

import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.reflect.CacheSerialStorageMetadata;
import com.selberix.objects.reflect.TypeModifiers;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class FullSerialStorageInfo implements CacheSerialStorageMetadata, TypeModifiers {
    /**
     * Elements in list order, with index 0 first.
     */
    Element[] mElements;
    public FullSerialStorageInfo(byte buff[], ConnectionInfo c) throws SQLException {
        // The raw bytes are wrapped as a SysList using the connection info, and then parsed like
        // any other list.
        this (SysListProxy.createSysList(buff, c));
    }

    public FullSerialStorageInfo(Object o) throws SQLException {
        List v = new ArrayList();
        int i = 0;
        // Each Element advances the shared cursor by four values, so one loop pass yields exactly
        // one element.
        while (!SysListProxy.atEnd(o)) {
            v.add(new Element(i++, o));
        }
        mElements = new Element[v.size()];
        // The pre-sized array lets toArray fill it directly with the Element type.
        mElements = (Element[]) v.toArray(mElements);
    }

    @Override
    public SerialStorageElement[] getStorageElements() {
        return mElements;
    }

    public static class Element implements SerialStorageElement {
        /**
         * Position of this element in the storage list.
         */
        private int mIndex;
        private String mName;
        private int mCollectionType;
        private int mElementType;
        private String mTypeName;

        protected Element (int i, Object o) throws SQLException {
            mIndex = i;

            // These reads must follow the list layout, since each getString consumes the next
            // value.
            mName = SysListProxy.getString(o);

            String cType = SysListProxy.getString(o);
            // Matching ignores case: "array" gives 1, "list" gives 8, and anything else, including
            // null, gives 0.
            if ("array".equalsIgnoreCase(cType)) {
                mCollectionType = 1;
            }
            else if ("list".equalsIgnoreCase(cType)) {
                mCollectionType = 8;
            }
            else {
                mCollectionType = 0;
            }
            mTypeName = SysListProxy.getString(o);

            String eType = SysListProxy.getString(o);
            // Unrecognized kinds, including null, leave the element type at 0.
            if ("serial".equalsIgnoreCase(eType)) {
                mElementType = TypeModifiers.SERIAL;
            }
            else if ("datatype".equalsIgnoreCase(eType)) {
                mElementType = TypeModifiers.DATATYPE;
            }
            else if ("persistent".equalsIgnoreCase(eType)) {
                mElementType = TypeModifiers.PERSISTENT;
            }
            else {
                mElementType = 0;
            }
        }

        @Override
        public int getIndex() {
            return mIndex;
        }

        @Override
        public String getFieldName() {
            return mName;
        }

        @Override
        public int getCollectionModifier() {
            return mCollectionType;
        }

        public int getElementType() {
            return mElementType;
        }

        public String getTypeName() {
            return mTypeName;
        }


    }
}
