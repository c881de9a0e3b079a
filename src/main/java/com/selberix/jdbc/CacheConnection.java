package com.selberix.jdbc;

import com.selberix.MachineInfo;
import com.selberix.jgss.GSSSocket;
import com.selberix.jsse.SSLSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * JDBC connection to a Cache server.
 */
public final class CacheConnection implements Connection {
    /**
     * Upper bound for prePreparseCache; entries are never evicted.
     */
    private final static int PRE_PREPARSE_CACHE_MAX_SIZE = 50;
    /**
     * The highest protocol this client offers in HANDSHAKE; the server may answer with a lower
     * one.
     */
    final static int PROTOCOL_VERSION = 45;
    

    public LogFileStream logFile = null;        /*  stream for debug logging        */
    HashMap cachedPrepares = null;          /*  tracks statements cached on the server */

    int nextServerCursorNumber = 0;         /* next available cursor number for prepared statements.   */ 
    /**
     * -1 means no recycled cursor number is waiting.
     */
    int recycledServerCursorNumber = -1;    /*  most recent server cursor number recycled by the server */         



    InStream inMessage = null;                  /* InStream for server communication        */
    OutStream outMessage = null;                /* OutStream for server communication       */
    String serverVersion;                              
    int delimitedIds = 0;                               /* are delimited identifiers enabled  */
    String url = null;                                  /* the server & database for this connection    */

    String user = null;                                 /* User to logon as. Can be null.       */

    MessageCount messageCount;
    InputStream inputStream;                           /* the data input stream                   */
    OutputStream outputStream;                         /* the data output stream                  */

    int protocolVersion;                           /*  the protocol version used with the server   */

    int isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED; /*  the default isolation level     */
 
    int supportedIsolationLevels;                                  /* returned by connect message */

    ConnectionInfo connectionInfo;                  /*   class to hold connection specific information  */
    CachePooledConnection pooled = null;            /*   Provide access to the registered pooled 
                                                        connection for this connection                  */

    HashMap prePreparseCache;            /*  Cache associated with Strings */ 
    
    private String cacheJobNumber = "-1";               /*  cache system job number, set by server on connect */


    private Socket socket = null;                       /*   require for closing connection   */

    private String password = null;                     /*  password that logged into cache         */
    private boolean closed = true;                      /* true if the connection is closed  */
    private boolean autoCommit = true;                  /* is the driver in autocommit mode.        */
    private boolean isReadOnly = false;                 /* is the Connection read only      */

    private Vector statementPool;                       /*  vector pool of available statements. creating statements can be time 
                                                            consuming, so we'll pool them on close, and reuse if needed    */
    private Vector preparedStatementPool;                         
    private Vector callableStatementPool;

    private SQLWarning warnings = null;                 /* linked list of warnings                      */


    private  int securityLevel;
    private  String principalName;
    private  String sSLConfigName;
    private  String keyRecoveryPassword;

    private RegisteredDatabases registeredDatabases = null;

    private HashMap savepoints;                 /* map of savepoints for this connection    */
    private int savepointId = 0;                /* used to generate names of unnamed savepoints     */

    private Properties clientInfo;
 

   /**
     * Thread-safe counter that numbers the messages sent to the server.
     */
    final static class MessageCount {
        int count = 0;
        synchronized final int getCount() {
            // Pre-increment, so the first message of a connection is numbered 1.
            return ++count;
        }
    }

   /**
     * Parse information of an sql statement, kept so the statement can be set up again
     * without parsing. The sql string acts as the key.
     */
    static final class CachedSQL {
        int hasReturnValue;         /* 0 if there is no return value, otherwise there is one  */
        int statementType;          /*  SQL_UPDATE or SQL_QUERY                                */
        String sqlText;             /*  complete text of sql statement                         */
        Vector parameters;          /*  vector containing information on parameters            */
        int resultSetConcurrency;   /* is the result set concurrency read-only or updatable    */
        SysList additionalParameterInfo;/*  parameter info needed to prepare the statement.    */

        /**
         * Takes a snapshot of s's parse results; parameters come from saveParameterInfo.
         */
        CachedSQL (CacheStatement s) {
            hasReturnValue = s.hasReturnValue;
            statementType = s.statementType;
            sqlText = s.sqlText;
            resultSetConcurrency = s.resultSetConcurrency;
            parameters = s.saveParameterInfo();
            additionalParameterInfo = s.additionalParameterInfo;
        }   
    }

   /**
     * A statement prepared on the server, kept so that it does not have to be
     * prepared again. The same sql text is never cached twice.
     */
    static final class CachedPrepare {

        int serverCursorNumber;         /* The server cursor number that the statement is prepared under */
        Statement ownedBy;              /* This is null if there is no execute in progress, otherwise this is the 
                                           java sql statement object that has called execute on this prepare      */
        String sqlText;                 /*  complete text of sql statement                         */
        Vector parameters;              /*  vector containing information on parameters            */
        Vector columns;                 /*  columns returned by the query   */
        int statementType;              /*  SQL_UPDATE or SQL_QUERY                                */
        int hasReturnValue;
        SysList  additionalParameterInfo;/*  parameter info needed to prepare the statement.       */
       
        /**
         * With o true, s is the owner from the start. columns is cloned when present and left null
         * otherwise.
         */
        CachedPrepare (CacheStatement s, boolean o) {
            sqlText = s.sqlText;
            serverCursorNumber = s.serverCursorNumber;
            if (o == true )
                ownedBy = s;
            else
                ownedBy = null;

            if (s.columns != null)
                columns = (Vector) s.columns.clone();
            parameters = s.saveParameterInfo();
            statementType = s.statementType;
            hasReturnValue = s.hasReturnValue;
            additionalParameterInfo = s.additionalParameterInfo;
        }   
    }   

    /**
     * Builds the form of a user name or password sent in CONNECT. Byte i of the input is XORed
     * with the fixed mask and kept to 8 bits. Its output index is added modulo 256, the result is
     * rotated right by 3 bits, and it is stored at the mirrored position l-1-i. For l = 3, input
     * byte 0 gets 2 added and ends in out[2], while input byte 2 gets 0 added and ends in out[0].
     * l must not exceed in.length, or the loop reads past the input.
     */
    final private  byte[]  encode(int l, byte [] in) {
        int i = 0;
        byte[] out = new byte[l];
        while (l > 0) {
            int tmp;
            l--;
            tmp = in[i] ^ 0xA7;
            tmp = tmp & 0xff;       
            tmp = tmp + l;
            tmp = tmp & 0xff;
            // Rotates the 8-bit value right by 3; bits shifted above bit 7 are dropped by the byte
            // cast below. Example: 0x01 becomes 0x20.
            tmp = (tmp << 5) | (tmp >> 3);
            out[l] = (byte)tmp;
            i++;
        }
        return out;
    }
    /**
     * An explicit username or password wins over the user and password properties. A log file that
     * cannot be opened is dropped silently.
     */
    CacheConnection(String url, String server, int port, String namespace, String name, String eventClass, boolean nodelay,Properties props, String username, String password) throws SQLException {
        init();
        this.url = url;

        String tempString;
        // Non-numeric text makes parseInt throw NumberFormatException. Levels 1 to 3 require a
        // service principal name, level 10 reads the SSL settings, and other values read nothing
        // more.
        tempString = props.getProperty("connection security level");
        if (tempString != null){            
            securityLevel = Integer.parseInt(tempString);
            if ((securityLevel > 0) && (securityLevel < 4)) {      /*  use GSS security   */
                
                principalName = props.getProperty("service principal name");
                if (principalName == null)
                    throw new SQLException("No Service Principal Name: Connection Security Level is: "  + securityLevel);
            } else if (securityLevel == 10) {   /*  we are going to use ssl sockets */
                sSLConfigName = props.getProperty("SSL configuration name");  /*  specific name of configuration    */
                keyRecoveryPassword = props.getProperty("key recovery password");
             }
        }       
          

        if (username != null)
            user = username;
        else 
            user = props.getProperty("user");

        if (password != null)
            this.password = password;
        else 
            this.password = props.getProperty("password");

        if (name != null) {
            try {
                // This creates a file stream to write the log to
                logFile = new LogFileStream(name);
            } catch (IOException e) {
                logFile = null;
            }
        }
        if (closed == false)
        	return;

        this.isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        connect(server, port, namespace, eventClass, DriverManager.getLoginTimeout(),
            nodelay, props);
    }

    /**
     * Settings come from the data source. connect gets null properties here, so no socket options
     * or isolation property apply, and the data source's default isolation stays.
     */
    CacheConnection(CacheDataSource ds, String username, String password, CachePooledConnection pc) throws SQLException {
        
        init();
        securityLevel = ds.getConnectionSecurityLevel();
        principalName = ds.getServicePrincipalName();
        sSLConfigName = ds.getSSLConfigurationName();
        keyRecoveryPassword = ds.getKeyRecoveryPassword();
        this.url =  ds.getURL();
        this.user = username;
        this.password = password;
        this.pooled = pc;       
        java.io.PrintWriter str;
        str = ds.getLogWriter();
        if (str != null) {
             try {
                 logFile = new LogFileStream(str);
             } catch (java.io.IOException e) {
                 logFile = null;
             }
        }
        this.isolationLevel = ds.getDefaultTransactionIsolation();

        connect(ds.getServerName(), ds.getPortNumber(), ds.getDatabaseName(), ds.getEventClass(), 
            ds.getLoginTimeout(), ds.getNodelay(), null);

    }

    /**
     * Wraps streams and a socket supplied by the caller. No HANDSHAKE or CONNECT is sent, and the
     * connection counts as open at once. The casts throw ClassCastException if the objects are not
     * InStream, OutStream, Socket and LogFileStream.
     */
    public CacheConnection(Object in, Object out, Object sock, String databaseName, int port, int clientProtocol, Object log) throws Exception { 
        init();
        // Keeps the lower of PROTOCOL_VERSION and clientProtocol; with a client at 42 the
        // connection uses 42.
        if (protocolVersion > clientProtocol)       /*  take smaller number and only support */
            protocolVersion = clientProtocol;        /* protocols previous the client's, this    */
                                                    /* will keep client and server in sync.     */
        this.closed = false;
        this.isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
        socket = (Socket)sock;
        String remoteIP = socket.getInetAddress().getHostAddress();
        remoteIP = MachineInfo.getIPAddress(remoteIP);
        this.url = "jdbc:Cache://" + remoteIP +":"+port+"/"+databaseName;
        logFile = (LogFileStream)log;
        user = "_SYSTEM";
        password = "SYS";
        inputStream = ((InStream)in).inputStream;
        outputStream = ((OutStream)out).outputStream;
        inMessage = (InStream)in;
        outMessage = (OutStream)out;
    }

   
    /**
     * Holds at most PRE_PREPARSE_CACHE_MAX_SIZE entries and never evicts. Once full, nothing is
     * added or replaced, not even for sql already present.
     */
    void addPrePreparseCache(String sql, CacheStatement s) {

        /*  store the sql text and the parameter information of this query, so
            it's simpler next time around    */
        if(prePreparseCache.size() < PRE_PREPARSE_CACHE_MAX_SIZE) {
            prePreparseCache.put(sql, new CachedSQL(s));
        }
    }

