package com.selberix.cache.jdbcutil;

import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

/** This class implements GeneralDBAdapter for a generic JDBC connection to,
 * most likely, a relational database.<p>
 *
 * Server calls made through this adapter are timed and counted, overall and
 * per profile segment.
 */
public class RDBMSAdapter implements GeneralDBAdapter {

	/** Default value of the number of profile segments, if not overridden
	 * by system property.<br>
	 *
	 * @see #determineNumberOfProfiles()
	 */
	private static final int DEFAULT_NUMBER_OF_PROFILES = 2;

    /** Number of segments in profiler */
    public static int NUMBER_OF_PROFILES = -1;

    /** Elapsed time for getting data from server */
    protected static long mElapsedTime = 0;

    /** Array containing elapsed time for each segment */
    protected static long[] mElapsedTimeArray;

    /** Array containing the number of calls for each segment */
    protected static int[] mNumCallsArray;

    /** Flag indicating on/off state for each segment */
    protected static boolean[] mProfileFlag;

    /** Number of total calls over all segments. */
    protected static int mNumCalls = 0;

    /** Connection from which to create statements from. */
    protected final Connection mConnection;

	/** Statement to count the elements of a table, instantiated lazily
	 * by initCountStatement.
	 *
	 * @see #initCountStatement()
	 */
	protected Statement mCountCommand;

    /** Map of message names to call counts for each profile segment */
    private static Map [] messagesSent;
    
    /** Create a new RDBMSAdapter to interact with a server using
	 * the provided connection. Initializes the profile arrays if they are
	 * not already initialized.
	 *
	 * @param connection Connection to use to get the data from
     * @throws CacheException - thrown for atleast one reason - incorrect
     * configuration of number of profile segments.
     *
     * @see #determineNumberOfProfiles()
     */
    public RDBMSAdapter(final Connection connection) throws CacheException
	{
		// Stored before the profile arrays are set up, so the connection is kept even if
		// determining the segment count throws.
		mConnection = connection;
		// Locking on the class makes sure only one constructor sizes the static arrays. All
		// instances share them, and they are sized once: changing NUMBER_OF_PROFILES later does
		// not resize them.
		synchronized(RDBMSAdapter.class) {
			if (mProfileFlag == null) {
				// If this throws, the arrays stay null and the next construction tries again.
				int profiles = determineNumberOfProfiles();
				mElapsedTimeArray = new long[profiles];
				mProfileFlag = new boolean[profiles];
				mNumCallsArray = new int[profiles];
				
			}
		}

    }

	/** Query through {@link #NUMBER_OF_PROFILES} and the system property
	 * <code>com.selberix.profile.segments</code> to determine the number of
	 * profiles needed for this executing VM.
	 *
	 * @return The number of profile segments in this VM (default is 2)
	 * @throws CacheException if there is an unrecoverable error in trying to
	 * configure the profile segments from the system property.
	 */
	protected static int determineNumberOfProfiles() throws CacheException {
		String strNumProfiles =
			System.getProperty("com.selberix.profile.segments");
		// With no system property, a value from setNumberOfProfiles is kept. Only the unset marker
		// (any negative value, initially -1) falls back to the default of 2.
		if (strNumProfiles == null) {
			if (NUMBER_OF_PROFILES < 0)
				NUMBER_OF_PROFILES = DEFAULT_NUMBER_OF_PROFILES;
			return NUMBER_OF_PROFILES;
		}
		try {
			// A present property is re-read on every call and overwrites whatever
			// setNumberOfProfiles stored.
			NUMBER_OF_PROFILES = Integer.parseInt(strNumProfiles);
		} catch (NumberFormatException e) {
			throw new CacheException("Invalid number of profile segments" +
				" specified in system properties: " + strNumProfiles);
		}
		return NUMBER_OF_PROFILES;
	}
	
