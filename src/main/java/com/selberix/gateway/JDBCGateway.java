/*
 * Runs a TCP server on the loopback address and serves each accepted connection with its own
 * JDBCGateway instance. On that instance, getJDBCGatewayMessage takes one request from
 * inMessage.wire, reads a message id and then that id's arguments in a fixed order, and calls the
 * matching method on gw. It writes the header and the result into outMessage.wire and sends the
 * reply. Reads must follow the order in which the sender wrote the values, since nothing in the
 * message marks where one argument ends and the next begins. cleanUp closes what gw holds before
 * the inherited cleanup runs.
 */
package com.selberix.gateway;

import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.SysListProxy;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.ResultSet;

/**
 * inMessage, outMessage, logFile, MESSAGE_JDBC_GATEWAY, processException and the cleanUp
 * overridden below are all inherited from JavaGateway, since none of them is declared here.
 */
public class JDBCGateway extends JavaGateway {

   /**
    * Only main calls this, once per accepted socket. Every instance gets the same LogFileStream
    * object, or null when logging is off, so all connections write to one log.
    */
   protected JDBCGateway(Socket s, int port, LogFileStream logFile) throws Exception{
      super(s, port, logFile);
   }
   /**
    * Expects the port in args[0] and an optional log file path in args[1]. With no arguments it
    * throws GatewayException before binding. A port that is not a number throws
    * NumberFormatException from parseInt.
    */
   public static void main (String[] args) throws Exception   {
      LogFileStream logFile = null;
      int port;

      if (args.length == 0) {
         throw new GatewayException("Port number must be supplied as the first command line argument");
      }
      port = Integer.parseInt(args[0]);
      // The first test is implied by the second, so logging is on only with exactly two arguments.
      // For example, "9000 gw.log" opens the log, but "9000 gw.log extra" leaves logFile null and
      // nothing is logged.
      if ((args.length > 1) && (args.length == 2)) {
         logFile = new LogFileStream(args[1]);
      }

      try {
         // Binding to the loopback address means only processes on the same host can connect. The
         // backlog of 50 limits how many connections can wait for accept at once.
         ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
         Socket s;

         // The loop has no exit of its own. Only an exception from accept or from the bind above
         // leaves it, and that exception is rethrown as GatewayException.
         while (true) {
            s = ss.accept();

            try {
               // Disabling Nagle's algorithm sends each small reply at once instead of holding it
               // to merge with later writes, which matters for a request-reply exchange like this
               // one.
               s.setTcpNoDelay(true);
               s.setReuseAddress(true);

               // Each connection gets a fresh gateway and so a fresh gw field. A failure while
               // constructing or starting it is caught inside the loop, so only this socket is
               // dropped and the server goes back to accept.
               JavaGateway gateway = new JDBCGateway(s, port, logFile);

               gateway.start();
            } catch (Exception ce) {
               ce.printStackTrace();
               // Closing is best effort here; an error from close is ignored so it cannot end the
               // accept loop.
               try {
                  s.close();
               } catch (Exception ignored) {
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
         // The stack trace is printed first because the GatewayException carries only the message
         // text of the original exception.
         throw new GatewayException("[JDBC Gateway] Communication link failure: " + e.getMessage());
      }
   }



   /**
    * These numbers are the wire protocol. A request carries one of them as its first value, so
    * renumbering one changes which case a sender's existing id selects.
    */
   protected static final int GET_ERROR_TEXT = 1;
   protected static final int GET_STRING = 2;
   protected static final int SET_STRING = 3;
   protected static final int SET_VALUE = 4;
   protected static final int REGISTER_OUT_PARAMETER = 5;
   protected static final int WAS_ERROR = 6;
   protected static final int NEXT = 7;
   protected static final int C_NEXT = 8;
   protected static final int C_GET_STRING = 9;
   protected static final int EXEC_UPDATE = 10;
   protected static final int CONNECT = 11;
   protected static final int CONNECT_WITH_PROP_STRING = 12;
   protected static final int EXEC_QUERY = 13;
   protected static final int GET_TABLES = 14;
   protected static final int GET_COLUMNS = 15;
   protected static final int GET_PRIMARY_KEYS = 16;
   protected static final int GET_PROCEDURE_COLUMNS = 17;
   protected static final int GET_PROCEDURES = 18;
   protected static final int COLUMN_COUNT = 19;
   protected static final int GET_COLUMN_TYPE = 20;
   protected static final int GET_PRECISION = 21;
   protected static final int GET_SCALE = 22;
   protected static final int GET_COLUMN_NAME = 23;
   protected static final int COLUMN_TYPE_NAME = 24;
   protected static final int REMOVE_STATEMENT = 25;
   protected static final int REMOVE_RESULT_SET = 26;
   protected static final int CLOSE_ALL = 27;
   protected static final int REMOVE_CONNECTION = 28;
   protected static final int SET_AUTO_COMMIT = 29;
   protected static final int COMMIT = 30;
   protected static final int ROLLBACK = 31;
   protected static final int GET_COLUMN_COUNT = 32;
   protected static final int PREPARE_STATEMENT = 33;
   protected static final int PREPARE_CALL = 34;
   protected static final int GET_N_ROWS = 35;
   protected static final int GET_ROWS = 36;
   protected static final int SET_VALUES = 37;
   protected static final int GET_UPDATE_COUNT = 38;
   protected static final int GET_RESULT_SET = 39;
   protected static final int GET_MORE_RESULTS = 40;
   protected static final int EXECUTE = 41;
   protected static final int STGETSTRING = 42;
   protected static final int IS_CURRENCY = 43;
   protected static final int GET_COLUMN_TYPE_NAME = 44;
   protected static final int IS_NULLABLE = 45;
   protected static final int GET_COLUMN_DISPLAY_SIZE = 46;
   protected static final int IS_AUTOINCREMENT = 47;
   protected static final int IS_CASESENSITIVE = 48;
   protected static final int IS_READONLY = 49;
   protected static final int STGETTIME = 50;
   protected static final int STGETTIMESTAMP = 51;
   protected static final int STGETDATE = 52;
   protected static final int GET_ARG_RS = 53;
   protected static final int GET_DB_NAME = 54;
   protected static final int IS_XA = 55;
   protected static final int SET_XA_MODE = 56;
   protected static final int CONNECT_XA = 57;
   protected static final int ROLLBACK_XA = 58;
   protected static final int COMMIT_XA = 59;
   protected static final int CGET_BLOB = 60;
   protected static final int CGETBLOB_BYTES = 61;
   protected static final int CGET_CLOB = 62;
   protected static final int CGET_CLOB_SUBSTR = 63;
   protected static final int REMOVE_LOB = 64;
   protected static final int GET_BLOB = 65;
   protected static final int GETBLOB_BYTES = 66;
   protected static final int GET_CLOB = 67;
   protected static final int GET_CLOB_SUBSTR = 68;
   protected static final int INIT_STR_CONT = 69;
   protected static final int SET_BINARY_STREAM = 70;
   protected static final int SET_CHARACTER_STREAM = 71;
   protected static final int ADD_BYTE = 72;
   protected static final int ADD_STRING = 73;
   protected static final int RM_STR_CONT = 74;

   /**
    * Sits well apart from the other ids. Its case answers a string with the same string given a
    * fixed prefix, which lets a sender check the round trip.
    */
   protected static final int TEST = 1000;

   /**
    * This is an instance field, so each accepted connection has its own object, and cleanUp closes
    * only that connection's.
    */
   com.selberix.jdbcgateway.JDBCGateway gw = new com.selberix.jdbcgateway.JDBCGateway();

   /**
    * Each case reads its own arguments and writes exactly one result value, except the row cases,
    * which write many values ending in -1. The sender must read the reply as the type that case
    * writes: a string, integer, boolean or byte array.
    */
   protected void getJDBCGatewayMessage() throws Exception {
      String str;
      int id, i, col, count;
      try{
         if (logFile != null) logFile.logApi(" >> JDBC_GATEWAY_MESSAGE: ");
         // This is the first value this method reads from the request, and it selects the case.
         int msgId = SysListProxy.getInteger(inMessage.wire);
         if (logFile != null) {
            logFile.logApi("  msgId: ");
            logFile.logApi(msgId + "");
         }

         // The header is written before dispatch, so every reply, including the TEST and default
         // replies, starts with it. If a case throws part way through, outMessage keeps what was
         // written, but send below is never reached.
         SysListProxy.writeHeader(outMessage.wire, MESSAGE_JDBC_GATEWAY);

         switch (msgId) {
            // Takes no arguments; the result comes from gw alone.
            case GET_ERROR_TEXT: {
               SysListProxy.setString(outMessage.wire, gw.getErrorText());
               break;
            }
            // Cases that address a column read the id first and the column second; swapping them
            // on the sending side silently addresses the wrong object.
            case GET_STRING: {
                  id = SysListProxy.getInteger(inMessage.wire);
                  col = SysListProxy.getInteger(inMessage.wire);
                  SysListProxy.setString(outMessage.wire, gw.getString(id, col));
                  break;
            }
            case SET_STRING: {
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               str = SysListProxy.getString(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.setString(id, col, str));
               break;
            }
            // Unlike SET_STRING, this case carries an integer dt after the string value and passes
            // it along with the value.
            case SET_VALUE: {
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               str = SysListProxy.getString(inMessage.wire);
               int dt = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.setValue(id, col, str, dt));
               break;
            }
            case REGISTER_OUT_PARAMETER: {
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               int dt = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.registerOutParameter(id, col, dt));
               break;
            }
            case WAS_ERROR: {
               SysListProxy.setBoolean(outMessage.wire, gw.wasError());
               break;
            }
            case NEXT: {
               id = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setBoolean(outMessage.wire, gw.next(id));
               break;
            }
            case C_NEXT: {
               id = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setBoolean(outMessage.wire, gw.cnext(id));
               break;
            }
            case C_GET_STRING: {
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setString(outMessage.wire, gw.cgetString(id, col));
               break;
            }
            case EXEC_UPDATE: {
               id = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.execUpdate(id));
               break;
            }
            // The sender writes three strings in the order url, uid, pwd. The reply is an integer.
            case CONNECT: {
                  String url = SysListProxy.getString(inMessage.wire);
                  String uid = SysListProxy.getString(inMessage.wire);
                  String pwd = SysListProxy.getString(inMessage.wire);
                  SysListProxy.setInteger(outMessage.wire, gw.connect(url, uid, pwd));
                  break;
            }
            case CONNECT_WITH_PROP_STRING:{
               String url = SysListProxy.getString(inMessage.wire);
               String properties = SysListProxy.getString(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.connectWithPropString(url, properties));
               break;
            }
            case EXEC_QUERY:{
               id = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.execQuery(id));
               break;
            }
            // The table types arrive as a count followed by that many strings. A count of -1
            // passes null for types, while 0 passes an empty array, and the two reach gw as
            // different values.
            case GET_TABLES: {
               id = SysListProxy.getInteger(inMessage.wire);
               String catalog = SysListProxy.getString(inMessage.wire);
               String schemaPattern = SysListProxy.getString(inMessage.wire);
               String tableNamePattern = SysListProxy.getString(inMessage.wire);
               int cnt = SysListProxy.getInteger(inMessage.wire);
               String[] types = null;
               // The check runs before the array is allocated, which caps the allocation at the
               // length of the incoming message. For example, cnt = -2 or a count above
               // getLength() throws GatewayException, which processException then receives.
               if (cnt < -1 || cnt > inMessage.wire.getLength()) {
                  throw new GatewayException("Invalid number of table types: " + cnt);
               }
               if (cnt != -1){
                  types = new String[cnt];
                  for (i = 0; i < cnt; i++){
                     types[i] = SysListProxy.getString(inMessage.wire);
                  }
               }
               SysListProxy.setInteger(outMessage.wire, gw.getTables(id, catalog, schemaPattern, tableNamePattern, types));
               break;
            }
            case GET_COLUMNS:{
               id = SysListProxy.getInteger(inMessage.wire);
               String catalog = SysListProxy.getString(inMessage.wire);
               String schemaPattern = SysListProxy.getString(inMessage.wire);
               String tableNamePattern = SysListProxy.getString(inMessage.wire);
               String columnNamePattern = SysListProxy.getString(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.getColumns(id, catalog, schemaPattern, tableNamePattern, columnNamePattern));
               break;
            }
            case GET_PRIMARY_KEYS:{
               id = SysListProxy.getInteger(inMessage.wire);
               String catalog = SysListProxy.getString(inMessage.wire);
               String schema = SysListProxy.getString(inMessage.wire);
               String table = SysListProxy.getString(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.getPrimaryKeys(id, catalog, schema, table));
               break;
            }
            case GET_PROCEDURE_COLUMNS: {
               id = SysListProxy.getInteger(inMessage.wire);
               String catalog = SysListProxy.getString(inMessage.wire);
               String schemaPattern = SysListProxy.getString(inMessage.wire);
               String procPattern = SysListProxy.getString(inMessage.wire);
               String colPattern = SysListProxy.getString(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.getProcedureColumns(id, catalog, schemaPattern, procPattern, colPattern));
               break;
            }
            case GET_PROCEDURES: {
               id = SysListProxy.getInteger(inMessage.wire);
               String catalog = SysListProxy.getString(inMessage.wire);
               String schemaPattern = SysListProxy.getString(inMessage.wire);
               String procPattern = SysListProxy.getString(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.getProcedures(id, catalog, schemaPattern, procPattern));
               break;
            }
            case COLUMN_COUNT: {
               id = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.columnCount(id));
               break;
            }
            case GET_COLUMN_TYPE:{
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.getColumnType(id, col));
               break;
            }
            case GET_PRECISION:{
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.getPrecision(id, col));
               break;
            }
            case GET_SCALE:{
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.getScale(id, col));
               break;
            }
            case GET_COLUMN_NAME:{
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setString(outMessage.wire, gw.getColumnName(id, col));
               break;
            }
            case COLUMN_TYPE_NAME:{
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setString(outMessage.wire, gw.columnTypeName(id, col));
               break;
            }
            case REMOVE_STATEMENT:{
               id = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.removeStatement(id));
               break;
            }
            case REMOVE_RESULT_SET: {
               id = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.removeResultSet(id));
               break;
            }
            case CLOSE_ALL:{
               SysListProxy.setInteger(outMessage.wire, gw.closeAll());
               break;
            }
            case REMOVE_CONNECTION:{
               id = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.removeConnection(id));
               break;
            }
            case  SET_AUTO_COMMIT: {
               id = SysListProxy.getInteger(inMessage.wire);
               // The flag is read as a boolean, not an integer, so the sender must write it with
               // the matching type.
               boolean ac = SysListProxy.getBoolean(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.setAutoCommit(id, ac));
               break;
            }
            case COMMIT: {
               id = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.commit(id));
               break;
            }
            case ROLLBACK:{
               id = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.rollback(id));
               break;
            }
            case GET_COLUMN_COUNT:{
               id = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.getColumnCount(id));
               break;
            }
            case PREPARE_STATEMENT:{
               id = SysListProxy.getInteger(inMessage.wire);
               String query = SysListProxy.getString(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.prepareStatement(id, query));
               break;
            }
            case PREPARE_CALL:{
               id = SysListProxy.getInteger(inMessage.wire);
               String query = SysListProxy.getString(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.prepareCall(id, query));
               break;
            }
            // Sends at most count rows. Each row is the column count followed by that many
            // strings, and a final -1 marks the end. For example, with count 2 and a three-column
            // result set holding one more row, the reply is 3, a, b, c, -1. With count 0 or less
            // the reply is just -1.
            case GET_N_ROWS: {
               id = SysListProxy.getInteger(inMessage.wire);
               count = SysListProxy.getInteger(inMessage.wire);
               // The same id is used both to get the result set and to get its column count, so
               // both refer to one entry in gw.
               ResultSet rs = gw.getRS(id);
               int columnCount = gw.getColumnCount(id);
               for (i=0; i< count;i++){
                  // When the result set runs out the loop stops early. A reader tells a row from
                  // the end by the leading integer: the column count starts a row and -1 ends the
                  // reply.
                  if(rs.next()){
                     SysListProxy.setInteger(outMessage.wire, columnCount);
                     for (int j=0; j<columnCount; j++){
                        // JDBC columns are numbered from 1, hence j+1. Each value is sent as a
                        // string whatever its column type.
                        str = rs.getString(j+1);
                        SysListProxy.setString(outMessage.wire, str);
                     }
                  }else break;
               }
               SysListProxy.setInteger(outMessage.wire, -1);
               break;
            }
            case GET_ROWS:{
               id = SysListProxy.getInteger(inMessage.wire);
               ResultSet rs = gw.getRS(id);
               int columnCount = gw.getColumnCount(id);
               // send rows until the reply holds about 24000 bytes
               while((outMessage.wire.getLength() < 24000) && rs.next()){
                  SysListProxy.setInteger(outMessage.wire, columnCount);
                  for (int j=0; j<columnCount; j++){
                     str = rs.getString(j+1);
                     SysListProxy.setString(outMessage.wire, str);
                  }
               }
               SysListProxy.setInteger(outMessage.wire, -1);
               break;
            }
            // Sets parameters 1 to count from a nested list of (string, type) pairs. It stops at
            // the first nonzero status and replies with it. For example, with count 3 and a second
            // call returning 5, parameter 3 is never set and the reply is 5. With count 0 the
            // reply is 0.
            case SET_VALUES: {
               id = SysListProxy.getInteger(inMessage.wire);
               count = SysListProxy.getInteger(inMessage.wire);
               // The pairs are read from this nested list, not from inMessage.wire, so the request
               // holds id, count and then a single list value.
               Object list = SysListProxy.getSysList(inMessage.wire);
               int sc = 0;
               for (i =0; i<count;i++){
                  str = SysListProxy.getString(list);
                  int dt = SysListProxy.getInteger(list);
                  sc = gw.setValue(id, i+1, str, dt);
                  if(sc != 0) break;
               }
               SysListProxy.setInteger(outMessage.wire, sc);
               break;
            }
            case GET_UPDATE_COUNT:{
               id = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.getUpdateCount(id));
               break;
            }
            case GET_RESULT_SET:{
               id = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.getResultSet(id));
               break;
            }
            case GET_MORE_RESULTS:{
               id = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.getMoreResults(id));
               break;
            }
            case EXECUTE:{
               id = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.execute(id));
               break;
            }
            case STGETSTRING:{
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setString(outMessage.wire, gw.stgetString(id, col));
               break;
            }
            // This and the IS_NULLABLE, IS_AUTOINCREMENT, IS_CASESENSITIVE and IS_READONLY cases
            // reply with an integer, unlike WAS_ERROR, NEXT and C_NEXT, which reply with a
            // boolean.
            case IS_CURRENCY:{
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.isCurrency(id, col));
               break;
            }
            case GET_COLUMN_TYPE_NAME:{
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setString(outMessage.wire, gw.getColumnTypeName(id, col));
               break;
            }
            case IS_NULLABLE: {
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.isNullable(id, col));
               break;
            }
            case GET_COLUMN_DISPLAY_SIZE: {
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.getColumnDisplaySize(id, col));
               break;
            }
            case IS_AUTOINCREMENT: {
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.isAutoIncrement(id, col));
               break;
            }
            case IS_CASESENSITIVE: {
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.isCaseSensitive(id, col));
               break;
            }
            case IS_READONLY: {
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.isReadOnly(id, col));
               break;
            }
            // Time, timestamp and date values all travel back as strings, like the plain string
            // getters.
            case STGETTIME: {
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setString(outMessage.wire, gw.stgetTime(id, col));
               break;
            }
            case STGETTIMESTAMP:{
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setString(outMessage.wire, gw.stgetTimestamp(id, col));
               break;
            }
            case STGETDATE: {
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setString(outMessage.wire, gw.stgetDate(id, col));
               break;
            }
            case GET_ARG_RS: {
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.getArgResultSet(id, col));
               break;
            }
            case GET_DB_NAME:{
               id = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setString(outMessage.wire, gw.getDatabaseProductName(id));
               break;
            }
            // Takes no arguments and replies with a boolean.
            case IS_XA:{
               SysListProxy.setBoolean(outMessage.wire, gw.isXA());
               break;
            }
            case SET_XA_MODE:{
               // The one integer argument is read into col for reuse; here it is a mode passed to
               // setXAMode, not a column number.
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.setXAMode(col));
               break;
            }
            case CONNECT_XA:{
               // Unlike CONNECT, only a url and uid are read; no third string follows in this
               // request.
               String url = SysListProxy.getString(inMessage.wire);
               String uid = SysListProxy.getString(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.connectXA(url, uid));
               break;
            }
            case ROLLBACK_XA:{
               SysListProxy.setInteger(outMessage.wire, gw.rollbackXA());
               break;
            }
            case COMMIT_XA:{
               SysListProxy.setInteger(outMessage.wire, gw.commitXA());
               break;
            }
            case CGET_BLOB:
               {
                  id = SysListProxy.getInteger(inMessage.wire);
                  col = SysListProxy.getInteger(inMessage.wire);
                  SysListProxy.setInteger(outMessage.wire, gw.cgetBLOB(id, col));
                  break;
               }
            // Reads an id, addr, pos and len and replies with a byte array. The CGETBLOB_BYTES and
            // GETBLOB_BYTES cases read the same four integers in the same order.
            case CGETBLOB_BYTES:
               {
                  id = SysListProxy.getInteger(inMessage.wire);
                  int addr = SysListProxy.getInteger(inMessage.wire);
                  int pos = SysListProxy.getInteger(inMessage.wire);
                  int len = SysListProxy.getInteger(inMessage.wire);
                  SysListProxy.setByte(outMessage.wire, gw.cgetBLOBBytes(id, addr, pos, len));
                  break;
               }
            case CGET_CLOB:
               {
                  id = SysListProxy.getInteger(inMessage.wire);
                  col = SysListProxy.getInteger(inMessage.wire);
                  SysListProxy.setInteger(outMessage.wire, gw.cgetCLOB(id, col));
                  break;
               }
            // Reads the same four integers as the byte case but replies with a string.
            case CGET_CLOB_SUBSTR:
               {
                  id = SysListProxy.getInteger(inMessage.wire);
                  int addr = SysListProxy.getInteger(inMessage.wire);
                  int pos = SysListProxy.getInteger(inMessage.wire);
                  int len = SysListProxy.getInteger(inMessage.wire);
                  SysListProxy.setString(outMessage.wire, gw.cgetCLOBSubstr(id, addr, pos, len));
                  break;
               }
            case REMOVE_LOB:{
               // The second integer is read into col and passed straight to removeLOB.
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.removeLOB(id, col));
               break;
            }
            case GET_BLOB:{
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.getBLOB(id, col));
               break;
            }
            case GETBLOB_BYTES:{
               id = SysListProxy.getInteger(inMessage.wire);
               int addr = SysListProxy.getInteger(inMessage.wire);
               int pos = SysListProxy.getInteger(inMessage.wire);
               int len = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setByte(outMessage.wire, gw.getBLOBBytes(id, addr, pos, len));
               break;
            }
            case GET_CLOB: {
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.getCLOB(id, col));
               break;
            }
            case GET_CLOB_SUBSTR:{
               id = SysListProxy.getInteger(inMessage.wire);
               int addr = SysListProxy.getInteger(inMessage.wire);
               int pos = SysListProxy.getInteger(inMessage.wire);
               int len = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setString(outMessage.wire, gw.getCLOBSubstr(id, addr, pos, len));
               break;
            }
            case INIT_STR_CONT:{
               id = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.initStrCont(id));
               break;
            }
            case SET_BINARY_STREAM:{
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.setBinaryStream(id, col));
               break;
            }
            case SET_CHARACTER_STREAM: {
               id = SysListProxy.getInteger(inMessage.wire);
               col = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.setCharacterStream(id, col));
               break;
            }
            case RM_STR_CONT:{
               id = SysListProxy.getInteger(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.rmStrCont(id));
               break;
            }
            // The payload is a byte array read in one piece, and the reply is the integer from
            // addBytes.
            case ADD_BYTE:{
               id = SysListProxy.getInteger(inMessage.wire);
               byte[] b = SysListProxy.getByte(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.addBytes(id, b));
               break;
            }
            // Reads an id and one string and replies with the integer from addString, the string
            // counterpart of ADD_BYTE.
            case ADD_STRING:{
               id = SysListProxy.getInteger(inMessage.wire);
               str = SysListProxy.getString(inMessage.wire);
               SysListProxy.setInteger(outMessage.wire, gw.addString(id, str));
               break;
            }

            case TEST:{
               str = SysListProxy.getString(inMessage.wire);
               SysListProxy.setString(outMessage.wire, "ohoh" + str);
               break;
            }
            // An unknown id is still answered with a string, so the header already written is
            // followed by a well-formed value. It expects a string after the id; the text that
            // arrives is echoed behind a prefix that differs from the one TEST uses.
            default:{
               str = SysListProxy.getString(inMessage.wire);
               SysListProxy.setString(outMessage.wire, "uhuh"+ str);
            }
         }
         // Reached only when the case completes. An exception skips both the send and the closing
         // log line.
         outMessage.send(0);
         if (logFile != null) logFile.logApi(" << JDBC_GATEWAY_MESSAGE");
      } catch (Exception ex){
         // Every exception ends up here, including GatewayException from the table-type check and
         // any exception thrown by rs.next or getString in the row cases.
         processException(ex);
      }
   }

   /**
    * gw is closed before the inherited cleanup. If closeAll throws, super.cleanUp does not run and
    * the exception goes to the caller.
    */
   void cleanUp()throws Exception{
      gw.closeAll();
      super.cleanUp();
   }
}
