/*
 * Implements a JDBC prepared statement that talks to the server over the connection's message
 * wire. Construction preparses the SQL, then either reuses prepare info cached on the connection
 * or sends a PREPARE message and reads back column and parameter info. The setter methods wrap or
 * convert each value and bind it through setGeneric into the Parameter list, in the slot for the
 * batch row given by parameterSets. The execute methods check that every parameter is bound. They
 * then take the stored-procedure path, or, under a lock on the connection's message counter, write
 * a header, the parameters and limits, send, and read the reply header.
 */
package com.selberix.jdbc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;

/**
 * An object used to execute an SQL statement which will be prepared.
 */
public class CachePreparedStatement extends CacheStatement implements PreparedStatement {
	
	private static final int S_INIT = 0;
	private static final int S_ID = 1;
	private static final int S_CONSTANT = 2;
	private static final int S_ID_OP = 3;
	private static final int S_CONST_OP = 4;
	
	/**
	 * Runs prepare(sql) right after the superclass is built, so the statement is prepared on the
	 * server, or found in the connection's prepare cache, before the constructor returns.
	 */
	CachePreparedStatement(CacheConnection connection, int resultSetType, int resultSetConcurrency, String sql, String generatedKeys) throws SQLException {
		super(connection, resultSetType, resultSetConcurrency, generatedKeys);
		prepare(sql);
	}
	
	/**
	 * Forces CONCUR_READ_ONLY and passes no generated-keys string to the superclass. returnKeys
	 * and unused go to the three-argument prepare, and from there to preparse.
	 */
	CachePreparedStatement(CacheConnection connection, int resultSetType, String sql, int returnKeys, long unused) throws SQLException {
		super(connection, resultSetType, ResultSet.CONCUR_READ_ONLY, null);
		prepare(sql, returnKeys, unused);
	}
	
	/**
	 * Prepares nothing, so a statement built this way has no SQL until prepare is called on it.
	 */
	CachePreparedStatement(CacheConnection connection) throws SQLException {
		super(connection, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);
	}
	
	/**
	 * Run the query that was passed into prepareStatement
	 */
	public synchronized ResultSet executeQuery() throws SQLException {
		// The closed-statement check runs before the connection check, so a closed statement
		// reports that state even when its connection is also gone.
		if (closed)
			throw new SQLException("This Statement object is closed", "08003");
		if (connection == null || connection.isClosed())
			throw new SQLException("Connection not open", "08003");
		
		// False marks this run as coming from executeQuery, where execute sets it to true.
		genericExecuteCalled = false;
		Query();
		// With multiple result sets, the column metadata is read from the reply now, before
		// createResultSet builds the result set from it.
		if (multipleResultSets)
			columnInfo(input.wire);
		
		myResultSet = this.createResultSet();			
		// A query has no update count, so -1 is stored as JDBC requires.
		updateCnt = -1;
		return myResultSet;
	}

	/**
	 * The SQL is fixed when the statement is prepared, so the forms that take SQL text are all
	 * rejected.
	 */
	public ResultSet executeQuery(String sql) throws SQLException {
		throw new SQLException("executeQuery(String sql) form not allowed", "S1000");
	}

