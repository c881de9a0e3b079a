package com.selberix.jdbc;

import java.sql.SQLException;

/**
 * A value bound to a STRUCT parameter: it gives its serialized state as a SysList.
 */
public interface CacheStruct {
    /**
     * Declared to return Object; the interface comment states the value is a SysList.
     */
    Object serialize() throws SQLException;
}