    private void init(){
        protocolVersion = PROTOCOL_VERSION;
        securityLevel = 0;
        principalName = null;
        sSLConfigName = null;
        keyRecoveryPassword = null;
        statementPool = new Vector();
        preparedStatementPool = new Vector();
        callableStatementPool = new Vector();
        cachedPrepares = new HashMap();       /*  hash map for cached prepares */
        messageCount = new MessageCount();
        
        prePreparseCache = new HashMap();     /*  key is sql string, item is the cached parse information */

        clientInfo = new Properties();
        
    } 
	public Statement createStatement() throws SQLException {
	    return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}
	
	public PreparedStatement prepareStatement(String sql) throws SQLException {
	    return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}
	
	public CallableStatement prepareCall(String sql) throws SQLException {
	    return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
	}
	
	public String nativeSQL(String sql) throws SQLException {
	    return sql;
	}
	     
    public PreparedStatement prepareStatement(String sql, long flags) throws SQLException {
        CachePreparedStatement ps = (CachePreparedStatement)prepareStatement(sql, 2, flags);
        ps.statementType = 2;
        return ps;
    }

    /**
     * Statements from this method, pooled or new, are always forward-only and read-only.
     */
    public PreparedStatement prepareStatement(String sql, int prepareMode, long flags) throws SQLException {
        
        if (closed == true) 
            throw new SQLException("Connection not open", "08003");
                
        /*  check to see if there is a statement in the pool     */
        CachePreparedStatement ps = (CachePreparedStatement)getStatement(preparedStatementPool, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        if (ps == null) 
            ps = new CachePreparedStatement(this, ResultSet.TYPE_FORWARD_ONLY, sql, prepareMode, flags);
        else  {
            ps.prepare(sql, prepareMode, flags);
        }
        return ps;
    }

    public CallableStatement prepareCall(String sql, int prepareMode, long flags) throws SQLException {
        if (closed == true) 
            throw new SQLException("Connection not open", "08003");

        /*  check to see if there is a statement in the pool     */
        CacheCallableStatement ps = (CacheCallableStatement)getStatement(callableStatementPool, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY);
        if (ps == null) 
            return new CacheCallableStatement(this, sql, prepareMode, flags);

        ps.prepare(sql, prepareMode, flags);
        return ps;
    }
	
	/**
	 * The flag is stored locally and sent to the server; no reply is read for this message.
	 */
	public synchronized void setAutoCommit(boolean autoCommit) throws SQLException {
	    if (closed == true) 
	        throw new SQLException("Connection not open", "08003");
		this.autoCommit=autoCommit;
        synchronized(messageCount) {
            if (this.autoCommit == true)
    		    outMessage.wire.writeHeader(AUTOCOMMIT_ON);
            else
    		    outMessage.wire.writeHeader(AUTOCOMMIT_OFF);
            outMessage.send( messageCount.getCount());
        }
	}
	
	public synchronized boolean getAutoCommit() throws SQLException {
	    if (closed == true) 
	        throw new SQLException("Connection not open", "08003");

		return autoCommit;
	}
	
	/**
	 * Waits for the server's reply. Ending the transaction also discards every savepoint.
	 */
	public void commit() throws SQLException {
	    if (closed == true) 
	        throw new SQLException("Connection not open", "08003");
        synchronized(messageCount) {
            outMessage.wire.writeHeader(COMMIT);
            outMessage.send(messageCount.getCount());
            inMessage.readHeader(0, 0, ALLOW_ERROR_0);
        }
        savepoints = new HashMap();
	}
	     
    /**
     * Waits for the server's reply. Ending the transaction also discards every savepoint.
     */
    public void rollback() throws SQLException {    
	    if (closed == true) 
	        throw new SQLException("Connection not open", "08003");
        synchronized (messageCount) {
            outMessage.wire.writeHeader(ROLLBACK);
            outMessage.send(messageCount.getCount());
            inMessage.readHeader(0, 0, ALLOW_ERROR_0);
        }
        savepoints = new HashMap();
	}
	    
    /**
     * A pooled connection is handed back through its pooled owner and stays open. Otherwise
     * DISCONNECT is sent without waiting for a reply, the socket and log file are closed, and the
     * streams are dropped.
     */
    public synchronized void close() throws SQLException {
        if (closed == true)     
			return;     
        if (pooled != null) {           
            closePooledConnection();    
            return;
        }
        if (this.registeredDatabases != null) { 
            registeredDatabases.onClose();
            
            // If closed is already set after onClose, no DISCONNECT is sent.
            if  (this.closed == true )          /*  have all connections with this one closed?  */
                return;
        }

        closed = true;
        cachedPrepares = null;  

        synchronized(messageCount) {
            outMessage.wire.writeHeader(DISCONNECT);
            outMessage.send(messageCount.getCount());
        }
        try {
            socket.close();
        } catch(Exception e) {
        }
        socket = null;
        if (logFile!=null){          
            logFile.close();
            logFile = null;
        }
        outMessage = null;
        inMessage = null;
        clientInfo = null;
    }
        
    public boolean isClosed() throws SQLException {
        return closed;
    }     
    	
    public synchronized DatabaseMetaData getMetaData() throws SQLException {
	    if (closed == true)
	        throw new SQLException("Connection not open", "08003");

	    return new CacheDatabaseMetaData(this);
    }

    public synchronized void setReadOnly(boolean readOnly) throws SQLException {
	    if (closed == true)
	        throw new SQLException("Connection not open", "08003");

	    this.isReadOnly = readOnly;
    }

    public synchronized boolean isReadOnly() throws SQLException {
	    if (closed == true)
	        throw new SQLException("Connection not open", "08003");

	    return isReadOnly;
    }

    public void setCatalog(String catalog) throws SQLException {
	    if (closed == true)
	        throw new SQLException("Connection not open", "08003");
        return;
    }

    public String getCatalog() throws SQLException {
	    if (closed == true)
	        throw new SQLException("Connection not open", "08003");

        return null;
    }

    /**
     * Only READ_UNCOMMITTED and READ_COMMITTED are accepted. READ_COMMITTED is also refused when
     * the server reported supportedIsolationLevels 1. Asking for the current level returns before
     * any check, and no reply is read for the message.
     */
    public synchronized void setTransactionIsolation(int level) throws SQLException {
	    if (closed == true)
	        throw new SQLException("Connection not open", "08003");

        if (this.isolationLevel == level)   /* don't do if we're already in this   */
            return;

        if ((level == Connection.TRANSACTION_NONE) || (level == Connection.TRANSACTION_REPEATABLE_READ) ||
            (level == Connection.TRANSACTION_SERIALIZABLE)) {
            throw new SQLException("Unsupported isolation level " +level, "S1000", 460);
        }

        if ((supportedIsolationLevels == 1) && (Connection.TRANSACTION_READ_COMMITTED == level))
            throw new SQLException("Unsupported isolation level " +level, "S1000", 460);

        synchronized (messageCount) {
            if (level == Connection.TRANSACTION_READ_UNCOMMITTED)
                outMessage.wire.writeHeader(READ_UNCOMMITTED);
            else
                outMessage.wire.writeHeader(READ_COMMITTED);
            outMessage.send(messageCount.getCount());
        }
        this.isolationLevel = level;
    }


    public synchronized int getTransactionIsolation() throws SQLException {
 	    if (closed == true)
	        throw new SQLException("Connection not open", "08003");
        return this.isolationLevel;
    }

    public SQLWarning getWarnings() throws SQLException {
        if (closed == true)
	        throw new SQLException("Connection not open", "08003");
        return this.warnings;
    }

    public void clearWarnings() throws SQLException {
	   if (closed == true)
	        throw new SQLException("Connection not open", "08003");
        this.warnings = null;
    }

	// define values for message types sent to server  

	static final byte[] HANDSHAKE ={'H','S'};
    /**
     * Two-character message type codes written by writeHeader; each must match the code the server
     * expects for that request.
     */
    static final byte[] CONNECT = {'C','N'};
    static final byte[] DISCONNECT = {'D','C'};
	static final byte[] PREPARE = {'P','P'};
    static final byte[] DIRECT_UPDATE = {'D','U'};
    static final byte[] DIRECT_QUERY = {'D', 'Q'};
    static final byte[] DIRECT_STORED_PROCEDURE = {'D', 'S'};

 	static final byte[] PREPARED_UPDATE_EXECUTE = {'P', 'U'};
    static final byte[] PREPARED_QUERY_EXECUTE = {'P', 'Q'};
    static final byte[] FETCH_DATA = {'F', 'D'};
    static final byte[] CLOSE_CURSOR = {'C', 'C'};
    static final byte[] PREPARE_STORED_PROCEDURE = {'S', 'P'};
    static final byte[] STORED_PROCEDURE_UPDATE_EXECUTE = {'S', 'U'};
    static final byte[] STORED_PROCEDURE_QUERY_EXECUTE = {'S', 'Q'};
    static final byte[] STORED_PROCEDURE_FETCH_DATA = {'S', 'F'};
    static final byte[] EXECUTE_MULTIPLE_RESULT_SETS = {'M', 'S'};
    static final byte[] MULTIPLE_RESULT_SETS_FETCH_DATA = {'M', 'D'};
    static final byte[] GET_MORE_RESULTS = {'M', 'R'};
    static final byte[] GET_STREAM_SIZE = {'S', 'S'};
    static final byte[] RETRIEVE_STREAM = {'R', 'S'};
    static final byte[] OPEN_STREAM = {'O', 'S'};
    static final byte[] READ_STREAM = {'J', 'S'};
    static final byte[] STORE_BINARY_STREAM = {'S', 'B'};
    static final byte[] STORE_CHARACTER_STREAM = {'S', 'M'};
    static final byte[] STREAM_GET_BYTES = {'G', 'B'};
    static final byte[] STREAM_SET_BYTES = {'S', 'Z'};
    static final byte[] STREAM_TRUNCATE = {'S', 'X'};
    static final byte[] STREAM_GET_POSITION = {'G', 'P'};
    static final byte[] CLOSE_STREAM = {'C', 'S'};
    static final byte[] GET_CACHE_RESULT_SET_OBJECT = {'F', 'R'};
    static final byte[] GET_STRUCT_OBJECT = {'F', 'S'};
    static final byte[] COMMIT = {'T', 'C'};
    static final byte[] ROLLBACK = {'T', 'R'};
    static final byte[] READ_COMMITTED = {'R', 'C'};
    static final byte[] READ_UNCOMMITTED = {'R', 'U'};
    static final byte[] AUTOCOMMIT_OFF = {'A', 'F'};
    static final byte[] AUTOCOMMIT_ON = {'A', 'N'};  
    static final byte[] TOGGLE_SYNCHRONOUS_COMMIT = {'T', 'S'};      /* toggle synchronous commit on and off */
    static final byte[] GET_AUTO_GENERATED_KEYS = {'G', 'G'};
    static final byte[] IN_TRANSACTION = {'I', 'T'};
    static final byte[] JDBC_BESTROWID = {'B', 'R'};
    static final byte[] JDBC_CATALOGS = {'C', 'A'};
    static final byte[] JDBC_COLUMNPRIV = {'C', 'P'};
    static final byte[] JDBC_COLUMNS = {'C', 'O'};
    static final byte[] JDBC_CROSSREFERENCE = {'C', 'R'};
    static final byte[] JDBC_EXPORTEDKEYS = {'E', 'K'};
    static final byte[] JDBC_IMPORTEDKEYS = {'I', 'K'};
    static final byte[] JDBC_INDEXINFO = {'I', 'I'};
    static final byte[] JDBC_PRIMARYKEYS = {'P', 'K'};
    static final byte[] JDBC_PROCEDURECOL = {'P', 'C'};
    static final byte[] JDBC_PROCEDURES = {'P', 'R'};
    static final byte[] JDBC_SCHEMAS = {'S', 'C'};
    static final byte[] JDBC_TABLEPRIV = {'T', 'P'};
    static final byte[] JDBC_TABLES = {'T', 'A'};
    static final byte[] JDBC_TABLETYPES = {'T', 'T'};
    static final byte[] JDBC_TYPEINFO = {'T', 'I'};
    static final byte[] JDBC_VERSIONCOL = {'V', 'C'};
    static final byte[] JDBC_UDTS = {'U', 'T'};
    static final byte[] JDBC_SUPER_TYPES = {'S', 'Y'};
    static final byte[] JDBC_SUPER_TABLES = {'S', 'L'};
    static final byte[] JDBC_GET_ATTRIBUTES = {'A', 'T'};
    static final byte[] JDBC_GET_FUNCTION_COLUMNS = {'F', 'C'};
    static final byte[] JDBC_GET_FUNCTIONS = {'F', 'N'};  
    static final byte[] JDBC_CLIENT_INFO_PROPERTIES = {'C', 'F'};
    static final byte[] SET_CLIENT_INFO_PROPERTIES = {'C', 'G'};
    public static final byte[] XA_START = {'X','S'};            /*  start a transaction */ 
    public static final byte[] XA_END = {'X','E'};              /*  end a transaction   */
    public static final byte[] XA_FORGET = {'X','F'};           /*  forget about a transaction  */
    public static final byte[] XA_PREPARE = {'X', 'P'};         /*  prepare a transaction */
    public static final byte[] XA_COMMIT = {'X','C'};           /*  commit a transaction*/
    public static final byte[] XA_ROLLBACK = {'X','R'};         /*  rollback a transaction  */
    public static final byte[] XA_RECOVER = {'X','V'};          /*  recover registered transactions  */   

    static final byte[] EXECUTE_STATIC_CURSOR = {'E', 'X'};
    static final byte[] DIRECT_STATIC_CURSOR = {'D', 'X'};
    static final byte[] FETCH_STATIC_CURSOR = {'F', 'X'};
    static final byte[] UPDATE_CACHE = {'U', 'C'};
    static final byte[] RESET_CONNECTION = {'R', 'N'};
    static final byte[] GET_SERVER_ERROR = {'O', 'E'};
    static final byte[] EXECUTE_STATEMENT_BATCH = {'E', 'B'};
    static final byte[] CLOSE_STATEMENT = {'C', 'U'};
    static final byte[] QUICK_LOAD = {'Q','L'};

	/*  constants for simple quick jumps in object access    */
    static final byte[] QUICK_CHILD_TABLE_LOAD = {'Q', 'Z'};
    static final byte[] QUICK_CHILD_TABLE_CREATE = {'Q', 'X'};
    static final byte[] QUICK_CHILD_TABLE_REMOVE = {'Q', 'K'};
    static final byte[] QUICK_STORE = {'Q', 'S'};
    static final byte[] QUICK_CREATE = {'Q', 'C'};
    static final byte[] QUICK_REMOVE = {'Q', 'R'};

    static final byte[] QUICK_FIND_ROWID_BY_PK = {'Q', '1'};
    static final byte[] QUICK_FIND_ROWID_BY_CONSTRAINT = {'Q', '2'};
    static final byte[] QUICK_FIND_PK_BY_CONSTRAINT = {'Q', '3'};
    static final byte[] QUICK_REMOVE_BY_PK = {'Q', '4'};
    static final byte[] QUICK_CREATE_BY_PK = {'Q', '5'};
    static final byte[] QUICK_STORE_BY_PK = {'Q', '6'};
    static final byte[] QUICK_LOAD_BY_PK = {'Q', '7'};
    static final byte[] QUICK_CHILD_TABLE_REMOVE_BY_PK = {'Q', '8'};
    static final byte[] QUICK_CHILD_TABLE_CREATE_BY_PK = {'Q', '9'};
    static final byte[] QUICK_CHILD_TABLE_LOAD_BY_PK = {'Q', 'A'};
    static final byte[] QUICK_GET_CHILDREN_PKS = {'Q', 'B'};
    static final byte[] QUICK_GET_CHILDREN_PKS_BY_PK = {'Q', 'D'};  
    static final byte[] QUICK_FIND_PK_BY_ROWID = {'Q', 'E'};

    static final byte[] QUICK_BULK_LOAD = {'Q', 'M'};
    static final byte[] QUICK_BULK_CREATE = {'Q', 'N'};
    static final byte[] QUICK_BULK_STORE = {'Q', 'O'};
    static final byte[] QUICK_BULK_SAVE_BY_PK = {'Q', 'W'};
    static final byte[] QUICK_QUERY = {'Q', 'Q'};

    /*  JPA flush                                                                                              */
    static final byte[] QUICK_JPA_FLUSH = {'Q', 'F'};
    


    static final byte[] GET_CACHE_INFO = {'C', 'I'};     /*  get info on running cache         */

    static final byte[] PING = {'P', 'G'};                   /* ping the server                  */      
    static final byte[] PING_TWO = {'P', '2' };

   
    /**
     * Characteristics of the cache of prepared statements.
     * <p>
     * MAX_CACHE_SIZE: number of cached prepares at which the cache gets trimmed.
     * <p>
     * ITEMS_TO_REMOVE: maximum number of entries removed from the cache when it is trimmed.
     *  
     */
    final static int MAX_CACHE_SIZE = 500;
    final static int ITEMS_TO_REMOVE = 100;

    final static int MAX_STATEMENT_POOL_SIZE = 40;   /* maximum number of statements that will be 
                                                        available in the statement pool. This is 
                                                        per statement type.     */

    /*   allow errors, because we've already informed of the error overwrite
               current error    */
    final static int ALLOW_ERROR_0 = 0;

    /**
     * errorsAllowed values for processError; each one lets through only the code of the same
     * number.
     */
    final static int ALLOW_ERROR_100 = 100;
    final static int ALLOW_ERROR_403 = 403;
    final static int ALLOW_ERROR_404 = 404;  
    final static int ALLOW_ERROR_417 = 417;     /*  conditionally allows error 417 to be returned.     */
    /**
     * 404 + 100 = 504. The value differs from each single constant, so processError can tell them
     * apart.
     */
    final static int ALLOW_ERRORS_100_AND_404 = ALLOW_ERROR_404 + ALLOW_ERROR_100;

    /**
     * The socket read timeout in whole seconds, truncated: 2500 ms reads as 2.
     */
    int getQueryTimeout() throws SQLException {
        try {
            return socket.getSoTimeout()/1000;
        } catch(SocketException e) {
            throw new SQLException("Communication link failure: "+e.getMessage(), "08S01",461);
        }
    }

    /**
     * Sets the read timeout of the one socket shared by all statements, so it applies to every
     * later read on this connection. Seconds are turned into milliseconds, and 0 means no timeout.
     */
    void setQueryTimeout(int timeout) throws SQLException {
        try {

            synchronized(socket) {
                socket.setSoTimeout(timeout*1000);
            }
        } catch(SocketException e) {
            throw new SQLException("Communication link failure: "+e.getMessage(), "08S01",461);
        }
    }

    /**
     * <p>Configure the connection socket if the corresponding properties have been specified.
     * @param props additional connection options passed in
     */
    private void configureSocket(Properties props) throws SQLException
    {
    	if (props==null)
    		return;
    	
    	try {
    		String value;
    		// Any text other than "true", in any case, gives false. Bad numbers end as "Bad socket
    		// option", which connect reports as a communication link failure.
    		if ((value=props.getProperty("TCP_NODELAY"))!=null)
    			socket.setTcpNoDelay(Boolean.valueOf(value).booleanValue());
    		if ((value=props.getProperty("SO_SNDBUF"))!=null)
    			socket.setSendBufferSize(Integer.parseInt(value));
    		if ((value=props.getProperty("SO_RCVBUF"))!=null)
    			socket.setReceiveBufferSize(Integer.parseInt(value));
    	} catch (Exception e) {
    		throw new SQLException("Bad socket option: "+e.getMessage(), "08S01", 461);
    	}
    }
    	
    /**
     * Opens the socket, exchanges HANDSHAKE and CONNECT, and marks the connection open only after
     * both replies have been read. Any failure closes the socket and is reported as a
     * communication link failure with state 08S01 and code 461. This includes a protocol below 39,
     * a 417 refusal or a bad socket option.
     */
    synchronized private void connect(String server, int port, String namespace, String eventClass, int loginTimeout, boolean nodelay, Properties props) throws SQLException {
        // Null credentials become empty strings; empty ones are sent as null items in the CONNECT
        // message.
        if (user == null)
            user = "";
        if (password == null)
            password = "";

        // This property can only select READ_COMMITTED, and it overrides the level the constructor
        // set before calling connect.
        if (props != null) {
            String isolation = props.getProperty("TransactionIsolationLevel"); 
            if ((isolation != null) && (isolation.equals("TRANSACTION_READ_COMMITTED"))) {  
                isolationLevel = TRANSACTION_READ_COMMITTED;
            }
        }
        try {
           // Levels 1 to 3 use GSS with the principal name checked in the constructor, and 10 uses
           // SSL.
           if (securityLevel == 0)
                socket = new Socket(server, port);
            else if ((securityLevel > 0) && (securityLevel < 4 )) {
                socket = new GSSSocket(server, port, principalName, securityLevel, user, password);
            } else if (securityLevel == 10) {
                SSLSocketFactory sf = new SSLSocketFactory(sSLConfigName, keyRecoveryPassword);
                socket = sf.createSocket(server, port);
            }
            // The login timeout is in seconds and only bounds reads during the HANDSHAKE and
            // CONNECT exchange; it is reset to 0, meaning no timeout, once connected.
            socket.setSoTimeout(loginTimeout*1000);
            socket.setTcpNoDelay(nodelay);
            // Runs after setTcpNoDelay, so a TCP_NODELAY property wins over the nodelay argument.
            configureSocket(props);
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();
            outMessage = new OutStream(this);
            inMessage = new InStream(this);
            synchronized (messageCount) {
                outMessage.wire.writeHeader(HANDSHAKE);
                // The client offers its highest protocol; the version in the server's reply is the
                // one used from here on.
                outMessage.wire.set2ByteInt(protocolVersion);
                outMessage.send(messageCount.getCount());

                // Error 417 is let through here so the server's own message text can be raised.
                int code = inMessage.readHeader(0,0,ALLOW_ERROR_417);
                switch (code) {
                    case 417:
                        throw new SQLException(inMessage.wire.getString(), "08S01", 461);
                }

                // The protocol the server settled on decides which reply fields follow and which
                // features are available later. Versions below 39 are refused.
                protocolVersion = inMessage.wire.get2ByteInt();
                if (protocolVersion < 39)
                {
                    throw new SQLException("Protocol mismatch; only protocols >= 39 supported", "08S01", 461);
                }

                // Server tells whether Unicode or Narrow Mode.
                boolean isServerUTF16 = (inMessage.wire.get2ByteInt() == 1);
                
                //  read server locale
                String serverLocale = inMessage.wire.readServerEncoding();
                // Both wires get the connection info before CONNECT is written, because how
                // strings are written depends on whether the server is Unicode.
                connectionInfo = new ConnectionInfo(protocolVersion, serverLocale, isServerUTF16);
                
                // Make sure the wire knows which mode to operate in while reading EODS.
                inMessage.wire.setConnectionInfo(connectionInfo);
                outMessage.wire.setConnectionInfo(connectionInfo);
                
                //  limit the size of single items written to the wire
                outMessage.wire.setMaxItemSize(32000);

                // CONNECT fields must stay in this order: namespace, user, password, client user,
                // machine name, executable, OS info, client IP, event class, autocommit flag,
                // isolation flag.
                outMessage.wire.writeHeader(CONNECT);
                outMessage.wire.set(namespace);
                if ((user != null) && (user.length() != 0)) {
                    outMessage.wire.set(encode(user.length(), user.getBytes()));
                } else {
                    outMessage.wire.setNull();
                }
                if ((password != null) && (password.length() != 0)) {
                    outMessage.wire.set(encode(password.length(), password.getBytes()));
                } else {
                    outMessage.wire.setNull();
                }

                String machineUserName = MachineInfo.getUserName();
                String clientMachineName = MachineInfo.getMachineName();
                String clientExecutable = MachineInfo.getExeName();
                String clientTCP_IP = socket.getLocalAddress().getHostAddress();
                clientTCP_IP = MachineInfo.getIPAddress(clientTCP_IP);

                // These values seed clientInfo. setClientInfo(String, String) accepts only names
                // already present in it.
                clientInfo.put("ApplicationName", clientExecutable);
                clientInfo.put("ClientHostname", clientTCP_IP);
                clientInfo.put("ClientUser", machineUserName);
                clientInfo.put("MachineName", clientMachineName);

            
                outMessage.wire.set(machineUserName);
                outMessage.wire.set(clientMachineName);
                outMessage.wire.set(clientExecutable);
                outMessage.wire.set(MachineInfo.getOSInfo());
                outMessage.wire.set(clientTCP_IP);
                
                outMessage.wire.set(eventClass);
                // Autocommit is sent as 1 for on and 2 for off.
                if (this.autoCommit == true)
                    outMessage.wire.set(1);
                else 
                    outMessage.wire.set(2);

                // Isolation is sent as 0 for READ_UNCOMMITTED and 1 for any other level.
                if (this.isolationLevel == Connection.TRANSACTION_READ_UNCOMMITTED)
                    outMessage.wire.set(0);
                else 
                    outMessage.wire.set(1);

                outMessage.send(messageCount.getCount());

                /*  get back stuff from Server   */

                code = inMessage.readHeader(0, 0, ALLOW_ERROR_417);
                switch (code) {
                    case 417:
                        throw new SQLException(inMessage.wire.getString(), "08S01", 461);
                }

                // Reply fields are read in the server's order; the second int is read only to move
                // past it.
                serverVersion = inMessage.wire.getString();
                delimitedIds = inMessage.wire.getInt();
                inMessage.wire.getInt();            /*  value not used   */
                supportedIsolationLevels = inMessage.wire.getInt();
                cacheJobNumber = inMessage.wire.getString();
                if (logFile != null)
                    logFile.setJobID(cacheJobNumber);
    
                // sqlEmptyString is in the reply only for protocol 42 and higher.
                if (protocolVersion > 41)
                    connectionInfo.sqlEmptyString = inMessage.wire.getInt();

            }
            // Set only after both replies succeeded, so on any failure the connection stays
            // closed.
            closed = false;
            socket.setSoTimeout(0);     /* no read timeout once connected */
        } catch (Exception e) {
            try {
                socket.close(); 
            } catch(Exception ignore) {
            }
            throw new SQLException("[Cache JDBC] Communication link failure: " + e.getMessage(), "08S01",461);
        } 
    } 

    public boolean isServerUnicode()
    {
    	return connectionInfo.isUnicodeServer;
    }
    
    public String getServerLocale()
    {
    	return connectionInfo.serverLocale;
    }

    public ConnectionInfo getConnectionInfo()
    {
    	// return a copy of the connection information
    	return (ConnectionInfo)connectionInfo.clone();
    }
    
    public void setConnectionInfo(ConnectionInfo connInfo)
    {
    	this.connectionInfo = connInfo;
    }


    /**
     * Records a server-prepared statement under its cursor number. Statements that are not
     * poolable and sql longer than 5000 characters are not cached. With execute true, the
     * statement is the owner from the start, so updateCache will not evict it.
     */
    void  addCachedPrepare(CacheStatement s, boolean execute) throws SQLException {

        if  ((s.poolable == false) || (s.sqlText.length() > 5000))
            return;

        /*  don't cache the same sql twice, it won't cause a problem, but it uses up cache space.    */
        Iterator it = cachedPrepares.keySet().iterator();
        CachedPrepare newC = null;

        while( it.hasNext() ) {
            Object c = it.next();
            String st = ((CachedPrepare)cachedPrepares.get(c)).sqlText;
            if (s.sqlText.equals(st))
                return;
        }
        synchronized (cachedPrepares) {
            // At 500 entries, up to 100 unowned entries are evicted first. If every entry is
            // owned, nothing is removed and the cache grows past 500. With 500 entries of which 30
            // are owned, 100 are removed and 401 remain after the put.
            if (cachedPrepares.size() >= MAX_CACHE_SIZE) {      /* got to clear out cache first */
                updateCache();
            }
            newC = new CachedPrepare(s, execute);
            // A later prepare under the same cursor number replaces the earlier entry.
            cachedPrepares.put(new Integer(s.serverCursorNumber), newC);
        }

    }

    /**
     * <p>Removes up to ITEMS_TO_REMOVE entries that are not being executed from the
       cache of prepared statements and tells the server to release them.
       Entries currently being executed are left in the cache.
     */
    void updateCache() throws SQLException {

        // The cache lock is held across the scan and the server message, so no entry can be added
        // while cursor numbers are being released.
        synchronized (cachedPrepares) {
            Iterator it = cachedPrepares.keySet().iterator();
            if (it.hasNext() == false)  {   /*  cache must be empty */
                return;
            }

            int count = 0;
            // Sized to ITEMS_TO_REMOVE; the loop stops at that count, so the array never
            // overflows.
            int tempNumbers [] = new int [ITEMS_TO_REMOVE];
            while( it.hasNext() ) {
                Object c = it.next();
                CachedPrepare newC = (CachedPrepare)cachedPrepares.get(c);
                /* is the item in the cache being executed currently ? */    
                if (newC.ownedBy != null)   /* being executed lets leave it */
                    continue;

                tempNumbers[count] = newC.serverCursorNumber;
                count++;
                // Removing through the iterator keeps the iteration valid.
                it.remove();
                if (count == ITEMS_TO_REMOVE)   /*  got enough entries removed */
                    break;
            }
            // If every entry is owned, no message is sent.
            if ( count == 0 )   /* nothing could be removed  */
                return;

            synchronized (messageCount) {
                // UPDATE_CACHE carries the count followed by each released cursor number; no reply
                // is read. Releasing cursors 4 and 9 sends 2, 4, 9.
                outMessage.wire.writeHeader(UPDATE_CACHE);
                outMessage.wire.set(count);
                for (int i=0; i < count; i++)  
                    outMessage.wire.set(tempNumbers[i]);
                outMessage.send(messageCount.getCount());
            }
        }
    }

    /**
     * With clearServerCache, the server is told to release every cached cursor in one UPDATE_CACHE
     * message, owned or not. Otherwise only the local map is emptied and the server cursors stay
     * as they are.
     */
    void clearCache(boolean  clearServerCache) throws SQLException {
        int itemsToClear = cachedPrepares.size();

        if (itemsToClear == 0)
            return;

        synchronized (cachedPrepares) {
            Iterator it = cachedPrepares.keySet().iterator();

            if (clearServerCache == true) {
                synchronized (messageCount) {
                    outMessage.wire.writeHeader(UPDATE_CACHE);
                    // One cursor number follows for each entry in the map.
                    outMessage.wire.set(itemsToClear);

                    while( it.hasNext() ) {
                        Object c = it.next();
                        CachedPrepare newC = (CachedPrepare)cachedPrepares.get(c);
                        outMessage.wire.set(newC.serverCursorNumber);
                        it.remove();
                    }
                    outMessage.send(messageCount.getCount());
                }
            } else {
                while( it.hasNext() ) {
                    it.next();
                    it.remove();
                }   
            }
        }
    }

    public int sendXAMessage(byte[] messageType, String id) throws SQLException {
        synchronized (messageCount) {
            outMessage.wire.writeHeader(messageType);
            outMessage.wire.set(id);
            outMessage.send(messageCount.getCount());
            return inMessage.readHeader(0, 0, ALLOW_ERROR_0);
        }
    }   
  
    /**
     * Always throws. When the connection is closed, the server cannot be asked, so fixed texts are
     * used. When it is open, the server is asked for the text of code, and a non-zero reply header
     * gives General error instead.
     */
    void getServerError(int code) throws SQLException {
    
        String msg;
        String SQLState = getSQLState(code);
		if (closed == true) {
		    switch (code) {
		    case 98:
		        msg = "License Violation";
                throw new SQLException(msg, SQLState, code);
		    case 99:
		        msg = "Privilege Violation";
                throw new SQLException(msg, SQLState, code);
		    case 112:
		        msg = "Access violation";
                throw new SQLException(msg, SQLState, code);
		    case 400 : 
		        msg = "Fatal error occurred"; 
                throw new SQLException(msg, SQLState, code);
		    case 401 :
		        msg = "Fatal Connection error"; 
                throw new SQLException(msg, SQLState, code);
		    case 402 :
		        msg =	"Invalid Username/Password"; 
                throw new SQLException(msg, SQLState, code);
		    case 405 :
		        msg =	"Unable to read from communication device";
                throw new SQLException(msg, SQLState, code);
		    case 406 :
		        msg =	"Unable to Write to Server";
                throw new SQLException(msg, SQLState, code);
		    case 407 :
		        msg = "Unable to Write to Server Master";
                throw new SQLException(msg, SQLState, code);
		    case 408 :
		        msg =	"Unable to start server";  
                throw new SQLException(msg, SQLState, code);
		    case 409:
		        msg =	"Invalid server function";
                throw new SQLException(msg, SQLState, code);
		    case 410:
		        msg = "Invalid Directory";
                throw new SQLException(msg, SQLState, code);
		    case 450 :
		        msg =	"Unable to send client message";
                throw new SQLException(msg, SQLState, code);
		    case 451 :
		        msg = "Unable to receive server message";
                throw new SQLException(msg, SQLState, code);
		    case 452 :
		        msg = "Message sequencing error";
                throw new SQLException(msg, SQLState, code);
		    case 453 :
		        msg =	"Error in User Initialization Code";
                throw new SQLException(msg, SQLState, code);
		    case 461 :
		        msg =	"Communication link failure";
                throw new SQLException(msg, SQLState, code);
		    case 462 :
		        msg =	"Memory allocation failure";
                throw new SQLException(msg, SQLState, code);

		    case 464 :
		        msg =	"Function sequence error";
                throw new SQLException(msg, SQLState, code);

		    case 469 :
		        msg = "Driver not capable";
                throw new SQLException(msg, SQLState, code);

		    // 460 shares the default text.
		    case 460 :
		         
		    default :
		        msg =	"General error";
                throw new SQLException(msg, SQLState, code);
		    }
        }

        synchronized(messageCount) {
              outMessage.wire.writeHeader(GET_SERVER_ERROR);
              outMessage.wire.set(code);
              outMessage.send(messageCount.getCount());

              int retcode = inMessage.readHeader(0, 0, ALLOW_ERROR_0);

              if (retcode != 0) {
                  msg = "General error";
              } else
                  msg = inMessage.wire.getString();
    
              throw new SQLException(msg, SQLState, code);
        }
    }


    /**
     * Maps a server error code to the SQLSTATE of the raised exception; any code not listed gives
     * S1000.
     */
    private static String getSQLState(int code) 
    {
        /*
          compute the SQL State that will be associated with SQLException
        */
    switch (code)
    {

        case 1: case 3: case 4: case 5: case 6: case 7: case 9: case 10:
        case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18:
        case 19: case 20: case 21: case 22: case 23: case 25: case 26: case 27:
        case 28: case 32: case 34: case 35: case 36: case 37: case 41: case 42:
        case 51: case 53: case 56: case 58: case 59: case 60: case 61:
                                        return "37000";			// Syntax error or access rule violation
        case 30: case 33: case 39:		return "S0002";			// Base table not found.
        case 31:			return "S0022";			// Column not found.
        case 62:			return "21S01";			// Insert value list does not match column list.
        case 103:			return "34000";			// Invalid cursor name.
        case 104: case 108:		return "23000";			// Integrity constraint violation
        case 402:			return "28000";			// Invalid authorization
        case 413: case 452: case 461:	return "08S01";			// Communication failure.
        case 450:			return "S1T00";			// timeout expired.
        case 462:			return "S1001";			// Memory allocation failure.
        case 463:			return "S1002";
        case 464:			return "S1010";			// Function sequence error.
        case 465:			return "S1090";			// Invalid string or buffer length.
        case 466:			return "S1093";
        case 467:			return "S1097";
        case 468:			return "S1106";
        case 469:			return "S1C00";			// Driver not capable.
        case 470:			return "01S02";			// Option value changed
        case 471:			return "3C000";
        case 1004:			return "01004";			// Data is truncated.
        case 1031:			return "42000";			// Syntax error or access rule violation
        case 7001:			return "07001";			// Wrong number of parameters.
        case 7006:			return "07006";			// Restricted data type attribute violation.
        case 22003:			return "22003";			// Numeric value out of range
        case 22005:			return "22005";			// Error in assignment.
        case 22008:			return "22008";
        case 24000:			return "24000";			// Invalid cursor state
        }
        return "S1000";								 
    
    } 


    public String getCacheJobID() throws SQLException {
        
        if (closed == true)
            throw new SQLException("Connection not open", "08003");
        return this.cacheJobNumber;
    }

    public void setCacheJobID(String jobID) throws SQLException {
        this.cacheJobNumber = jobID;
        return;
    }

    /**
     * Sends bodyWire as is under the given type and returns the raw reply body. A non-zero reply
     * code is raised with state 00000, and I/O errors become 08S01 with code 461.
     */
    public byte[] sendCustomMessage( byte[] type, byte[] bodyWire  ) throws SQLException {

        if (closed == true)
            throw new SQLException("Connection not open", "08003");

        synchronized (messageCount) {
            try {
                outMessage.wire.writeHeader(type);
                outMessage.wire.setRawBytes(bodyWire);
                outMessage.send( messageCount.getCount());  
                int errorToReturn = inMessage.readHeader(0, 2, ALLOW_ERROR_0);
                if (errorToReturn !=0 )
                    throw new SQLException("Error fetching raw byte array", "00000", errorToReturn);
        
                return inMessage.getRawBytes();
            }
            catch(java.io.IOException e)
            {
                throw new SQLException("Communication error: " + e.getMessage(), "08S01", 461);
            }
            catch(SQLException e)       /*   pass sql exceptions through   */
            {
                throw e;
            }
            catch(Exception e)       /*   some other kind of error*/
            {
                e.printStackTrace();
                throw new SQLException("sendCustomeMessage: " + e.getMessage()); 
            }
        }
    }
    
    public RegisteredDatabases registerDatabase() {

        // Created once and returned on every later call.
        if (registeredDatabases == null)
            registeredDatabases = new RegisteredDatabases();
        return registeredDatabases;
    }

    /*  This is a good safe call, just in case things get synchronization problems  */
    boolean isOwner(int sqlid, java.sql.Statement s) throws SQLException {
        // True only when an entry exists for sqlid and s is its owner.
        boolean ret = false;
        if (closed == true)
            throw new SQLException("Connection not open", "08003");

        synchronized (cachedPrepares) {
            Integer key = new Integer(sqlid);
            CachedPrepare c = (CachedPrepare)cachedPrepares.get(key);
            if (c == null)
                return false;
            if (s == c.ownedBy)
                return true;
        }
        return ret;
    }
    /*  This is a good safe call, just in case things get synchronization problems  */
    boolean noOwner(int sqlid) throws SQLException {
        // True only when no cached prepare exists for sqlid; an existing entry gives false whether
        // or not it has an owner.
        boolean ret = false;
        if (closed == true)
            throw new SQLException("Connection not open", "08003");
        synchronized (cachedPrepares) {
            Integer key = new Integer(sqlid);
            CachedPrepare c = (CachedPrepare)cachedPrepares.get(key);
            if (c == null)
                return true;
        }
        return ret;
    }
 
    /**
     * Clears the owner only when s is the owner, so one statement cannot release another's claim.
     */
    void  markAsNotBeingExecuted(int sqlid, java.sql.Statement s) throws SQLException {
        if (closed == true)
            throw new SQLException("Connection not open", "08003");
        synchronized (cachedPrepares) {
            Integer key = new Integer(sqlid);
            CachedPrepare c = (CachedPrepare)cachedPrepares.get(key);
            if ((c != null) && (s == c.ownedBy))
                c.ownedBy = null;
        }
    }

    /**
     * Claims a cached prepare for s only when it has no owner. An existing owner is kept, and an
     * unknown id is ignored.
     */
    void  markAsBeingExecuted(int sqlid, Statement s) throws SQLException {
        if (closed == true)
            throw new SQLException("Connection not open", "08003");
        synchronized (cachedPrepares) {
            Integer key = new Integer(sqlid);
            CachedPrepare p = (CachedPrepare)cachedPrepares.get(key);
            if ((p != null) && (null == p.ownedBy))
                    p.ownedBy = s;
        }
    }

    /**
     * Each statement kind has its own pool capped at MAX_STATEMENT_POOL_SIZE. A statement that
     * does not fit is not pooled and its input and output are dropped.
     */
    void poolStatement(CacheStatement s) {
        Vector pool = statementPool;

        // Callable is tested first, so an object of both types goes to the callable pool.
        if (s instanceof CacheCallableStatement)
            pool = callableStatementPool;
        else if (s instanceof CachePreparedStatement)
            pool = preparedStatementPool;
        
        synchronized (pool) {
            if (pool.size() < MAX_STATEMENT_POOL_SIZE)
                pool.addElement(s);
            else {              /* we dont need these input / output vars anymore */
                s.input = null;
                s.output = null;
            }
        }
    }
	
	
	/**
	 * Held under the message lock, so release does not overlap a message in progress on the shared
	 * streams.
	 */
	private synchronized void closePooledConnection() throws SQLException {
		synchronized (messageCount) {
		    pooled.release();
		}
    }
	public QuickStatement createQuickStatement() throws SQLException {
	    return new QuickStatement(this);
	}


    /**
     * Takes the oldest pooled statement, reopens it and applies the requested type and
     * concurrency. serverCursorNumber is reset to 0 so the reused statement does not refer to the
     * cursor of its previous sql.
     */
    private Statement getStatement(Vector pool, int rst, int rsc) {

        synchronized (pool) {
            if (pool.isEmpty() == true)   /*  no statements in pool       */
                return null;

            /*  there is a statement waiting  */
            CacheStatement s = (CacheStatement)pool.elementAt(0);
            s.resultSetType = rst;
            s.closed = false;
            s.resultSetConcurrency = rsc;

            /*  clear out, some kind of caching etc may of occurred. remove these from the 
                execute phase         */
            s.serverCursorNumber = 0;
            pool.remove(s);
            return s;
        }
    }

    /**
     * Returns an allowed code instead of raising it. 100, 403, 404 and 417 each pass only with
     * their own errorsAllowed value, and ALLOW_ERRORS_100_AND_404 passes both 100 and 404. With
     * errorsAllowed -1, any code is returned unchecked. Every other case ends in getServerError,
     * which always throws.
     */
    int processError(int retCode, int errorsAllowed) throws SQLException {

         if ((retCode == 100) && (( errorsAllowed == ALLOW_ERROR_100) || (errorsAllowed == ALLOW_ERRORS_100_AND_404)))
            return 100;

         if ((retCode == 403) && ( errorsAllowed == ALLOW_ERROR_403))   
            return 403;

         if ((retCode == 417) && ( errorsAllowed == ALLOW_ERROR_417))
            return 417;

         if ((retCode == 404) && (( errorsAllowed == ALLOW_ERROR_404) || (errorsAllowed == ALLOW_ERRORS_100_AND_404))) 
            return 404;
         
        if (errorsAllowed != -1)
            getServerError(retCode);
        return retCode;
    }

    /**
     * The first warning starts the chain. Later ones go through setNextWarning, which appends at
     * the end of the chain, so warnings keep their order.
     */
    private void addWarning(SQLWarning w) {
        if (warnings == null) {
            warnings = w;
            return;
        }
        synchronized (warnings) {
            warnings.setNextWarning(w);
        }
    }

    public Object getOutMessage() {
		return outMessage;
	}

    public Object getInMessage()
	{
		return inMessage;
	}

    /**
     * Needs protocol 41 or later. -1 lets the reply code through unchecked, and any non-zero code
     * counts as being in a transaction.
     */
    public boolean inTransaction() throws SQLException {
        
        if (protocolVersion < 41) 
            throw new SQLException("Not supported for protocol < 41", "IM001");

        if (closed == true) 
            throw new SQLException("Connection not open", "08003");

        synchronized (messageCount) {
            outMessage.wire.writeHeader(IN_TRANSACTION);
            outMessage.send(messageCount.getCount());
            return (inMessage.readHeader(0, 0, -1) != 0 );
        }
    }

    private PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcur, String name) throws SQLException {

       if (closed == true) 
            throw new SQLException("Connection not open", "08003");

        CachePreparedStatement ps = (CachePreparedStatement)getStatement(preparedStatementPool, resultSetType, resultSetConcur);
        if (ps == null) 
            ps = new CachePreparedStatement(this, resultSetType, resultSetConcur, sql, name);
        else  {
            ps.autoGeneratedKeyColumn = name;
            ps.prepare(sql);
        }
        return ps;
        
    }
  