	/**
	 * Run the query that was passed into prepareStatement
	 */
	synchronized void Query() throws SQLException {		
		// Reset so that the result set built after this run starts fetching again rather than
		// seeing the previous run as finished.
		fetchDone = false;
		
		// Only statement types 1 and 12 count as queries here. Any other type fails with SQLSTATE
		// 24000 before anything is sent.
		if (statementType != 1 && statementType != 12)
			throw new SQLException("executeQuery called with a non-query", "24000", 24000);			

		// Validation comes before any wire write, so an unbound parameter fails without leaving a
		// half-written message.
		validateParameters();

		if ((this instanceof CacheCallableStatement) || (statementType == 12)) {
			storedProcedureQuery();
			return;
		}

		// Holding the connection's message counter from header write to reply read keeps other
		// code that locks the same object from putting its own message between this request and
		// its reply.
		synchronized (connection.messageCount) {
			// Scroll-insensitive result sets use the static-cursor message. Every other result set
			// type uses the plain prepared-query execute.
			if (resultSetType == ResultSet.TYPE_SCROLL_INSENSITIVE)
				output.wire.writeHeader(serverCursorNumber, CacheConnection.EXECUTE_STATIC_CURSOR);
			else
				output.wire.writeHeader(serverCursorNumber, CacheConnection.PREPARED_QUERY_EXECUTE);
	
			writeParameters(output.wire);
				
			// The timeout and row limit follow the parameter values in the message.
			output.wire.set(queryTimeout);
			output.wire.set(maxRows);
			output.send(connection.messageCount.getCount());
	
			// readHeader is given 504 as an allowed error, and its result goes to handleError504.
			handleError504(input.readHeader(serverCursorNumber, 0, 504));	// 	504Cursor
		}		
	}	

	/**
	 * The wire semantics for the ps update are the same as the
	 * semantics for the ps query, except that we also have an
	 * update count.
	 */
	public synchronized int executeUpdate() throws SQLException {
		// A statement that returns multiple result sets has no single update count, so it must run
		// through execute().
		if (multipleResultSets)
			throw new SQLException("execute() must be used to retrieve multiple result sets", "08003");
		if (closed)
			throw new SQLException("This Statement object is closed", "08003");
		if (connection == null || connection.isClosed())
			throw new SQLException("Connection not open", "08003");
		
		genericExecuteCalled = false;
		
		Update();

		// With no batch rows queued, the reply holds one update count, read here after Update has
		// read the header. With batch rows queued, nothing is read here.
		if (parameterSets == 0)
			updateCnt = input.wire.getInt();
		return updateCnt;
	}

	public synchronized int executeUpdate(String sql) throws SQLException {
		throw new SQLException("executeUpdate(String sql) form not allowed", "S1000");
	}


	/**
	 * Run the update that was passed into prepareStatement
	 */
	synchronized void Update() throws SQLException {

		// The reverse of the check in Query: types 1 and 12 are queries and are refused here with
		// SQLSTATE 24000.
		if (statementType == 1 || statementType == 12) {
			throw new SQLException("executeUpdate called with a query", "24000", 24000);
		}

		validateParameters();
		
		// Callable statements and statement types 13 and 11 take the stored-procedure update path
		// instead of the prepared-update message.
		if ((this instanceof CacheCallableStatement) || statementType == 13 || statementType == 11) {
			storedProcedureUpdate();
			return;
		}

		synchronized (connection.messageCount) {
			output.wire.writeHeader(serverCursorNumber, CacheConnection.PREPARED_UPDATE_EXECUTE);

			// The generated-key column comes first. From protocol version 42 on, a 0 follows it
			// before the parameters.
			output.wire.set(autoGeneratedKeyColumn);
			
			if (connection.protocolVersion >= 42) {
				output.wire.set(0);
			}

			// A result of -1 means writing the parameters gave no message count of its own, so the
			// connection's current count is sent instead.
			int indirectData = writePSUpdateParameters(output.wire);

			if (indirectData != -1) {
				output.send(indirectData);
			} else {
				output.send(connection.messageCount.getCount());
			}

			// A 404 reply is handled by update404. Any other accepted reply tells the connection
			// this cursor is no longer executing.
			if (input.readHeader(serverCursorNumber, 0, 504) == 404)  				// 	404Cursor
				update404();
			else 
				connection.markAsNotBeingExecuted(serverCursorNumber, this);
		}
	}

	
	/**
	 * This function writes parameters for pst statements.
	 * It understands that statements can be executed multiple times with multiple
	 * parameter values. If the return value is not -1, it is the message count
	 * produced while writing the parameters, to be used when sending.
	 *
	 */
	synchronized int writePSUpdateParameters(SysList wire) throws SQLException {
		// parameterSets counts queued batch rows. When it is 0 the statement runs once with the
		// values bound at row index 0.
		int parametersWritten = parameterSets;
		int streamMessageCount = -1;

		if (parametersWritten == 0) // just execute once
			parametersWritten = 1;

		// The row count and the parameter count lead the data, then values follow row by row. With
		// 2 batch rows and 3 parameters the wire gets 2, 3, then 6 values: row 0's three, then row
		// 1's.
		wire.set(parametersWritten);
		wire.set(parameters.size());	
		for (int i = 0;i < parametersWritten; i++) {
			for (int j = 0; j < parameters.size(); j++) {
				Parameter current = (Parameter) parameters.elementAt(j);				
				// Mode 5 sends the single value at index 0 for every row. Mode 6, set by
				// setDefault, sends an undefined value.
				if (current.mode == 5) {
					wire.setParameter(current.values.elementAt(0));
				} else if (current.mode == 6) {
					wire.setUndefined();
				} else if (current.whatever.elementAt(i) == null) {
					if (current.values.elementAt(i) instanceof StreamWrapper) {
						// a streaming long-type
						Object streamSequence = sendStream(j, (StreamWrapper) current.values.elementAt(i));
						// A stream value is sent by sendStream first, and the object it returns is
						// written in the value's place.
						wire.setParameter(streamSequence);
					} else {
						// This setParameter form takes the output stream and the connection and
						// returns a message count. Passing streamMessageCount back in threads it
						// through every call, so the method returns the last one.
						streamMessageCount = wire.setParameter(output.outputStream,connection, streamMessageCount, current.values.elementAt(i));
					}
				} else
					wire.setParameter(current.values.elementAt(i),current.whatever.elementAt(i));
			}
		}
		return streamMessageCount;
	}
	
