/*
 * Answers JDBC parameter metadata from a statement's parameter list. At construction it copies
 * every entry whose mode is not 5 into its own list. Each lookup takes a 1-based index into that
 * filtered list and reads fields of CacheStatement.Parameter. An index below 1 or past the end
 * raises SQLState S1002 with vendor code 463. Type names and Java class names come from the
 * java.sql.Types code through fixed switch tables.
 */
package com.selberix.jdbc;

import java.sql.ParameterMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Vector;

public class CacheParameterMetaData implements ParameterMetaData
{

    /**
     * Holds only the parameters visible to callers, in their original order; filled once in the
     * constructor.
     */
    ArrayList parameters = new ArrayList();

    public CacheParameterMetaData(Vector v)
    {
        // Example: three parameters with modes 1, 5 and 1 give a count of 2, and index 2 then
        // refers to the third original parameter.
        for (int i = 0; i < v.size(); i++)
            if (((CacheStatement.Parameter) v.elementAt(i)).mode != 5)
                parameters.add(v.elementAt(i));
    }

    public int getParameterCount() throws SQLException
    {
        return parameters.size();
    }

    public int isNullable(int index) throws SQLException
    {
        if (index > 0 && index <= parameters.size())
            return ((CacheStatement.Parameter) parameters.get(index - 1)).nullable;
        else
            throw new SQLException("Invalid parameter number", "S1002", 463);
    }

    public boolean isSigned(int index) throws SQLException
    {
        if (index > 0 && index <= parameters.size())
            switch (((CacheStatement.Parameter) parameters.get(index - 1)).type)
            {
            // Only numeric types count as signed; character, binary, date and time types and every
            // other code return false.
            case Types.BIGINT:
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.INTEGER:
            case Types.NUMERIC:
            case Types.REAL:
            case Types.SMALLINT:
            case Types.TINYINT:
                return true;
            default:
                return false;
            }
        else
            throw new SQLException("Invalid parameter number", "S1002", 463);

    }

    public int getPrecision(int index) throws SQLException
    {
        if (index > 0 && index <= parameters.size())
            return ((CacheStatement.Parameter) parameters.get(index - 1)).precision;
        else
            throw new SQLException("Invalid parameter number", "S1002", 463);

    }

    public int getScale(int index) throws SQLException
    {
        if (index > 0 && index <= parameters.size())
            return ((CacheStatement.Parameter) parameters.get(index - 1)).scale;
        else
            throw new SQLException("Invalid parameter number", "S1002", 463);

    }

    public int getParameterType(int index) throws SQLException
    {
        if (index > 0 && index <= parameters.size())
            return ((CacheStatement.Parameter) parameters.get(index - 1)).type;
        else
            throw new SQLException("Invalid parameter number", "S1002", 463);

    }

    public String getParameterTypeName(int index) throws SQLException
    {

        if (index > 0 && index <= parameters.size())
            switch (((CacheStatement.Parameter) parameters.get(index - 1)).type)
            {
            // FLOAT and DOUBLE keep separate names here, while the class mapping below treats them
            // alike.
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            case Types.TIME:
                return "TIME";
            case Types.DATE:
                return "DATE";
            case Types.BIT:
                return "BIT";
            case Types.BIGINT:
                return "BIGINT";
            case Types.LONGVARBINARY:
                return "LONGVARBINARY";
            case Types.VARBINARY:
                return "VARBINARY";
            case Types.BINARY:
                return "BINARY";
            case Types.CHAR:
                return "CHAR";
            case Types.LONGVARCHAR:
                return "LONGVARCHAR";
            case Types.VARCHAR:
                return "VARCHAR";
            case Types.DECIMAL:
                return "DECIMAL";
            case Types.NUMERIC:
                return "NUMERIC";
            case Types.TINYINT:
                return "TINYINT";
            case Types.SMALLINT:
                return "SMALLINT";
            case Types.INTEGER:
                return "INTEGER";
            case Types.DOUBLE:
                return "DOUBLE";
            case Types.FLOAT:
                return "FLOAT";
            case Types.REAL:
                return "REAL";
            case Types.STRUCT:
                return "STRUCT";
            // Type code -51 is named RESULTSET here; any code not listed yields UNKNOWN TYPE.
            case 0 - 51:
                return "RESULTSET";
            default:
                return "UNKNOWN TYPE";
            }
        else
            throw new SQLException("Invalid parameter number", "S1002", 463);
    }

    public String getParameterClassName(int index) throws SQLException
    {

        if (index > 0 && index <= parameters.size())
            switch (((CacheStatement.Parameter) parameters.get(index - 1)).type)
            {
            case Types.TIMESTAMP:
                return "java.sql.Timestamp";
            case Types.TIME:
                return "java.sql.Time";
            case Types.DATE:
                return "java.sql.Date";
            case Types.BIT:
                return "java.lang.Boolean";
            case Types.BIGINT:
                return "java.lang.Long";
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
                // Binary types report the text byte[] rather than a fully qualified class name.
                return "byte[]";
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
            case Types.CHAR:
                return "java.lang.String";
            case Types.DECIMAL:
            case Types.NUMERIC:
                return "java.math.BigDecimal";
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
                // TINYINT and SMALLINT map to Integer, and FLOAT maps to Double while REAL maps to
                // Float.
                return "java.lang.Integer";
            case Types.FLOAT:
            case Types.DOUBLE:
                return "java.lang.Double";
            case Types.REAL:
                return "java.lang.Float";
            case 0 - 51:
                return "java.sql.ResultSet";
            default:
                // Unlisted codes default to java.lang.String, unlike getParameterTypeName, which
                // reports UNKNOWN TYPE for them; STRUCT is named there but falls into this
                // default.
                return "java.lang.String";
            }
        else
            throw new SQLException("Invalid parameter number", "S1002", 463);
    }

    public int getParameterMode(int index) throws SQLException
    {
        // The mode is returned exactly as stored in the parameter record.
        if (index > 0 && index <= parameters.size())
            return ((CacheStatement.Parameter) parameters.get(index - 1)).mode;
        else
            throw new SQLException("Invalid parameter number", "S1002", 463);
    }

	@Override
	public boolean isWrapperFor(Class<?> arg0) throws SQLException
	{
				// Only this object itself qualifies; it wraps no delegate.
				return arg0.isInstance(this);
	}

	@Override
	public <T> T unwrap(Class<T> arg0) throws SQLException
	{
	      
        // The unchecked cast holds because isInstance succeeded; any other class gets an
        // SQLException.
        if(arg0.isInstance(this))    
            return (T) this;
        
            else throw new SQLException("Receiver not a wrapper");
   
		
	}
}