    /* return the protocol version used in the connection    */
    public int getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Fetches through the streams of a fresh forward-only, read-only statement. Reply code 100
     * means no rows: the statement is marked as fully fetched, and the column info is still read.
     */
    public synchronized ResultSet getCacheResultSet(String name) throws SQLException {

        CacheStatement cs = new CacheStatement(this, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);
        CacheResultSet crs;

        synchronized (messageCount) {
            cs.output.wire.writeHeader(0, GET_CACHE_RESULT_SET_OBJECT);
            cs.output.wire.set(name);
            cs.output.wire.set(0);
		    cs.output.send(messageCount.getCount());
            int errorToReturn = cs.input.readHeader(0, 0, ALLOW_ERROR_100);
            if (errorToReturn == 100)
                cs.fetchDone = true;

            cs.columnInfo(cs.input.wire);

        }

        crs = new CacheResultSet(cs, name);
        return (ResultSet)crs;
    }

    /**
     * Makes count PING round trips and returns the elapsed seconds: 1500 ms gives 1.5.
     */
    public float ping(int count) throws SQLException {

        long start = System.currentTimeMillis();
        for (int i = 0; i < count; i++) {
            synchronized (messageCount) {
                outMessage.wire.writeHeader(PING);
                outMessage.send(messageCount.getCount());
                inMessage.readHeader(0, 0, ALLOW_ERROR_0);
            }
        }
        long finish = System.currentTimeMillis();
        return((float)(finish - start))/1000;
    }