	public void setNull(int paramIndex, int sqlType) throws SQLException {
		// sqlType is ignored. Every null is bound the same way, whatever column type it targets.
		setGeneric(paramIndex, null);
	}

	public void setBoolean(int paramIndex, boolean x) throws SQLException {
		setGeneric(paramIndex, Boolean.valueOf(x));
	}

	public void setByte(int paramIndex, byte x) throws SQLException {
		// A byte is widened to Short, the same wrapper setShort uses.
		setGeneric(paramIndex, new Short((short) x));
	}

	public void setShort(int paramIndex, short x) throws SQLException {
		setGeneric(paramIndex, new Short(x));
	}

	public void setInt(int paramIndex, int x) throws SQLException {
		setGeneric(paramIndex, new Integer(x));
	}

	public void setLong(int paramIndex, long x) throws SQLException {
		setGeneric(paramIndex, new Long(x));
	}

	public void setFloat(int paramIndex, float x) throws SQLException {
		setGeneric(paramIndex, new Float(x));
	}

	public void setDouble(int paramIndex, double x) throws SQLException {
		setGeneric(paramIndex, new Double(x));
	}

	public void setBigDecimal(int paramIndex, BigDecimal x) throws SQLException {
		setGeneric(paramIndex, x);
	}

	public void setString(int paramIndex, String x) throws SQLException {
		setGeneric(paramIndex, x);
	}

	public void setBytes(int index, byte[] x) throws SQLException {
		// Raw bytes cannot be bound to a LONGVARCHAR parameter. The check uses the parameter type
		// from the prepare reply.
		if (getParameterTypeAbsolute(index) == java.sql.Types.LONGVARCHAR)
			throw new SQLException("Unsupported type conversion: byte[] to java.sql.Types.LONGVARCHAR", "S1000");
		setGeneric(index, x);
	}

	public void setDate(int paramIndex, java.sql.Date x) throws SQLException {
		setGeneric(paramIndex, x);
	}

	public void setTime(int paramIndex, java.sql.Time x) throws SQLException {
		setGeneric(paramIndex, x);
	}

	public void setTimestamp(int paramIndex, java.sql.Timestamp x) throws SQLException {
		setGeneric(paramIndex, x);
	}

