/*
 * Builds requests for a database server's custom-message protocol and sends them over a JDBC
 * connection that must be a CacheConnection. Each request method packs its arguments into a list
 * object through SysListProxy, often starting from caller-supplied options bytes, and serializes
 * it. It passes the bytes with a two-byte header to sendCustomMessage, which returns the server's
 * raw reply. sendCustomMessage also updates inherited call-count and timing fields and, when
 * transaction-state logging is on, reports the transaction level after each message. The
 * constructor fixes, from the connection's protocol version, the version number some requests
 * carry, and SQL failures are rethrown as library exceptions that name the failed operation.
 */
package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.cache.jdbcutil.JDBCAdapter;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.StreamHelper;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerException;
import com.selberix.objects.Logger;
import com.selberix.objects.Oid;
import com.selberix.objects.SystemError;

import java.io.InputStream;
import java.io.Reader;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Apart from the constructor, the only fields the methods here change are the inherited profiling
 * counters updated in sendCustomMessage, so each request is independent of earlier ones.
 */
class CustomMsgDBAdapter extends JDBCAdapter implements DBAdapter {

    /**
     * Type codes written by stuffArgs2: per argument TYPE_OBJ or TYPE_LIT, and for the return
     * value TYPE_VOID when a procedure is called; runMethodRO also writes TYPE_VOID into the oref
     * slot.
     */
    private static final int TYPE_LIT = 4;  // literal
    private static final int TYPE_VOID = -1;  // void
    private static final int TYPE_OBJ = 0; // object
    private static final int TYPE_LVC = 12; // LVC

    /**
     * Sent as the last of the leading flags in initDb and runMethodRO requests, so those requests
     * always carry true there.
     */
    private final boolean mDebugServer = true;
    /**
     * Set only in the constructor: true when the connection's protocol version is 32 or higher,
     * false below that.
     */
    boolean mNewServer = false;
    /**
     * Chosen once in the constructor and sent plus 0.001 at the head of initDb and runMethodRO
     * requests; for example protocol 31 gives 2.16, sent as 2.161.
     */
    private double mVersion;
    static final double mVersionStable = 2.09;
    static final double mVersionNewProt = 3.02;
    static final double mVersionNoOid = 3.02;
    static final double mVersionWithOid = 2.16;

    private static final byte[] EMPTY_BYTE_ARRAY = new byte[0];

    /*
        Custom message headers:
       each consists of a group letter followed by the function code
    */

    private static final byte[] MSG_INIT_DB = new byte[] { 'B', '0' };
    private static final byte[] MSG_DESTROY_DB = new byte[] { 'B', '1' };
    private static final byte[] MSG_INC_REF_CNT = new byte[] { 'B', '5' };
    private static final byte[] MSG_DEC_REF_CNT = new byte[] { 'B', '6' };
    private static final byte[] MSG_RUN_FUNC = new byte[] { 'B', '7' };
    private static final byte[] MSG_RUN_PROC = new byte[] { 'B', '8' };
    private static final byte[] MSG_OPEN_OBJ = new byte[] { 'B', '9' };
    private static final byte[] MSG_OPENID_OBJ = new byte[] { 'B', 'G' };
    private static final byte[] MSG_DEL_OBJ = new byte[] { 'B', 'A' };
    /**
     * Besides transactionControl, sendCustomMessage reuses this header on older protocols to ask
     * the server for the transaction level while logging.
     */
    private static final byte[] MSG_TRANSACTION = new byte[] { 'B', 'B' };
    private static final byte[] MSG_INIT_P_LST = new byte[] { 'B', 'C' };
    private static final byte[] MSG_INIT_P_ARR = new byte[] { 'B', 'D' };
    private static final byte[] MSG_INIT_O_LST = new byte[] { 'B', 'E' };
    private static final byte[] MSG_INIT_O_ARR = new byte[] { 'B', 'F' };
    private static final byte[] MSG_GET_PROP = new byte[] { 'B', 'H' };
    private static final byte[] MSG_SET_PROP = new byte[] { 'B', 'I' };
    private static final byte[] MSG_DEC_STATUS = new byte[] { 'B', 'J' };