    /**
     * Sends numberToSend PING_TWO messages carrying a string of sLength 'x' characters. With qType
     * 0 it sends numOfStrings copies; otherwise it sends the length followed by one string. A
     * reply body is read only when count is 3: an int, then, for qType 0, that many strings. The
     * TCP_NODELAY setting from ts stays on the socket afterwards.
     */
    public float ping(int count, int sLength, int numOfStrings, int qType, int numberToSend, 
                      boolean ts, int qTimeout) throws SQLException {

        try {
            socket.setTcpNoDelay(ts);
        } catch(Exception e) {
        }

        String tempString = "";
        for (int i=0; i < sLength; i++)
            tempString = tempString + "x";


        long start = System.currentTimeMillis();
        for (int j = 0; j < numberToSend; j++) {
            synchronized (messageCount) {
                outMessage.wire.writeHeader(PING_TWO);
                outMessage.wire.set(count);
                outMessage.wire.set(qTimeout);
                outMessage.wire.set(qType);
                if (qType == 0) {
                    outMessage.wire.set(numOfStrings);
                    for (int i = 0; i < numOfStrings ; i++) {
                        outMessage.wire.set(tempString);
                    }
                } else  {   /* try and send a big string instead  */
                    outMessage.wire.set(sLength);
                    outMessage.wire.set(tempString);
                }
                outMessage.send(messageCount.getCount());
                inMessage.readHeader(0, 0, ALLOW_ERROR_0);  /*  get header back  */
                if (count == 3) {
                    int numberToFetch = inMessage.wire.getInt();
                    if (qType == 0) {
                        for (int i=0; i < numberToFetch; i++) {
                            inMessage.wire.getString();
                        }
                    }
                }
            }
        }
        long finish = System.currentTimeMillis();
        return((float)(finish - start))/1000;
    }

 
    /**
     * Uses a socket of its own, with no HANDSHAKE or CONNECT. The socket and any log file are
     * closed even when the request fails, and an empty file name means no log.
     */
    public static String[] getNamespaces(String server, int port, String username, String password, String outputFileName) 
        throws Exception {
        LogFileStream lf = null;

        Socket s = new Socket(server, port);
        try {
            if ((outputFileName != null) &&
                (!outputFileName.equals("")))
                lf = new LogFileStream(outputFileName);
            OutStream om = new OutStream(s.getOutputStream(), lf);
            InStream im = new InStream(s.getInputStream(), lf);
            return getNamespaces(im, om, username, password);
        } finally {
            if (lf != null)
                lf.close();
            s.close();
        }
    }

