/*
 * Answers JDBC column metadata for the column list held by a CacheStatement. Each per-column
 * method first checks that the 1-based index lies between 1 and statement.columns.size(), and
 * throws SQLException with SQLState S1002 and vendor code 463 when it does not. Some answers come
 * from the statement itself: labels, names, precision, scale, nullability, read-only state, table,
 * schema and auto-increment. Others are derived here from the JDBC type code the statement
 * reports: signedness, display size, type name, Java class name and searchability. No column data
 * is copied, so every answer reflects the statement's column list at the moment of the call.
 */
package com.selberix.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class CacheResultSetMetaData implements ResultSetMetaData {

  /**
   * Source of every answer; the column count and per-column attributes are read from it on each
   * call, not cached here.
   */
  private CacheStatement statement;

  CacheResultSetMetaData(CacheStatement statement) throws SQLException {
    this.statement = statement;
  }

  public synchronized int getColumnCount() throws SQLException {
    // Valid column indexes for all other methods run from 1 to this count.
    return statement.columns.size();
  }

  public boolean isAutoIncrement(int column) throws SQLException {
    // With three columns, indexes 1 to 3 pass and both 0 and 4 throw; every per-column method
    // below uses the same check.
    if (column > 0 && column <= statement.columns.size()) {
      return statement.isAutoIncrement(column);
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }

  }

  public boolean isCaseSensitive(int column) throws SQLException {
    if (column > 0 && column <= statement.columns.size()) {
      return statement.isCaseSensitive(column);
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }
  }

  public synchronized boolean isCurrency(int column) throws SQLException {
    if (column > 0 && column <= statement.columns.size()) {
      // Protocol versions above 40 ask the statement directly; at 40 or below a column counts as
      // currency exactly when its type is NUMERIC.
      if (statement.connection.protocolVersion > 40) {
        return statement.isCurrency(column);
      } else {
        return statement.getColumnType(column) == java.sql.Types.NUMERIC;
      }
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }

  }

  public synchronized int isNullable(int column) throws SQLException {
    if (column > 0 && column <= statement.columns.size()) {
      return statement.getColumnNullable(column);
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }

  }

  public synchronized boolean isSigned(int column) throws SQLException {

    if (column > 0 && column <= statement.columns.size()) {
      // Only these nine numeric type codes count as signed; BIT, character, binary and date/time
      // columns all return false.
      switch (statement.getColumnType(column)) {
        case java.sql.Types.BIGINT:
        case java.sql.Types.DECIMAL:
        case java.sql.Types.DOUBLE:
        case java.sql.Types.FLOAT:
        case java.sql.Types.INTEGER:
        case java.sql.Types.NUMERIC:
        case java.sql.Types.REAL:
        case java.sql.Types.SMALLINT:
        case java.sql.Types.TINYINT:
                  return true;
        default:
              return false;
      }
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }
  }

  public synchronized int getColumnDisplaySize(int column) throws SQLException {
    if (column > 0 && column <= statement.columns.size()) {
      switch (statement.getColumnType(column)) {
        case java.sql.Types.BIGINT:
            // Fixed widths are sized to the longest text form of the type; for example, the BIGINT
            // minimum has 19 digits plus a minus sign, giving 20.
            return 20; // "-9223372036854775808".length;
        case java.sql.Types.BIT:
            return 5; // "false".length;
        case java.sql.Types.DOUBLE:
        case java.sql.Types.FLOAT:
            return 22;
        case java.sql.Types.INTEGER:
            return 11; // -2^31 == "-2147483648".length;
        case java.sql.Types.REAL:
            return 13; // 0.3402823e+39
        case java.sql.Types.SMALLINT:
            return 6; // -2^15 == "-32768".length;
        case java.sql.Types.TINYINT:
            return 4; // -2^7 == "-128".length;
        // DATE, TIME and TIMESTAMP widths are the lengths of yyyy-mm-dd (10), hh:mm:ss (8) and
        // their combination with one space (19), with no fractional seconds.
        case java.sql.Types.DATE:
            return 10;
        case java.sql.Types.TIME:
            return 8;
        case java.sql.Types.TIMESTAMP:
            return 19; // yyyy-mm-dd hh:mm:ss
        case java.sql.Types.DECIMAL:
        case java.sql.Types.NUMERIC:
            // For example, a NUMERIC column with precision 10 reports a display size of 12.
            return statement.getColumnPrecision(column) + 2; // extra characters for sign and decimal point
        default:
            // Character, binary and any other types use the precision unchanged as their width.
            return statement.getColumnPrecision(column);
      }
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }
  }

  public synchronized String getColumnLabel(int column) throws SQLException {
    if (column > 0 && column <= statement.columns.size()) {
      return statement.getColumnLabel(column);
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }
  }

  public synchronized String getColumnName(int column) throws SQLException {
    if (column > 0 && column <= statement.columns.size()) {
      return statement.getColumnName(column);
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }
  }

  public String getSchemaName(int column) throws SQLException {
    if (column > 0 && column <= statement.columns.size()) {
      return statement.getColumnSchemaName(column);
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }
  }

  public synchronized int getPrecision(int column) throws SQLException {
    if (column > 0 && column <= statement.columns.size()) {
      return statement.getColumnPrecision(column);
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }

  }

  public synchronized int getScale(int column) throws SQLException {
    if (column > 0 && column <= statement.columns.size()) {
      return statement.getColumnScale(column);
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }

  }

  public synchronized String getTableName(int column) throws SQLException {
    if (column > 0 && column <= statement.columns.size()) {
      return statement.getColumnTableName(column);
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }

  }

  public String getCatalogName(int column) throws SQLException {
    if (column > 0 && column <= statement.columns.size()) {
      // The catalog is always reported as an empty string for a valid column; an invalid index
      // still throws.
      return "";
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }
  }

  public synchronized int getColumnType(int column) throws SQLException {
    if (column > 0 && column <= statement.columns.size()) {
      return statement.getColumnType(column);
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }

  }

  public synchronized String getColumnTypeName(int column) throws SQLException {

    if (column > 0 && column <= statement.columns.size()) {
      // Maps the type code to its SQL name for the 19 listed codes; any other code yields "UNKNOWN
      // TYPE" rather than an exception.
      switch (statement.getColumnType(column)) {
        case java.sql.Types.BIGINT: return "BIGINT";
        case java.sql.Types.BINARY: return "BINARY";
        case java.sql.Types.BIT: return "BIT";
        case java.sql.Types.CHAR: return "CHAR";
        case java.sql.Types.DECIMAL: return "DECIMAL";
        case java.sql.Types.DATE: return "DATE";
        case java.sql.Types.DOUBLE: return "DOUBLE";
        case java.sql.Types.FLOAT: return "FLOAT";
        case java.sql.Types.INTEGER: return "INTEGER";
        case java.sql.Types.LONGVARBINARY: return "LONGVARBINARY";
        case java.sql.Types.LONGVARCHAR: return "LONGVARCHAR";
        case java.sql.Types.NUMERIC: return "NUMERIC";
        case java.sql.Types.REAL: return "REAL";
        case java.sql.Types.SMALLINT: return "SMALLINT";
        case java.sql.Types.TIME: return "TIME";
        case java.sql.Types.TIMESTAMP: return "TIMESTAMP";
        case java.sql.Types.TINYINT: return "TINYINT";
        case java.sql.Types.VARBINARY: return "VARBINARY";
        case java.sql.Types.VARCHAR: return "VARCHAR";

        default: return "UNKNOWN TYPE";
      }
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }

  }

  public boolean isReadOnly(int column) throws SQLException {
    if (column > 0 && column <= statement.columns.size()) {
      return statement.isReadOnly(column);
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }

  }

  public boolean isSearchable(int column) throws SQLException {
    if (column > 0 && column <= statement.columns.size()) {
      // Long binary and long character columns are reported as not searchable; every other type is
      // searchable.
      switch (statement.getColumnType(column)) {
        case  java.sql.Types.LONGVARBINARY:
        case  java.sql.Types.LONGVARCHAR: return false;
        default: return true;
      }
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }

  }

  public boolean isWritable(int column) throws SQLException {
    if (column > 0 && column <= statement.columns.size()) {
      // Writability is the negation of the statement's read-only flag for the column.
      return ! statement.isReadOnly(column);
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }

  }

  public boolean isDefinitelyWritable(int column) throws SQLException {
    if (column > 0 && column <= statement.columns.size()) {
      // Uses the same test as isWritable, so the two methods always agree.
      return ! statement.isReadOnly(column);
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }
  }

  public synchronized String getColumnClassName(int column) throws SQLException {
    if (column > 0 && column <= statement.columns.size()) {
      // TINYINT and SMALLINT map to Integer, REAL maps to Float and FLOAT maps to Double; types
      // not listed are reported as String.
      switch (statement.getColumnType(column)) {
        case  java.sql.Types.BIT: return "java.lang.Boolean";
        case  java.sql.Types.TINYINT: return "java.lang.Integer";
        case  java.sql.Types.SMALLINT: return "java.lang.Integer";
        case  java.sql.Types.INTEGER: return "java.lang.Integer";
        case  java.sql.Types.BIGINT: return  "java.lang.Long";
        case  java.sql.Types.FLOAT: return  "java.lang.Double";
        case  java.sql.Types.DOUBLE: return "java.lang.Double";
        case  java.sql.Types.REAL: return "java.lang.Float";
        case  java.sql.Types.NUMERIC:
        case  java.sql.Types.DECIMAL: return  "java.math.BigDecimal";
        case  java.sql.Types.CHAR:
        case  java.sql.Types.LONGVARCHAR:
        case  java.sql.Types.VARCHAR: return  "java.lang.String";
        case  java.sql.Types.DATE: return  "java.sql.Date";
        case  java.sql.Types.TIME: return  "java.sql.Time";
        case  java.sql.Types.TIMESTAMP: return  "java.sql.Timestamp";
        case  java.sql.Types.BINARY:
        case  java.sql.Types.VARBINARY:
        case  java.sql.Types.LONGVARBINARY: return  "byte[]";
        default: return "java.lang.String";
      }
    } else {
      throw new SQLException("Invalid column number", "S1002", 463);
    }
  }

  //JDBC_4
  public boolean isWrapperFor(Class cls) throws SQLException {
    // True only when this object is an instance of cls; for example, ResultSetMetaData.class and
    // Object.class both qualify.
    return cls.isInstance(this);
  }

  public Object unwrap(Class cls) throws SQLException {
    // Accepts exactly the classes isWrapperFor accepts and returns this object itself; any other
    // class throws.
    if (cls.isInstance(this))
      return this;
    else
      throw new SQLException("Receiver not a wrapper");
  }
}