    private static final byte[] MSG_SYNC = new byte[] { 'B', 'M' };
    private static final byte[] MSG_GET_P_LST = new byte[] { 'M', '1' };
    private static final byte[] MSG_GET_P_ARR = new byte[] { 'M', '2' };
    private static final byte[] MSG_GET_O_LST = new byte[] { 'M', '3' };
    private static final byte[] MSG_GET_O_ARR = new byte[] { 'M', '4' };
    private static final byte[] MSG_PUT_P_LST = new byte[] { 'M', '5' };
    private static final byte[] MSG_PUT_P_ARR = new byte[] { 'M', '6' };
    private static final byte[] MSG_PUT_O_LST = new byte[] { 'M', '7' };
    private static final byte[] MSG_PUT_O_ARR = new byte[] { 'M', '8' };
    private static final byte[] MSG_BULK_LOAD = new byte[] { 'M', '9' };

    /**
     * These read-only headers are used by loadReadOnly, bulkLoadRO and runMethodRO, whose requests
     * start from an empty list rather than caller-supplied options bytes.
     */
    private static final byte[] MSG_LOAD_RO_ID = new byte[] { 'L', 'I' };
    private static final byte[] MSG_LOAD_RO_OID = new byte[] { 'L', 'O' };
    private static final byte[] MSG_LOAD_RO_Q = new byte[] { 'L', 'Q' };
    private static final byte[] MSG_LOAD_RO_EX = new byte[] { 'L', 'E' };

    private static final byte[] MSG_EXP_DDL = new byte[] { 'E', 'D' };

    private static final byte[] MSG_GET_ZOBJVAL = new byte[] { 'M', 'Z' };
    
    /**
     * mConnectionInfo is read once here and passed to every list the adapter creates. A connection
     * that is not a CacheConnection makes myConnection throw, so construction fails at once.
     * Protocol 31 yields mVersion 2.16 with mNewServer false, while 32 yields 3.02 with mNewServer
     * true.
     */
    public CustomMsgDBAdapter(Connection conn) throws CacheException {
        super(conn);
        mConnectionInfo = myConnection().getConnectionInfo();
        if (myConnection().getProtocolVersion() < 32) {
            mVersion = mVersionWithOid;
            mNewServer = false;
        } else {
            mVersion = mVersionNewProt;
            mNewServer = true;
        }
    }
    
    public boolean isNewServer() {
        return mNewServer;
    }

    public final double getVersion() {
        return mVersion;
    }

    public Connection getConnection() {
        return mConnection;
    }

    /**
     * Every message path goes through this cast, so a connection from another driver surfaces as a
     * CacheServerException with an "Unrecognized JDBC driver" text instead of a
     * ClassCastException.
     */
    private CacheConnection myConnection() throws CacheServerException {
        try {
            return (CacheConnection) mConnection;
        } catch (ClassCastException e) {
            throw new CacheServerException(e, "Unrecognized JDBC driver");
        }
    }

    /**
     * Delegates to the inherited two-argument prepareCall, supplying this adapter's connection.
     */
    public CallableStatement prepareCall(String cmd) throws CacheServerException {
        return prepareCall(mConnection, cmd);
    }

    public Statement createStatement() throws CacheException {
        try {
            return mConnection.createStatement();
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to create SQL statement.");
        }
    }

    /**
     * The failure text carries the SQL command and the text built by sqlErrorText, so a failed
     * prepare can be traced to its statement.
     */
    public PreparedStatement prepareStatement(String cmd) throws CacheServerException {
        try {
            return mConnection.prepareStatement(cmd);
        } catch (SQLException e) {
            throw new CacheServerException(e, sqlErrorText("Failed to prepare SQL statement: " + cmd, e));
        }
    }
    
