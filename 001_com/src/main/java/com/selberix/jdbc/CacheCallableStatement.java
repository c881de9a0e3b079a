/*
 * Implements the JDBC CallableStatement on top of CachePreparedStatement. It registers output
 * parameters, binds input values by name and converts values from outputParameterList back to Java
 * types. Two bookkeeping modes coexist: when execParams is non-null, index calls are redirected by
 * ExecParameter name and registration or binding only updates ExecParameter records; otherwise the
 * parameters vector is used, and getListPosition maps JDBC indexes to output-list slots. Long
 * binary or character outputs arrive as strings whose bytes, together with connection and
 * serverCursorNumber, build CacheInputStream, CacheReader, CacheBlob or CacheClob objects, while
 * result-set and struct outputs cause an extra request over the shared connection.
 */
package com.selberix.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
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

public final class CacheCallableStatement extends CachePreparedStatement implements CallableStatement
{
/**
 * Driver-specific type code matched in both getObject switches; an output parameter described with
 * it holds a type name that getResultSet turns into a server result set.
 */
static final int RESULT_SET_TYPE=-51;

CacheCallableStatement(CacheConnection c, String s) throws SQLException
{
// Callable statements built this way are always forward-only and read-only.
super(c,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY,s,null);
}

CacheCallableStatement(CacheConnection c, String s, int i, long l) throws SQLException
{
// The int and long are handed to the superclass unchanged, next to a fixed forward-only type.
super(c,ResultSet.TYPE_FORWARD_ONLY,s,i,l);
}

CacheCallableStatement(CacheConnection c) throws SQLException
{
super(c);
}

/**
 * sqlType is not used: in exec mode the ExecParameter is marked as output with scale -1, otherwise
 * only the mode of the parameter at the absolute index is changed.
 */
public synchronized void registerOutParameter(int parameterIndex,int sqlType)throws SQLException
{
if (execParams!=null) setExecParamMode(parameterIndex,-1);
else
setParameterMode(getAbsoluteParameterIndex(parameterIndex));
}

public void registerOutParameter(int parameterIndex,int sqlType,int scale) throws SQLException
{
// Same as the two-argument form, but the scale is recorded, so it is kept for later reads.
if (execParams!=null) setExecParamMode(parameterIndex,scale);
else
setParameterModeAndScale(getAbsoluteParameterIndex(parameterIndex),scale);
}

public boolean wasNull() throws SQLException
{
// Answers from outputParameterList; the stream and LOB getters below record a null result on
// input.wire.isNull instead.
return outputParameterList.wasNull();
}

public boolean getBoolean(int parameterIndex) throws SQLException
{
// Pattern shared by the index getters: in exec mode the index is resolved to its ExecParameter
// name and the named getter does the work; otherwise getListPosition converts the one-based index
// into a slot of the output list and checks the parameter is an output.
if (execParams!=null) return getBoolean(getExecParam(parameterIndex).name);
return outputParameterList.getBoolean(getListPosition(parameterIndex));
}


public byte getByte(int parameterIndex) throws SQLException
{
if (execParams!=null) return getByte(getExecParam(parameterIndex).name);
return outputParameterList.getOneByte(getListPosition(parameterIndex));
}

public short getShort(int parameterIndex) throws SQLException
{
if (execParams!=null) return getShort(getExecParam(parameterIndex).name);
return outputParameterList.getShort(getListPosition(parameterIndex));
}


public int getInt(int parameterIndex) throws SQLException
{
if (execParams!=null) return getInt(getExecParam(parameterIndex).name);
return outputParameterList.getInt(getListPosition(parameterIndex));
}

public long getLong(int parameterIndex) throws SQLException
{
if (execParams!=null) return getLong(getExecParam(parameterIndex).name);
return outputParameterList.getLong(getListPosition(parameterIndex));
}

public float getFloat(int parameterIndex) throws SQLException
{
// Goes through getDouble, so exec mode and slot mapping are the same; the double is then narrowed
// to float.
return (float)getDouble(parameterIndex);
}

public double getDouble(int parameterIndex) throws SQLException
{
if (execParams!=null) return getDouble(getExecParam(parameterIndex).name);
// The parameters vector is zero-based while JDBC indexes start at 1, hence parameterIndex-1 for
// the descriptor used in the conversion.
return outputParameterList.getDouble((Descriptor)parameters.elementAt(parameterIndex-1),getListPosition(parameterIndex));
}

public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
{
if (execParams!=null) return getBigDecimal(getExecParam(parameterIndex).name);
// The caller's scale is applied here, not any scale registered earlier.
return outputParameterList.getBigDecimalScale(getListPosition(parameterIndex),scale);
}

public String getString(int parameterIndex) throws SQLException
{
if (execParams!=null) return getString(getExecParam(parameterIndex).name);

// For long types the returned string is not the value itself; its bytes, taken in the platform
// default charset, are passed to a stream or reader that produces the text.
String data=outputParameterList.getString((Descriptor)parameters.elementAt(parameterIndex-1),getListPosition(parameterIndex));
if (data==null) return null;
int pType=getParameterTypeAbsolute(parameterIndex);

if (pType==Types.LONGVARBINARY)
{
CacheInputStream i=new CacheInputStream(connection,data.getBytes(),serverCursorNumber,1);
// A stream that reports null yields a null string, like a missing value.
if (i.isNull()) return null;
else
return i.toUnicodeString();
}
else
if (pType==Types.LONGVARCHAR)
{
CacheReader r=new CacheReader(connection,data.getBytes(),serverCursorNumber);
if (r.isNull()) return null;
else
return r.toUnicodeString();
}
else
return data;
}

public byte[] getBytes(int parameterIndex) throws SQLException
{
if (execParams!=null) return getBytes(getExecParam(parameterIndex).name);

int pType=getParameterTypeAbsolute(parameterIndex);

// LONGVARCHAR is read through a CacheInputStream in the same mode 1 as binary data, so both long
// types yield raw bytes.
if ((pType==Types.LONGVARBINARY) || (pType==Types.LONGVARCHAR))
{
String data=outputParameterList.getString((Descriptor)parameters.elementAt(parameterIndex-1),getListPosition(parameterIndex));
if (data==null) return null;
CacheInputStream i=new CacheInputStream(connection,data.getBytes(),serverCursorNumber,1);
if (i.isNull()) return null;
else
return i.toByte();
}
else
return outputParameterList.getByte((Descriptor)parameters.elementAt(parameterIndex-1),getListPosition(parameterIndex));
}

public Date getDate(int parameterIndex) throws SQLException
{
if (execParams!=null) return getDate(getExecParam(parameterIndex).name);
return outputParameterList.getDate(getListPosition(parameterIndex));
}

public Time getTime(int parameterIndex) throws SQLException
{
if (execParams!=null) return getTime(getExecParam(parameterIndex).name);
return outputParameterList.getTime(getListPosition(parameterIndex));
}

public Timestamp getTimestamp(int parameterIndex) throws SQLException
{
if (execParams!=null) return getTimestamp(getExecParam(parameterIndex).name);
return outputParameterList.getTimestamp(getListPosition(parameterIndex));
}

public synchronized Object getObject(int parameterIndex) throws SQLException
{
if (execParams!=null) return getObject(getExecParam(parameterIndex).name);
int position;
// Conversion is chosen by the descriptor's type, e.g. TINYINT, SMALLINT and INTEGER all give
// Integer, and a DECIMAL parameter, having no case, falls to default and comes back as a String
// while NUMERIC gives BigDecimal.
Descriptor d=(Descriptor)parameters.elementAt(parameterIndex-1);
position=getListPosition(parameterIndex);

switch(d.type)
{
case Types.BIT: return outputParameterList.getBooleanWrapper(position);
case Types.TINYINT:
case Types.SMALLINT: return outputParameterList.getIntegerWrapper(position);
case Types.BIGINT: return outputParameterList.getLongWrapper(position);

// Long types return a stream or reader rather than a byte array or String.
case Types.LONGVARBINARY: return getBinaryStream(parameterIndex);
case RESULT_SET_TYPE:
{
// The stored string is a type name; null means no result set, otherwise a new server request
// builds one.
String data=outputParameterList.getString(d,position);
if (data==null) return null;
return getResultSet(data);
}
case Types.NUMERIC: return outputParameterList.getBigDecimal(d,position);
case Types.VARCHAR:
return outputParameterList.getString(d,position);
case Types.LONGVARCHAR: return getCharacterStream(parameterIndex);
case Types.DATE: return outputParameterList.getDate(position);
case Types.TIME: return outputParameterList.getTime(position);
case Types.TIMESTAMP: return outputParameterList.getTimestamp(position);
case Types.BINARY:
// Uses the one-argument getByte, without the descriptor passed for long types in getBytes.
case Types.VARBINARY: return outputParameterList.getByte(position);
case Types.DOUBLE: return outputParameterList.getDoubleWrapper(d,position);
case Types.INTEGER: return outputParameterList.getIntegerWrapper(position);
// The stored string identifies the struct to fetch from the server.
case Types.STRUCT: return fetchStruct(outputParameterList.getString(d,position));
default: return outputParameterList.getString(d,position);
}

}

synchronized final void prepare(String s, int a,long b) throws SQLException
{
// preparse runs first; prepareStoredProcedure is only called on a miss in the cached info looked
// up by sqlText.
preparse(s,a,b);
if (!getCachedInfo(sqlText))
prepareStoredProcedure();
}

synchronized final void prepare(String s) throws SQLException
{
// Same order as the three-argument prepare, without the extra arguments.
preparse(s);
if (!getCachedInfo(sqlText))
prepareStoredProcedure();
}

// return position of the arg data in the  calculated list
private int getListPosition(int p) throws SQLException
{
// argCount is how many counted parameters precede the wanted one, and listCount both starts the
// scan and counts parameters passed.
int argCount=0;

int listCount=0;

if (p>parameters.size()) throw new SQLException("Invalid parameter number","S1093",466);
// With hasReturnValue equal to 2, index 1 is the return value in slot 0 and must be an output.
if ((p==1) && (hasReturnValue==2))
{
if (!isOutParameter(0)) throw new SQLException("Invalid parameter number","S1093",466);
else return 0;
}


switch (hasReturnValue)
{
// With hasReturnValue equal to 1, slot 0 is skipped and counting starts at 1.
case 1: argCount=p; listCount=1; break; // ret is added
default: argCount=p-1; break;
}

// Parameters with mode 5 are neither counted nor returned. Example: hasReturnValue 0, modes
// [1,5,2] and p=2 give argCount 1; i=0 raises listCount to 1, i=1 is skipped, i=2 matches and is
// returned if it is an output.
for (int i=listCount;i<parameters.size();i++)
{
if (getParameterMode(i)!=5)
if (listCount==argCount)
{
if (!isOutParameter(i)) throw new SQLException("Invalid parameter number","S1093",466);
return i;
}
else
listCount++;
}
// Reached when fewer counted parameters exist than p requires.
throw new SQLException("Invalid parameter number "+p,"S1093",466);
}

private int getParameterNumber(String name) throws SQLException
{
// Any named lookup sets namedParameters, even when the name is not found.
namedParameters=true;

// Case-insensitive linear search; with duplicate names the first match wins, and the result is a
// zero-based index.
for (int i=0;i<parameters.size();i++)
{
if (name.equalsIgnoreCase(((CacheStatement.Parameter)parameters.elementAt(i)).name))
return i;
}

throw new SQLException("No such parameter: "+name,"S1093",466);
}

private synchronized ResultSet getResultSet(String typeName) throws SQLException
{
if (typeName==null) return null;
// A separate statement receives the reply, so its input and columnInfo are not mixed with this
// statement's state.
CacheStatement s=new CacheStatement(connection,ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY,null);

// Holding messageCount keeps the request and its reply together with respect to other threads that
// take the same lock on the connection.
synchronized (connection.messageCount)
{
// The request is addressed with this statement's serverCursorNumber and carries the type name and
// a trailing 0.
s.output.wire.writeHeader(serverCursorNumber,CacheConnection.GET_CACHE_RESULT_SET_OBJECT);
s.output.wire.set(typeName);
s.output.wire.set(0);
s.output.send(connection.messageCount.getCount());
// wait for the columnInfo
if (s.input.readHeader(serverCursorNumber,0,100)==100) s.fetchDone=true;
// Column info is read from the same reply before the lock is released; a header result of 100 sets
// fetchDone first.
s.columnInfo(s.input.wire);
}

return new CacheResultSet(s,typeName);
}

// fetch the struct object from the server
private synchronized Object fetchStruct(String oid) throws SQLException
{
Object result;

// Uses the connection's shared outMessage and inMessage, so the whole exchange stays inside the
// messageCount lock.
synchronized (connection.messageCount)
{
connection.outMessage.wire.writeHeader(serverCursorNumber,CacheConnection.GET_STRUCT_OBJECT);
connection.outMessage.wire.set(oid);
connection.outMessage.send(connection.messageCount.getCount());
connection.inMessage.readHeader(serverCursorNumber,0,0);

// The reply body is turned into an object by the object factory obtained from registerDatabase for
// this connection.
result=connection.registerDatabase().getObjectFactory(connection).deserialize(connection.inMessage.wire);
}

return result;
}

public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
{
if (execParams!=null) return getBigDecimal(getExecParam(parameterIndex).name);
Descriptor d=(Descriptor)parameters.elementAt(parameterIndex-1);
// No scale is given here, unlike the two-argument getBigDecimal.
return outputParameterList.getBigDecimal(d,getListPosition(parameterIndex));
}

public Date getDate(int parameterIndex,Calendar cal) throws SQLException
{
if (execParams!=null) return getDate(getExecParam(parameterIndex).name,cal);
// The Calendar is passed through to outputParameterList, which performs the conversion.
return outputParameterList.getDate(getListPosition(parameterIndex),cal);
}

public Time getTime(int parameterIndex,Calendar cal) throws SQLException
{
if (execParams!=null) return getTime(getExecParam(parameterIndex).name,cal);
return outputParameterList.getTime(getListPosition(parameterIndex),cal);
}

public Timestamp getTimestamp(int parameterIndex,Calendar cal) throws SQLException
{
if (execParams!=null) return getTimestamp(getExecParam(parameterIndex).name,cal);
return outputParameterList.getTimestamp(getListPosition(parameterIndex),cal);
}

public void registerOutParameter(int parameterIndex,int sqlType,String typeName) throws SQLException
{
// In exec mode every type is accepted and typeName is ignored.
if (execParams!=null)
{
setExecParamMode(parameterIndex,-1);
return;
}

// Outside exec mode these four object types are rejected with state IM001; other types fall
// through to the plain registration, dropping typeName.
if (sqlType==Types.JAVA_OBJECT || sqlType==Types.REF || sqlType==Types.DISTINCT || sqlType==Types.STRUCT) throw new SQLException("Type not supported: "+sqlType,"IM001");
registerOutParameter(parameterIndex,sqlType);
}

public Array getArray(int parameterIndex) throws SQLException
{
// Array, Ref and map-based object reads by index always throw with state IM001.
throw new SQLException("Not supported","IM001");
}

public Ref getRef(int i) throws SQLException
{
throw new SQLException("Not supported","IM001");
}

public Object getObject(int i,Map map) throws SQLException
{
throw new SQLException("Not supported","IM001");
}

public Blob getBlob(int parameterIndex) throws SQLException
{
if (execParams!=null) return getBlob(getExecParam(parameterIndex).name);
// Only LONGVARBINARY parameters can be read as a Blob; any other type throws with state 07006.
if (getParameterTypeAbsolute(parameterIndex)!=Types.LONGVARBINARY) throw new SQLException("Restricted data type attribute violation","07006",7006);

String data=outputParameterList.getString((Descriptor)parameters.elementAt(parameterIndex-1),getListPosition(parameterIndex));
if (data==null) return null;
CacheBlob blob=new CacheBlob(connection,data.getBytes(),serverCursorNumber);
// A blob that reports null is returned as null and flagged on input.wire.isNull.
if (blob.isNull())
{
input.wire.isNull=true;
return null;
}
return blob;
}

public Clob getClob(int parameterIndex) throws SQLException
{
if (execParams!=null) return getClob(getExecParam(parameterIndex).name);
// Only LONGVARCHAR parameters can be read as a Clob.
if (getParameterTypeAbsolute(parameterIndex)!=Types.LONGVARCHAR) throw new SQLException("Restricted data type attribute violation","07006",7006);
String data=outputParameterList.getString((Descriptor)parameters.elementAt(parameterIndex-1),getListPosition(parameterIndex));
if (data==null) return null;
CacheClob clob=new CacheClob(connection,data.getBytes(),serverCursorNumber);
if (clob.isNull())
{
input.wire.isNull=true;
return null;
}
return clob;
}

private void setExecParamMode(int i,int scale) throws SQLException
{
ExecParameter e=getExecParam(i);

// In or InOut becomes InOut; Unknown or Out becomes Out; any other mode is left unchanged.
if ((e.mode==ParameterMetaData.parameterModeIn) || (e.mode==ParameterMetaData.parameterModeInOut))
e.mode=ParameterMetaData.parameterModeInOut;
else
if ((e.mode==ParameterMetaData.parameterModeUnknown) || (e.mode==ParameterMetaData.parameterModeOut))
e.mode=ParameterMetaData.parameterModeOut;

// The parameter counts as bound from now on, and the scale is stored, -1 when none was given.
e.bound=true;
e.scale=scale;
}

private void setExecParamMode(String name, int scale) throws SQLException
{
// A name that matches no ExecParameter throws instead of being ignored.
ExecParameter e=getExecParamByName(name);

if (e==null) throw new SQLException("No such parameter: "+name);

// named parameters are registered as in/out
e.mode=ParameterMetaData.parameterModeInOut;
e.bound=true;
e.scale=scale;
}

/**
 * Every named setter ends here. In exec mode only the value is stored and option is dropped;
 * otherwise the value and option, a Calendar or an Integer scale, are bound into the Parameter
 * found by name while the parameters vector is locked.
 */
private synchronized void setNamedGeneric(String name, Object value,Object option) throws SQLException
{
if (execParams!=null)
{
ExecParameter e=getExecParamByName(name);
if (e==null) throw new SQLException("No such parameter: "+name);
e.value=value;
e.bound=true;
return;
}

int p=getParameterNumber(name);

synchronized(parameters)
{
((CacheStatement.Parameter)parameters.elementAt(p)).bind(value,option,parameterSets);
}
}

public void registerOutParameter(String name,int sqlType) throws SQLException
{
// sqlType is ignored in both modes, and the named form always uses mode InOut in exec mode.
if (execParams!=null)
{
setExecParamMode(name,-1);
return;
}

setParameterMode(getParameterNumber(name));
}

public void registerOutParameter(String name,int sqlType,int scale) throws SQLException
{
if (execParams!=null)
{
setExecParamMode(name,scale);
return;
}

// Scale is recorded against the zero-based index from the name lookup.
setParameterModeAndScale(getParameterNumber(name),scale);
}

public void registerOutParameter(String name,int sqlType,String typeName) throws SQLException
{
// Unlike the index form with typeName, no sqlType is rejected here.
if (execParams!=null)
{
setExecParamMode(name,-1);
return;
}

setParameterMode(getParameterNumber(name));
}

public void setNull(String name, int sqlType) throws SQLException
{
// sqlType and typeName are not used; a null value is bound.
setNamedGeneric(name,null,null);
}

public void setNull(String name, int sqlType,String typeName) throws SQLException
{
setNamedGeneric(name,null,null);
}

public void setBoolean(String name, boolean x) throws SQLException
{
// Primitive setters box their value; the option argument stays null.
setNamedGeneric(name,Boolean.valueOf(x),null);
}

public void setByte(String name, byte x) throws SQLException
{
setNamedGeneric(name,Byte.valueOf(x),null);
}

public void setShort(String name, short x) throws SQLException
{
setNamedGeneric(name,Short.valueOf(x),null);
}

public void setInt(String name, int x) throws SQLException
{
setNamedGeneric(name,Integer.valueOf(x),null);
}

public void setLong(String name, long x) throws SQLException
{
setNamedGeneric(name,Long.valueOf(x),null);
}

public void setFloat(String name, float x) throws SQLException
{
setNamedGeneric(name,Float.valueOf(x),null);
}

public void setDouble(String name, double x) throws SQLException
{
setNamedGeneric(name,Double.valueOf(x),null);
}

public void setBigDecimal(String name, BigDecimal x) throws SQLException
{
setNamedGeneric(name,x,null);
}

public void setString(String name, String x) throws SQLException
{
setNamedGeneric(name,x,null);
}

public void setBytes(String name, byte[] x) throws SQLException
{
setNamedGeneric(name,x,null);
}

public void setDate(String name, Date x) throws SQLException
{
setNamedGeneric(name,x,null);
}

public void setTime(String name, Time x) throws SQLException
{
setNamedGeneric(name,x,null);
}

public void setTimestamp(String name, Timestamp x) throws SQLException
{
setNamedGeneric(name,x,null);
}

public void setAsciiStream(String name,InputStream x,int length) throws SQLException
{
// A null stream binds SQL NULL instead of building a wrapper.
if (x==null)
{
setNamedGeneric(name,null,null);
return;
}

// The current position is marked where the stream supports it; StreamWrapper kind 0 marks ASCII, 1
// binary and 4 character streams in this class.
if (x.markSupported()) x.mark(0);
setNamedGeneric(name,new CacheStatement.StreamWrapper(x,0,length),null);
}

public void setBinaryStream(String name,InputStream x,int length) throws SQLException
{
if (x==null)
{
setNamedGeneric(name,null,null);
return;
}

// A zero length is rejected before any binding happens.
if (length==0) throw new SQLException("Cache currently does not support empty binary streams","S1000");

// A binary stream may not target a LONGVARCHAR parameter; the type comes from the parameters
// vector even in exec mode.
if (((CacheStatement.Parameter)parameters.elementAt(getParameterNumber(name))).type==Types.LONGVARCHAR)
throw new SQLException("Unsupported type conversion: (binary) InputStream to java.sql.Types.LONGVARCHAR","S1000");

if (x.markSupported()) x.mark(0);
setNamedGeneric(name,new CacheStatement.StreamWrapper(x,1,length),null);
}

public void setObject(String name, Object x,int targetSqlType,int scale) throws SQLException
{
if (x==null)
{
setNamedGeneric(name,null,null);
return;
}

// Only DECIMAL and NUMERIC pass the scale on, boxed as the option; for other target types scale is
// dropped.
if ((targetSqlType==Types.DECIMAL) || (targetSqlType==Types.NUMERIC))
{
setNamedGeneric(name,x,new Integer(scale));
return;
}
setNamedGeneric(name,x,null);
}

public void setObject(String name, Object x,int targetSqlType) throws SQLException
{
// targetSqlType is ignored; the value is bound as is.
setNamedGeneric(name,x,null);
}

public void setObject(String name,Object x) throws SQLException
{
setNamedGeneric(name,x,null);
}

public void setCharacterStream(String name, Reader reader,int length) throws SQLException
{
if (reader==null)
{
setNamedGeneric(name,null,null);
return;
}
// Character streams are wrapped as kind 4 with the given length and are not marked.
setNamedGeneric(name,new CacheStatement.StreamWrapper(reader,4,length),null);
}

public void setDate(String name, Date x,Calendar cal) throws SQLException
{
// The Calendar travels as the bind option.
setNamedGeneric(name,x,cal);
}

public void setTime(String name, Time x,Calendar cal) throws SQLException
{
setNamedGeneric(name,x,cal);
}

public void setTimestamp(String name, Timestamp x,Calendar cal) throws SQLException
{
setNamedGeneric(name,x,cal);
}

public String getString(String name) throws SQLException
{
// Named getters use the zero-based parameter index both for the descriptor and as the output-list
// slot, without the skipping done by getListPosition; a name at parameters[2] reads slot 2.
int p=getParameterNumber(name);
String data=outputParameterList.getString((Descriptor)parameters.elementAt(p),p);
if (data==null) return null;

int type=((CacheStatement.Parameter)parameters.elementAt(p)).type;

if (type==Types.LONGVARBINARY)
{
CacheInputStream i=new CacheInputStream(connection,data.getBytes(),serverCursorNumber,1);
if (i.isNull()) return null;
return i.toUnicodeString();
}
else
if (type==Types.LONGVARCHAR)
{
CacheReader r=new CacheReader(connection,data.getBytes(),serverCursorNumber);
if (r.isNull()) return null;
return r.toUnicodeString();
}
else
return data;

}

public boolean getBoolean(String name) throws SQLException
{
// Named primitive getters convert the slot directly, with no exec-mode redirect.
return outputParameterList.getBoolean(getParameterNumber(name));
}

public byte getByte(String name) throws SQLException
{
return outputParameterList.getOneByte(getParameterNumber(name));
}

public short getShort(String name) throws SQLException
{
return outputParameterList.getShort(getParameterNumber(name));
}

public int getInt(String name) throws SQLException
{
return outputParameterList.getInt(getParameterNumber(name));
}

public long getLong(String name) throws SQLException
{
return outputParameterList.getLong(getParameterNumber(name));
}

public float getFloat(String name) throws SQLException
{
// Reads a float from the list, whereas the index form narrows a double.
return outputParameterList.getFloat(getParameterNumber(name));
}

public double getDouble(String name) throws SQLException
{
return outputParameterList.getDouble(getParameterNumber(name));
}

public byte[] getBytes(String name) throws SQLException
{
return outputParameterList.getByte(getParameterNumber(name));
}

public Date getDate(String name) throws SQLException
{
return outputParameterList.getDate(getParameterNumber(name));
}

public Time getTime(String name) throws SQLException
{
return outputParameterList.getTime(getParameterNumber(name));
}

public Timestamp getTimestamp(String name) throws SQLException
{
return outputParameterList.getTimestamp(getParameterNumber(name));
}

public Object getObject(String name) throws SQLException
{
int p=getParameterNumber(name);
Object result=null;
Descriptor d=(Descriptor)parameters.elementAt(p);

// Same type mapping as the index getObject, except that STRUCT returns straight from fetchStruct.
switch(d.type)
{
case Types.BIT: result=outputParameterList.getBooleanWrapper(p); break;
case Types.TINYINT:
case Types.SMALLINT: result=outputParameterList.getIntegerWrapper(p); break;
case Types.BIGINT: result=outputParameterList.getLongWrapper(p); break;

case RESULT_SET_TYPE:
{
String data=outputParameterList.getString(d,p);
if (data==null) return null;
result=getResultSet(data);
} break;

case Types.NUMERIC: result=outputParameterList.getBigDecimal(d,p); break;
case Types.VARCHAR: result=outputParameterList.getString(d,p); break;
case Types.LONGVARBINARY: result=getBinaryStream(name); break;
case Types.LONGVARCHAR: result=getCharacterStream(name); break;
case Types.DATE: result=outputParameterList.getDate(p); break;
case Types.TIME: result=outputParameterList.getTime(p); break;
case Types.TIMESTAMP: result=outputParameterList.getTimestamp(p); break;
case Types.BINARY:
case Types.VARBINARY: result=outputParameterList.getByte(p); break;
case Types.DOUBLE: result=outputParameterList.getDoubleWrapper(d,p); break;
case Types.INTEGER: result=outputParameterList.getIntegerWrapper(p); break;
case Types.STRUCT:
{
String data=outputParameterList.getString(d,p);
return fetchStruct(data);
}
default: result=outputParameterList.getString(d,p); 
}
return result;
}

public BigDecimal getBigDecimal(String name) throws SQLException
{
int p=getParameterNumber(name);

// The scale stored on the Parameter is applied.
int scale=((CacheStatement.Parameter)parameters.elementAt(p)).scale;
return outputParameterList.getBigDecimalScale(p,scale);
}

public Date getDate(String name,Calendar cal) throws SQLException
{
return outputParameterList.getDate(getParameterNumber(name),cal);
}

public Time getTime(String name,Calendar cal) throws SQLException
{
return outputParameterList.getTime(getParameterNumber(name),cal);
}

public Timestamp getTimestamp(String name,Calendar cal) throws SQLException
{
return outputParameterList.getTimestamp(getParameterNumber(name),cal);
}

public Blob getBlob(String name) throws SQLException
{
int p=getParameterNumber(name);
// The named LOB getters enforce the same type rules as their index forms.
if (((CacheStatement.Parameter)parameters.elementAt(p)).type!=Types.LONGVARBINARY) throw new SQLException("Restricted data type attribute violation","07006",7006);

String data=outputParameterList.getString((Descriptor)parameters.elementAt(p),p);
if (data==null) return null;
CacheBlob blob=new CacheBlob(connection,data.getBytes(),serverCursorNumber);
if (blob.isNull())
{
// Null blobs are reported through input.wire.isNull as well as a null return.
input.wire.isNull=true;
return null;
}
return blob;
}

public Clob getClob(String name) throws SQLException
{
int p=getParameterNumber(name);
if (((CacheStatement.Parameter)parameters.elementAt(p)).type!=Types.LONGVARCHAR) throw new SQLException("Restricted data type attribute violation","07006",7006);
String data=outputParameterList.getString((Descriptor)parameters.elementAt(p),p);
if (data==null) return null;
CacheClob clob=new CacheClob(connection,data.getBytes(),serverCursorNumber);
if (clob.isNull())
{
input.wire.isNull=true;
return null;
}
return clob;
}

public URL getURL(String parameterName) throws SQLException {
	throw new SQLException("Not supported","IM001");
}
public Array getArray(String parameterName) throws SQLException {
	throw new SQLException("Not supported","IM001");
}
public Ref getRef(String parameterName) throws SQLException {
	throw new SQLException("Not supported","IM001");
}
public Object getObject(String parameterName, Map map) throws SQLException {
	throw new SQLException("Not supported","IM001");
}

public URL getURL(int parameterIndex) throws SQLException {
	throw new SQLException("Not supported", "IM001");
}

public void setURL(String parameterName, java.net.URL val) throws SQLException {
	throw new SQLException("Not supported", "IM001");
}

public synchronized InputStream getBinaryStream(int parameterIndex) throws SQLException
{
if (execParams!=null) return getBinaryStream(getExecParam(parameterIndex).name);
// The stored string is read before the type check, so a null value returns null for any type.
String data=outputParameterList.getString((Descriptor)parameters.elementAt(parameterIndex-1),getListPosition(parameterIndex));
if (data==null) return null;
InputStream result;
CacheInputStream stream;
int type=getParameterTypeAbsolute(parameterIndex);

switch (type)
{
case Types.LONGVARBINARY:
case Types.LONGVARCHAR: stream=new CacheInputStream(connection,data.getBytes(),serverCursorNumber,1); break;
// VARBINARY values are already in memory; the stream wraps the bytes from getBytes, limited by the
// wire's maximum field size.
case Types.VARBINARY: stream=new CacheInputStream(getBytes(parameterIndex),1,type,input.wire.getMaxFieldSize()); break;

// Types other than the three handled ones throw with state 07006.
default: throw new SQLException("Restricted data type attribute violation","07006",7006);
}
if (stream.isNull())
{
input.wire.isNull=true;
return null;
}
result=stream;
return result;
}

public synchronized InputStream getBinaryStream(String name) throws SQLException
{
int p=getParameterNumber(name);
String data=outputParameterList.getString((Descriptor)parameters.elementAt(p),p);
if (data==null) return null;

int type=((CacheStatement.Parameter)parameters.elementAt(p)).type;
CacheInputStream stream;

switch (type)
{
case Types.LONGVARBINARY:
case Types.LONGVARCHAR: stream=new CacheInputStream(connection,data.getBytes(),serverCursorNumber,1); break;
// Same choice of stream as the index form, resolved by name.
case Types.VARBINARY: stream=new CacheInputStream(getBytes(name),1,type,input.wire.getMaxFieldSize()); break;

default: throw new SQLException("Restricted data type attribute violation","07006",7006);
}

if (stream.isNull())
{
input.wire.isNull=true;
return null;
}
return stream;
}

public synchronized Reader getCharacterStream(int parameterIndex) throws SQLException
{
if (execParams!=null) return getCharacterStream(getExecParam(parameterIndex).name);
String data=outputParameterList.getString((Descriptor)parameters.elementAt(parameterIndex-1),getListPosition(parameterIndex));
if (data==null) return null;
Reader result;
CacheReader reader;

// Long types get a reader bound to the connection and cursor; VARCHAR and VARBINARY wrap the
// string itself.
switch (getParameterTypeAbsolute(parameterIndex))
{
case Types.LONGVARBINARY:
case Types.LONGVARCHAR: reader=new CacheReader(connection,data.getBytes(),serverCursorNumber); break;
case Types.VARCHAR:
case Types.VARBINARY: reader=new CacheReader(data); break;

default: throw new SQLException("Restricted data type attribute violation","07006",7006);
}

if (reader.isNull())
{
input.wire.isNull=true;
return null;
}

result=reader;
return result;
}

public void setClob(String name,Reader reader, long length) throws SQLException 
{
// A null reader binds NULL without checking the parameter type.
if (reader==null)
{
setNamedGeneric(name,null,null);
return;
}

int p=getParameterNumber(name);
// The declared length is not used; the reader is bound with no length, after checking the target
// is LONGVARCHAR.
if (((CacheStatement.Parameter)parameters.elementAt(p)).type!=Types.LONGVARCHAR) throw new SQLException("Restricted data type attribute violation","07006",7006);

setCharacterStream(name, reader);
}

public void setBlob(String name, InputStream inputStream, long length) throws SQLException 
{
if (inputStream==null)
{
setNamedGeneric(name,null,null);
return;
}

int p=getParameterNumber(name);
// Only LONGVARBINARY targets accept a blob stream; the length is forwarded to the long-length
// setBinaryStream.
if (((CacheStatement.Parameter)parameters.elementAt(p)).type!=Types.LONGVARBINARY) throw new SQLException("Restricted data type attribute violation","07006",7006);

setBinaryStream(name, inputStream, length);
}

public Reader getCharacterStream(String name) throws SQLException
{
int p=getParameterNumber(name);
String data=outputParameterList.getString((Descriptor)parameters.elementAt(p),p);
if (data==null) return null;
CacheReader reader;

// Type rules match getCharacterStream by index.
switch (((CacheStatement.Parameter)parameters.elementAt(p)).type)
{
case Types.LONGVARBINARY:
case Types.LONGVARCHAR: reader=new CacheReader(connection,data.getBytes(),serverCursorNumber); break;
case Types.VARCHAR:
case Types.VARBINARY: reader=new CacheReader(data); break;

default: throw new SQLException("Restricted data type attribute violation","07006",7006);
}

if (reader.isNull())
{
input.wire.isNull=true;
return null;
}
return reader;
}

public void setBlob(String name, Blob blob) throws SQLException 
{
if (blob==null)
{
setNamedGeneric(name,null,null);
return;
}

int p=getParameterNumber(name);
if (((CacheStatement.Parameter)parameters.elementAt(p)).type!=Types.LONGVARBINARY) throw new SQLException("Restricted data type attribute violation","07006",7006);

// The blob is bound through its binary stream, with its length cast to int.
setBinaryStream(name, blob.getBinaryStream(),(int)blob.length());
}

public void setClob(String name, Clob clob) throws SQLException {
if (clob==null)
{
setNamedGeneric(name,null,null);
return;
}

int p=getParameterNumber(name);
if (((CacheStatement.Parameter)parameters.elementAt(p)).type!=Types.LONGVARCHAR) throw new SQLException("Restricted data type attribute violation","07006",7006);
// The clob is bound through its character stream, with its length cast to int.
setCharacterStream(name,clob.getCharacterStream(),(int)clob.length());
}

public void setAsciiStream(String name, InputStream inputStream, long length) throws SQLException
{
// Lengths beyond int range fall back on available(); an exception there leaves 0 and throws.
// Example: length 3000000000 with available() at 1024 binds 1024 bytes.
if (length>Integer.MAX_VALUE)
{
int len=0;
try { len=inputStream.available(); } catch (Exception e) {}
if (len==0 || len>Integer.MAX_VALUE) throw new SQLException("Stream too long: "+length);
length=len;
}
setAsciiStream(name, inputStream,(int)length);
}

public void setBinaryStream(String name, InputStream inputStream, long length) throws SQLException
{
// Same fallback as setAsciiStream before the int-length binary setter runs, including its
// zero-length and LONGVARCHAR checks.
if (length>Integer.MAX_VALUE)
{
int len=0;
try { len=inputStream.available(); } catch (Exception e) {}
if (len==0 || len>Integer.MAX_VALUE) throw new SQLException("Stream too long: "+length);
length=len;
}
setBinaryStream(name, inputStream,(int)length);
}

public void setCharacterStream(String name, Reader reader, long length) throws SQLException
{
// Readers have no available(), so over-long lengths are rejected outright.
if (length>Integer.MAX_VALUE) throw new SQLException("Stream too long: "+length);
setCharacterStream(name, reader,(int)length);
}

public void setAsciiStream(String name, InputStream inputStream) throws SQLException
{
if (inputStream==null)
{
setNamedGeneric(name,null,null);
return;
}

if (inputStream.markSupported()) inputStream.mark(0);
// With no length known, the wrapper receives -1.
setNamedGeneric(name,new CacheStatement.StreamWrapper(inputStream,0,-1),null);
}

public void setBinaryStream(String name, InputStream inputStream) throws SQLException
{
if (inputStream==null)
{
setNamedGeneric(name,null,null);
return;
}

int p=getParameterNumber(name);

// A binary stream still may not target a LONGVARCHAR parameter when no length is given.
if (((CacheStatement.Parameter)parameters.elementAt(p)).type==Types.LONGVARCHAR)
throw new SQLException("Unsupported type conversion: (binary) InputStream to java.sql.Types.LONGVARCHAR","S1000");

if (inputStream.markSupported()) inputStream.mark(0);
setNamedGeneric(name,new CacheStatement.StreamWrapper(inputStream,1,-1),null);
}

public void setCharacterStream(String name, Reader reader) throws SQLException
{
if (reader==null)
{
setNamedGeneric(name,null,null);
return;
}

// Character stream bound with length -1, as kind 4.
setNamedGeneric(name,new CacheStatement.StreamWrapper(reader,4,-1),null);
}

public void setClob(String name, Reader reader) throws SQLException {
if (reader==null)
{
setNamedGeneric(name,null,null);
return;
}

int p=getParameterNumber(name);
// Checks for LONGVARCHAR, then binds the reader with no length.
if (((CacheStatement.Parameter)parameters.elementAt(p)).type!=Types.LONGVARCHAR) throw new SQLException("Restricted data type attribute violation","07006",7006);
setCharacterStream(name, reader);
}

public void setBlob(String name, InputStream inputStream) throws SQLException
{
if (inputStream==null)
{
setNamedGeneric(name,null,null);
return;
}

int p=getParameterNumber(name);
// Checks for LONGVARBINARY, then binds through the unsized setBinaryStream.
if (((CacheStatement.Parameter)parameters.elementAt(p)).type!=Types.LONGVARBINARY) throw new SQLException("Restricted data type attribute violation","07006",7006);
setBinaryStream(name, inputStream);
}

public void setNString(String parameterName, String value) throws SQLException
{
// National-character methods require connection.connectionInfo.isUnicodeServer and then take the
// ordinary string or stream path.
if (!connection.connectionInfo.isUnicodeServer) throw new SQLException("Not connected to Unicode server");
setString(parameterName,value);
}

public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException
{
if (!connection.connectionInfo.isUnicodeServer) throw new SQLException("Not connected to Unicode server");
setCharacterStream(parameterName,value,length);
}

public String getNString(int parameterIndex) throws SQLException
{
if (!connection.connectionInfo.isUnicodeServer) throw new SQLException("Not connected to Unicode server");
return getString(parameterIndex);
}

public String getNString(String parameterName) throws SQLException
{
if (!connection.connectionInfo.isUnicodeServer) throw new SQLException("Not connected to Unicode server");
return getString(parameterName);
}

public Reader getNCharacterStream(int parameterIndex) throws SQLException
{
if (!connection.connectionInfo.isUnicodeServer) throw new SQLException("Not connected to Unicode server");
return getCharacterStream(parameterIndex);
}

public void setNCharacterStream(String parameterName, Reader value) throws SQLException
{
if (!connection.connectionInfo.isUnicodeServer) throw new SQLException("Not connected to Unicode server");
setCharacterStream(parameterName,value);
}

public void setNClob(String parameterName, Reader reader, long length) throws SQLException
{
// NClob, RowId and SQLXML access is not supported and always throws with state IM001.
throw new SQLException("Not supported.","IM001");
}

public Reader getNCharacterStream(String parameterName) throws SQLException
{
if (!connection.connectionInfo.isUnicodeServer) throw new SQLException("Not connected to Unicode server");
return getCharacterStream(parameterName);
}

public void setNClob(String parameterName, Reader reader) throws SQLException
{
throw new SQLException("Not supported.","IM001");
}

public RowId getRowId(int parameterIndex) throws SQLException
{
throw new SQLException("Not supported.", "IM001");
}

public RowId getRowId(String parameterName) throws SQLException
{
throw new SQLException("Not supported.", "IM001");
}

public void setRowId(String parameterName, RowId x) throws SQLException
{
throw new SQLException("Not supported.","IM001");
}

public void setNClob(String parameterName, NClob value) throws SQLException
{
throw new SQLException("Not supported.","IM001");
}

public NClob getNClob(int parameterIndex) throws SQLException
{
throw new SQLException("Not supported.","IM001");
}

public NClob getNClob(String parameterName) throws SQLException
{
throw new SQLException("Not supported.","IM001");
}

public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException
{
throw new SQLException("Not supported.","IM001");
}

public SQLXML getSQLXML(int parameterIndex) throws SQLException
{
throw new SQLException("Not supported.","IM001");
}

public SQLXML getSQLXML(String parameterIndex) throws SQLException
{
throw new SQLException("Not supported.", "IM001");
}

}
