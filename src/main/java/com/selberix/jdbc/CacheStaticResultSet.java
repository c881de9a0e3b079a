package com.selberix.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Scrollable, insensitive result set that asks the server for blocks of rows by absolute row
 * number.
 */
public class CacheStaticResultSet extends CacheResultSet {

  /**
   * lastRow stays -1 until the end of the rows is known; lastFetchedRow is the highest row number
   * held in the client buffer.
   */
  int lastRow = -1;
  int lastFetchedRow = 0;

  /**
   * Create static ResultSet with type TYPE_SCROLL_INSENSITIVE
   * @param statement parent statement, static ResultSet provide data for it
   */
  CacheStaticResultSet(CacheStatement statement) throws SQLException {
    super(statement);
  }

  /**
   * Moves the cursor down one row from its current position.
   *
   * @return true if the new current row is valid; false if there are no more rows
   * @throws SQLException
   */
  public synchronized boolean next() throws SQLException {
    // From before the first row, the first block is fetched starting at row 1.
    if (currentRow == 0) { // before first row
      return staticFetch(1, statement.fetchSize);
    } else if (!isAfterLast && (lastRow == -1 || currentRow <= lastRow)) {
        if (currentRow == lastRow) { // already on the last row
           isAfterLast = true;
           return false;
        }
        // The buffer is used up; a new block is requested unless the server has already sent the
        // final rows.
        if (currentRow == lastFetchedRow) {
          if (statement.fetchDone) {
            isAfterLast = true;
            return false;
          } else {
            return staticFetch(currentRow+1, statement.fetchSize);
          }
        }
        // Skip the remaining columns of the current row. Landing on columns+1 means another
        // buffered row follows; otherwise the buffer has run out.
        currentColumn = statement.input.wire.advance(currentColumn, statement.columns.size()+1);
        if (currentColumn == statement.columns.size()+1) {
          currentColumn = 1;
          statement.input.wire.saveCurrentRowPosition();
          currentRow++;
          return true;
        } else {
          if (statement.fetchDone) {
            isAfterLast = true;
            return false;
          } else {
            return staticFetch(currentRow+1, statement.fetchSize);
          }
        }
    } else return false;
  }

  /**
   * Retrieves whether the cursor is before the first row in this ResultSet object.
   *
   * @return true if the cursor is before the first row; false if the cursor is at any other
   * position or the result set contains no rows
   *
   * @throws SQLException
   */
  public synchronized boolean isBeforeFirst() throws SQLException {
    return currentRow == 0;
  }

  /**
   * Retrieves whether the cursor is after the last row in this ResultSet object.
   *
   * @return true if the cursor is after the last row; false if the cursor is at any other position
   * or the result set contains no rows
   * @throws SQLException
   */
  public synchronized boolean isAfterLast() throws SQLException {
    return isAfterLast;
  }

  /**
   * Retrieves whether the cursor is on the first row of this ResultSet object.
   *
   * @return true if the cursor is on the first row; false otherwise
   *
   * @throws SQLException
   */
  public synchronized boolean isFirst() throws SQLException {
    return currentRow == 1;
  }

  /**
   * Retrieves whether the cursor is on the last row of this ResultSet object.
   *
   * @return true if the cursor is on the last row; false otherwise
   * @throws SQLException
   */
  public synchronized boolean isLast() throws SQLException {
    return lastRow == currentRow;
  }

  /**
   * Moves the cursor to the front of this ResultSet object, just before the first row.
   * This method has no effect if the result set contains no rows.
   */

  public synchronized void beforeFirst() throws SQLException {
    // Clearing fetchDone makes the next move fetch from the server again, because the buffered
    // block may no longer hold the wanted rows.
    synchronized (statement) {
      statement.fetchDone = false; // in case statement's buffer was full. We have to fetch rows again into the client.
    }
    currentRow = 0;
    lastFetchedRow = 0;
    isAfterLast = false;
  }

  /**
   * Moves the cursor to the end of this ResultSet object, just after
   * the last row. This method has no effect if the result set contains
   * no rows.
   *
   */
  public synchronized void afterLast() throws SQLException {
    synchronized (statement) {
      statement.fetchDone = false; // in case statement's buffer was full. We have to fetch rows again into the client.
    }
    if (!isAfterLast) {
      // Moving to the last row and then one step further sets the after-last state and records
      // lastRow.
      last();
      next();
    }
  }

