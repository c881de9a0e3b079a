package com.selberix.cache.quick;

import com.selberix.cache.Dataholder;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored state of a serial object, as the server sends and takes it: the list [state, class
 * name]. state holds the values of the class's storage elements, the element of storage index i
 * at position i (counted from 1). The class name names the object's class; it may be undefined
 * when that is the declared class.
 */
public class SerialStorage {

    private final TableBasedClass mClass;
    /**
     * getValue uses a field's storage index directly as the position in this list.
     */
    private final List mItems;

    /** the state of an object of the class; null for a new object */
    public SerialStorage(TableBasedClass cls, Object state) throws CacheException {
        mClass = cls;
        mItems = new ArrayList();
        try {
            if (state != null) {
                // Rewound because the list may already have been read from.
                SysListProxy.rewind(state);
                // An empty state gives no items, so every field reads as absent.
                if (!SysListProxy.atEnd(state))
                    mItems.addAll(QuickPersistentObject.items(SysListProxy.getSysList(state)));
            }
        } catch (SQLException e) {
            throw new CacheException(e, "Corrupted serial state of class " + cls.getName());
        }
    }

    /** the class named in the state wins over the declared class */
    public SerialStorage(LightDatabase db, String className, Object state) throws CacheException {
        // The class is worked out from the state before this object is built.
        this((TableBasedClass) db.getCacheClass(classOf(className, state)), state);
    }

    private static String classOf(String declared, Object state) throws CacheException {
        try {
            if (state != null) {
                SysListProxy.rewind(state);
                if (!SysListProxy.atEnd(state)) {
                    // Skips the state; the class name is the second element.
                    SysListProxy.skip(state, 1);
                    String name = SysListProxy.atEnd(state) ? null : SysListProxy.getString(state);
                    // An undefined or empty name means the declared class.
                    if (name != null && name.length() > 0)
                        return name;
                }
            }
        } catch (SQLException e) {
            throw new CacheException(e, "Corrupted serial state");
        }
        // With no name in the state, a declared class is required.
        if (declared == null)
            throw new CacheException("The class of a serial object is not known");
        return declared;
    }

    public TableBasedClass getCacheClass() {
        return mClass;
    }

    /** the value of a serial field (see QuickPersistentObject for the items); null when absent */
    public Dataholder getValue(ColumnBasedField f) throws CacheException {
        int i = f.getSerialStorageIndex();
        // A negative index, or one past the items, gives null rather than an error.
        if (i < 0 || i >= mItems.size())
            return null;
        return QuickPersistentObject.fromItem((LightDatabase) mClass.getDatabase(), f, mItems.get(i));
    }
}