	public void setAsciiStream(int index, InputStream x, int length) throws SQLException {
		if (x == null) {
			setGeneric(index, null);
			return;
		}
		// mark(0) records the stream's start on streams that support it. Streams without mark
		// support are wrapped unmarked.
		if (x.markSupported()) 
			x.mark(0);
		// StreamWrapper code 0 is used for ASCII streams, 1 for binary streams and 4 for character
		// readers. A length of -1 comes from the overloads that take no length.
		setGeneric(index, new StreamWrapper(x, 0, length));
	}

	/**
	 * No longer supported.
	 */
	public void setUnicodeStream(int index, InputStream x, int length) throws SQLException {
		throw new SQLException("This api is no longer supported", "S1000");
	}

	public void setBinaryStream(int index, InputStream x, int length) throws SQLException {
		if (x == null) {
			setGeneric(index, null);
			return;
		}
		// Only a length of exactly 0 is rejected. The -1 used for unknown lengths passes this
		// check.
		if (length == 0)
			throw new SQLException("Cache currently does not support empty binary streams", "S1000");
		if (getParameterTypeAbsolute(index) == java.sql.Types.LONGVARCHAR)
			throw new SQLException("Unsupported type conversion: (binary) InputStream to java.sql.Types.LONGVARCHAR", "S1000");
		if (x.markSupported()) 
			x.mark(0);
		setGeneric(index, new StreamWrapper(x, 1, length));
	}

	public synchronized void clearParameters() throws SQLException {
		// Once any batch row is queued, clearParameters does nothing, so the queued rows
		// are kept until the batch runs.
		if (parameterSets > 0)
			return;

		for (int i = 0; i < parameters.size(); i++){
			unbindParameter(i);
		}

		parameterSets = 0;
	}

	public void setObject(int paramIndex, Object x, int targetType) throws SQLException {
		// targetType is ignored, so the value is handled exactly as by setObject without a type.
		setObject(paramIndex, x);		
	}

	public void setObject(int paramIndex, Object x, int targetType, int scale) throws SQLException {
		if (x == null) {
			setGeneric(paramIndex, null);
			return;
		}
		// Only DECIMAL and NUMERIC carry the scale, stored as the extra info that
		// writePSUpdateParameters writes with the value. Every other target type drops the scale.
		switch (targetType) {
		case java.sql.Types.DECIMAL:
		case java.sql.Types.NUMERIC:
			setGeneric(paramIndex, x, new Integer(scale));
			return;
		}
		setObject(paramIndex, x);
	}

	
	public synchronized void setObject(int paramIndex, Object x) throws SQLException {
		if (x == null) {
			setGeneric(paramIndex, null);
			return;
		}
		// The type comes from the server's parameter info and decides how x is converted.
		int pType = getParameterTypeAbsolute(paramIndex);

		if (pType == java.sql.Types.LONGVARCHAR || pType == java.sql.Types.LONGVARBINARY) {
			if (x instanceof String) {
				// Strings longer than 10000 characters are streamed with unknown length. A
				// 10001-character string goes through setCharacterStream, while one of exactly
				// 10000 characters is bound directly.
				if (((String) x).length() > 10000) {
					setCharacterStream(paramIndex, new StringReader((String) x), -1);
					return;
				} else {
					setGeneric(paramIndex, x);
				}
			} else if (x instanceof byte[]) {
				if (((byte[]) x).length > 10000) {
					// Large byte arrays become a stream of length -1, which passes
					// setBinaryStream's empty-stream check.
					setBinaryStream(paramIndex, new ByteArrayInputStream((byte[]) x), -1);
					return;
				} else {
					setGeneric(paramIndex, x);
				}				
			} else if (x instanceof InputStream) {
				// A raw InputStream counts as ASCII text for LONGVARCHAR and as binary for
				// LONGVARBINARY.
				if (pType == java.sql.Types.LONGVARCHAR)
					setAsciiStream(paramIndex, (InputStream) x, -1);
				else
					setBinaryStream(paramIndex, (InputStream) x, -1);
			} else if (x instanceof Reader) {
				// Readers and Clobs only fit LONGVARCHAR. Any other object type for a long
				// parameter fails with the same conversion error.
				if (pType != java.sql.Types.LONGVARCHAR)		
					throw new SQLException("Unsupported type conversion: " + x.getClass().getName() + " to java.sql.Types.LONGVARCHAR or java.sql.Types.LONGVARBINARY", "S1000");
				setCharacterStream(paramIndex, (Reader) x, -1);
			} else if (x instanceof Clob) {
				if (pType != java.sql.Types.LONGVARCHAR)		
					throw new SQLException("Unsupported type conversion: " + x.getClass().getName() + " to java.sql.Types.LONGVARCHAR or java.sql.Types.LONGVARBINARY", "S1000");
				setClob(paramIndex, (Clob) x);
			} else
				throw new SQLException("Unsupported type conversion: " + x.getClass().getName() + " to java.sql.Types.LONGVARCHAR or java.sql.Types.LONGVARBINARY", "S1000");
			return;
		} else if (pType != java.sql.Types.STRUCT) {
			setGeneric(paramIndex, x);
			return;
		}
		//handle conversion of java obj to struct here
		try {
			// For STRUCT, x must be a CacheStruct. The serialized list is wrapped as a 1 followed
			// by the values. Any failure, including a ClassCastException, becomes "Invalid value
			// for STRUCT" with the original as its cause.
			SysList in = (SysList) ((CacheStruct) x).serialize();
			SysList out = new SysList();
			//field descriptor header
			out.set(1);
			//values
			out.set(in);
			setGeneric(paramIndex, out);
		} catch (Exception e) {
			SQLException ex = new SQLException("Invalid value for STRUCT", "S1000");
			ex.initCause(e);
			throw ex;
		}
	}

