/*
 * Backs a JDBC savepoint with SQL commands run on a statement created in the constructor.
 * Construction issues SAVEPOINT, rollback issues ROLLBACK TO SAVEPOINT with the same name, and
 * release disables it. An id of -1 marks a named savepoint; any other id marks a numbered one, and
 * each getter throws for the kind it lacks.
 */
package com.selberix.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;

public class CacheSavepoint implements Savepoint {

	private Connection connection;
	private String name;
	private int id;
	private Statement statement;
	private boolean released;

	CacheSavepoint(CacheConnection c, String n, int i) throws SQLException {
		connection = c;
		name = n;
		id = i;
		released = false;
		statement = c.createStatement();
		statement.executeUpdate("SAVEPOINT " + name);
	}

	public int getSavepointId() throws SQLException {
		if (id == -1)
			throw new SQLException("Savepoint object does not have a numeric identifier");
		else
			return id;
	}

	public String getSavepointName() throws SQLException {
		if (id == -1)		
			return name;
		else
			throw new SQLException("Savepoint object does not have a String identifier");
	}

	void rollback() throws SQLException {
		// This check runs before the statement is used, because release sets the statement to
		// null.
		if (released)
			throw new SQLException ("Savepoint has already been relased");
		statement.executeUpdate("ROLLBACK TO SAVEPOINT " + name);
	}

	void release() {
		released = true;
		statement = null;
	}
	
}