  /**
   * Moves the cursor to the first row in this ResultSet object.
   * @return true if the cursor is on a valid row; false if there are no rows in the result set
   * @throws SQLException if a database access error occurs or the result set type is TYPE_FORWARD_ONLY
   */
  public synchronized boolean first() throws SQLException {
    synchronized (statement) {
      statement.fetchDone = false; // in case statement's buffer was full. We have to fetch rows again into the client.
    }
    return staticFetch(1, statement.fetchSize);
  }

  /**
   * Moves the cursor to the last row in this ResultSet object.
   * @return true if the cursor is on a valid row; false if there are no rows in the result set
   * @throws SQLException if a database access error occurs or the result Set type is TYPE_FORWARD_ONLY
   */
  public synchronized boolean last() throws SQLException {
    isAfterLast = false;
    synchronized (statement) {
      statement.fetchDone = false; // in case statement's buffer was full. We have to fetch rows again into the client.
    }
    // Row number 0 asks the server for the last row, which makes the row count known.
    if (staticFetch(0, 1)) {
      lastRow = currentRow;
      return true;
    } else {
      return false;
    }
  }

  /**
   * Moves the cursor to the given row number in this ResultSet object.
   *
   * If the row number is positive, the cursor is moved to the given row
   * number with respect to the beginning of the result set.
   * The first row is row 1, the second is row 2, and so on.
   *
   * If the given row number is negative, the cursor is moved to
   * an absolute row position with respect to the end of the result set.
   * For example, calling the method absolute(-1) positions the cursor on the last row.
   *
   * An attempt to position the cursor beyond the first/last row in
   * the result set leaves the cursor before the first row or after the last row.
   *
   * Note: Calling absolute(1) is the same as calling first().
   * Calling absolute(-1) is the same as calling last().
   *
   * @param row - the row number to which the cursor should move
   * @return true if the cursor is on a valid row; false otherwise
   * @throws SQLException
   */
  public synchronized boolean absolute(int row) throws SQLException {
    isAfterLast = false;
    synchronized (statement) {
      statement.fetchDone = false; // in case statement's buffer was full. We have to fetch rows again into the client.
    }
    if (row==0) {
      throw new SQLException("Invalid cursor position");
    } else if (row==1) {
      return first();
    } else if (row==-1) {
      return last();
    }    
    // The total row count is needed to resolve a negative or out-of-range row, so last() is called
    // once and the position restored afterwards.
    if (lastRow == -1) { // last was not call before
      int d = currentRow;
      last();
      currentRow = d; // restore current row
    }
    if (row < 0) {
      // Example: with 10 rows, absolute(-3) gives 10 - 3 + 1 = 8.
      int newRowPosition = lastRow + row + 1; // -1 - last row
      if (newRowPosition <= 0) {
        currentRow = 0;
        return false;
      } else {
        return staticFetch(newRowPosition, statement.fetchSize);
      }
    } else {
      if (row > lastRow) {
        isAfterLast = true;
        return false;
      } else  {
          return staticFetch(row, statement.fetchSize);
      }
    }
  }

  /**
   * Moves the cursor a relative number of rows, either positive or negative.
   * Attempting to move beyond the first/last row in the result set positions
   * the cursor before/after the
   * the first/last row. Therefore, calling relative(1)
   * for the last row in a result set,  makes the cursor move after the last row.
   *
   * Note: Calling relative(1) is different from calling next() because
   * is makes sense to call next() when there is no current row,
   * for example, when the cursor is positioned before the first row or after the last row of the result set.
   *
   * @param rows - an int specifying the number of rows to move from the current row
   * @return true if the cursor is on a row; false otherwise
   * @throws SQLException - if there is no current row or the result set type is TYPE_FORWARD_ONLY
   */
  public synchronized boolean relative(int rows) throws SQLException {
    // A relative move needs a current row, so before-first and after-last positions are rejected.
    if (isAfterLast || currentRow == 0) {
      throw new SQLException("Invalid cursor position");
    }
    synchronized (statement) {
      statement.fetchDone = false; // in case statement's buffer was full. We have to fetch rows again into the client.
    }
    isAfterLast = false;
    if (rows == 0) {
      return true;
    } else {
      int newRowPosition = rows + currentRow;
      if (newRowPosition <= 0) {
        currentRow = 0;
        return false;
      } else {
          if (lastRow == -1) { // last was not call before
            int d = currentRow;
            last();
            currentRow = d; // restore current row
          }

        if (newRowPosition > lastRow) {
          isAfterLast = true;
          return false;
        } else {
          return staticFetch(newRowPosition, statement.fetchSize);
        }
      }
    }
  }