	public synchronized boolean execute() throws SQLException {
		if (closed)
			throw new SQLException("This Statement object is closed", "08003");
		if (connection == null || connection.isClosed())
			throw new SQLException("Connection not open", "08003");
		// True tells later code that the statement ran through execute rather than executeQuery or
		// executeUpdate.
		genericExecuteCalled = true;
		
		if (multipleResultSets)
			return executeMultipleResultSets(true);
		
		// Returns true for a query and false after an update, following the same type split as
		// Query and Update.
		if (statementType == 1 || statementType == 12) {
			Query();
			updateCnt = -1;
			return true;
		}
		Update();

		// Same single update count as in executeUpdate. It is read only when no batch rows are
		// queued.
		if (parameterSets == 0)
			updateCnt = input.wire.getInt(); // updateCount
		return false;
	}

	public boolean execute(String sql) throws SQLException {
		throw new SQLException("execute(String sql) form not allowed", "S1000");
	}

	synchronized void prepare(String query) throws SQLException {
		// cleanUp runs before preparse, and prepareInternal reads statementType and sqlText, so it
		// runs last.
		cleanUp();
		preparse(query);
		prepareInternal();
	}
	
	synchronized void prepare(String query, int returnKeys, long unused) throws SQLException {
		cleanUp();
		preparse(query, returnKeys, unused);
		prepareInternal();
	}
	