	/** Set the number of segments in profiler. This must be done before any
	 * profiling has been started.  A value given by the
	 * com.selberix.profile.segments system property takes precedence.
	 *
	 * @param num The number of profiling segments
	 */
	public static void setNumberOfProfiles(final int num) {
		// Only takes effect if set before the first adapter is constructed and the system property
		// is absent.
		NUMBER_OF_PROFILES = num;
	}

	/** Return the number of profile segments.  If not set, will return the
	 * default of DEFAULT_NUMBER_OF_PROFILES, 2.
	 *
	 * @return The number of profile (segments) for this particular client
	 * @see #setNumberOfProfiles(int)
	 * @see #determineNumberOfProfiles()
	 */
	public static int getNumberOfProfiles() {
		// Unlike determineNumberOfProfiles, this never throws. An unparsable property yields the
		// default 2 and leaves NUMBER_OF_PROFILES unchanged.
		try {
			determineNumberOfProfiles();
		} catch (CacheException e) {
			return DEFAULT_NUMBER_OF_PROFILES;
		}
		return NUMBER_OF_PROFILES;
	}

	/** Initialize the mCountCommand statement.  This is not to be done until
	 * it is actually called (lazily) to conserve the minimum amount of
	 * resources on the server in the case that a Statement is never actually
	 * needed.
	 *
	 * @throws CacheServerException - thrown if it is not possible to create
	 * a statement for this connection.
	 */
	private synchronized void initCountStatement() throws CacheServerException
	{
		// Checked again inside the synchronized method, so two callers never create two
		// statements.
		if (mCountCommand != null)
			return;
		try {
			mCountCommand = mConnection.createStatement();
		} catch (SQLException e) {
			throw new CacheServerException(e, sqlErrorText(
				"Failed to initilize connection to Cache Server", e));
		}
	}

