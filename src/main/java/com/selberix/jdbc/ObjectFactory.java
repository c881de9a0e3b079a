package com.selberix.jdbc;

import java.sql.SQLException;

/**
 * Builds an object from its serialized state, as the server sends it for a STRUCT value.
 */
public interface ObjectFactory {
    /**
     * The argument carries the serialized state; failures are reported as SQLException.
     */
    Object deserialize(Object sysList) throws SQLException;
}