	private synchronized void prepareInternal() throws SQLException {
		// Statement type 7 is refused before any server contact.
		if (statementType == 7)
			throw new SQLException("No output parameters allowed");

		// Stored procedures (type 2) use the connection's cached info when there is any, and
		// otherwise prepareStoredProcedure.
		if (statementType == 2) {
			if (!getCachedInfo(sqlText))
				prepareStoredProcedure();
			return;
		}

		// Types 8 and 9 skip the cache lookup. Type 9 is also not added to the cache below.
		if (statementType == 8 || statementType == 9) {
			// these statement types never use the prepare cache
		} else if (getCachedInfo(sqlText))
			return;

		synchronized (connection.messageCount) {
			// Each fresh prepare gets a new server cursor number, and later execute messages
			// address this statement by it.
			serverCursorNumber = connection.getServerCursorNumber();
	
			output.wire.writeHeader(serverCursorNumber, CacheConnection.PREPARE);
			output.wire.setSQLText(sqlText);
			// Only protocol version 45 and later send additionalParameterInfo with the SQL text.
			if (connection.protocolVersion >= 45) {
				output.wire.append(additionalParameterInfo);
			}
			
			output.send(connection.messageCount.getCount());
			
			input.readHeader(serverCursorNumber, 0, CacheConnection.ALLOW_ERROR_0);
			// A query reply carries column info and then parameter info, and other replies carry
			// only parameter info. The two reads must follow that order.
			if (statementType == 1) {
				columnInfo(input.wire);
				parameterInfo(input.wire);
				if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) // only cache forward-only queries
					connection.addCachedPrepare(this, true);
			} else {
				parameterInfo(input.wire);
				if (statementType != 9)
					connection.addCachedPrepare(this, false);			
			}
		}
	}

	/**
	 * Same exchange as prepareInternal, but the SQL goes out through set rather than setSQLText.
	 * The reply is read by processStoredProcedureMetaData.
	 */
	synchronized void prepareStoredProcedure() throws SQLException {
		synchronized (connection.messageCount) {
			serverCursorNumber = connection.getServerCursorNumber();
	
			output.wire.writeHeader(serverCursorNumber, CacheConnection.PREPARE_STORED_PROCEDURE);
			output.wire.set(sqlText);
	
			output.send(connection.messageCount.getCount());
	
			input.readHeader(serverCursorNumber, 0, CacheConnection.ALLOW_ERROR_0);
	
			processStoredProcedureMetaData(input.wire, false);
			// Statements that return multiple result sets are never added to the prepare cache.
			if (multipleResultSets)
				return;
			
			if (statementType == 1) {
				if (resultSetType == ResultSet.TYPE_FORWARD_ONLY) // only cache forward-only queries
					connection.addCachedPrepare(this, true);
			} else
				connection.addCachedPrepare(this, false);
			
		}
	}
	
	private synchronized void setGeneric(int index, Object value) throws SQLException {
		setGeneric(index, value, null);
	}

	/**
	 * The index is made absolute, and the value is bound with parameterSets, the number of rows
	 * already queued, so a value set after two addBatch calls is bound for the third row. Locking
	 * parameters keeps the index lookup and the bind together.
	 */
	private synchronized void setGeneric(int index, Object value, Object extraInfo) throws SQLException {
		Parameter cur;

		synchronized (parameters) {
			index = getAbsoluteParameterIndex(index);
			cur = (Parameter) parameters.elementAt(index); 
			cur.bind(value, extraInfo, parameterSets);
		}
	}

	/**
	 * A mode of 0 marks a parameter that was never bound. When the statement has a return value,
	 * slot 0 holds it and is skipped.
	 */
	void validateParameters() throws SQLException {
		int start = 0;
		if (hasReturnValue == 1)
			start = 1;
		for (int i = start; i < parameters.size(); i++) {
			if (0 == ((Parameter) parameters.elementAt(i)).mode)
				throw new SQLException("Not all parameters bound/registered", "07001", 7001);
		}
	}

	/**
	 * Mode 6 binds no value. writePSUpdateParameters sends it as undefined, and validateParameters
	 * accepts it because the mode is not 0.
	 */
	public synchronized void setDefault(int paramIndex) throws SQLException {
		Parameter cur = (Parameter) parameters.elementAt(getAbsoluteParameterIndex(paramIndex)); 
		cur.mode = 6;
	}

	/**
	 * After the increment, each parameter not in mode 5 must hold exactly parameterSets values.
	 * One short is allowed after the first row, and the last value is then copied. Row 1 binds a
	 * and b, then addBatch. Row 2 rebinds only a, then addBatch: a has 2 values and b has 1, so
	 * b's value is repeated.
	 */
	public synchronized void addBatch() throws SQLException {
		if (closed)
			throw new SQLException("This Statement object is closed", "08003");
		parameterSets++;
		for (int i = 0; i < parameters.size(); i++) {
			Parameter cur = (Parameter) parameters.elementAt(i);
			if (cur.mode != 5 && cur.values.size() != parameterSets) {
				if (parameterSets == 1 || cur.values.size() + 1 != parameterSets)
					throw new SQLException("Not all parameters bound for this addBatch", "S1000");
				else { // allow single value parameter to be repeated
					// whatever is extended first, while values.size() still gives the old last
					// index. The reverse order would read past the end of whatever.
					cur.whatever.add(cur.whatever.elementAt(cur.values.size()-1));
					cur.values.add(cur.values.elementAt(cur.values.size()-1));
				}
			}
		}
	}

	public void addBatch(String sql) throws SQLException {
		throw new SQLException("addBatch(String sql) form not allowed", "S1000");
	}

	public void setCharacterStream(int paramIndex, Reader reader, int length) throws SQLException {
		if (reader == null) {
			setGeneric(paramIndex, null);
			return;
		}
		setGeneric(paramIndex, new StreamWrapper(reader, 4, length));
	}

	public void setBlob (int i, Blob x) throws SQLException {
		if (x == null) {
			setGeneric(i, null);
			return;
		}
		// A Blob is accepted only for a LONGVARBINARY parameter and is sent as a binary stream of
		// the Blob's length, narrowed to int.
		if (getParameterTypeAbsolute(i) != java.sql.Types.LONGVARBINARY)
			throw new SQLException("Restricted data type attribute violation", "07006", 7006);
		setBinaryStream(i, x.getBinaryStream(), (int) x.length());
	}

	public void setClob (int i, Clob x) throws SQLException {
		if (x == null) {
			setGeneric(i, null);
			return;
		}
		// A Clob is accepted only for a LONGVARCHAR parameter and is sent as a character stream of
		// its length, narrowed to int.
		if (getParameterTypeAbsolute(i) != java.sql.Types.LONGVARCHAR)
			throw new SQLException("Restricted data type attribute violation", "07006", 7006);
		setCharacterStream(i, x.getCharacterStream(), (int) x.length());
	}

	public void setRef (int i, Ref x) throws SQLException {
		throw new SQLException("Not supported", "IM001");
	}

	public void setArray (int i, Array x) throws SQLException {
		throw new SQLException("Not supported", "IM001");
	}

	public synchronized ResultSetMetaData getMetaData() throws SQLException {
		// A new metadata object is built over this statement on each call.
		return new CacheResultSetMetaData(this);
	}

	public void setDate(int i, java.sql.Date x, java.util.Calendar cal) throws SQLException {
		// The Calendar rides as extra info in the parameter's whatever slot and is written along
		// with the value.
		setGeneric(i, x, cal);	
	}

	public void setTime(int i, java.sql.Time x, java.util.Calendar cal) throws SQLException {
		setGeneric(i, x, cal);	
	}

	public void setTimestamp(int i, java.sql.Timestamp x, java.util.Calendar cal) throws SQLException {
		setGeneric(i, x, cal);
	}

	public void setNull(int paramIndex, int sqlType, String typeName) throws SQLException {
		// typeName and sqlType are both ignored, as in the two-argument setNull.
		setGeneric(paramIndex, null);
	}

	public void setURL(int i, java.net.URL x) throws SQLException {
		throw new SQLException("Not supported", "IM001");
	}

	public java.sql.ParameterMetaData getParameterMetaData() throws SQLException {
		// Built directly over this statement's parameters list.
		return new CacheParameterMetaData(parameters);
	}

    public void setNString(int parameterIndex, String value) throws SQLException { 
		throw new SQLException("Not supported", "IM001");
    }

    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
		throw new SQLException("Not supported", "IM001");
    } 
    
    public void setClob(int parameterIndex, Reader reader, long length) throws SQLException {
		if (reader == null) {
			setGeneric(parameterIndex, null);
			return;
		}
		if (getParameterTypeAbsolute(parameterIndex) != java.sql.Types.LONGVARCHAR)
			throw new SQLException("Restricted data type attribute violation", "07006", 7006);
		// Goes to the long-length setCharacterStream, which rejects lengths above
		// Integer.MAX_VALUE.
		setCharacterStream(parameterIndex, reader, length);
	}
    
    public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException {
		if (inputStream == null) {
			setGeneric(parameterIndex, null);
			return;
		}
		if (getParameterTypeAbsolute(parameterIndex) != java.sql.Types.LONGVARBINARY)
			throw new SQLException("Restricted data type attribute violation", "07006", 7006);
		setBinaryStream(parameterIndex, inputStream, length);
    }
    
    public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException {
		throw new SQLException("Not supported", "IM001");
    }

    public void setAsciiStream(int parameterIndex, InputStream value, long length) throws SQLException {
    	// A length too big for an int is swapped for the stream's available() count. An exception
    	// from available() leaves 0, and 0 fails with "Stream too long".
    	if (length > Integer.MAX_VALUE) {
    		int l = 0;
    		try {
    			l = value.available(); // poor man's estimate
    		} catch (Exception e) {
    			
    		}
    		if (l == 0 || l > Integer.MAX_VALUE)
    			throw new SQLException("Stream too long: " + length);
    		length = l;
    	}
    	setAsciiStream(parameterIndex, value, (int) length);
    }
    
    public void setBinaryStream(int parameterIndex, InputStream value, long length) throws SQLException {    	
    	// Same fallback to available() as the long-length setAsciiStream, then the int-length
    	// binary checks apply.
    	if (length > Integer.MAX_VALUE) {
    		int l = 0;
    		try {
    			l = value.available(); // poor man's estimate
    		} catch (Exception e) {
    			
    		}
    		if (l == 0 || l > Integer.MAX_VALUE)
    			throw new SQLException("Stream too long: " + length);
    		length = l;
    	}   	
    	setBinaryStream(parameterIndex, value, (int) length);
    }
    
    public void setCharacterStream(int parameterIndex, Reader value, long length) throws SQLException {
    	// Readers have no available() estimate, so a length over Integer.MAX_VALUE fails at once.
    	if (length > Integer.MAX_VALUE)
    		throw new SQLException("Stream too long: " + length);
		setCharacterStream(parameterIndex, value, (int) length);
    }

	public void setAsciiStream(int parameterIndex, InputStream value) throws SQLException {
		// The forms without a length pass -1 for unknown length to the int-length overloads.
		setAsciiStream(parameterIndex, value, -1);	
	}

	public void setBinaryStream(int parameterIndex, InputStream value) throws SQLException {
		setBinaryStream(parameterIndex, value, -1);	
	}

	public void setCharacterStream(int parameterIndex, Reader value) throws SQLException {
		setCharacterStream(parameterIndex, value, -1);	
	}

	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException {
		throw new SQLException("Not supported", "IM001");	
	}

	public void setClob(int parameterIndex, Reader reader) throws SQLException {
		if (reader == null) {
			setGeneric(parameterIndex, null);
			return;
		}
		if (getParameterTypeAbsolute(parameterIndex) != java.sql.Types.LONGVARCHAR)
			throw new SQLException("Restricted data type attribute violation", "07006", 7006);
		// The check above limits Readers to LONGVARCHAR parameters, and the reader is then
		// streamed with unknown length.
		setCharacterStream(parameterIndex, reader);	
		
	}

	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException {
		if (inputStream == null) {
			setGeneric(parameterIndex, null);
			return;
		}
		if (getParameterTypeAbsolute(parameterIndex) != java.sql.Types.LONGVARBINARY)
			throw new SQLException("Restricted data type attribute violation", "07006", 7006);
		// The check above limits streams to LONGVARBINARY parameters, and the stream is then sent
		// with unknown length.
		setBinaryStream(parameterIndex, inputStream);	
		
	}

	public void setNClob(int parameterIndex, Reader reader) throws SQLException {
		throw new SQLException("Not supported", "IM001");	
		
	}

    public void setRowId(int parameterIndex, RowId x) throws SQLException {
		throw new SQLException("Not supported", "IM001");        
    }
	
    public void setNClob(int parameterIndex, NClob value) throws SQLException {

		throw new SQLException("Not supported", "IM001");
	}

	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException {

		throw new SQLException("Not supported", "IM001");
	}

}
