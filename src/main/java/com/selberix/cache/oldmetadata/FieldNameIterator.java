/*
 * Walks the property reply like FieldIterator but yields only each record's name, creating no
 * field.
 */
package com.selberix.cache.oldmetadata;

import com.selberix.cache.SysDatabase;
import com.selberix.jdbc.SysListProxy;

import java.sql.SQLException;
import java.util.NoSuchElementException;

/**
 * Walks the reply of CPPStoredProc_getClassProperties (see FieldIterator) and gives the field
 * names only.
 */
class FieldNameIterator extends FieldIterator {

    FieldNameIterator(Object properties, SysDatabase db) {
        super(db, properties);
    }

    public Object next() {
        try {
            String name = SysListProxy.getString(mList);
            // Skips the record's six remaining items so the next call starts at the next record's
            // name.
            SysListProxy.skip(mList, 6);
            return name;
        } catch (SQLException e) {
            throw new NoSuchElementException(e.getMessage());
        }
    }
}