    /**
     * Sends GET_CACHE_INFO with message number 0 and default connection info. The reply is a count
     * followed by that many namespace names.
     */
    public static String[] getNamespaces(InStream im, OutStream om, String username, String password) throws Exception {
        String [] nameSpaces;

        ConnectionInfo conn = new ConnectionInfo();     /* class to help us with wire reading  */
        im.wire.setConnectionInfo(conn);
        om.wire.setConnectionInfo(conn);

        om.wire.writeHeader(0, GET_CACHE_INFO);
        om.wire.set(username);
        om.wire.set(password);
        om.send(0);
        im.quickReadHeader();
        int numberToFetch = im.wire.getInt();
        nameSpaces = new String[numberToFetch];
        for (int i=0; i < numberToFetch; i++) {
            nameSpaces[i] = im.wire.getString();   
        }
        return nameSpaces;
    }

    /**
     * Sends a count, then a number tag and a value for each property. MachineName is kept only
     * locally and is never sent, so it is left out of the count. ApplicationName plus MachineName
     * gives a count of 1 and one tagged value. An empty set still sends a count of 0.
     */
    private void sendSetClientInfo(Properties props) throws SQLException {
        synchronized (messageCount) {
            outMessage.wire.writeHeader(SET_CLIENT_INFO_PROPERTIES);
            outMessage.wire.set(props.size() - (props.containsKey("MachineName") ? 1 : 0));
            if (props.containsKey("ApplicationName")) {
                outMessage.wire.set(13);
                outMessage.wire.set(props.getProperty("ApplicationName"));
            }
            if (props.containsKey("ClientHostname")) {
                outMessage.wire.set(12);
                outMessage.wire.set(props.getProperty("ClientHostname"));
            }
            if (props.containsKey("ClientUser")) {
                outMessage.wire.set(11);
                outMessage.wire.set(props.getProperty("ClientUser"));
            }
            if (props.containsKey("UserInfo")) {
                outMessage.wire.set(20);
                outMessage.wire.set(props.getProperty("UserInfo"));
            }            
            outMessage.send(messageCount.getCount());
            inMessage.readHeader(0, 0, ALLOW_ERROR_0);
        }
    }
        