    /**
     * The request holds, in order, the version plus 0.001, the mode, a literal true and
     * mDebugServer; the server's reply bytes are returned unchanged.
     */
    public byte[] initDb(boolean flag, int mode) throws CacheException {
        try {
            Object list = SysListProxy.createSysList(mConnectionInfo);
            SysListProxy.setDouble(list, mVersion+0.001);
            SysListProxy.setInteger(list, mode);
            SysListProxy.setBoolean(list, true);
            SysListProxy.setBoolean(list, mDebugServer);
            return sendCustomMessage(MSG_INIT_DB, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to initialize database connection");
        }
    }
    
    /**
     * The caller's data bytes are sent unchanged as the whole request body.
     */
    public byte[] destroyDb(boolean flag, int mode, byte[] data) throws CacheServerException {
        try {
            return sendCustomMessage(MSG_DESTROY_DB, data);
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to close database connection");
        }
    }
    
    /**
     * The request starts from the callOptions bytes and skipAll runs before any value is set,
     * followed by oref, class name and method name. argsProtocol 1 or 2 picks the argument
     * encoder, and any other value throws SystemError, which is not rewrapped by the SQLException
     * handler. isFunt picks the function or procedure header.
     */
    public byte[] runMethod(int oref, String className, String methodName, int[] byRefIndices, Dataholder[] dataholders, boolean isFunt, byte[] callOptions, boolean restoreCurrentNsp, int argsProtocol) throws CacheException {
        byte[] msgHeader = isFunt ? MSG_RUN_FUNC : MSG_RUN_PROC;
        try {
            Object list = SysListProxy.createSysList(callOptions, false, mConnectionInfo);
            SysListProxy.skipAll(list);
            SysListProxy.setInteger(list, oref);
            SysListProxy.setString(list, className);
            SysListProxy.setString(list, methodName);
            switch(argsProtocol) {
                case 1:
                    stuffArgs1(list, dataholders, byRefIndices, restoreCurrentNsp);
                    break;  
                case 2:
                    stuffArgs2(list, dataholders, byRefIndices, restoreCurrentNsp, isFunt);   
                    break;  
                default: throw new SystemError("Uknown protocol for arguments: " + argsProtocol);
            }
            return sendCustomMessage(msgHeader, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to run method " + methodName + " on object <" + className + ">." + oref);
        }
    }
    
    /**
     * A class method call: TYPE_VOID fills the oref slot, and the prefix repeats initDb's version
     * and flags. stuffArgs2 is called with isFunc fixed to true, so the return code written is
     * TYPE_OBJ when isFunct is true and TYPE_LIT when it is false, never TYPE_VOID.
     */
    public byte[] runMethodRO(String className, String methodName, int[] wasByRef,
                              Dataholder[] dataholders, boolean isFunct) throws CacheException {
        try {
            Object list = SysListProxy.createSysList(mConnectionInfo);
            SysListProxy.setDouble(list, mVersion+0.001);
            SysListProxy.setBoolean(list, true);
            SysListProxy.setBoolean(list, mDebugServer);
            SysListProxy.setInteger(list, TYPE_VOID); // no oref, this is a class method
            SysListProxy.setString(list, className);
            SysListProxy.setString(list, methodName);
            stuffArgs2(list, dataholders, wasByRef, isFunct, true);
            return sendCustomMessage(MSG_LOAD_RO_EX, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to run class method " + methodName + " on class " + className);
        }
    }

    /**
     * Layout: restorePref, argument count, each argument's own encoding, the count and values of
     * wasByRef, then the count and 1-based positions of object-typed arguments. For holders
     * [literal, OREF, literal, OBJECT] the tail is 2, 2, 4. wasByRef entries are written as given,
     * with no check against the argument count.
     */
    private static void stuffArgs1(Object list, Dataholder[] dataholders, int[] wasByRef, boolean restorePref) throws SQLException, CacheException {
        SysListProxy.setBoolean(list, restorePref);
        SysListProxy.setInteger(list, dataholders.length);
        for (int i = 0; i < dataholders.length; i++) {
            dataholders[i].stuff(list);
        }
        SysListProxy.setInteger(list, wasByRef.length);
        for (int i = 0; i < wasByRef.length; i++) {
            SysListProxy.setInteger(list, wasByRef[i]);
        }
        // arguments of holder types 512 and 1026 are passed as objects
        int byref = 0;
        // A separate counting pass is needed because the count must precede the positions in the
        // list.
        for (int i = 0; i < dataholders.length; i++) {
            if (dataholders[i].getType() == Dataholder.OREF
                    || dataholders[i].getType() == Dataholder.OBJECT) {
                byref ++;
            }
        }
        SysListProxy.setInteger(list, byref);
        for (int i = 0; i < dataholders.length; i++) {
            if (dataholders[i].getType() == Dataholder.OREF
                    || dataholders[i].getType() == Dataholder.OBJECT) {
                // Positions are 1-based, so the first argument is reported as 1.
                SysListProxy.setInteger(list, i + 1);
            }
        }
                
    }
    
    /**
     * Unlike stuffArgs1, each argument carries its own type code just before its value, and no
     * separate list of object positions follows. The leading return code is TYPE_VOID for a
     * procedure and, for a function, TYPE_OBJ when restorePref is set, otherwise TYPE_LIT; for
     * example a function with restorePref false writes 4.
     */
    private static void stuffArgs2(Object list, Dataholder[] dataholders, int[] wasByRef, boolean restorePref, boolean isFunc) throws SQLException, CacheException {
        int osiPref;
        if (!isFunc) {
            osiPref = TYPE_VOID;
        } else {
            osiPref = restorePref ? TYPE_OBJ : TYPE_LIT;
        }
        SysListProxy.setInteger(list, osiPref);
        SysListProxy.setInteger(list, dataholders.length);
        for (int i = 0; i < dataholders.length; i++) {
            int type = (dataholders[i].getType() == Dataholder.OREF || dataholders[i].getType() == Dataholder.OBJECT) ?
                    TYPE_OBJ : TYPE_LIT;
            SysListProxy.setInteger(list, type);
            dataholders[i].stuff(list);
        }
        SysListProxy.setInteger(list, wasByRef.length);
        for (int i = 0; i < wasByRef.length; i++) {
            SysListProxy.setInteger(list, wasByRef[i]);
        }
    }

    /**
     * Maps 0 to TYPE_LIT, 1 to TYPE_OBJ and 3 to TYPE_VOID; any other value, including 2, throws
     * IllegalArgumentException.
     */
    private static int oldType2newType(int type) {
        switch(type) {
            case 0: return TYPE_LIT;
            case 1: return TYPE_OBJ;
            case 3: return TYPE_VOID;
        }
        throw new IllegalArgumentException("Unknown type: " + type);
    }
    
    public byte[] deleteObj(byte[] oid, int concurrency) throws CacheException {
        // Any negative concurrency, for example -1, becomes 1; zero and positive values pass
        // through.
        if (concurrency < 0) concurrency = 1;
        try {
            Object list = SysListProxy.createSysList(mConnectionInfo);
            SysListProxy.setByte(list, oid);
            SysListProxy.setInteger(list, concurrency);
            return sendCustomMessage(MSG_DEL_OBJ, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            // The oid is decoded into class name and id only to build the error text.
            Oid searchOid = new Oid(oid);
            throw new CacheServerException(e, "Failed to delete object of class " + searchOid.getClassName() + " with id " + searchOid.getId());
        }
    }

    /**
     * Same concurrency default as deleteObj; the oid, concurrency and oref are set after the
     * callOptions bytes are loaded and skipAll has run.
     */
    public byte[] openObj(byte[] oid, int concurrency, int oref, byte[] callOptions) throws CacheException {
        if (concurrency < 0) concurrency = 1;
        try {
            Object list = SysListProxy.createSysList(callOptions, mConnectionInfo);
            SysListProxy.skipAll(list);
            SysListProxy.setByte(list, oid);
            SysListProxy.setInteger(list, concurrency);
            SysListProxy.setInteger(list, oref);
            return sendCustomMessage(MSG_OPEN_OBJ, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            Oid searchOid = new Oid(oid);
            throw new CacheServerException(e, "Failed to open object of class " + searchOid.getClassName() + " with id " + searchOid.getId());
        }
    }

    /**
     * No values are added: the options bytes are parsed into a list and sent back as the whole
     * body.
     */
    public byte[] sync(byte[] optionstlevel) throws CacheServerException {
        Object sysListOptions = SysListProxy.createSysList(optionstlevel, mConnectionInfo);
        try {
            return sendCustomMessage(MSG_SYNC, SysListProxy.getBinaryData(sysListOptions));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to synchronize with server");
        }
    }
    
    /**
     * Like openObj, but the object is named by class name and id strings instead of an oid.
     */
    public byte[] openIdObj(String className, String id, int concurrency, int oref, byte[] callOptions) throws CacheException {
        if (concurrency < 0) concurrency = 1;
        try {
            Object list = SysListProxy.createSysList(callOptions, mConnectionInfo);
            SysListProxy.skipAll(list);
            SysListProxy.setString(list, className);
            SysListProxy.setString(list, id);
            SysListProxy.setInteger(list, concurrency);
            SysListProxy.setInteger(list, oref);
            return sendCustomMessage(MSG_OPENID_OBJ, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to open object by id of class " + className + " with id " + id);
        }
    }

    public byte[] getProperty(byte[] tlevel, int oref, String propName, boolean collection) throws CacheException {
        // A null tlevel is rejected with SystemError before any list is built or any message is
        // sent.
        if (tlevel == null) throw new SystemError("Data is null!");
        try {
            Object list = SysListProxy.createSysList(tlevel, mConnectionInfo);
            SysListProxy.skipAll(list);
            SysListProxy.setInteger(list, oref);
            SysListProxy.setString(list, propName);
            SysListProxy.setBoolean(list, collection);
            return sendCustomMessage(MSG_GET_PROP, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to get property " + propName + " of oref " + oref);
        }
    }

    /**
     * The three nested lists are appended in the fixed order tables, spec, ports.
     */
    public byte[] exportDDL(Object tables, Object spec, Object ports) throws CacheException {
        Object list = SysListProxy.createSysList(mConnectionInfo);
        try {
            SysListProxy.setSysList(list, tables);
            SysListProxy.setSysList(list, spec);
            SysListProxy.setSysList(list, ports);
            return sendCustomMessage(MSG_EXP_DDL, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to export DDL. ");
        }
    }

    /**
     * The value's own encoding is appended last, after oref, property name and collection flag.
     */
    public byte[] setProperty(byte[] tlevel, int oref, String propName, boolean collection, Dataholder value) throws CacheException {
        try {
            Object list = SysListProxy.createSysList(tlevel, mConnectionInfo);
            SysListProxy.skipAll(list);
            SysListProxy.setInteger(list, oref);
            SysListProxy.setString(list, propName);
            SysListProxy.setBoolean(list, collection);
            value.stuff(list);
            return sendCustomMessage(MSG_SET_PROP, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to set property " + propName + " of oref " + oref);
        }
    }
    
    /**
     * The server's reply is read and discarded; only a SQL failure is reported.
     */
    public void increaseServerReferenceCount(int oref) throws CacheException {
        try {
            Object list = SysListProxy.createSysList(mConnectionInfo);
            SysListProxy.setInteger(list, oref);
            sendCustomMessage(MSG_INC_REF_CNT, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to increase reference count for oref " + oref);
        }
    }
    
    /**
     * cnt is sent as given, so one call can release several references on the oref at once.
     */
    public void decreaseServerReferenceCount(int oref, int cnt) throws CacheException {
        try {
            Object list = SysListProxy.createSysList(mConnectionInfo);
            SysListProxy.setInteger(list, oref);
            SysListProxy.setInteger(list, cnt);
            sendCustomMessage(MSG_DEC_REF_CNT, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to decrease reference count for oref " + oref + " by " + cnt);
        }
    }
    
    /**
     * The from and to bounds are sent without client-side checks; the server's reply is returned
     * raw.
     */
    public byte[] getListElements(int oref, int from, int to) throws CacheException {
        try {
            Object list = SysListProxy.createSysList(mConnectionInfo);
            SysListProxy.setInteger(list, oref);
            SysListProxy.setInteger(list, from);
            SysListProxy.setInteger(list, to);
            return sendCustomMessage(MSG_GET_P_LST, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to get elements of list with oref " + oref);
        }
    }
    
    /**
     * The collection is copied to an array once, so the count written always matches the elements
     * that follow. Each element is wrapped by Dataholder.create before encoding. An empty
     * collection sends just the oref and a count of 0.
     */
    public void putListElements(int oref, Collection co) throws CacheException {
        try {
            Object list = SysListProxy.createSysList(mConnectionInfo);
            SysListProxy.setInteger(list, oref);
            Object[] values = co.toArray();
            SysListProxy.setInteger(list, values.length);
            for (int i = 0; i < values.length; i++) {
                Dataholder fld = Dataholder.create(values[i]);
                fld.stuff(list);
            }
            sendCustomMessage(MSG_PUT_P_LST, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to add elements to list with oref " + oref);
        }
    }
    
    /**
     * The caller supplies a complete list, which is serialized and sent as is.
     */
    public byte[] putObjListElements(Object list) throws CacheException {
        try {
            return sendCustomMessage(MSG_PUT_O_LST, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to add elements to list.");
        }
    }
    
    /**
     * Unlike the other getters, the reply is parsed into a list and getByte's result is returned
     * in place of the raw reply bytes.
     */
    public byte[] getArrayElements(int oref, String subscript, int from, int to) throws CacheException {
        try {
            Object list = SysListProxy.createSysList(mConnectionInfo);
            SysListProxy.setInteger(list, oref);
            SysListProxy.setString(list, subscript);
            SysListProxy.setInteger(list, from);
            SysListProxy.setInteger(list, to);
            return SysListProxy.getByte(SysListProxy.createSysList(sendCustomMessage(MSG_GET_P_ARR, SysListProxy.getBinaryData(list)), mConnectionInfo));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to get elements of array with oref " + oref);
        }
    }
    
    /**
     * The oref and range are set after the tlevel bytes are loaded and skipAll has run.
     */
    public byte[] getObjectListElements(byte[] tlevel, int oref, int from, int to) throws CacheException {
        try {
            Object list = SysListProxy.createSysList(tlevel, mConnectionInfo);
            SysListProxy.skipAll(list);
            SysListProxy.setInteger(list, oref);
            SysListProxy.setInteger(list, from);
            SysListProxy.setInteger(list, to);
            return sendCustomMessage(MSG_GET_O_LST, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to get elements of list with oref " + oref);
        }
    }
    
    /**
     * Same as getObjectListElements with a subscript string between oref and range.
     */
    public byte[] getObjectArrayElements(byte[] tlevel, int oref, String subscript, int from, int to) throws CacheException {
        try {
            Object list = SysListProxy.createSysList(tlevel, mConnectionInfo);
            SysListProxy.skipAll(list);
            SysListProxy.setInteger(list, oref);
            SysListProxy.setString(list, subscript);
            SysListProxy.setInteger(list, from);
            SysListProxy.setInteger(list, to);
            return sendCustomMessage(MSG_GET_O_ARR, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to get elements of array with oref " + oref);
        }
    }

    /**
     * map.size() is written before the entries, so the map must not change during the loop. Each
     * entry is encoded value first, then key; for example {"a" -> 1} yields oref, 1, 1, "a". The
     * reply is discarded.
     */
    public void putArrElements(int oref, Map map) throws CacheException {
        try {
            Object list = SysListProxy.createSysList(mConnectionInfo);
            SysListProxy.setInteger(list, oref);
            SysListProxy.setInteger(list, map.size());
            Set set = map.entrySet();
            for (Iterator i = set.iterator(); i.hasNext();) {
                Map.Entry el = (Map.Entry) i.next();
                Dataholder value = Dataholder.create(el.getValue());
                value.stuff(list);
                Dataholder key = Dataholder.create(el.getKey());
                key.stuff(list);
            }
            sendCustomMessage(MSG_PUT_P_ARR, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to put elements into array with oref " + oref);
        }
    }
    
    /**
     * The caller supplies a complete list, which is serialized and sent as is.
     */
    public byte[] putObjArrElements(Object list) throws CacheException {
        try {
            return sendCustomMessage(MSG_PUT_O_ARR, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to add elements to list.");
        }
    }

    /**
     * The action code is appended after the tlevel bytes are loaded and skipAll has run; the raw
     * reply is returned.
     */
    public byte[] transactionControl(byte[] tlevel, int action) throws CacheException {
        try {
            Object list = SysListProxy.createSysList(tlevel, mConnectionInfo);
            SysListProxy.skipAll(list);
            SysListProxy.setInteger(list, action);
            return sendCustomMessage(MSG_TRANSACTION, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to issue transaction control command");
        }
    }

    /**
     * A SQL failure here becomes a SystemError, not the CacheServerException used by most other
     * methods.
     */
    public byte[] decomposeStatus(byte[] isc) throws CacheException {
        try {
            Object list = SysListProxy.createSysList(mConnectionInfo);
            SysListProxy.setByte(list, isc);
            SysListProxy.setString(list, "");
            return sendCustomMessage(MSG_DEC_STATUS, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            throw new SystemError(e, "Failed to decompose status");
        }
    }

    /**
     * Goes through StreamHelper, not sendCustomMessage, so stream transfers are neither counted in
     * the profiling fields nor followed by transaction logging.
     */
    public void sendBinaryStream(String oref, InputStream inputStream, int length) throws CacheException {
            try {
                StreamHelper.sendBinaryStream(myConnection(), oref, inputStream, length);
            } catch (SQLException e) {
                throw new CacheServerException(e, "Failed to write binary stream with oref " + oref);
            }
    }

    public void sendCharacterStream(String oref, Reader reader, int length) throws CacheException {
            try {
                StreamHelper.sendCharacterStream(myConnection(), oref, reader, length);
            } catch (SQLException e) {
                throw new CacheServerException(e, "Failed to write character stream with oref " + oref);
            }
    }

    /**
     * A null parms and an empty array both send a count of 0. Otherwise the count is followed by
     * each parameter via setObject; for example {5, "x"} yields 2, 5, "x".
     */
    public byte[] bulkLoad(byte[] tlevel, String className, String query, Object[] parms) throws CacheException {
        try {
            Object sysListOptions = SysListProxy.createSysList(tlevel, mConnectionInfo);
            SysListProxy.skipAll(sysListOptions);
            SysListProxy.setString(sysListOptions, className);
            SysListProxy.setString(sysListOptions, query);
            if (parms != null){
            	SysListProxy.setInteger(sysListOptions, parms.length);
            	for (int c = 0; c < parms.length; c++){
            		SysListProxy.setObject(sysListOptions, parms[c]);
            	}
            }          
            else{
            	SysListProxy.setInteger(sysListOptions, 0);
            }
            return sendCustomMessage(MSG_BULK_LOAD, SysListProxy.getBinaryData(sysListOptions));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to load objects of class " + className + " by query \"" + query + "\"");
        }
    }
    
    /**
     * Same layout as bulkLoad but starts from an empty list, with no tlevel bytes, and uses the
     * read-only header.
     */
    public byte[] bulkLoadRO(String className, String query, Object[] parms) throws CacheException {
        try {
            Object sysListOptions = SysListProxy.createSysList(mConnectionInfo);
            SysListProxy.setString(sysListOptions, className);
            SysListProxy.setString(sysListOptions, query);
            if (parms != null){
                SysListProxy.setInteger(sysListOptions, parms.length);
            	for (int c = 0; c < parms.length; c++){
            		SysListProxy.setObject(sysListOptions, parms[c]);
            	}
            }
            else{
            	SysListProxy.setInteger(sysListOptions, 0);
            }
            return sendCustomMessage(MSG_LOAD_RO_Q, SysListProxy.getBinaryData(sysListOptions));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to load objects of class " + className + " by query \"" + query + "\"");
        }
    }
    
    /**
     * A SQL failure is wrapped in CacheException here rather than CacheServerException.
     */
    public byte[] loadReadOnly(String className, String id) throws CacheException {
        try {
        Object list = SysListProxy.createSysList(mConnectionInfo);
        SysListProxy.setString(list, className);
        SysListProxy.setString(list, id);
        return sendCustomMessage(MSG_LOAD_RO_ID, SysListProxy.getBinaryData(list));
        } catch (SQLException e) {
            throw new CacheException(e, "Failed to load object of class " + className + " and id = " + id);
        }
    }

    /**
     * The error text formats the oid through Oid so the failing object can be identified.
     */
    public byte[] loadReadOnly(String className, byte[] oid) throws CacheException {
        try {
        Object sysListOptions = SysListProxy.createSysList(mConnectionInfo);
        SysListProxy.setString(sysListOptions, className);
        SysListProxy.setByte(sysListOptions, oid);
        return sendCustomMessage(MSG_LOAD_RO_OID, SysListProxy.getBinaryData(sysListOptions));
        } catch (SQLException e) {
            throw new CacheServerException(e, "Failed to load object of class " + className + " and oid = " + new Oid(oid));
        }
    }
    
    /**
     * SQLException is not caught here, so callers must handle it themselves.
     */
    public byte[] getZobjVal(int oref) throws CacheException, SQLException {
        Object list = SysListProxy.createSysList(mConnectionInfo);
        SysListProxy.setInteger(list, oref);
        return sendCustomMessage(MSG_GET_ZOBJVAL, SysListProxy.getBinaryData(list));
    }

    /**
     * Always throws SystemError; this adapter offers no input channel.
     */
    public void fillInput(byte[] arg) throws CacheException {
        throw new SystemError("Server version does not support this call");
    }

    /**
     * Always throws SystemError; this adapter offers no output channel.
     */
    public byte[] getOutput() throws CacheException {
        throw new SystemError("Server version does not support this call");
    }

    /**
     * A null connection counts as closed, and a SQLException from isClosed is rethrown as
     * CacheServerException.
     */
    public boolean isConnectionClosed() throws CacheServerException {
        if (mConnection == null) {
            return true;
        }
        try {
            return mConnection.isClosed();
        } catch (SQLException e) {
            throw new CacheServerException(e);
        }
    }
    
    /**
     * Single send path for almost every request: it times the driver call, updates the profiling
     * counters, optionally logs the transaction level, and returns the reply bytes.
     */
    private byte[] sendCustomMessage(byte[] type, byte[] request) throws SQLException, CacheServerException {
        // A null mProfileFlag gives atomSize 0 and skips the per-slot statistics. Otherwise
        // mNumCallsArray and mElapsedTimeArray must be at least as long as mProfileFlag.
        int atomSize = (mProfileFlag != null) ? mProfileFlag.length : 0;
        long start = System.currentTimeMillis();

        byte[] response = myConnection().sendCustomMessage(type, request);
        long finish = System.currentTimeMillis();

        // Counters change only after the driver call returns, so a call that throws is neither
        // counted nor timed.
        mNumCalls++;
        mElapsedTime += finish - start;
        for (int i=0; i < atomSize; i++) {
            // Only slots whose flag is set receive this call, so one message can count toward
            // several profiles at once.
            if (mProfileFlag[i]) {
                mNumCallsArray[i]++;
                mElapsedTimeArray[i] += finish - start;
            }
        }

        if (Logger.logTransactionState()) {
            CacheConnection conn = myConnection();
            String typeStr = new String(type);
            int tlevel;
            // From protocol 41 the level comes from the driver's inTransaction, so it is logged
            // only as 0 or 1.
            if (conn.getProtocolVersion() >= 41) {
                tlevel = conn.inTransaction() ? 1 : 0;
            } else {
                // older protocols: ask the server for $tlevel with a transaction control message
                Object sysListOptions = SysListProxy.createSysList(mConnectionInfo);
                SysListProxy.setInteger(sysListOptions, 0);
                SysListProxy.setInteger(sysListOptions, 0);  // size
                SysListProxy.setInteger(sysListOptions, 0);  // count
                SysListProxy.setInteger(sysListOptions, 4);
                // The level query goes to the driver directly rather than through this method, so
                // it is not profiled and does not trigger logging again. A nested list is read
                // from the reply, and the logged level is an integer read from that list.
                Object sysListResponse = SysListProxy.createSysList(conn.sendCustomMessage(MSG_TRANSACTION, SysListProxy.getBinaryData(sysListOptions)), false, mConnectionInfo);
                Object dataReturn = SysListProxy.getSysList(sysListResponse);
                tlevel = SysListProxy.getInteger(dataReturn);
            }
            // typeStr is the header as text; for example the run-function header prints as "B7".
            Logger.out.println("After Message " + typeStr + " $tlevel = " + tlevel);
        }

        // The reply returned is the one for the caller's message, not for the logging query.
        return response;
    }

}
