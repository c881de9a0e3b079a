/*
 * Wraps a row identifier string as a JDBC RowId and returns its bytes in the platform default
 * charset.
 */
package com.selberix.jdbc;

import java.sql.RowId;

public class CacheRowId implements RowId {

        private String rowId;

        public CacheRowId(String rowId)
        {
            this.rowId=rowId;
        }

        public byte[] getBytes() {
            return rowId.getBytes();
        }
}
