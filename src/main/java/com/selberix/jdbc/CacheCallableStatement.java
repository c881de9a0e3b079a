/*
 * Implements JDBC stored-procedure calls on top of CachePreparedStatement. Callers register output
 * parameters, then read them back through getters that map a caller's parameter number to a slot
 * in the inherited parameters vector and read the value from outputParameterList. getListPosition
 * does that mapping: it skips entries whose mode is 5 or more and accounts for a return-value slot
 * according to hasReturnValue. Each supported by-name method first turns the name into a number
 * with getParameterNumber. Long character and binary values arrive as a string whose bytes are
 * handed, with serverCursorNumber, to reader, stream, Blob or Clob wrappers. STRUCT and result-set
 * values need a further request and reply on the connection, made while locking
 * connection.messageCount.
 */
package com.selberix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * The class which handles programmatic Stored Procedure calls
 */
public final class CacheCallableStatement extends
	com.selberix.jdbc.CachePreparedStatement implements CallableStatement
{
    /**
     * Pseudo SQL type code checked in getObject; a parameter whose descriptor type equals it is
     * returned as a ResultSet fetched from the server through getResultSet.
     */
    static final int RESULT_SET_TYPE = -51;

    /**
     * Builds a forward-only, read-only statement for sql; the trailing null goes to the parent
     * constructor unchanged.
     */
    CacheCallableStatement (com.selberix.jdbc.CacheConnection connection,
			    String sql) throws SQLException
    {
	super (connection, ResultSet.TYPE_FORWARD_ONLY, 
	       ResultSet.CONCUR_READ_ONLY, sql, null);
    }

    /**
     * Hands the parent TYPE_FORWARD_ONLY ahead of sql, and the caller's resultSetType and maxRows
     * after it; the parent constructor decides how each is used.
     */
    CacheCallableStatement (com.selberix.jdbc.CacheConnection connection,
			    String sql,
			    int resultSetType,
			    long maxRows) throws SQLException
    {
	super (connection, ResultSet.TYPE_FORWARD_ONLY, sql, 
	       resultSetType, maxRows);
    }
    
    /**
     * Connection-only form, with no SQL text supplied.
     */
    CacheCallableStatement (com.selberix.jdbc.CacheConnection connection)
	throws SQLException
    {
	super(connection);
    }
    
    /**
     * getAbsoluteParameterIndex turns the caller's number into an index into parameters before
     * setParameterMode marks that entry. Getters later go through getListPosition, which rejects
     * any entry that isOutParameter does not report as output.
     */
    public synchronized void registerOutParameter (int parameterIndex, 
						   int sqlType) 
	throws SQLException
    {
	setParameterMode (this.getAbsoluteParameterIndex (parameterIndex));
    }


    /**
     * Same index translation as the two-argument form, but setParameterModeAndScale also records
     * scale for the entry.
     */
    public void registerOutParameter (int parameterIndex,
				      int sqlType,
				      int scale)
	throws SQLException
    {
	setParameterModeAndScale (this.getAbsoluteParameterIndex
				  (parameterIndex), 
				  scale);
    }

    /**
     * The answer comes entirely from outputParameterList's own state.
     */
    public boolean wasNull () throws SQLException
    {
	return outputParameterList.wasNull();
    }

    /**
     * The getters from here on share one pattern: getListPosition turns the caller's number into a
     * position in the output list, checking range and output mode, and outputParameterList
     * converts the value to the Java type.
     */
    public boolean getBoolean (int parameterIndex) throws SQLException
    {
	return outputParameterList.
	    getBoolean (getListPosition (parameterIndex));
    }


    public byte getByte (int parameterIndex) throws SQLException
    {
	return outputParameterList.
	    getOneByte (getListPosition (parameterIndex));
    }


    public short getShort (int parameterIndex) throws SQLException
    {
	return outputParameterList.
	    getShort (getListPosition (parameterIndex));
    }


    public int getInt (int parameterIndex) throws SQLException
    {
	return outputParameterList.
	    getInt (getListPosition (parameterIndex));
    }
    
    
    public long getLong (int parameterIndex) throws SQLException
    {
	return outputParameterList.
	    getLong (getListPosition (parameterIndex));
    }
    
    
    /**
     * Narrowing cast of getDouble, so position and null handling are those of getDouble; a value
     * beyond float range becomes infinity under the language's cast rules.
     */
    public float getFloat (int parameterIndex) throws SQLException
    {
	return (float) getDouble (parameterIndex);
    }
    
    /**
     * The descriptor is taken from parameters at parameterIndex - 1, while the list position comes
     * separately from getListPosition; both go to outputParameterList.
     */
    public double getDouble (int parameterIndex) throws SQLException
    {
	return outputParameterList.
	    getDouble ((Descriptor) parameters.
		       elementAt (parameterIndex - 1),
		       getListPosition (parameterIndex));
    }  
  
  
    /**
     * Scaled form: no descriptor is passed, and getBigDecimalScale receives the caller's scale
     * directly.
     */
    public BigDecimal getBigDecimal (int parameterIndex, int scale)
	throws SQLException
    {
	return outputParameterList.
	    getBigDecimalScale (getListPosition (parameterIndex), scale);
    }


    /**
     * Long types come back as a string whose bytes are fed, with serverCursorNumber, to a
     * CacheInputStream or CacheReader that turns them into text; other types return the string as
     * read.
     */
    public String getString (int parameterIndex) throws SQLException
    {
	String s = outputParameterList.
	    getString ((Descriptor) parameters.
		       elementAt (parameterIndex - 1),
		       getListPosition (parameterIndex));

	// A null from the list returns early, before the type lookup.
	if (s == null)
	    return null;

	int parameterType = getParameterTypeAbsolute (parameterIndex);

	switch (parameterType)
	    {
	    case Types.LONGVARBINARY:
		// s.getBytes() uses the platform default charset. The stream wrapper may itself report
		// null, which also yields null.
		CacheInputStream cbs = new CacheInputStream
		    (connection, s.getBytes(), serverCursorNumber, 1);
		if (cbs.isNull())
		    return null;
		return cbs.toUnicodeString();
	    case Types.LONGVARCHAR:
		// Same route for long character data, through CacheReader instead of CacheInputStream.
		CacheReader cr = new CacheReader (connection, s.getBytes(),
						  serverCursorNumber);
		if (cr.isNull())
		    return null;
		return cr.toUnicodeString();
	    }

	return s;
    }


    /**
     * Only the long types take the wrapper route; for them a null string or a null wrapper gives
     * null, and the bytes come from toByte.
     */
    public byte[] getBytes (int parameterIndex) throws SQLException
    {
	String s;
	int parameterType = getParameterTypeAbsolute (parameterIndex);

	switch (parameterType)
	    {
	    // LONGVARCHAR shares the binary path here, so its bytes come from CacheInputStream rather
	    // than from CacheReader.
	    case Types.LONGVARBINARY:
	    case Types.LONGVARCHAR:
		s = outputParameterList.
		    getString ((Descriptor) parameters.
			       elementAt (parameterIndex - 1),
			       getListPosition (parameterIndex));
		if (s == null)
		    return null;
		CacheInputStream cs = new CacheInputStream
		    (connection, s.getBytes(), serverCursorNumber, 1);
		if (cs.isNull())
		    return null;
		return cs.toByte();
	    // Every other type is read directly through the descriptor-aware getByte.
	    default:
		return outputParameterList.
		    getByte ((Descriptor) parameters.
			     elementAt (parameterIndex - 1),
			     getListPosition (parameterIndex));
	    }
    }

  
    /**
     * Date, time and timestamp reads pass only the list position, with no descriptor.
     */
    public Date getDate (int parameterIndex) throws SQLException
    {
	return outputParameterList.getDate (getListPosition (parameterIndex));
    }


    public Time getTime (int parameterIndex) throws SQLException
    {
	return outputParameterList.getTime (getListPosition (parameterIndex));
    }


    public Timestamp getTimestamp (int parameterIndex) throws SQLException
    {
	return outputParameterList.
	    getTimestamp (getListPosition (parameterIndex));
    }


    /**
     * Chooses the Java type from the descriptor's type field: wrapper objects for BIT, the integer
     * types and DOUBLE, a BigDecimal for NUMERIC, a reader or stream for the long types, and a
     * server round trip for STRUCT and RESULT_SET_TYPE. Types without a case, such as REAL or
     * DECIMAL, fall to the string default.
     */
    public synchronized Object getObject (int parameterIndex) throws SQLException
    {
	Descriptor param = (Descriptor) parameters.
	    elementAt (parameterIndex - 1);
	
	// The position is computed before the switch, so a number that passes the elementAt lookup but
	// that getListPosition rejects throws S1093 ahead of any type dispatch.
	int target = getListPosition (parameterIndex);

	switch (param.type)
	    {
	    case java.sql.Types.BIT:
		return outputParameterList.getBooleanWrapper(target);
	    case java.sql.Types.SMALLINT:
	    case java.sql.Types.INTEGER:
	    case java.sql.Types.TINYINT:
		return outputParameterList.getIntegerWrapper(target);
	    case java.sql.Types.BIGINT:
		return outputParameterList.getLongWrapper(target);
	    case java.sql.Types.DOUBLE:
		return outputParameterList.getDoubleWrapper (param, target);
	    // The string read from the list goes to fetchStruct, which sends it to the server and
	    // deserializes the reply.
	    case java.sql.Types.STRUCT:
		return fetchStruct (outputParameterList.getString (param, target));
	    // Long values come back as a Reader or InputStream, not as text, through the numbered
	    // stream getters.
	    case java.sql.Types.LONGVARCHAR:
		return getCharacterStream (parameterIndex);
	    case java.sql.Types.LONGVARBINARY:
		return getBinaryStream (parameterIndex);
	    case java.sql.Types.NUMERIC:
		return outputParameterList.
		    getBigDecimal (param, target);
	    case java.sql.Types.VARCHAR:
		return outputParameterList.getString (param, target);
	    case java.sql.Types.BINARY:
	    case java.sql.Types.VARBINARY:
		// Single-argument getByte, unlike getBytes, which passes the descriptor as well.
		return outputParameterList.getByte (target);
	    case java.sql.Types.DATE:
		return outputParameterList.getDate (target);
	    case java.sql.Types.TIME:
		return outputParameterList.getTime (target);
	    case java.sql.Types.TIMESTAMP:
		return outputParameterList.getTimestamp (target);
	    // getResultSet sends the value back to the server to obtain its rows as a new result set.
	    case RESULT_SET_TYPE:
		return getResultSet (outputParameterList.
				     getString (param, target));
	    default:
		return outputParameterList.getString (param, target);
	    }
    }


    /**
     * preparse runs first. The cache lookup then uses the sqlText field rather than the query
     * argument, and prepareStoredProcedure runs only when getCachedInfo returns false.
     */
    final synchronized void prepare(String query, 
				    int resultSetType, 
				    long maxRows)
	throws SQLException
    {
	preparse(query, resultSetType, maxRows);
	// If only a cached query.  We already know it is a stored procedure 
	if (!this.getCachedInfo (sqlText))
	    prepareStoredProcedure ();
    }


    /**
     * Same sequence, without a result-set type or row limit.
     */
    final synchronized void prepare(String query) throws SQLException
    {
	preparse(query);
	// If only a cached query.  We already know it is a stored procedure 
	if (!this.getCachedInfo (sqlText))
	    prepareStoredProcedure ();
    }



    /**
     * Converts a caller's 1-based number into an index into parameters, counting only entries
     * whose mode is below 5. With hasReturnValue 1, slot 0 is skipped yet counted; otherwise the
     * target is the number minus one and counting starts at slot 0. The entry reached must be an
     * output parameter, or S1093 is thrown.
     */
    private int getListPosition (int parameterNumber)
	throws SQLException
    {
	// The check is against the raw vector size, before skipped entries are discounted, so a number
	// that passes here can still fail after the loop.
	if (parameterNumber > parameters.size())
	    throw new SQLException ("Invalid parameter number",
				    "S1093", 466);
	
	// With hasReturnValue 2, number 1 means slot 0 directly, and is valid only if that slot is an
	// output parameter.
	if ( (parameterNumber == 1) &&
	     (hasReturnValue == 2) )
	    {
		if (isOutParameter (0))
		    return 0;
		else
		    throw new SQLException ("Invalid parameter number",
					    "S1093", 466);
	    }

	int mode, counter = 0, i, target = parameterNumber;
	
	i = 0;
	// Example with hasReturnValue 1 and number 2: i and counter both start at 1. Index 1 (mode
	// below 5) moves counter to 2, and index 2 then matches and is returned.
	if (hasReturnValue == 1)
	    {
		i = 1;
		counter++;
	    }
	else
	    target--;

	// Example without a return value: number 3 gives target 2. If index 1 has mode 5 it is skipped
	// uncounted, so counter first equals 2 at index 3, which is returned.
	for ( ; i < parameters.size(); i++)
	    {
		mode = getParameterMode (i);
		// Entries with mode 5 or more are neither matched nor counted.
		if (mode < 5)
		    {
			// Reaching a non-output entry at the target count throws at once instead of searching
			// further.
			if (counter == target)
			    if (isOutParameter (i))
				return i;
			    else
				throw new SQLException ("Invalid parameter number",
							"S1093", 466);
			counter++;
		    }
	    }

	throw new SQLException ("Invalid parameter number " + parameterNumber,
				"S1093", 466);
    }


    /**
     * Linear, case-insensitive scan; if names repeat, the first match wins. The result is the
     * entry's index in parameters plus one, and the by-name methods pass it to the numbered
     * overloads exactly as if the caller had supplied that number.
     */
    private int getParameterNumber (String parameterName)
	throws SQLException
    {
	Parameter temp;
	for (int i = 0; i < parameters.size(); i++)
	    {
		temp = (Parameter) parameters.
		    elementAt (i);

		// An entry whose name is null simply fails to match, since equalsIgnoreCase(null) returns
		// false; a null parameterName throws NullPointerException once any entry exists.
		if (parameterName.equalsIgnoreCase (temp.name))
		    return i+1;
	    }

	throw new SQLException ("No such parameter: " + parameterName,
				"S1093", 466);
    }

		      
    /**
     * Asks the server for the result set named by s, using a fresh forward-only, read-only
     * CacheStatement whose own output and input messages carry the exchange; the returned
     * CacheResultSet wraps that statement and s.
     */
    private synchronized ResultSet getResultSet (String s) throws SQLException
    {
	if (s == null)
	    return null;

	CacheStatement stmt = new CacheStatement (connection, 
						  ResultSet.TYPE_FORWARD_ONLY,
						  ResultSet.CONCUR_READ_ONLY, 
						  null);

	// Holding connection.messageCount from send to reply keeps this request and its answer
	// together with respect to other code that locks the same object.
	synchronized (connection.messageCount)
	    {
		// The header carries this callable statement's serverCursorNumber, even though stmt's
		// message objects carry it.
		stmt.output.wire.writeHeader
		    (serverCursorNumber,
		     com.selberix.jdbc.CacheConnection.GET_CACHE_RESULT_SET_OBJECT);
  
		stmt.output.wire.set (s);
		// A 0 follows the string in the request body.
		stmt.output.wire.set (0);
		stmt.output.send (connection.messageCount.getCount());
		
		int type;

		type = stmt.input.readHeader (serverCursorNumber, 0, 100);

		// Reply type 100 sets fetchDone on the new statement; any other type leaves it unset.
		if (type == 100)
		    stmt.fetchDone = true;
	
		// Column metadata is read from the same reply before the lock is released, so the result
		// set is built from a complete exchange.
		stmt.columnInfo (stmt.input.wire);
	    }
	return new CacheResultSet (stmt, s);
    }


    /**
     * Unlike getResultSet, this uses the connection's shared outMessage and inMessage, under the
     * same messageCount lock; the object factory from registerDatabase turns the reply into the
     * returned object.
     */
    private synchronized Object fetchStruct (String str)
	throws SQLException
    {
	synchronized (connection.messageCount)
	    {
		connection.outMessage.wire.writeHeader
		    (serverCursorNumber, 
		     com.selberix.jdbc.CacheConnection.GET_STRUCT_OBJECT);
		// The string read from the output list is sent unchanged as the request body.
		connection.outMessage.wire.set (str);  
		connection.outMessage.send (connection.messageCount.getCount());
		// The reply header must be read before deserialize consumes the rest of inMessage; the
		// factory gets a copy, since it may send messages of its own on this connection.
		connection.inMessage.readHeader (serverCursorNumber, 0, 0);
		return connection.registerDatabase().
		    getObjectFactory (connection).
		    deserialize (new SysList (false, connection.inMessage.wire));
	    }
    }


    /**
     * Descriptor-aware form, unlike the scaled overload.
     */
    public BigDecimal getBigDecimal (int parameterIndex) throws SQLException
    {
	return outputParameterList.
	    getBigDecimal ((Descriptor) parameters.
			   elementAt (parameterIndex - 1),
			   getListPosition (parameterIndex));
    }


    /**
     * Calendar forms pass cal on to outputParameterList together with the list position only.
     */
    public java.sql.Date getDate (int parameterIndex, Calendar cal)
	throws SQLException
    {
	return outputParameterList.getDate (getListPosition (parameterIndex),
					    cal);
    }
    

    public java.sql.Time getTime (int parameterIndex, Calendar cal)
	throws SQLException
    {
	return outputParameterList.getTime (getListPosition (parameterIndex),
					    cal);
    }


    public java.sql.Timestamp getTimestamp (int parameterIndex, Calendar cal)
	throws SQLException
    {
	return outputParameterList.
	    getTimestamp (getListPosition (parameterIndex), cal);
    }


    /**
     * STRUCT, DISTINCT, JAVA_OBJECT and REF are refused with IM001 before anything is registered;
     * every other type goes to the two-argument form.
     */
    public void registerOutParameter (int parameterIndex,
				      int sqlType,
				      String typeName)
	throws SQLException
    {
	switch(sqlType)
	    {
	    case Types.STRUCT:
	    case Types.DISTINCT:
	    case Types.JAVA_OBJECT:
	    case Types.REF:
		throw new SQLException ("Type not supported: " + sqlType,
					"IM001");
	    default:
		registerOutParameter (parameterIndex, sqlType);
	    }
    }

  
    /**
     * Array, Ref, type-map getObject and URL access throw IM001 in both numbered and by-name
     * forms, as does setURL.
     */
    public java.sql.Array getArray (int parameterIndex) throws SQLException
    {
	throw new SQLException ("Not supported", "IM001");
    }

  
    public java.sql.Ref getRef (int parameterIndex) throws SQLException
    {
	throw new SQLException ("Not supported", "IM001");
    }


    public Object getObject (int parameterIndex, Map map)
	throws SQLException
    {
	throw new SQLException ("Not supported", "IM001");
    }


    /**
     * Only LONGVARBINARY is allowed; other types give 07006 before the value is read. A null
     * string returns null directly, while a CacheBlob that reports null first sets
     * input.wire.isNull and then returns null.
     */
    public java.sql.Blob getBlob (int parameterIndex) throws SQLException
    {
	int type = getParameterTypeAbsolute (parameterIndex);
	if (type != Types.LONGVARBINARY)
	    throw new SQLException ("Restricted data type attribute violation",
				    "07006", 7006);

	String s = outputParameterList.
	    getString ((Descriptor) parameters.
		       elementAt (parameterIndex - 1),
		       getListPosition (parameterIndex));
	if (s == null)
	    return null;
	CacheBlob g = new CacheBlob (connection, s.getBytes(),
				     serverCursorNumber);

	if (g.isNull())
	    {
		input.wire.isNull = true;
		return null;
	    }
	else
	    return g;
    }


    /**
     * Mirrors getBlob for LONGVARCHAR, building a CacheClob instead.
     */
    public java.sql.Clob getClob (int parameterIndex) throws SQLException
    {
	int type = getParameterTypeAbsolute (parameterIndex);
	if (type != Types.LONGVARCHAR)
	    throw new SQLException ("Restricted data type attribute violation",
				    "07006", 7006);

	String s = outputParameterList.
	    getString ((Descriptor) parameters.
		       elementAt (parameterIndex - 1),
		       getListPosition (parameterIndex));
	if (s == null)
	    return null;
	CacheClob g = new CacheClob (connection, s.getBytes(), 
				     serverCursorNumber);
	if (g.isNull())
	    {
		input.wire.isNull = true;
		return null;
	    }
	else
	    return g;
    }


    /**
     * By-name registration resolves the name to a number first, so an unknown name throws S1093
     * and nothing is registered.
     */
    public void registerOutParameter (String parameterName, int sqlType)
	throws SQLException
    {
	registerOutParameter (getParameterNumber(parameterName), sqlType);
    }


    public void registerOutParameter(String parameterName,
				     int sqlType,
				     int scale)
	throws SQLException
    {
	registerOutParameter (getParameterNumber (parameterName),sqlType,scale);
    }

    public void registerOutParameter (String parameterName,
				      int sqlType,
				      String typeName)
	throws SQLException
    {
	registerOutParameter(getParameterNumber(parameterName),sqlType,typeName);
    }

    /**
     * Each by-name setter below resolves the name through getParameterNumber and then calls the
     * inherited numbered setter; an unknown name throws before any value is stored.
     */
    public void setNull(String parameterName, int sqlType)
	throws SQLException
    {
	setNull (getParameterNumber (parameterName), sqlType);
    }

    public void setNull(String parameterName, int sqlType, String typeName)
	throws SQLException
    {
	setNull(getParameterNumber(parameterName),sqlType,typeName);
    }
    

    public void setBoolean (String parameterName, boolean x)
	throws SQLException
    {
	setBoolean (getParameterNumber (parameterName), x);
    }

    public void setByte(String parameterName, byte x)
	throws SQLException
    {
	setByte (getParameterNumber (parameterName), x);
    }

    public void setShort(String parameterName, short x)
	throws SQLException
    {
	setShort (getParameterNumber (parameterName), x);
    }

    public void setInt(String parameterName, int x)
	throws SQLException
    {
	setInt (getParameterNumber(parameterName), x);
    }

    public void setLong(String parameterName, long x)
	throws SQLException
    {
	setLong (getParameterNumber(parameterName), x);
    }

    public void setFloat(String parameterName, float x)
	throws SQLException
    {
	setFloat (getParameterNumber(parameterName), x);
    }

    public void setDouble(String parameterName, double x)
	throws SQLException
    {
	setDouble (getParameterNumber(parameterName), x);
    }

    public void setBigDecimal(String parameterName, java.math.BigDecimal x)
	throws SQLException
    {
	setBigDecimal (getParameterNumber(parameterName), x);
    }

    public void setString(String parameter, String x)
	throws SQLException
    {
	setString (getParameterNumber(parameter), x);
    }

    public void setBytes(String parameterName, byte[] x)
	throws SQLException
    {
	setBytes (getParameterNumber(parameterName), x);
    }

    public void setDate(String parameterName, java.sql.Date x)
	throws SQLException
    {
	setDate (getParameterNumber(parameterName), x);
    }

    public void setTime(String parameterName, java.sql.Time x)
	throws SQLException
    {
	setTime (getParameterNumber(parameterName), x);
    }

    public void setTimestamp(String parameterName, java.sql.Timestamp x)
	throws SQLException
    {
	setTimestamp (getParameterNumber(parameterName), x);
    }

    public void setAsciiStream(String parameterName, java.io.InputStream x,
			       int length)
	throws SQLException
    {
	setAsciiStream (getParameterNumber(parameterName), x, length);
    }
    
    public void setBinaryStream(String parameterName, java.io.InputStream x,
				int length)
	throws SQLException
    {
	setBinaryStream (getParameterNumber(parameterName), x, length);
    }

    public void setObject (String parameterName, Object x,
			   int targetSqlType, int scale)
	throws SQLException
    {
	setObject (getParameterNumber (parameterName), x, 
		   targetSqlType, scale);
    }

    public void setObject (String parameterName, Object x, int targetSqlType)
	throws SQLException
    {
	setObject (getParameterNumber (parameterName), x, targetSqlType);
    }

    public void setObject (String parameterName, Object x)
	throws SQLException
    {
	setObject (getParameterNumber(parameterName), x);
    }
    
    public void setCharacterStream (String parameterName, 
				    java.io.Reader x,
				    int length)
	throws SQLException
    {
	setCharacterStream (getParameterNumber(parameterName), x, length);
    }


    public void setDate (String parameterName, java.sql.Date x, Calendar cal)
	throws SQLException
    {
	setDate (getParameterNumber(parameterName), x, cal);
    }


    public void setTime (String parameterName, java.sql.Time x, Calendar cal)
	throws SQLException
    {
	setTime (getParameterNumber(parameterName), x, cal);
    }


    public void setTimestamp (String parameterName,
			      java.sql.Timestamp x,
			      Calendar cal)
	throws SQLException
    {
	setTimestamp (getParameterNumber(parameterName), x, cal);
    }


    /**
     * By-name getters resolve the name and reuse the numbered getter, so the type and null rules
     * are the same.
     */
    public String getString (String parameterName) throws SQLException
    {
	return getString (getParameterNumber (parameterName));
    }


    public boolean getBoolean(String parameterName) throws SQLException
    {
	return getBoolean (getParameterNumber (parameterName));
    }


    public byte getByte(String parameterName) throws SQLException
    {
	return getByte (getParameterNumber (parameterName));
    }


    public short getShort(String parameterName) throws SQLException
    {
	return getShort (getParameterNumber (parameterName));
    }


    public int getInt(String parameterName) throws SQLException
    {
	return getInt (getParameterNumber (parameterName));
    }


    public long getLong(String parameterName) throws SQLException
    {
	return getLong (getParameterNumber (parameterName));
    }


    public float getFloat(String parameterName) throws SQLException
    {
	return getFloat (getParameterNumber (parameterName));
    }


    public double getDouble(String parameterName) throws SQLException
    {
	return getDouble (getParameterNumber (parameterName));
    }


    public byte[] getBytes(String parameterName) throws SQLException
    {
	return getBytes (getParameterNumber (parameterName));
    }


    public java.sql.Date getDate(String parameterName)
	throws SQLException
    {
	return getDate (getParameterNumber (parameterName));
    }


    public java.sql.Time getTime(String parameterName)
	throws SQLException
    {
	return getTime (getParameterNumber (parameterName));
    }


    public java.sql.Timestamp getTimestamp(String parameterName)
	throws SQLException
    {
	return getTimestamp (getParameterNumber (parameterName));
    }


    public Object getObject(String parameterName) throws SQLException
    {
	return getObject (getParameterNumber (parameterName));
    }


    /**
     * The value read as getObject reads it, which must be an instance of type.
     */
    public <T> T getObject (int parameterIndex, Class<T> type) throws SQLException
    {
	// No conversion happens: for a VARCHAR parameter getObject returns a String, so asking for
	// Integer.class throws S1000. A null value passes through as null, because type.cast accepts
	// null.
	Object value = getObject (parameterIndex);
	if (value != null && !type.isInstance (value))
	    throw new SQLException ("Unsupported type conversion to " + type.getName(), "S1000");
	return type.cast (value);
    }


    public <T> T getObject (String parameterName, Class<T> type) throws SQLException
    {
	return getObject (getParameterNumber (parameterName), type);
    }


    public BigDecimal getBigDecimal(String parameterName) throws SQLException
    {
	return getBigDecimal (getParameterNumber (parameterName));
    }


    public java.sql.Date getDate (String parameterName, Calendar cal)
	throws SQLException
    {
	return getDate (getParameterNumber (parameterName), cal);
    }

    public java.sql.Time getTime (String parameterName, Calendar cal)
	throws SQLException
    {
	return getTime (getParameterNumber (parameterName), cal);
    }


    public java.sql.Timestamp getTimestamp (String parameterName, Calendar cal)
	throws SQLException
    {
	return getTimestamp (getParameterNumber (parameterName), cal);
    }


    public java.sql.Blob getBlob (String parameterName) throws SQLException
    {
	return getBlob (getParameterNumber (parameterName));
    }


    public java.sql.Clob getClob (String parameterName) throws SQLException
    {
	return getClob (getParameterNumber (parameterName));
    }


    public java.net.URL getURL(String parameterName) throws SQLException
    {
	throw new SQLException ("Not supported", "IM001");
    }


    public Array getArray (String parameterName) throws SQLException
    {
	throw new SQLException ("Not supported", "IM001");
    }


    public Ref getRef (String parameterName) throws SQLException
    {
	throw new SQLException ("Not supported", "IM001");
    }


    public Object getObject(String parameterName, Map map)
	throws SQLException
    {
	throw new SQLException ("Not supported", "IM001");
    }


    public java.net.URL getURL (int paramaterNumber) throws SQLException
    {
	throw new SQLException ("Not supported", "IM001");
    }


    public void setURL (String parameterName, java.net.URL x)
	throws SQLException
    {
	throw new SQLException ("Not supported", "IM001");
    }


    /**
     * The string is read and null-checked before the type is examined, so every type, even one
     * later refused with 07006, first needs a valid output position.
     */
    public synchronized java.io.InputStream getBinaryStream (int parameterIndex)
	throws SQLException
    {
	String s = outputParameterList.
	    getString ((Descriptor) parameters.elementAt (parameterIndex - 1),
		       getListPosition (parameterIndex));
	if (s == null)
	    return null;
	
	int parameterType = getParameterTypeAbsolute (parameterIndex);
	CacheInputStream ci;

	switch (parameterType)
	    {
	    // VARBINARY re-reads the value through getBytes and wraps the array in a local stream
	    // limited by input.wire's max field size; the long types open a server-backed stream from
	    // the bytes of s and serverCursorNumber.
	    case Types.VARBINARY:
		ci = new CacheInputStream (getBytes (parameterIndex), 
					   1, 
					   parameterType, 
					   input.wire.getMaxFieldSize());
		break;
	    case Types.LONGVARBINARY:
	    case Types.LONGVARCHAR:
		ci = new CacheInputStream (connection, s.getBytes(),
					   serverCursorNumber,
					   1);
		break;
	    default:
		throw new SQLException ("Restricted data type attribute violation",
					"07006", 7006);
	    }

	// A null reported by the stream wrapper is recorded on input.wire before null is returned.
	if (ci.isNull())
	    {
		input.wire.isNull = true;
		return null;
	    }	    
	else
	    return ci;
    }


    /**
     * VARCHAR and VARBINARY are read from the string itself, and the long types use a
     * server-backed CacheReader; any other type gives 07006, after the value has already been
     * read.
     */
    public synchronized java.io.Reader getCharacterStream 
	                                (int parameterIndex) 
	throws SQLException
    {
	String s = outputParameterList.
	    getString ((Descriptor) parameters.
		       elementAt (parameterIndex - 1),
		       getListPosition (parameterIndex));
	if (s == null)
	    return null;
	
	int parameterType = getParameterTypeAbsolute (parameterIndex);

	CacheReader cr;

	switch (parameterType)
	    {
	    case Types.VARBINARY:
	    case Types.VARCHAR:
		cr = new CacheReader (s);
		break;
	    case Types.LONGVARBINARY:
	    case Types.LONGVARCHAR:
		cr = new CacheReader (connection, s.getBytes(), 
				      serverCursorNumber);
		break;
	    default:
		throw new SQLException ("Restricted data type attribute violation", 
					"07006", 7006);
	    }

	if (cr.isNull())
	    {
		input.wire.isNull = true;
		return null;
	    }	    
	else
	    return cr;
    }


    public void setClob
                 (String parameterName, java.io.Reader clobReader, long length)
	throws SQLException
    {
	setClob (getParameterNumber (parameterName), clobReader);
    }

    public void setBlob
                 (String parameterName, java.io.InputStream blobReader, 
		  long length)
	throws SQLException
    {
	setBlob (getParameterNumber (parameterName), blobReader, length);
    }

    
    public Reader getCharacterStream (String parameterName) throws SQLException
    {
	return getCharacterStream (getParameterNumber (parameterName));
    }


    /**
     * Object-valued Blob and Clob setters resolve the name like the other setters.
     */
    public void setBlob (String parameterName, Blob x)
	throws SQLException
    {
	setBlob (getParameterNumber (parameterName), x);
    }
    
    
    public void setClob (String parameterName, Clob x)
	throws SQLException
    {
	setClob (getParameterNumber (parameterName), x);
    }


    /**
     * The long-length and unbounded stream setters follow the same name-to-number pattern.
     */
    public void setAsciiStream(String parameterName,
  	    java.io.InputStream x,
	    long length)
	    throws SQLException
    {
	setAsciiStream (getParameterNumber (parameterName), x, length);
    }

    public void setBinaryStream(String parameterName,
            java.io.InputStream x,
            long length)
     throws SQLException
    {
	setBinaryStream (getParameterNumber (parameterName), x, length);    	
    }
    
    public void setCharacterStream(String parameterName,
            java.io.Reader reader,
            long length)
    throws SQLException
    {
	setCharacterStream (getParameterNumber (parameterName), reader, length);    	     
    }
    

    public void setAsciiStream(String parameterName,
		    java.io.InputStream x)
		    throws SQLException
    {
	setAsciiStream (getParameterNumber (parameterName), x);
    }

    public void setBinaryStream(String parameterName,
		 java.io.InputStream x)
 	    throws SQLException
    {
	setBinaryStream (getParameterNumber (parameterName), x);		
    }
    
    public void setCharacterStream(String parameterName,
		java.io.Reader reader)
    throws SQLException
	{
	setCharacterStream (getParameterNumber (parameterName), reader);		        		    	     		    
	}
    
    
    public void setClob(String parameterName,
                 Reader reader)            
            throws SQLException
    {
	setClob (getParameterNumber (parameterName), reader);				    	
    }
    
    public void setBlob (String parameterName,
				InputStream inputStream)
	throws SQLException
    {
	setBlob (getParameterNumber (parameterName), inputStream);
    }

    
    /**
     * National character strings, streams and NClob readers throw IM001 in every form below,
     * whether by number or by name.
     */
    public void setNString(String parameterName, String value)
    throws SQLException
    {
        throw new SQLException("Not supported.", "IM001");
    }
    
    public void setNCharacterStream(String parameterName,
        Reader value,
        long length)
    throws SQLException
    {
    	throw new SQLException("Not supported.", "IM001");    	    	    	    	    	    	    	    	
    }
    
    public String getNString(int parameterIndex)
    throws SQLException
    {
	throw new SQLException("Not supported.", "IM001");
    }
    
    public String getNString(String parameterName)
    throws SQLException
    {
	throw new SQLException("Not supported.", "IM001");
    }
    
    public Reader getNCharacterStream(int parameterIndex)
    throws SQLException
    {
    	throw new SQLException("Not supported.", "IM001");        	    
    }
        
    public void setNCharacterStream(String parameterName,
        Reader value)
    throws SQLException
    {
    	throw new SQLException("Not supported.", "IM001");    	                    
    }
    
    public void setNClob(String parameterName,
        Reader reader,
        long length)
    throws SQLException
    {
    	throw new SQLException("Not supported.", "IM001");    
    }

    public Reader getNCharacterStream(String paramName)
    throws SQLException
    {
        throw new SQLException("Not supported.", "IM001");        	                    
    }
    
    public void setNClob(String parameterName,
        Reader reader)
    throws SQLException
    {
    	throw new SQLException("Not supported.", "IM001");    	                    
    }

	/**
	 * RowId, NClob and SQLXML access throw IM001 in each of their forms.
	 */
	public RowId getRowId(int parameterIndex) throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	public RowId getRowId(String parameterName) throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	public void setRowId(String parameterName, RowId x) throws SQLException {
		throw new SQLException("Not supported.", "IM001");
	}

	public void setNClob(String parameterName, NClob value) throws SQLException {
        throw new SQLException("Not supported.", "IM001");
	}

	public NClob getNClob(int i) throws SQLException {
        throw new SQLException("Not supported.", "IM001");
	}

	public NClob getNClob(String parameterName) throws SQLException {
        throw new SQLException("Not supported.", "IM001");
	}

	public void setSQLXML(String parameterName, SQLXML xmlObject)
			throws SQLException {
        throw new SQLException("Not supported.", "IM001");
	}

	public SQLXML getSQLXML(int parameterIndex) throws SQLException {
        throw new SQLException("Not supported.", "IM001");
	}

	public SQLXML getSQLXML(String parameterName) throws SQLException {
        throw new SQLException("Not supported.", "IM001");
	}        
}