    /*  copy a changed property into clientInfo and into the set of changes to send  */
    private void modifyClientInfo(String s, Properties changedProps, Properties props) {

        // Null becomes an empty string and unchanged values are skipped. clientInfo is updated
        // here, before the server is sent the change.
        if ( changedProps.containsKey(s) ) {
           String unknown = changedProps.getProperty(s);
           unknown = (unknown==null)?"":unknown;
           if (!unknown.equals(clientInfo.getProperty(s))) {
                clientInfo.put( s, unknown );
                props.put( s, unknown);
           }
        }
    }

    /*  used for protocol version 44 and higher, recycles cursor numbers  */
    synchronized int getServerCursorNumber() {

        /*  use a recycled cursor number if at all possible  */
        if (protocolVersion >= 44) {
            // For protocol 44 and up, the single recycled number is handed out once and then
            // marked used with -1. Otherwise numbers count up from 1. With next at 7 and 3
            // recycled, two calls return 3, then 8.
            if (recycledServerCursorNumber != -1) {
                int sID = recycledServerCursorNumber;
                recycledServerCursorNumber = -1;
                return sID;
            }
        }

        nextServerCursorNumber++;
        return nextServerCursorNumber;
    }

	/*****************    jdbc 2.0 methods ########################  */
	/*####################################################################################################*/