  /**
   * Moves the cursor to the previous row in this ResultSet object.
   * A ResultSet cursor is initially positioned before the first row.
   * @return true if the cursor is on a valid row; false if it is before the first row
   * @throws SQLException
   */
  public synchronized boolean previous() throws SQLException {
    synchronized (statement) {
      statement.fetchDone = false; // in case statement's buffer was full. We have to fetch rows again into the client.
    }
    if (isAfterLast) {
      isAfterLast = false;
      // From after the last row, stepping back lands on lastRow, which afterLast has already set
      // through last().
      return staticFetch(lastRow, statement.fetchSize);
    } else if (currentRow <= 1) {
      currentRow = 0;
      return false;
    } else {
        return staticFetch(currentRow - 1, statement.fetchSize);
    }
  }

  /**
   * Gives a hint as to the direction in which the rows in this ResultSet
   * object will be processed. Only ResultSet.FETCH_FORWARD is supported.
   *
   * @param direction - an int specifying the suggested fetch direction;
   * one of ResultSet.FETCH_FORWARD, ResultSet.FETCH_REVERSE, or ResultSet.FETCH_UNKNOWN
   * @throws SQLException if the direction is not ResultSet.FETCH_FORWARD
   */
  public void setFetchDirection(int direction) throws SQLException {
    if (direction != ResultSet.FETCH_FORWARD) { 
      throw new SQLException("Not supported", "IM001");
    }
  }

  /**
   * Retrieves the fetch direction for this ResultSet object.
   *
   * return - the current fetch direction for this ResultSet object
   * @throws SQLException - if a database access error occurs
   */
  public int getFetchDirection() throws SQLException {
    return ResultSet.FETCH_FORWARD;
  }

  /**
   * Retrieves the type of this ResultSet object.
   *
   * return - ResultSet.TYPE_SCROLL_INSENSITIVE
   * @throws SQLException
   */
  public int getType() throws SQLException {
    return ResultSet.TYPE_SCROLL_INSENSITIVE; // static ResultSet by nature TYPE_SCROLL_INSENSITIVE
  }

  /**
   *  Retrieves the current row number. The first row is number 1,
   * the second number 2, and so on.
   *
   * return - the current row; 0 if there is no current row
   * @throws SQLException
   */
  public synchronized int getRow() throws SQLException {
    if (isAfterLast) {
      return 0;
    } else {
      return currentRow;
    }
  }

  /**
   * Fetch rows from server for static resultset
   * @param rowNumber - row number from which to fetch; 0 means the last row
   * @param rowsCountToFetch - number of rows to fetch from server for static resultset.
   * @return true if the cursor is on a valid row; false if no rows were fetched
   * @throws SQLException
   */
  synchronized boolean staticFetch(int rowNumber, int rowsCountToFetch) throws SQLException {
    // A fetch size of 0 means no size was set, so 10 rows are requested.
    if (rowsCountToFetch == 0) {
      rowsCountToFetch = 10; // default number of rows to fetch
    }
    isAfterLast = false;
    statement.fetchDone = false; // fetch is not over
      // Holding the message counter lock keeps this request and its reply from interleaving with
      // other traffic on the connection.
      synchronized (statement.connection.messageCount) {
        statement.output.wire.writeHeader(statement.serverCursorNumber, CacheConnection.FETCH_STATIC_CURSOR);

        statement.output.wire.set(rowNumber); // first row number
        statement.output.wire.set(rowsCountToFetch);
        statement.output.send(statement.connection.messageCount.getCount());
        int result;
        // Reply code 100 means the server has no rows past this block, so the end position becomes
        // known.
        result = statement.input.readHeader(statement.serverCursorNumber, 0, CacheConnection.ALLOW_ERROR_100);
        int firstRow = statement.input.wire.getInt(); // first Row
        int rowsCount =  statement.input.wire.getInt(); // number of rows fetched
        if (rowsCount == 0) {
          lastFetchedRow = currentRow;
        } else {
          // Example: firstRow 21 with 10 rows buffers rows up to 30.
          lastFetchedRow = firstRow + rowsCount -1;
        }

        if (rowNumber == 0 || result == 100) {
              statement.fetchDone = true;
              lastRow =  lastFetchedRow;
        }

        if (rowNumber > 0) {
          currentRow = rowNumber;
        } else {
          currentRow = lastRow;
        }
        if (rowsCount == 0) {
           return false;
        }
        currentColumn = 1;
        statement.input.wire.saveCurrentRowPosition();
    }
    return true;
  }
}