    /** Counts the number of elements in a table.  Uses a statement in this
	 * adapter instance to be called.
     * @param table name of table elements to count
     * @param condition used to filter results out.
     * @return number of elements encountered.
     * @throws CacheServerException - thrown if there is an unrecoverable error
     * in performing the operation
     * @see #initCountStatement()
     */
    @Override
    public synchronized int countElements(final String table,
                                          final String condition)
        throws CacheServerException
    {
		// The method is synchronized because one Statement is shared by every count on this
		// adapter. Running a new query on it closes the previous ResultSet.
		if (mCountCommand == null)
			initCountStatement();
		try {
			// Both arguments go into the SQL text as given, and WHERE is always added, so
			// condition must be a full boolean expression. For example, table "Sample.Person" with
			// condition "Age > 30" gives "SELECT COUNT(*) FROM Sample.Person WHERE Age > 30".
			final String countCommand = "SELECT COUNT(*) FROM " + table
				+ " WHERE " + condition;
			ResultSet cursor = mCountCommand.executeQuery(countCommand);
			// COUNT(*) returns exactly one row, so an empty cursor is reported as a failure rather
			// than returning 0.
			if (cursor.next() == false)
				throw new CacheServerException("Failed to count elements in" +
					" " + table + " with condition " + condition);
			// JDBC column indexes start at 1.
			return cursor.getInt(1);
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to count elements" +
				" in " + table + " with condition " + condition);
		}
    }

	/** Print out the current row of data from the ResultSet.
	 * For debugging only.
	 *
	 * @param cursor The result set whose row to print
	 * @param numColumns The number of columns in this cursor
	 * @throws SQLException - for any unrecoverable error in reading the
	 * cursor.
	 */
	private static void printRowMetadata(final ResultSet cursor,
		final int numColumns) throws SQLException
	{
		// Columns are numbered from 1 to numColumns inclusive, as in JDBC.
		for (int i = 1; i <= numColumns; ++i)
			System.out.print(i + ": " + cursor.getObject(i) + "\t ");
		System.out.println();
	}

	/** Print out the column names from the ResultSet, metadata is contained in
	 * ResultSetMetaData object.  For debugging only.
	 *
	 * @param cursor The result set whose metadata to print
	 * @return The number of columns in the ResultSet's MetaData
	 * @throws SQLException - for any unrecoverable error in reading the
	 * cursor.
	 */
	private static int printRSMetadata(final ResultSet cursor)
		throws SQLException
	{
		final ResultSetMetaData metadata = cursor.getMetaData();
		final int numColumns = metadata.getColumnCount();
		for (int i = 1; i <= numColumns; ++i) {
			System.out.print(i + ": " + metadata.getColumnName(i) + "\t ");
		}
		System.out.println();
		return numColumns;
	}

    /** Execute an instruction to the database through jdbc.  Used to implement,
     * execute, and profile the operations.
     * @param cmd command to call
     * @param fullName name of operation for the error message.
    */
    protected synchronized void execute(final CallableStatement cmd,
		final String fullName)
        throws CacheServerException
    {
        // The length is read once. If the arrays were never created, only the overall totals are
        // updated.
        final int numProfiles = (mProfileFlag != null) ? mProfileFlag.length : 0;
        // Only the execute call is timed. On failure the exception skips all counting, so failed
        // calls are neither counted nor timed.
        final long start = System.currentTimeMillis(); //get time b4 call
        try {  // the statement
			cmd.execute();
        } catch (SQLException e) {
            throw new CacheServerException(e,
				sqlErrorText("Failed to execute " + fullName, e));

        }
        final long end = System.currentTimeMillis(); //get time after call
        // The same wall-clock interval goes to the totals and to every segment that is on. A call
        // made while two segments are on counts in both.
        ++mNumCalls; //update total count
        mElapsedTime += end - start; //and total time
        // increment data processed for profiler
        for (int j = 0; j < numProfiles; ++j) {
            if (mProfileFlag[j]) {
                ++mNumCallsArray[j];
                mElapsedTimeArray[j] += end - start;
			}
        }
    }

	/** Get a Callable statement from the given Connection conn using the SQL
	 * command code in cmd
	 *
	 * @param conn The connection to use to prepare the call from the code
	 * @param cmd The SQL command
	 * @return The prepared CallableStatement for execution given by the cmd
	 * string
	 * @throws CacheServerException If the call cannot be prepared for execution.
	 */
	public static CallableStatement prepareCall(final Connection conn,
		final String cmd) throws CacheServerException
	{
		try {
			return conn.prepareCall(cmd);
		} catch (SQLException e) {
			throw new CacheServerException(e,
				sqlErrorText("Failed to prepare call: " + cmd, e));
		}
	}

	/** Prepare the error message for an SQLException.
	 * Process the entire exception chain and return it as a string.
	 *
	 * @param error The message to prefix the exception details with
	 * @param e The initial SQLException
	 * @return The exception message as a string
	 */
	public static String sqlErrorText(final String error,
									  final SQLException e)
	{
		// Walks the getNextException chain recursively, adding one bracketed block per link. Two
		// chained exceptions give the prefix followed by two "[Message: ... SQL state: ...]"
		// lines.
		final SQLException chainLink = e.getNextException();
		String buf = error
					 + "\n[Message: <" + e.getMessage() + ">"
					 + " Error code: <" + e.getErrorCode() + ">"
					 + " SQL state: <" + e.getSQLState() + ">" + "]";
		if (chainLink == null)
			return buf;
		return sqlErrorText(buf, chainLink);
	}

    @Override
    public long getServerTime()
    {
        return mElapsedTime;
    }

    @Override
    public int getNumberServerCalls()
    {
        return mNumCalls;
    }

    @Override
    public long getServerTime(final int segment)
    {
        // segment must be from 0 to the segment count minus 1. The arrays exist only after the
        // first adapter has been constructed.
        return mElapsedTimeArray[segment];
    }

    @Override
    public int getNumberServerCalls(final int segment)
    {
        return mNumCallsArray[segment];
    }

    /**
    * Get the messages sent to the server from the specified segment, includes
    * the number of times the message (method) was called in the segment.
    * Messages are returned in a Map with Strings, containing the method
    * name, with an Integer value representing the number of times the message
    * was sent.
    *
    * @param segment The segment the messages were sent in
    * @return Map full of message names and the number of times that
    * message was sent.
    */
    public static Map getMessagesSent(final int segment)
    {
        // The per-segment maps are created only by updateProfiler, so this is valid only after
        // that has run once.
        return messagesSent[segment];
    }

    @Override
    public void resetProfile(final int profilerSegment)
    {
        mElapsedTimeArray[profilerSegment] = 0;
        mNumCallsArray[profilerSegment] = 0;
		// Nothing to clear if updateProfiler has never created the maps.
		if (messagesSent == null)
			return;
        if (messagesSent[profilerSegment] != null)
			messagesSent[profilerSegment].clear();
    }

    @Override
    public void setProfileOn(final int profilerSegment)
    {
        mProfileFlag[profilerSegment] = true;
    }

    @Override
    public void setProfileOff(final int profilerSegment)
    {
        mProfileFlag[profilerSegment] = false;
    }

    @Override
    public void close(final boolean flag)
		throws CacheServerException
    {
		// false leaves the connection open for other users of it.
		if (flag == false)
			return;
		try {
			mConnection.close();
		} catch (SQLException e) {
			throw new CacheServerException(e, "Failed to close prepared JDBC"
				+ " Connection");
		}
	}

	/** Execute the prepared query passed.  Run the profiler if it
	 * is on.  Return the database cursor.
	 * @param request The prepared query to execute
	 * @return cursor pointing to the data
	 * @throws SQLException if there is an unrecoverable error.
	 */
	public ResultSet executeQuery(final PreparedStatement request)
		throws SQLException
	{
        final int numProfiles = (mProfileFlag != null) ? mProfileFlag.length : 0;
        final long start = System.currentTimeMillis(); //get time b4 call
        // If the query throws, nothing is counted. The caller owns the returned cursor and must
        // close it.
        final ResultSet cursor = request.executeQuery();
        final long end = System.currentTimeMillis(); //get time after call
        ++mNumCalls; //update total count
        mElapsedTime += end - start; //and total time
		// increment data processed for profiler
        for (int j = 0; j < numProfiles; ++j) {
            if (mProfileFlag[j]) {
                ++mNumCallsArray[j];
                mElapsedTimeArray[j] += end - start;
			}
        }
		return cursor;
	}

    /**
    * Update the profiler with the elapsed time of a call and count the
    * message sent to the server in each active segment.
    */
    protected static void updateProfiler(final long start,
										 final long end,
										 final String name)
    {
        final int numProfiles = (mProfileFlag != null) ? mProfileFlag.length : 0;
        ++mNumCalls;
        mElapsedTime += end - start;
        // The maps are sized by the segment count at the first call, matching mProfileFlag.
        if (messagesSent == null) {
            // initialize the maps for each segment
            messagesSent = new Map[numProfiles];
            for (int k = 0; k < numProfiles; ++k)
			{
				messagesSent[k] = new HashMap();
            }
        }
        for (int j = 0; j < numProfiles; ++j) {
            // A message is counted only in segments that are currently on. The totals above always
            // count it.
            if (mProfileFlag[j]) {
                ++mNumCallsArray[j];
                mElapsedTimeArray[j] += end - start;
                // Counts are boxed Integers, so each call stores a new value under the message
                // name.
                Integer callCount = (Integer) messagesSent[j].get(name);
                if (callCount == null)
                    callCount = new Integer(1);
                else
                    callCount = new Integer(callCount.intValue() + 1);
                messagesSent[j].put(name, callCount);
            }
        }
    }

}