	/**
	 * Creates a Statement object for sending SQL statements to the database.
	 * TYPE_SCROLL_SENSITIVE is replaced by TYPE_SCROLL_INSENSITIVE and a
	 * warning is added.
	 * 
	 * resultSetConcurrency - a concurrency type; one of 
	 * ResultSet.CONCUR_READ_ONLY or ResultSet.CONCUR_UPDATABLE
	 * @return  a new Statement object that will generate 
	 * ResultSet objects with the given type and concurrency.
	 * @exception	SQLException  if the connection is not open
	 */
	
	public Statement createStatement(int resultSetType, int resultSetConcur) throws SQLException {
	    if (closed == true) 
	        throw new SQLException("Connection not open", "08003");

        if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
            addWarning(new SQLWarning("createStatement called with TYPE_SCROLL_SENSITIVE which is not supported: TYPE_SCROLL_INSENSITIVE used instead", "IM001"));
            resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;		
        }

        CacheStatement s =  (CacheStatement)getStatement(statementPool, resultSetType, resultSetConcur);
        if (s == null)                                                   
            s = new CacheStatement(this, resultSetType, resultSetConcur, null);
        return (Statement)s;
	} 

	/**
	 * Creates a PreparedStatement object for sending parameterized 
	 * SQL statements to the database.
	 * 
	 * sql - an SQL statement that may contain one or more '?' IN
	 * parameter
	 *
	 * resultSetType - a result set type, 
	 * one of ResultSet.TYPE_FORWARD_ONLY or 
	 * ResultSet.TYPE_SCROLL_INSENSITIVE
	 *
	 * resultSetConcurrency - a concurrency 
	 * type; one of ResultSet.CONCUR_READ_ONLY or 
	 * ResultSet.CONCUR_UPDATABLE
	 *
	 * @return  a new PreparedStatement object containing the
	 * precompiled statement that will generate ResultSet 
	 * objects with the given type and concurrency.
	 *
	 * @exception  SQLException  if a database access error 
	 * occurs 
	 *
	 */
	
	public PreparedStatement prepareStatement(String sql, int resultSetType, 
											int resultSetConcur) throws SQLException {

	    
	    if (closed == true) 
	        throw new SQLException("Connection not open", "08003");

        if (resultSetType == ResultSet.TYPE_SCROLL_SENSITIVE) {
            addWarning(new SQLWarning("prepareStatement called with TYPE_SCROLL_SENSITIVE which is not supported: TYPE_SCROLL_INSENSITIVE used instead", "IM001"));
            resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;		
        }

        CachePreparedStatement ps = (CachePreparedStatement)getStatement(preparedStatementPool, resultSetType, resultSetConcur);
        if (ps == null) 
		    return new CachePreparedStatement(this, resultSetType, resultSetConcur, sql, null);

        ps.prepare(sql);
        return ps;
	} 

	/**
	 * Creates a CallableStatement object for calling 
	 * database stored procedures. Only TYPE_FORWARD_ONLY and
	 * CONCUR_READ_ONLY are supported; other values are replaced
	 * and a warning is added.
	 * 
	 * sql - an SQL statement that may contain one or more '?' 
	 * OUT or INOUT parameter placeholders
	 *
	 * @return  a new CallableStatement object containing the
	 * pre-compiled SQL statement
	 *
	 * @exception  SQLException  if a database access error 
	 * occurs 
	 *
	 */
	
	public CallableStatement prepareCall(String sql, int resultSetType,
							   int resultSetConcurrency) throws SQLException {
	     
	    if (closed == true) 
	         throw new SQLException("Connection not open", "08003");

        // Each unsupported setting adds its own warning, so one call can add two.
        if (resultSetType != ResultSet.TYPE_FORWARD_ONLY) {
            addWarning(new SQLWarning("prepareCall called with unsupported result set type: TYPE_FORWARD_ONLY used instead", "IM001"));
            resultSetType = ResultSet.TYPE_FORWARD_ONLY;
		}
	    
		if (resultSetConcurrency != ResultSet.CONCUR_READ_ONLY) {
            addWarning(new SQLWarning("prepareCall called with CONCUR_UPDATABLE which is not supported: CONCUR_READ_ONLY used instead", "IM001"));
            resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
		}

         CacheCallableStatement ps =  (CacheCallableStatement)getStatement(callableStatementPool, resultSetType, resultSetConcurrency);
        if (ps == null) 
            return new CacheCallableStatement(this, sql);
		ps.prepare(sql);
        return ps;
	} 

	/**
	 * Type maps are not supported.
	 *
	 * @exception  SQLException  always
	 */
	public java.util.Map getTypeMap() throws SQLException {
		throw new SQLException("Not supported", "IM001");
	}

	/**
	 * Type maps are not supported.
	 *
	 * @exception  SQLException  always
	 */
	
	public void setTypeMap(Map map) throws SQLException {
		throw new SQLException("Not supported", "IM001");
	}

	/**
	 * Attempts to change the default holdability. CLOSE_CURSORS_AT_COMMIT
	 * is rejected; any other value is accepted without effect.
	 *
	 * @exception  SQLException  if the holdability is CLOSE_CURSORS_AT_COMMIT
	 */
	
	public void setHoldability(int holdability) throws SQLException {
        if (holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT)
            throw new SQLException("Unsupported holdability", "IM001");
	}

    /**
     * Used to retrieve the default holdability for ResultSet objects
     * created using this Connection object.
     *
     * @return ResultSet.HOLD_CURSORS_OVER_COMMIT
     * @exception SQLException if a database access error occurs
     */
    public int getHoldability() throws SQLException {
        return ResultSet.HOLD_CURSORS_OVER_COMMIT;
    }


	/**
     * Creates an unnamed savepoint in the current transaction and 
     * returns the new Savepoint object that represents it.  The current
     * JDBC transaction must be in manual (non auto commit) mode in order
     * to use this method.
	 *
	 * @exception  SQLException  if the current JDBC transaction is
     * in auto commit mode
	 */
	
	public Savepoint setSavepoint() throws SQLException {

        if (autoCommit == true)
            throw new SQLException("Cannot set savepoint when autocommit is on");
    
        // Created lazily; commit and rollback replace it with an empty map.
        if (savepoints == null)
            savepoints = new HashMap();     

        // The counter is never reset, so unnamed savepoint names keep rising across transactions:
        // SAV1PT, SAV2PT and so on.
        savepointId++;
        String name = "SAV" + savepointId + "PT";
        if (savepoints.containsKey(name))   /* should never happen  */
            throw new SQLException("Savepoint " + name + " already exists");
      
        CacheSavepoint currentSavepoint = new CacheSavepoint(this, name, savepointId);
        savepoints.put(name, currentSavepoint);
		return (Savepoint)currentSavepoint;
	}

	/**
	 * Creates a savepoint with the given name in the current 
     * transaction and returns the new Savepoint object that represents
     * it.  The current JDBC transaction must be in manual (non auto commit)
     * mode in order to use this method.
	 *
	 * name - a String object containing the name of the  
	 * savepoint
	 *
	 * @exception  SQLException  if the current JDBC transaction is
     * in auto commit mode or the name is already used
     */
	
	public Savepoint setSavepoint(String name) throws SQLException {
         if (autoCommit == true)
            throw new SQLException("Cannot set savepoint when autocommit is on");
    
        if (savepoints == null)
            savepoints = new HashMap();     

        if (savepoints.containsKey(name))  
            throw new SQLException("Savepoint " + name + " already exists");
      
        // Named savepoints get id -1.
        CacheSavepoint currentSavepoint = new CacheSavepoint(this, name, -1);  
        savepoints.put(name, currentSavepoint);
        return (Savepoint)currentSavepoint;
	}



	/**
	 * Undoes all changes made after the given Savepoint object
	 * was set. Auto-commit must be disabled.
	 *
	 * savepoint - the Savepoint object to roll back to
	 *
	 * @exception  SQLException  if auto-commit is on or the savepoint
	 * does not belong to this connection
	 */
	public void rollback(Savepoint savepoint) throws SQLException {
        
        if (autoCommit == true)
            throw new SQLException("Cannot rollback to savepoint when autocommit is on");
    
        // Only savepoints set since the last commit or rollback pass, because both of those
        // replace the map.
        if (savepoints.containsValue(savepoint) == false)
            throw new SQLException("Savepoint does not exist");

        ((CacheSavepoint)savepoint).rollback();
	}

	/**
	 * Removes the given Savepoint object from the 
     * current transaction. The Savepoint object becomes invalid.
	 *
	 * savepoint - the Savepoint object to be removed
	 *
	 * @exception  SQLException if the given Savepoint object is not
     * valid for this connection
	 */
	public void releaseSavepoint(Savepoint savepoint) throws SQLException {
 
        if (savepoints.containsValue(savepoint) == false)
            throw new SQLException("Savepoint does not exist/already released");

        // Removing through values() drops the entry holding this savepoint object, whatever its
        // name.
        savepoints.values().remove(savepoint);   
        ((CacheSavepoint)savepoint).release();
	}

	/**
	 * Creates a Statement object that will generate 
	 * ResultSet objects with the given type, concurrency, 
	 * and holdability.
	 * This method is the same as the createStatement 
	 * method above, but it allows the default result set 
	 * type, concurrency, and holdability to be overridden.
	 *
	 * resultSetType - one of the following ResultSet
	 * constants:
	 * ResultSet.TYPE_FORWARD_ONLY, 
	 * ResultSet.TYPE_SCROLL_INSENSITIVE, or 
     * ResultSet.TYPE_SCROLL_SENSITIVE
     *
	 * resultSetConcurrency - one of the following ResultSet
	 * constants:
	 * ResultSet.CONCUR_READ_ONLY or 
	 * ResultSet.CONCUR_UPDATABLE
	 *
	 * resultSetHoldability - one of the following ResultSet
	 * constants:
	 * ResultSet.HOLD_CURSORS_OVER_COMMIT or 
	 * ResultSet.CLOSE_CURSORS_AT_COMMIT
	 *
	 * @return  a new Statement object that will generate 
	 * ResultSet objects with the given type, concurrency, 
	 * and holdability
	 *
	 * @exception  SQLException  if a database access error occurs
	 * or the holdability is not supported
	 */
	public Statement createStatement(int resultSetType, int resultSetConcurrency,
									 int resultSetHoldability) 
                        throws SQLException {
        if (resultSetHoldability== ResultSet.CLOSE_CURSORS_AT_COMMIT)
            throw new SQLException("Unsupported holdability", "IM001");
        return createStatement(resultSetType, resultSetConcurrency);    
	}

	/**
	 * Creates a PreparedStatement object that will generate 
	 * ResultSet objects with the given type, concurrency, 
	 * and holdability.
	 *
	 * sql - an SQL statement that may contain one or more '?' 
	 * IN parameter placeholders
	 *
	 * resultSetType - one of the following ResultSet
	 * constants:
	 * ResultSet.TYPE_FORWARD_ONLY, 
	 * ResultSet.TYPE_SCROLL_INSENSITIVE, or 
     * ResultSet.TYPE_SCROLL_SENSITIVE
	 *
	 * resultSetConcurrency - one of the following ResultSet constants:
	 * ResultSet.CONCUR_READ_ONLY or 
	 * ResultSet.CONCUR_UPDATABLE
	 *
	 * resultSetHoldability - one of the following ResultSet
	 * constants:
	 * ResultSet.HOLD_CURSORS_OVER_COMMIT or 
	 * ResultSet.CLOSE_CURSORS_AT_COMMIT
	 *
	 * @return  a new PreparedStatement object, containing the
	 * pre-compiled SQL statement, that will generate 
	 * ResultSet objects with the given type, concurrency, 
	 * and holdability
	 *
	 * @exception  SQLException  if a database access error occurs
	 * or the holdability is not supported
	 */
	public PreparedStatement prepareStatement(String sql, int resultSetType, 
											  int resultSetConcurrency,
											  int resultSetHoldability) 
                                    throws SQLException {
        if (resultSetHoldability== ResultSet.CLOSE_CURSORS_AT_COMMIT)
            throw new SQLException("Unsupported holdability", "IM001");
        return prepareStatement(sql, resultSetType, resultSetConcurrency);
	}
	/**
	 * Creates a CallableStatement object that will generate 
	 * ResultSet objects with the given type and concurrency.
	 * This method is the same as the prepareCall 
	 * method above, but it allows the default result set 
	 * type, result set concurrency type and holdability to be overridden.
	 *
	 * sql - the SQL statement
	 *
	 * resultSetType - one of the following ResultSet
	 * constants:
	 * ResultSet.TYPE_FORWARD_ONLY, 
	 * ResultSet.TYPE_SCROLL_INSENSITIVE, or 
     * ResultSet.TYPE_SCROLL_SENSITIVE
	 *
	 * resultSetConcurrency - one of the following ResultSet constants:
	 * ResultSet.CONCUR_READ_ONLY or 
	 * ResultSet.CONCUR_UPDATABLE
	 *
	 * resultSetHoldability - one of the following ResultSet
	 * constants:
	 * ResultSet.HOLD_CURSORS_OVER_COMMIT or 
	 * ResultSet.CLOSE_CURSORS_AT_COMMIT
	 *
	 * @return  a new CallableStatement object, 
	 * containing the pre-compiled SQL statement
	 *
	 * @exception  SQLException  if a database access error occurs
	 * or the holdability is not supported
	 */
	public CallableStatement prepareCall(String sql, int resultSetType, 

											 int resultSetConcurrency,
                                             int resultSetHoldability)
                                    throws SQLException {
        if (resultSetHoldability== ResultSet.CLOSE_CURSORS_AT_COMMIT)
            throw new SQLException("Unsupported holdability", "IM001");
		return prepareCall(sql, resultSetType, resultSetConcurrency);
	}

	/**
	 * Creates a default PreparedStatement object capable 
	 * of returning the auto-generated key designated 
	 * by the given array. Only a single column name is allowed.
	 *
	 * sql - an SQL statement that may contain one or more '?' IN
	 * parameter placeholders
	 *
	 * columnNames - an array holding the name of the column
	 * that should be returned from the inserted row
	 *
	 * @return  a new PreparedStatement object
	 *
	 * @exception  SQLException  if a database access error occurs or the
	 * array does not hold exactly one column name
	 */
	public PreparedStatement prepareStatement(String sql, String[] columnNames) 
                                    throws SQLException {


        if (columnNames.length != 1)
            throw new SQLException("Only a single auto-generated key allowed", "IM001");
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, columnNames[0]);
    }


	/**
	 * Creates a default PreparedStatement object capable 
	 * of returning the auto-generated key designated 
	 * by the given array. Only a single column index is allowed.
	 *
	 * sql - an SQL statement that may contain one or more '?' IN
	 * parameter placeholders
	 *
	 * columnIndexes - an array holding the index of the column
	 * that should be returned from the inserted row
	 *
	 * @return  a new PreparedStatement object
	 *
	 * @exception  SQLException  if a database access error occurs
	 * or the array does not hold exactly one column index
	 */
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) 
                            throws SQLException {

        if (columnIndexes.length != 1) 
            throw new SQLException("Only a single auto-generated key allowed", "IM001");
        // Index 3 is passed on as "3".
        String  cI = Integer.toString(columnIndexes[0]);
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, cI);

	}

	/**
	 * Creates a default PreparedStatement object that has
	 * the capability to return auto-generated keys when
	 * autoGeneratedKeys is Statement.RETURN_GENERATED_KEYS.
	 *
	 * sql - an SQL statement that may contain one or more '?' IN
	 * parameter placeholders
	 *
	 * autoGeneratedKeys - a flag indicating whether 
	 * auto-generated keys should be returned; one of
	 * Statement.RETURN_GENERATED_KEYS or 
	 * Statement.NO_GENERATED_KEYS
	 *
	 * @return  a new PreparedStatement object
	 *
	 * @exception  SQLException  if a database access error occurs
	 *
	 */
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys)
	  throws SQLException {

        if (autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS) 
		    return  prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, "-1");
        
        return prepareStatement(sql,ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, null);
	}
	
	/**
     * Not supported.
     *
     * @exception SQLException 	always
     */
	public Array createArrayOf(String typeName, Object[] elements)
			throws SQLException {
		throw new SQLException("Not supported", "IM001");
	}
	/**
     * Not supported.
     *
     * @exception SQLException 	always
     */
	public Blob createBlob() throws SQLException {
		throw new SQLException("Not supported", "IM001");
	}

	/**
     * Not supported.
     *
     * @exception SQLException 	always
     */
	public Clob createClob() throws SQLException {
		throw new SQLException("Not supported", "IM001");
	}
	
	/**
     * Not supported.
     *
     * @exception SQLException 	always
     */
	public NClob createNClob() throws SQLException {
		throw new SQLException("Not supported", "IM001");

	}

    public boolean isWrapperFor(Class iface) throws SQLException {
        return iface.isInstance(this);
    }

    public Object unwrap(Class iface) throws SQLException {
        if (iface.isInstance(this))
            return this;
        throw new SQLException("Receiver not a wrapper");
    }

