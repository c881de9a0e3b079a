package com.selberix.cache.oldmetadata;

import com.selberix.cache.SysDatabase;
import com.selberix.jdbc.SysListProxy;

import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks the reply of CPPStoredProc_getClassProperties and makes a field of each record through
 * SysDatabase.createCacheField. The reply is a $LIST of records of seven items: name, type,
 * element type (of a collection), Java type, and the slots ii, jj, kk.
 */
class FieldIterator implements Iterator {

    final SysDatabase mDB;
    final Object mList;

    /**
     * Reads its own copy of the reply, so several iterators may walk it.
     */
    FieldIterator(SysDatabase db, Object properties) {
        mDB = db;
        // Builds a new list from the binary data of the reply. This iterator's position therefore
        // leaves other readers of the same reply untouched.
        mList = SysListProxy.createSysList(SysListProxy.getBinaryData(properties), db.getConnectionInfo());
    }

    public boolean hasNext() {
        return !SysListProxy.atEnd(mList);
    }

    public Object next() {
        try {
            // Java evaluates arguments left to right, so the seven reads take the record's items
            // in order. Each read consumes one item.
            return mDB.createCacheField(SysListProxy.getString(mList), SysListProxy.getString(mList),
                    SysListProxy.getString(mList), SysListProxy.getString(mList),
                    SysListProxy.getInteger(mList), SysListProxy.getInteger(mList), SysListProxy.getInteger(mList));
        } catch (SQLException e) {
            // Iterator.next cannot throw SQLException, so a bad record becomes a
            // NoSuchElementException.
            throw new NoSuchElementException(e.getMessage());
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