/**
 * Only names already in clientInfo are accepted; others are ignored without error. After connect
 * these are ApplicationName, ClientHostname, ClientUser and MachineName. Null is stored as an
 * empty string. The local value changes only after the server has accepted it.
 */
public void setClientInfo(String s, String s1) throws SQLClientInfoException {
        
        if (closed == true)
            throw new SQLClientInfoException();

        if (!clientInfo.containsKey(s))
            return;

        String unknown = s1;
        unknown = (unknown == null)?"":unknown;
        if (clientInfo.getProperty(s).equals(unknown)) 
            return;

        Properties props = new Properties();
        props.put(s, unknown);
        try {
            sendSetClientInfo(props);
        } catch(Exception e) {
            e.printStackTrace();
            throw new SQLClientInfoException();
        }       
        clientInfo.put(s, unknown);

    }

   	public Properties getClientInfo() throws SQLException {
  		if (closed == true) 
            throw new SQLException("Connection not open", "08003");
  		return clientInfo;
   	}
	
    public String getClientInfo(String s) throws SQLException {	
        if (closed == true) 
                throw new SQLException("Connection not open", "08003");
     	return (String)clientInfo.get(s);
    }

    /**
     * All changed known properties are sent in one message. Any failure is reported as an
     * SQLClientInfoException without details.
     */
    public void setClientInfo(Properties props)  throws SQLClientInfoException  {
            
        if (closed == true)
                throw new SQLClientInfoException();

        if (props.isEmpty()) 
            return;

        Properties changedProps = new Properties();

        modifyClientInfo("ApplicationName", props, changedProps );
        modifyClientInfo("ClientHostname", props, changedProps );
        modifyClientInfo("ClientUser", props, changedProps );
        modifyClientInfo("MachineName", props, changedProps );
        modifyClientInfo("UserInfo", props, changedProps );
        try {
            sendSetClientInfo(changedProps);
         } catch(Exception e) {
            e.printStackTrace();
            throw new SQLClientInfoException();
        }
    }
    	
	public Struct createStruct(String typeName, Object[] elements)
			throws SQLException {
		throw new SQLException("Not supported", "IM001");
	}
	/**
     * Not supported.
     *
     * @exception SQLException 	always
     */
	public SQLXML createSQLXML() throws SQLException {
		throw new SQLException("Not supported", "IM001");
	}
	/**
	 * Pings with a read timeout of timeout seconds, where 0 means no limit. Any failure gives
	 * false instead of an exception.
	 */
	public boolean isValid(int timeout) throws SQLException {

        if (timeout < 0)    
            throw new SQLException("Timeout cannot be negative");
        if (this.closed == true)
            return false;

        try {
            socket.setSoTimeout(timeout*1000);
            synchronized (messageCount) {
                outMessage.wire.writeHeader(PING);
                outMessage.send(messageCount.getCount());
                inMessage.readHeader(0, 0, ALLOW_ERROR_0);
            }

            socket.setSoTimeout(0);
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    public void setSchema(String schema) throws SQLException {
        if (closed == true)
            throw new SQLException("Connection not open", "08003");
    }

    public String getSchema() throws SQLException {
        if (closed == true)
            throw new SQLException("Connection not open", "08003");
        return null;
    }

    /**
     * Marks the connection closed and drops the socket without sending DISCONNECT. The executor is
     * not used.
     */
    public void abort(java.util.concurrent.Executor executor) throws SQLException {
        if (closed == true)
            return;
        closed = true;
        try {
            socket.close();
        } catch (Exception e) {
        }
    }

    /**
     * Takes milliseconds as given and sets the same socket timeout that setQueryTimeout and
     * isValid use. The executor is not used.
     */
    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException {
        try {
            socket.setSoTimeout(milliseconds);
        } catch (SocketException e) {
            throw new SQLException("Communication link failure: " + e.getMessage(), "08S01", 461);
        }
    }

    public int getNetworkTimeout() throws SQLException {
        try {
            return socket.getSoTimeout();
        } catch (SocketException e) {
            throw new SQLException("Communication link failure: " + e.getMessage(), "08S01", 461);
        }
    }
}
