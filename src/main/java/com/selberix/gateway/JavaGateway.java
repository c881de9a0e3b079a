/*
 * Accepts connections on the loopback interface and serves each accepted socket on its own thread.
 * That thread reads framed requests, dispatches them by header code and answers with a matching
 * two-byte header followed by list-encoded values. Requests load classes through a growing chain
 * of URL class loaders, construct objects, call methods or read and write public fields by
 * reflection. Each Java object the peer holds is known by an oref string, kept in orefRegistry (to
 * the object) and orefToClassMap (to a class name). Member lookups are memoized in static maps
 * shared by every gateway thread and guarded by the calledCache lock. Connect and binding-attach
 * set the protocol version, job number, namespace and output redirect that later requests rely on.
 */
package com.selberix.gateway;

import com.selberix.cache.CacheClassBuilder;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.InStream;
import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.OutStream;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.Database;
import com.privitec.tools.objects.JavaCacheClassMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * One instance serves one conversation: run() keeps reading request headers until a disconnect, a
 * detach or a closed stream, and every handler writes its whole reply before the next header is
 * read.
 */
public class JavaGateway extends Thread {

	/**
	 * Substituted whenever the peer announces a negative protocol version in connect or
	 * binding-attach.
	 */
	static final int PROTOCOL_VERSION = 0;

	/*
	 * Gateway messages sent between Cache and the Java Gateway
	 */
	static final byte[] MESSAGE_CONNECT = new byte[] { 'Y', '0' };

	/**
	 * Every reply starts with the header matching its request, or with MESSAGE_EXCEPTION_RAISED
	 * when the handler failed, so the peer can pair answers with questions.
	 */
	static final byte[] MESSAGE_EXECUTE_METHOD = new byte[] { 'Y', '1' };

	static final byte[] MESSAGE_GENERATE_CLASSES = new byte[] { 'Y', '2' };

	static final byte[] MESSAGE_GET_JAVA_PROXY = new byte[] { 'Y', '3' };

	static final byte[] MESSAGE_DISCONNECT = new byte[] { 'Y', '4' };

	// Java exception (NOT Cache exception)
	static final byte[] MESSAGE_EXCEPTION_RAISED = new byte[] { 'Y', '5' };

	static final byte[] MESSAGE_SHUTDOWN = new byte[] { 'Y', '6' };

	/**
	 * Sent in the middle of a request by getOref and getOrefs to ask the peer for new orefs; the
	 * peer answers before the outer reply is resumed.
	 */
	static final byte[] MESSAGE_JAVA_OBJECT_CREATED = new byte[] { 'Y', '9' };

	static final byte[] MESSAGE_JAVA_BINDING_ATTACH = new byte[] { 'Y', 'B' };

	static final byte[] MESSAGE_GET_AVAILABLE_CLASSES = new byte[] { 'Y', 'C' };

	static final byte[] MESSAGE_JAVA_BINDING_DETACH = new byte[] { 'Y', 'D' };

	static final byte[] MESSAGE_JMS_GET_MESSAGE = new byte[] { 'Y', 'G' };

	static final byte[] MESSAGE_JMS_MESSAGE_ALERT = new byte[] { 'Y', 'N' };

	/**
	 * Used by upToDate to ask the peer for the timestamp it stored for a generated class.
	 */
	static final byte[] MESSAGE_GET_TIMESTAMP = new byte[] { 'Y', 'T' };

	static final byte[] MESSAGE_LOAD_JAVA_CLASS = new byte[] { 'Y', 'Z' };

	static final byte[] MESSAGE_ADD_TO_CURRENT_CLASSPATH = new byte[] { 'Y',
			'P' };

	static final byte[] MESSAGE_PING = new byte[] { 'Y', 'Q' };

	static final byte[] MESSAGE_REGISTER_ON_DESTRUCT_CALLBACK = new byte[] {
			'Y', 'R' };

	static final byte[] MESSAGE_JDBC_GATEWAY = new byte[] { 'Y', 'M' };

	// Messages recognized by the Java Gateway
	static final int CONNECT = 0;

	/**
	 * Request codes as returned by InStream.readHeader and switched on in processMessage; the
	 * values are not contiguous, so each is matched on its own.
	 */
	static final int EXECUTE_METHOD = 1;

	static final int GENERATE_CLASSES = 2;

	static final int GET_JAVA_PROXY = 3;

	static final int DISCONNECT = 4;

	static final int EXCEPTION_RAISED = 5;

	static final int SHUTDOWN = 6;

	static final int JAVA_OBJECT_CREATED = 9;

	static final int JAVA_BINDING_ATTACH = 18;

	static final int GET_AVAILABLE_CLASSES = 19;

	static final int JAVA_BINDING_DETACH = 20;

	static final int JMS_GET_MESSAGE = 23;

	static final int GET_TIMESTAMP = 36;

	static final int LOAD_JAVA_CLASS = 42;

	static final int ADD_TO_CURRENT_CLASSPATH = 32;

	static final int PING = 33;

	static final int JDBC_GATEWAY_MESSAGE = 29;

	static final int REGISTER_ON_DESTRUCT_CALLBACK = 34;

	/**
	 * Lookup modes for findMember: FIND_CONSTRUCTOR forces the constructor branch even when the
	 * member name differs from the class name.
	 */
	static final int FIND_ANY = 0;

	static final int FIND_CONSTRUCTOR = 1;

	/**
	 * Java type name to peer type name; marshalReturnValue writes this as the type tag in front of
	 * a returned value.
	 */
	static HashMap cacheTypes = TypeMap.getCacheTypes();

	/**
	 * Class name to a map of member name to a Method, Constructor, Field or an ArrayList of
	 * overloads. Static, so it is shared by all gateway threads; its monitor also guards
	 * allMethods and allConstructors.
	 */
	static HashMap calledCache = new HashMap();

	/**
	 * Class name to the result of getMethods(), so reflection over the same class is done once per
	 * process.
	 */
	static HashMap allMethods = new HashMap();

	/**
	 * Class name to the result of getConstructors(), filled by findMember and findConstructor.
	 */
	static HashMap allConstructors = new HashMap();

	/**
	 * Set only from the third command-line argument in main.
	 */
	static int systemClassLevel = 0;

	// loads the classes of the class paths added by the server, after the gateway's own
	static ClassLoader classLoader = JavaGateway.class.getClassLoader();

	/**
	 * Connection to gateway, created lazily; runJavaGateway fills and reads it under the class
	 * lock so one connection always maps to one instance.
	 */
	private static HashMap gateways = null;

	/**
	 * Set by connect (socket mode) or init (connection mode); needed before a database can be
	 * opened lazily.
	 */
	CacheConnection connection;

	/**
	 * Opened on demand and closed at the end of generateClasses and in disconnect, so handlers
	 * check for null and reopen it.
	 */
	Database database = null;

	CacheClassBuilder classGenerator;

	LogFileStream logFile = null;

	/**
	 * Request stream; every handler must read values from its wire in exactly the order the peer
	 * wrote them, or later values are misread.
	 */
	InStream inMessage = null;

	OutStream outMessage = null;

	/**
	 * Stays "-1" until connect or attach; passed to setCacheJobID before a database is opened
	 * lazily for an injected object.
	 */
	String cacheJobNumber = "-1";

	Socket socket = null;

	int protocolVersion;

	String namespace;

	/**
	 * orefRegistry maps oref to object, orefToClassMap maps oref to the class name used at
	 * construction, onDestructRegistry maps an object to its no-argument callback, and
	 * alreadyGenerated is cleared only in cleanUp here.
	 */
	HashMap orefRegistry, orefToClassMap, onDestructRegistry, alreadyGenerated;

	/**
	 * Class-name prefixes, rebuilt by every generateClasses call and consulted by exclude and
	 * getDependencies.
	 */
	ArrayList exclusions;

	/**
	 * Stands in for System.out while redirection is enabled; text printed during a call is sent
	 * back as the last value of the reply.
	 */
	JGPrintStream outputRedirect;

	/**
	 * The stream replaced by outputRedirect, restored in cleanUp.
	 */
	PrintStream originalOuputStream;

	boolean disableOutputRedirect;

	boolean disableDeployedMode;

	int port;

	/**
	 * Set by findMethod when any same-named method returns a value; executeOverloadedMethod then
	 * writes an undefined slot for a void overload so the peer always finds a return slot.
	 */
	boolean overloadHasReturnValue = false;

	/**
	 * Socket mode, used by main: both streams wrap the socket directly and no connection exists
	 * until the peer sends a connect request.
	 */
	JavaGateway(Socket s, int p, LogFileStream l) throws Exception {
		socket = s;
		port = p;
		alreadyGenerated = new HashMap();
		orefRegistry = new HashMap();
		orefToClassMap = new HashMap();
		logFile = l;

		socket.setReuseAddress(true);
		outMessage = new OutStream(socket.getOutputStream(), logFile);
		// Applies the same SysListProxy setting to the output wire as init does for connection
		// mode.
		SysListProxy.setMaxItemSize(outMessage.wire, 0);

		inMessage = new InStream(socket.getInputStream(), logFile);

		disableOutputRedirect = false;
		disableDeployedMode = false;
	}

	/**
	 * Entry point for an already open connection. The gateway for con is found or created under
	 * the class lock, so concurrent callers with the same connection share one instance. An attach
	 * request is answered and then run(false) treats unknown codes as errors; any other first
	 * request is processed here and run(true) then ends at the first unknown code, returning
	 * control to the caller.
	 */
	public static void runJavaGateway(CacheConnection con, int msg)
			throws Throwable {

		JavaGateway gateway = null;

		synchronized (JavaGateway.class) {
			if (gateways == null) {
				gateways = new HashMap();
			}
			gateway = (JavaGateway) gateways.get(con);
			if (gateway == null) {
				gateway = new JavaGateway();
				gateways.put(con, gateway);
				gateway.init(con);
			}
		}

		boolean flag = false;

		// Only the attach path keeps the loop strict; a first request handled here may belong to a
		// caller that also handles other codes.
		if (msg == JAVA_BINDING_ATTACH) {
			gateway.javaBindingAttach();
		} else {
			gateway.processMessage(msg, false);
			flag = true;
		}

		gateway.run(flag);
	}

	/**
	 * Connection mode: no socket is set; init supplies both streams and the log from the
	 * connection.
	 */
	private JavaGateway() throws Exception {
		alreadyGenerated = new HashMap();
		orefRegistry = new HashMap();
		orefToClassMap = new HashMap();
	}

	/**
	 * Drops every per-session reference. Registered destruct callbacks run first, so each tracked
	 * object gets its callback before the maps are cleared; System.out is restored only if a
	 * redirect was installed.
	 */
	void cleanUp() throws Exception {
		connection = null;
		database = null;
		classGenerator = null;
		inMessage = null;
		outMessage = null;

		// Skipping the loop on an empty or missing registry avoids iterating a map that was never
		// created.
		if (onDestructRegistry != null && onDestructRegistry.size() > 0) {
			clearDestructRegistry();
		}

		if (orefRegistry != null) {
			orefRegistry.clear();
			orefRegistry = null;
		}

		if (orefToClassMap != null) {
			orefToClassMap.clear();
			orefToClassMap = null;
		}

		if (alreadyGenerated != null) {
			alreadyGenerated.clear();
			alreadyGenerated = null;
		}

		if (exclusions != null) {
			exclusions.clear();
			exclusions = null;
		}

		if (outputRedirect != null) {
			System.setOut(originalOuputStream);
		}

		if (outputRedirect != null)
			outputRedirect.close();
		outputRedirect = null;
	}

	/**
	 * Reuses the connection's streams instead of opening new ones, so replies interleave with
	 * whatever else the connection writes.
	 */
	private void init(CacheConnection con) throws Exception {
		connection = con;
		database = CacheDatabase.getDatabase(connection);
		createClassGenerator();

		outMessage = (OutStream) connection.getOutMessage();
		SysListProxy.setMaxItemSize(outMessage.wire, 0);

		inMessage = (InStream) connection.getInMessage();
		logFile = connection.logFile;
	}

	/**
	 * Starts a new session on an existing connection. Reads, in order, the protocol version, the
	 * job number and the namespace, then replies with the header and the resolved version. Old
	 * orefs and callbacks are dropped first because the peer starts numbering afresh.
	 */
	void javaBindingAttach() throws Exception {
		try {
			orefRegistry.clear();
			orefToClassMap.clear();
			onDestructRegistry = null;

			// The redirect is installed before any value is read, so output printed by later calls
			// in this session is captured.
			if (!disableOutputRedirect) {
				outputRedirect = new JGPrintStream();
				originalOuputStream = System.out;
				System.setOut(outputRedirect);
			}

			protocolVersion = SysListProxy.getInteger(inMessage.wire);
			cacheJobNumber = SysListProxy.getString(inMessage.wire);
			namespace = SysListProxy.getString(inMessage.wire);

			if (logFile != null) {
				logFile.logApi(" >> JAVA_BINDING_ATTACH");
			}

			// A negative version means the peer leaves the choice to the gateway, for example -1
			// becomes 0.
			if (protocolVersion < 0) {
				protocolVersion = JavaGateway.PROTOCOL_VERSION;
			}

			SysListProxy.writeHeader(outMessage.wire,
					JavaGateway.MESSAGE_JAVA_BINDING_ATTACH);
			SysListProxy.setInteger(outMessage.wire, protocolVersion);

			outMessage.send(0);

			if (logFile != null) {
				logFile.logApi(" << JAVA_BINDING_ATTACH");
			}

		} catch (Throwable e) {
			processException(e);
		}
	}

	/**
	 * Ends a binding session. Reads a count of released orefs followed by that many orefs,
	 * releases them (running their callbacks), and replies; processMessage then returns true so
	 * the run loop ends.
	 */
	void javaBindingDetach() throws Throwable {
		if (logFile != null) {
			logFile.logApi(" >> JAVA_BINDING_DETACH");
		}

		int refs = SysListProxy.getInteger(inMessage.wire);
		if (refs > 0) {
			updateOrefRegistry(refs);
		}

		SysListProxy.writeHeader(outMessage.wire,
				JavaGateway.MESSAGE_JAVA_BINDING_DETACH);
		outMessage.send(0);

		if (logFile != null) {
			logFile.logApi(" << JAVA_BINDING_DETACH");
		}
	}

	/**
	 * Arguments: port, optional log file path, optional class level. With two arguments only the
	 * log is set; with three the level too; with four or more, only the port is used.
	 */
	public static void main(String[] args) throws Exception {
		ServerSocket server = null;
		int listen_port;
		LogFileStream logFile = null;
		Socket socket = null;

		if (args.length == 0)
			throw new GatewayException(
					"Port number must be supplied as the first command line argument");

		listen_port = Integer.parseInt(args[0]);

		if (args.length > 1) {
			if (args.length == 2) {
				logFile = new LogFileStream(args[1]);
			} else if (args.length == 3) {
				logFile = new LogFileStream(args[1]);
				systemClassLevel = Integer.parseInt(args[2]);
			}
		}

		try {
			// create a server which listens on listen_port of the loopback address only
			server = new ServerSocket(listen_port, 50, InetAddress.getLoopbackAddress());

			// Each accepted socket gets its own JavaGateway thread. If setting one up fails, only
			// that socket is closed and listening continues; a failing bind or accept ends main
			// with a GatewayException.
			while (true) {
				// wait here until Cache opens a connection to us
				socket = server.accept();
				try {
					socket.setReuseAddress(true);
					socket.setTcpNoDelay(true);

					new JavaGateway(socket, listen_port, logFile).start();
				} catch (Exception ce) {
					ce.printStackTrace();
					try {
						socket.close();
					} catch (Exception ignored) {
					}
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new GatewayException(
					"[Java Gateway] Communication link failure: "
							+ e.getMessage());
		}
	}

	/**
	 * Runs command until finished.
	 */
	public synchronized void run() {
		// Thread entry point for socket mode: unknown request codes are raised as errors rather
		// than ending the loop.
		run(false);
	}

	/**
	 * Runs command until finished, with flag for ignoring unknown messages
	 */
	public synchronized void run(boolean ignoreUnknownMessages) {
		int msg;

		// The loop ends normally when the stream reports a server close or a reset, or when
		// processMessage returns true; any other failure is wrapped, thrown and printed by the
		// outer catch.
		try {

			while (true) {
				try {

					msg = inMessage.readHeader();

				} catch (Exception e) {

					String message = e.getMessage();
					if (message.equals("Server closed communication device")
							|| message.equals("Connection reset")) {
						break;
					} else {
						throw new GatewayException(e.getMessage());
					}
				}

				// True means the conversation is over, as after DISCONNECT or JAVA_BINDING_DETACH.
				if (processMessage(msg, ignoreUnknownMessages)) {
					break;
				}
			}
		} catch (Throwable e) {
			// report and stop instead of letting the thread die
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @param msg
	 * @return boolean (should we stop running?)
	 * @throws Throwable
	 */
	private boolean processMessage(int msg, boolean ignoreUnknownMessages)
			throws Throwable {
		// Routes a request code to its handler; handlers read their own arguments and write their
		// own reply. JMS and JDBC codes cast this object to a subclass, so they can be served only
		// when the running gateway is that subclass.
		switch (msg) {
		case CONNECT:
			connect();
			break;

		case DISCONNECT:
			disconnect();
			return true;

		case EXECUTE_METHOD:
			executeMethod();
			break;

		case GENERATE_CLASSES:
			generateClasses();
			break;

		case GET_JAVA_PROXY:
			callConstructor();
			break;

		case SHUTDOWN:
			shutdown();

		case JMS_GET_MESSAGE:
			((JMSGateway) this).getJMSMessage();
			break;

		case JAVA_BINDING_DETACH:
			javaBindingDetach();
			return true;

		case GET_AVAILABLE_CLASSES:
			getAvailableClasses();
			break;

		case JDBC_GATEWAY_MESSAGE:
			((JDBCGateway) this).getJDBCGatewayMessage();
			break;

		case PING:
			ping();
			break;

		case ADD_TO_CURRENT_CLASSPATH:
			addToCurrentClasspath();
			break;

		case LOAD_JAVA_CLASS:
			loadJavaClass();
			break;

		case REGISTER_ON_DESTRUCT_CALLBACK:
			registerOnDestructCallback();
			break;

		default:

			// Lets a caller of runJavaGateway reclaim a code it handles itself.
			if (ignoreUnknownMessages) {
				return true;
			}

			throw new GatewayException("Unknown Message: " + msg);
		}

		return false;
	}

	/**
	 * Closes the socket and exits the whole JVM, which ends every gateway thread, not just this
	 * one.
	 */
	void shutdown() throws Exception {

		if (logFile != null) {
			logFile.logApi(" >> SHUTDOWN << ");
		}

		socket.close();
		System.exit(0);
	}

	/**
	 * Closes the database, then confirms the disconnect before closing the socket so the peer
	 * receives the reply; cleanUp runs last.
	 */
	void disconnect() throws Exception {
		if (logFile != null) {
			logFile.logApi(" >> DISCONNECT");
		}

		if (database != null)
			database.close();

		if (!disableOutputRedirect) {
			System.setOut(System.out);
		}

		database = null;

		SysListProxy.writeHeader(outMessage.wire,
				JavaGateway.MESSAGE_DISCONNECT);
		outMessage.send(0);

		if (logFile != null) {
			logFile.logApi(" << DISCONNECT");
		}

		socket.close();

		cleanUp();
	}

	/**
	 * Opens a socket-mode session. Read order: protocol version, JDBC flag (1 means true), server
	 * encoding, job number, namespace, class-path count and paths, redirect-disable flag,
	 * deployed-mode-disable flag, command timeout. The reply carries the resolved protocol version
	 * and the connection's own version.
	 */
	void connect() throws Exception {
		try {

			orefRegistry.clear();
			orefToClassMap.clear();

			protocolVersion = SysListProxy.getInteger(inMessage.wire);
			boolean connectingViaJDBC = SysListProxy.getInteger(inMessage.wire) == 1;
			String cacheEncoding = SysListProxy.readServerEncoding(inMessage.wire);
			ConnectionInfo info = new ConnectionInfo(protocolVersion,
					cacheEncoding, connectingViaJDBC);
			cacheJobNumber = SysListProxy.getString(inMessage.wire);
			namespace = SysListProxy.getString(inMessage.wire);
			// Consumes the class-path count and entries that the peer sends at this position,
			// chaining a loader when the count is positive.
			setAdditionalClassPath(null);
			disableOutputRedirect = SysListProxy.getBoolean(inMessage.wire);

			if (!disableOutputRedirect) {
				outputRedirect = new JGPrintStream();
				originalOuputStream = System.out;
				System.setOut(outputRedirect);
			}

			disableDeployedMode = SysListProxy.getBoolean(inMessage.wire);

			int commandTimeout = SysListProxy.getInteger(inMessage.wire);

			if (logFile != null) {
				logFile.logApi(" >> CONNECT");
			}

			if (protocolVersion < 0) {
				protocolVersion = JavaGateway.PROTOCOL_VERSION;
			}

			// The connection is built over the same streams, and both streams are told about it so
			// later reads and writes use its settings.
			connection = new CacheConnection(inMessage, outMessage, socket,
					namespace, port, protocolVersion, logFile);
			connection.setConnectionInfo(info);
			inMessage.setConnection(connection);
			outMessage.setConnection(connection);

			if (gateways == null) {
				gateways = new HashMap();
			}

			createClassGenerator();

			SysListProxy.writeHeader(outMessage.wire,
					JavaGateway.MESSAGE_CONNECT);
			SysListProxy.setInteger(outMessage.wire, protocolVersion);
			SysListProxy.setInteger(outMessage.wire,
					connection.getProtocolVersion());

			outMessage.send(0);

			if (logFile != null) {
				logFile.logApi(" << CONNECT");
			}
		} catch (Throwable e) {
			processException(e);
		}
	}

	/**
	 * Reads an oref and a method name, looks up a public no-argument method on the object's
	 * runtime class and records it as that object's destruct callback. A second registration for
	 * the same object replaces the first. Any failure, including an unknown oref, becomes an
	 * exception reply.
	 */
	private void registerOnDestructCallback() throws Exception {
		try {
			String oref = SysListProxy.getString(inMessage.wire);
			String destructor = SysListProxy.getString(inMessage.wire);

			if (logFile != null) {
				logFile.logApi(" >> REGISTER_ON_DESTRUCT_CALLBACK");
			}

			Object obj = orefRegistry.get(oref);

			if (obj == null) {
				throw new GatewayException(
						"Unable to register destruct callback - no matching object was found");
			}

			Method meth = null;
			meth = obj.getClass().getMethod(destructor, (Class[]) null);

			if (onDestructRegistry == null) {
				onDestructRegistry = new HashMap();
			}
			onDestructRegistry.put(obj, meth);

			SysListProxy.writeHeader(outMessage.wire,
					JavaGateway.MESSAGE_REGISTER_ON_DESTRUCT_CALLBACK);
			outMessage.send(0);

			if (logFile != null) {
				logFile.logApi(" << REGISTER_ON_DESTRUCT_CALLBACK");
			}

		} catch (Throwable e) {
			processException(e);
		}
	}

	/**
	 * Invokes every recorded callback; the first one that throws stops the loop and the exception
	 * propagates to cleanUp's caller.
	 */
	private void clearDestructRegistry() throws Exception {
		for (Iterator iter = onDestructRegistry.keySet().iterator(); iter
				.hasNext();) {
			Object closable = iter.next();
			Method meth = (Method) onDestructRegistry.get(closable);
			meth.invoke(closable, (Object[]) null);
		}
	}

	/**
	 * Reads a path count and that many paths, then wraps the current loader in a new
	 * URLClassLoader over them, so loaders form a chain and paths added earlier stay visible
	 * through the parents. Parent-first delegation means a class already reachable from an earlier
	 * loader wins. With a jar, one more loader is chained over the jar alone. A count of 0 with no
	 * jar reads nothing else and leaves the loader unchanged.
	 */
	private void setAdditionalClassPath(String jar) throws Exception {
		int num;
		num = SysListProxy.getInteger(inMessage.wire);

		if (num == 0 && jar == null) {
			return;
		}

		URL[] urls = new URL[num];

		for (int i = 0; i < num; i++) {
			String classpath = SysListProxy.getString(inMessage.wire);
			urls[i] = (new File(classpath)).toURL();
		}
		// the system class loader takes no new paths on this Java: chain a loader over them
		classLoader = new URLClassLoader(urls, classLoader);

		if (jar != null) {
			// add the jar file itself as well
			urls = new URL[1];
			urls[0] = (new File(jar)).toURL();
			classLoader = new URLClassLoader(urls, classLoader);
		}
	}

	private void createClassGenerator() throws Exception {
		classGenerator = new XMLClassGenerator();
	}

	/**
	 * Returns list of class names for a class or jar file.
	 */
	synchronized void getAvailableClasses() throws Exception {
		// Reads one path, lists the class names that ImportClassLoader finds there and replies
		// with the count followed by each name.
		try {
			String jar = SysListProxy.getString(inMessage.wire);

			if (logFile != null) {
				logFile.logApi(" >> GET_AVAILABLE_CLASSES: " + jar);
			}

			String[] names = null;

			if (jar != null && !jar.equals("")) {
				ImportClassLoader loader = ImportClassLoader.newInstance(jar);
				names = loader.getAllClassNames();
			}

			SysListProxy.writeHeader(outMessage.wire,
					JavaGateway.MESSAGE_GET_AVAILABLE_CLASSES);
			SysListProxy.setInteger(outMessage.wire, names.length);

			for (int i = 0; i < names.length; i++)
				SysListProxy.setString(outMessage.wire, names[i]);

			outMessage.send(0);

			if (logFile != null) {
				logFile.logApi(" << GET_AVAILABLE_CLASSES");
			}
		} catch (Throwable e) {
			processException(e);
		}
	}

	/**
	 * Generates peer classes for a class name or a jar. The uri is read first, then class-path
	 * entries, then exclusion prefixes; the peer must send them in this order. Each generated Java
	 * name is mapped to its peer name and compiled, and the reply lists the Java names.
	 */
	synchronized void generateClasses() throws Exception {
		try {
			String uri = SysListProxy.getString(inMessage.wire);
			boolean jarFile = uri.endsWith(".jar");

			// For a jar, the jar itself is chained after the peer-sent paths so its classes can be
			// loaded for generation.
			if (jarFile) {
				setAdditionalClassPath(uri);
			} else {
				setAdditionalClassPath(null);
			}

			// Starts from the initial exclusions each time, so prefixes sent for an earlier
			// generation do not carry over.
			exclusions = TypeMap.getInitialExclusions();

			final int exclusionsCount = SysListProxy
					.getInteger(inMessage.wire);

			for (int i = 0; i < exclusionsCount; i++) {
				exclusions.add(SysListProxy.getString(inMessage.wire));
			}

			Object[] classNames;

			if (logFile != null) {
				logFile.logApi(" >> GENERATE_CLASSES: " + uri);
			}

			if (database == null) {
				database = CacheDatabase.getDatabase(connection);
			}

			// A single class goes straight to Generator; a jar is expanded to every class it
			// contains.
			if (jarFile) {
				classNames = generateJar(uri);
			} else {
				classNames = new Generator(this).generate(uri).toArray();
			}

			String[] cacheClassNames = new String[classNames.length];

			for (int i = 0; i < classNames.length; i++) {
				cacheClassNames[i] = TypeMap
						.getCacheClassName((String) (classNames[i]));

				// compile each generated class in the cache database
				synchronized (database) {
					database.utilities().compileCacheClass(cacheClassNames[i],
							"fr");
				}
			}

			// Closed after compiling and set to null; executeConstructor and
			// executeOverloadedMethod reopen one on demand.
			database.close();
			database = null;

			SysListProxy.writeHeader(outMessage.wire,
					JavaGateway.MESSAGE_GENERATE_CLASSES);
			SysListProxy.setInteger(outMessage.wire, classNames.length);

			for (int i = 0; i < classNames.length; i++) {
				SysListProxy.setString(outMessage.wire,
						(String) classNames[i]);
			}

			outMessage.send(0);

			if (logFile != null) {
				logFile.logApi(" << GENERATE_CLASSES");
			}

		} catch (Throwable e) {
			processException(e);
		}
	}

	/**
	 * Generates each class of the jar with one Generator; the set removes names produced for
	 * several classes, so the order of the returned names is not kept.
	 */
	private Object[] generateJar(String uri) throws Throwable {
		Set classNames = new HashSet();

		ImportClassLoader loader = ImportClassLoader.newInstance(uri);
		String[] classes = loader.getAllClassNames();

		Generator generator = new Generator(this);

		for (int i = 0; i < classes.length; i++) {
			classNames.addAll(generator.generate(classes[i]));
		}

		return classNames.toArray();
	}

	/**
	 * Reads numOrefs released orefs. Each one's destruct callback runs, if its object has one,
	 * before the oref is removed from the registry. An oref with no object gives no callback,
	 * since callbacks are only registered for existing objects.
	 */
	private void updateOrefRegistry(int numOrefs) throws Throwable {
		for (int i = 0; i < numOrefs; i++) {
			String oref = SysListProxy.getString(inMessage.wire);

			if (onDestructRegistry != null && onDestructRegistry.size() > 0) {
				Object obj = orefRegistry.get(oref);
				Method meth = (Method) onDestructRegistry.get(obj);
				if (meth != null) {
					meth.invoke(obj, (Object[]) null);
				}
			}

			orefRegistry.remove(oref);
		}
	}

	/**
	 * Resolves a member of class uri, memoized per class and member name. The whole lookup holds
	 * the calledCache lock, so both cache levels are filled atomically across threads. It returns
	 * a Constructor, a Method, a public Field, or an ArrayList when several constructors or
	 * same-named methods exist, leaving the choice to executeOverloadedMethod by argument types.
	 */
	private Object findMember(String uri, String member, int mode)
			throws Throwable {
		Class clazz = null;
		HashMap already = null;
		Object cacheObj = null;

		synchronized (calledCache) {
		already = (HashMap) calledCache.get(uri);

		if (already != null) {
			cacheObj = already.get(member);

			if (cacheObj != null) {
				return cacheObj;
			}
		} else {
			// Registered before loading the class; if loading fails the empty map stays and the
			// member is looked up again on the next call.
			already = new HashMap();
			calledCache.put(uri, already);
		}

		clazz = loadClass(uri);

		if (clazz == null) {
			throw new GatewayException("Class not found: " + uri);
		}

		// A member named after its own class is a constructor call, so FIND_ANY also reaches this
		// branch.
		if (mode == FIND_CONSTRUCTOR || uri.equals(member)) {

			Constructor[] constructors = (Constructor[]) allConstructors
					.get(uri);

			if (constructors == null) {
				constructors = clazz.getConstructors();
				allConstructors.put(uri, constructors);
			}

			if (constructors == null || constructors.length == 0) {
				throw new GatewayException("Constructor not found: " + uri);
			}

			// One public constructor is cached and returned directly; several go back as a list
			// for resolution by argument types.
			if (constructors.length == 1) {
				already.put(member, constructors[0]);
				return constructors[0];
			}

			ArrayList results = new ArrayList(constructors.length);

			for (int i = 0; i < constructors.length; i++) {
				results.add(constructors[i]);
			}

			already.put(member, results);
			return results;
		}

		Method[] methods = (Method[]) allMethods.get(uri);

		if (methods == null) {
			methods = clazz.getMethods();
			allMethods.put(uri, methods);
		}

		ArrayList methodList = new ArrayList();

		for (int i = 0; i < methods.length; i++) {
			if (methods[i].getName().equals(member)) {
				methodList.add(methods[i]);
			}
		}

		// Lists of overloads are cached too, so later calls skip the scan over getMethods().
		if (methodList.size() == 1) {
			already.put(member, (Method) methodList.get(0));
			return (Method) methodList.get(0);
		} else if (methodList.size() > 1) {
			already.put(member, methodList);// add it to the cache so we see
			// this method as having been called
			return methodList;
		}

		// Property fallback: "getCount" or "setCount" with no such method reads or writes a public
		// field named "Count", case kept. If there is no such field, getField throws and nothing
		// is cached.
		if (member.startsWith("get") || member.startsWith("set")) {

			Field field = clazz.getField(member.substring(3, member.length()));
			already.put(member, field);
			return field;
		}

		throw new GatewayException("Member not found: " + member);
		}
	}

	/**
	 * Runs a method, constructor or field access on an object known by oref. Read order:
	 * released-oref count and orefs, target oref, member name, then the arguments read by the
	 * executor. The reply is sent only after the executor has written everything.
	 */
	void executeMethod() throws Throwable {
		try {

			int numOrefs = SysListProxy.getInteger(inMessage.wire);
			if (numOrefs > 0) {
				updateOrefRegistry(numOrefs);
			}

			String oref = SysListProxy.getString(inMessage.wire);
			String method = SysListProxy.getString(inMessage.wire);

			if (logFile != null) {
				logFile.logApi(" >> EXECUTE_METHOD: " + method);
			}

			// An oref the gateway did not create is treated as a class name, which is how static
			// members are called, e.g. oref "java.lang.Math" with method "max".
			String uri = (String) orefToClassMap.get(oref);

			if (uri == null) {
				uri = oref;
			}

			Object inst = orefRegistry.get(oref);
			Object obj;

			// A value typed as plain Object is looked up on its runtime class, so the class's own
			// methods can be found.
			if (uri.equals("java.lang.Object") && inst != null
					&& !inst.getClass().getName().equals("java.lang.Object")) {
				obj = findMember(inst.getClass().getName(), method,
						FIND_ANY);
			} else if (inst == null
					|| uri.equals(inst.getClass().getName())
					|| inst.getClass().getName().indexOf("$") != -1
					|| !Modifier.isPublic(inst.getClass().getModifiers())
					|| inst.getClass().isAssignableFrom(loadClass(uri))
					|| loadClass(uri).isAssignableFrom(inst.getClass())) {

				// The declared class is used when there is no instance, when the classes match or
				// are related by assignment, or when the runtime class is nested or not public,
				// since reflection may refuse calls through a non-public class.
				obj = findMember(uri, method, FIND_ANY);
			} else {
				obj = findMember(inst.getClass().getName(), method, FIND_ANY);
			}

			// findMember's result type decides the path; an ArrayList means overloads that must be
			// resolved by argument types.
			if (obj instanceof Method) {
				executeInstanceMethod((Method) obj, method, oref);
			} else if (obj instanceof Constructor) {
				executeConstructor((Constructor) obj, oref);
			} else if (obj instanceof Field) {
				// Field access writes the header here; a getter adds the type tag and value, and a
				// setter reads one value and adds nothing else.
				Object objInst = orefRegistry.get(oref);
				SysListProxy.writeHeader(outMessage.wire,
						JavaGateway.MESSAGE_EXECUTE_METHOD);

				if (method.startsWith("get")) {
					marshalReturnValue(((Field) obj).getType(),
							((Field) obj).get(objInst));
				} else if (method.startsWith("set")) {
					executeSetter((Field) obj, objInst);
				}
			} else if (obj instanceof ArrayList) {
				executeOverloadedMethod((ArrayList) obj, method, oref);
			}

			outMessage.send(0);

			if (logFile != null) {
				logFile.logApi(" << EXECUTE_METHOD");
			}
		} catch (Throwable e) {
			processException(e);
		}
	}

	/**
	 * Invokes a single resolved method on the registered object; a missing object is accepted only
	 * for static methods. A count of -1 means one value is read per declared parameter. Reply:
	 * header, type and value unless void, one slot per argument, then captured output or
	 * undefined. The target's own exception is rethrown in place of InvocationTargetException so
	 * the peer sees the real cause.
	 */
	void executeInstanceMethod(Method method, String name, String oref)
			throws Throwable {
		Object obj = orefRegistry.get(oref);

		if (obj == null) {
			if (!Modifier.isStatic(method.getModifiers())) {
				throw new Exception(
						"Corresponding Java object not found: make sure you called a constructor");
			}
		}

		Object[] params;
		int numParams = SysListProxy.getInteger(inMessage.wire);
		Class[] paramTypes = method.getParameterTypes();

		// With -1 the peer relies on the declared signature, e.g. a method (int, String) reads an
		// int value then a string.
		if (numParams == -1) {
			paramTypes = method.getParameterTypes();
			numParams = paramTypes.length;
		}

		Object returnValue = null;

		if (numParams == 0) {
			params = null;
			try {
				returnValue = method.invoke(obj, (Object[]) null);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		} else {
			params = unmarshalParameters(numParams, paramTypes);

			try {
				returnValue = method.invoke(obj, params);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}

		SysListProxy.writeHeader(outMessage.wire,
				JavaGateway.MESSAGE_EXECUTE_METHOD);
		Class returnType = method.getReturnType();

		// A method declared to return Object is marshalled by its runtime class unless the value
		// is a dynamic proxy; a String returned as Object goes out as a string, not an oref.
		if (returnValue != null && returnType == Object.class
				&& !Proxy.isProxyClass(returnValue.getClass())) {
			returnType = returnValue.getClass();
		}

		if (!returnType.getName().equals("void")) {
			marshalReturnValue(returnType, returnValue);
		}

		if (params != null) {
			marshalArguments(params);
		}

		// The last slot of every call reply: text printed while the call ran, or undefined when
		// nothing was printed or redirection is off.
		if (disableOutputRedirect || !outputRedirect.wasWrittenTo()) {
			SysListProxy.setUndefined(outMessage.wire);
		} else {
			SysListProxy.setString(outMessage.wire, outputRedirect.getWire());
		}
	}

	/**
	 * Writes one slot per argument in parameter order. Only arrays whose component type TypeMap
	 * treats as a data type are written back, so the peer sees changes a method made in place;
	 * e.g. int[] {1,2} goes out as a list tag, count 2, then 1 and 2. Every other argument gets an
	 * undefined slot.
	 */
	void marshalArguments(Object[] params) throws Throwable {
		for (int i = 0; i < params.length; i++) {
			if (params[i] == null
					|| !params[i].getClass().isArray()
					|| !(TypeMap.isJavaDataType(params[i].getClass()
							.getComponentType().getName()))) {
				SysListProxy.setUndefined(outMessage.wire);
			} else {
				// unidimensional data arrays are sent back as they are now
				marshalArray(params[i], params[i].getClass().getComponentType()
						.getName());
			}
		}
	}

	/**
	 * Resolves overloads by argument types that the peer sends: each argument is preceded by its
	 * type name. A member named after the class builds a new object and replies with
	 * MESSAGE_GET_JAVA_PROXY; any other member resolves a method and replies with
	 * MESSAGE_EXECUTE_METHOD. Captured output ends both replies.
	 */
	void executeOverloadedMethod(ArrayList list, String method, String oref)
			throws Throwable {
		Object obj = orefRegistry.get(oref);
		String uri = (String) orefToClassMap.get(oref);

		if (uri == null) {
			uri = oref;
		}

		Class clazz = loadClass(uri);
		Class[] paramTypes;
		int numParams = SysListProxy.getInteger(inMessage.wire);
		Object[] params = null;
		Object returnValue = null;

		if (numParams == 0) {
			paramTypes = null;
		} else {
			paramTypes = new Class[numParams];
			params = unmarshalOverloadParameters(numParams, paramTypes);
		}

		// Constructor path: findConstructor may recast arguments in params in place before
		// newInstance uses them.
		if (method.equals(uri)) {
			Constructor c = findConstructor(clazz, paramTypes, params);

			if (c == null) {

				if (paramTypes != null) {
					throw new Exception("No mathching constructor found"
							+ "; parameters: " + paramTypes);
				}

				try {
					obj = clazz.newInstance();
				} catch (InstantiationException e) {
					throw e.getCause();
				}
			} else {
				try {
					obj = c.newInstance(params);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}

			// A public field named cacheDatabase receives the shared database, opened on first
			// need under the current job id; classes without the field are left alone.
			try {
				Field f = clazz.getField("cacheDatabase");

				if (database == null) {
					connection.setCacheJobID(cacheJobNumber);
					database = CacheDatabase.getDatabase(connection);
				}

				f.set(obj, database);
			} catch (NoSuchFieldException nsfe) {

			}

			// Registered only after construction and injection succeed, so a failing constructor
			// leaves no oref behind.
			orefRegistry.put(oref, obj);
			SysListProxy.writeHeader(outMessage.wire,
					JavaGateway.MESSAGE_GET_JAVA_PROXY);
		} else {
			SysListProxy.writeHeader(outMessage.wire,
					JavaGateway.MESSAGE_EXECUTE_METHOD);
			// Reset before findMethod because findMethod only ever sets it to true.
			overloadHasReturnValue = false;

			Method meth = findMethod(clazz, method, paramTypes, params);

			if (meth == null) {
				throw new Exception("Method not found: " + method
						+ " parameters: " + paramTypes);
			}

			// Same rule as executeInstanceMethod: a missing object is acceptable only for static
			// methods.
			if (obj == null) {
				if (!Modifier.isStatic(meth.getModifiers())) {
					throw new Exception(
							"Corresponding Java object not found: make "
									+ "sure you called a constructor");
				}
			}

			try {
				returnValue = meth.invoke(obj, params);
			} catch (InvocationTargetException e) {
				throw e.getCause();
			}

			// Same narrowing as executeInstanceMethod: a value returned as Object is marshalled by
			// its runtime class unless it is a proxy.
			Class returnType = meth.getReturnType();

			if (returnValue != null && returnType == Object.class
					&& !Proxy.isProxyClass(returnValue.getClass())) {
				returnType = returnValue.getClass();
			}

			if (!returnType.getName().equals("void")) {
				marshalReturnValue(returnType, returnValue);
			} else if (overloadHasReturnValue) {
				// in case any other occurrences of this method do return a
				// value
				SysListProxy.setUndefined(outMessage.wire);
			}

			if (params != null) {
				marshalArguments(params);
			}
		}

		if (disableOutputRedirect || !outputRedirect.wasWrittenTo()) {
			SysListProxy.setUndefined(outMessage.wire);
		} else {
			SysListProxy.setString(outMessage.wire, outputRedirect.getWire());
		}
	}

	/**
	 * Tries an exact public constructor for the argument types first. Failing that, it scans
	 * constructors of the same arity whose parameters each pass compareTypes: one match has its
	 * arguments recast in place, none gives null, and several raise an ambiguity error. For
	 * example, int 5 sent to a class whose only one-argument constructor takes long matches, and
	 * the Integer is recast to Long 5.
	 */
	private Constructor findConstructor(Class clazz, Class[] paramTypes,
			Object[] params) throws Exception {
		Constructor constructor = null;
		boolean isValidConstructor = false;

		try {
			// No argument types means the public no-argument constructor, or null if the class has
			// none.
			if (paramTypes == null) {
				return clazz.getConstructor();
			}
		} catch (NoSuchMethodException e) {
			return constructor;
		}

		try {
			constructor = clazz.getConstructor(paramTypes);
		} catch (NoSuchMethodException e) {

			Constructor[] constructors;
			// The shared constructor cache is read and filled under the same lock that findMember
			// uses.
			synchronized (calledCache) {
			constructors = (Constructor[]) allConstructors
					.get(clazz.getName());

			if (constructors == null) {
				constructors = clazz.getConstructors();
				allConstructors.put(clazz.getName(), constructors);
			}
			}

			ArrayList decList = new ArrayList();

			for (int i = 0; i < constructors.length; i++) {
				isValidConstructor = true;
				Class[] decParamTypes = constructors[i].getParameterTypes();

				// Arity must match exactly; the gateway has no varargs handling.
				if (decParamTypes.length != paramTypes.length) {
					isValidConstructor = false;
					continue;
				}

				int matched = 0;
				for (int def = 0; def < paramTypes.length; def++) {
					if (compareTypes(paramTypes[def], decParamTypes[def])) {
						matched++;
					} else {
						isValidConstructor = false;
						break;
					}
				}

				if (isValidConstructor && matched == paramTypes.length) {
					decList.add(constructors[i]);
				}
			}

			if (decList.size() == 0) {
				return null;
			} else if (decList.size() == 1) {
				constructor = (Constructor) decList.get(0);
				// make sure we can recast the arguments, if necessary
				Class[] decParamTypes = constructor.getParameterTypes();
				for (int b = 0; b < decParamTypes.length; b++) {
					if (params[b].getClass() != decParamTypes[b]) {
						// try to recast the object to an appropriate type
						params[b] = recastArgument(params[b], decParamTypes[b]);
					}
				}
				decList.clear();
				decList = null;
			} else {
				throw new Exception(
						"Constructor not found: ambiguous parameter types");
			}
		}

		return constructor;
	}

	/**
	 * Tries an exact public method first, then scans same-named methods of the same arity,
	 * comparing each parameter with compareTypes. One match has its arguments recast in place,
	 * none gives null, and several raise an error. Example: with f(long) and f(String) and an int
	 * argument, both pass compareTypes, so the call fails as ambiguous.
	 */
	private Method findMethod(Class clazz, String method, Class[] paramTypes,
			Object[] params) throws Exception {
		Method meth = null;
		Method[] methods;
		ArrayList list, results;
		// Stays 0 when no types were sent, so only no-argument methods are candidates.
		int desiredNumArgs = 0;

		try {
			// try getting the method directly first
			meth = clazz.getMethod(method, paramTypes);
		} catch (NoSuchMethodException e) {

		}

		if (paramTypes != null) {
			desiredNumArgs = paramTypes.length;
		}

		synchronized (calledCache) {
		methods = (Method[]) allMethods.get(clazz.getName());

		if (methods == null) {
			methods = clazz.getMethods();
			allMethods.put(clazz.getName(), methods);
		}
		}

		list = new ArrayList();

		for (int j = 0; j < methods.length; j++) {
			if (methods[j].getName().equals(method)) {

				// Recorded for every same-named method before the arity filter, so
				// overloadHasReturnValue reflects all overloads of the name.
				if (!methods[j].getReturnType().getName().equals("void")) {
					overloadHasReturnValue = true;
				}

				if (methods[j].getParameterTypes().length == desiredNumArgs) {
					list.add(methods[j]);
				}
			}
		}

		// The exact match is returned only after the scan, so overloadHasReturnValue is already
		// set for the caller.
		if (null != meth) {
			return meth;
		}

		if (list.isEmpty()) {
			return null;
		}

		results = new ArrayList();

		for (int j = 0; j < list.size(); j++) {

			Class[] decParamTypes = ((Method) list.get(j))
					.getParameterTypes();
			int matched = 0;

			for (int i = 0; i < desiredNumArgs; i++) {
				if (compareTypes(paramTypes[i], decParamTypes[i])) {
					matched++;
				} else {
					break;
				}
			}

			if (matched == desiredNumArgs) {
				results.add(list.get(j));
			}
		}

		list.clear();
		list = null;
		if (results.isEmpty()) {
			return null;
		}

		if (results.size() == 1) {
			meth = (Method) results.get(0);

			Class[] decParamTypes = meth.getParameterTypes();

			for (int b = 0; b < decParamTypes.length; b++) {
				// A parameter declared as Object accepts the argument as it is.
				if (decParamTypes[b] == Object.class) // Object params require
					// no casting
					continue;
				if (params[b].getClass() != decParamTypes[b]) {
					// try to recast the object to an appropriate type
					params[b] = recastArgument(params[b], decParamTypes[b]);
				}
			}

			results.clear();
			results = null;
		} else {
			throw new Exception(
					"Multiple matches found for overloaded method: " + method);
		}

		return meth;
	}

	/**
	 * Adapts one argument to a matched parameter type. An assignable argument is returned
	 * unchanged. An Integer becomes a Short (narrowed, so 70000 becomes 4464), Long, Float,
	 * Double, String, or Boolean (0 is false, anything else true). A non-Integer argument for a
	 * Class parameter is loaded by name. Anything else is returned as it is and left for
	 * reflection to accept or reject.
	 */
	private Object recastArgument(Object argument, Class param)
			throws Exception {
		if (param.isAssignableFrom(argument.getClass())) {
			return argument;
		}

		if (argument.getClass() == Integer.class) {

			final int value = ((Integer) argument).intValue();

			if (param == Short.class || param == short.class) {
				return new Short((short) value);
			}

			if (param == Long.class || param == long.class) {
				return new Long(value);
			}

			if (param == Float.class || param == float.class) {
				return new Float(value);
			}

			if (param == Double.class || param == double.class) {
				return new Double(value);
			}

			if (param == String.class) {
				return argument.toString();
			}

			if (param == Boolean.class || param == boolean.class) {
				if (value == 0) {
					return Boolean.valueOf(false);
				} else {
					return Boolean.valueOf(true);
				}
			}
		} else if (param == Class.class) {
			// try to recover Class argument for methods and constructors with
			// 'forName' style parameters
			return loadClass((String) argument);

		}
		// we either could not recognize an integer parameter or other we
		// couldn't figure a way of recasting the parameter
		return argument;

	}

	/**
	 * Decides whether an argument type may fill a parameter: plain assignability, then for int a
	 * set of widening and extra targets, then a String for a Class parameter. For example, int
	 * passes for long, Short and String, but Integer only passes where assignability holds.
	 */
	private boolean compareTypes(Class argument, Class param) {
		if (param.isAssignableFrom(argument)) {
			return true;
		}

		/*
		 * in this method, we implement Java's implicit type widening conversion
		 * rules, plus some extra cases for int arguments
		 */
		if (argument == int.class

		// widening conversions
				&& (param == long.class || param == float.class
						|| param == double.class || param == Integer.class

						// extra cases
						|| param == short.class || param == Short.class

						|| param == Long.class || param == Float.class
						|| param == Double.class || param == String.class

						// not a valid Java assignment, accepted anyway
						|| param == boolean.class
						|| param == Boolean.class || param == Object.class))
			return true;

		// a class name may stand for a Class argument
		if (argument == String.class && (param == Class.class))
			return true;

		return false;
	}

	/**
	 * Builds an object with a resolved constructor. A count of -1 reads one value per declared
	 * parameter; any other count reads type-prefixed values. Reply: MESSAGE_GET_JAVA_PROXY header,
	 * then captured output; no value is returned because the peer already chose the oref.
	 */
	void executeConstructor(Constructor c, String oref) throws Throwable {
		int numParams = SysListProxy.getInteger(inMessage.wire);
		Object[] params = null;

		if (numParams == -1) {
			Class[] paramTypes = c.getParameterTypes();
			params = unmarshalParameters(paramTypes.length, paramTypes);
		} else {
			params = unmarshalOverloadParameters(numParams, new Class[numParams]);
		}

		Object obj;

		try {
			obj = c.newInstance(params);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}

		// Injects the shared database into a public cacheDatabase field, opening it on first need;
		// objects without the field are left alone.
		try {
			Field f = obj.getClass().getField("cacheDatabase");

			if (database == null) {
				connection.setCacheJobID(cacheJobNumber);
				database = CacheDatabase.getDatabase(connection);
			}

			f.set(obj, database);
		} catch (NoSuchFieldException nsfe) {

		}

		SysListProxy.writeHeader(outMessage.wire,
				JavaGateway.MESSAGE_GET_JAVA_PROXY);
		// Registered only after the constructor returned, so a failing constructor leaves the
		// registry unchanged.
		orefRegistry.put(oref, obj);

		if (disableOutputRedirect || !outputRedirect.wasWrittenTo()) {
			SysListProxy.setUndefined(outMessage.wire);
		} else {
			SysListProxy.setString(outMessage.wire, outputRedirect.getWire());
		}
	}

	/**
	 * Reads one value typed by the field; for an object-typed field the value is an oref resolved
	 * through the registry.
	 */
	void executeSetter(Field f, Object obj) throws Exception {
		f.set(obj, unmarshalParameter(f.getType(), f.getType().getName()));
	}

	/**
	 * The member name is a class name. The oref is mapped to that class before construction, so
	 * later executeMethod calls resolve members against it. One public constructor goes to
	 * executeConstructor; several go to executeOverloadedMethod, whose constructor branch applies
	 * because the member name equals the class name.
	 */
	void callConstructor() throws Throwable {
		try {

			int numOrefs = SysListProxy.getInteger(inMessage.wire);
			if (numOrefs > 0) {
				updateOrefRegistry(numOrefs);
			}

			String oref = SysListProxy.getString(inMessage.wire);
			String method = SysListProxy.getString(inMessage.wire);

			if (logFile != null) {
				logFile.logApi(" >> CALL_JAVA_CONSTRUCTOR");
			}

			Object obj = findMember(method, method, FIND_CONSTRUCTOR);
			orefToClassMap.put(oref, method);

			if (obj instanceof Constructor) {
				executeConstructor((Constructor) obj, oref);
			} else if (obj instanceof ArrayList) {
				executeOverloadedMethod((ArrayList) obj, method, oref);
			} else {
				throw new GatewayException("Constructor not found");
			}

			outMessage.send(0);

			if (logFile != null) {
				logFile.logApi(" << CALL_JAVA_CONSTRUCTOR");
			}

		} catch (Throwable e) {
			processException(e);
		}
	}

	// falls back to treating the last name segment as a nested class
	Class loadClass(String uri) throws ClassNotFoundException {

		// Two peer pseudo-class names stand for the byte array and char array classes, matching
		// the names marshalArray writes for those arrays.
		if (uri.equals("%GlobalBinaryStream")) {

			return Class.forName("[B");

		} else if (uri.equals("%GlobalCharacterStream")) {
			return Class.forName("[C");
		}

		try {

			// Loads and initializes through the current chained loader, so paths added by the peer
			// are searched after the gateway's own.
			return Class.forName(uri, true, classLoader);

		} catch (ClassNotFoundException e) {

			// Retries with the last dot replaced by '$', e.g. "a.b.Outer.Inner" becomes
			// "a.b.Outer$Inner"; deeper nesting is not tried, and the first exception is rethrown
			// on failure.
			int index = uri.lastIndexOf('.');

			if (index == -1) {
				throw e;
			}

			String newUri = uri.substring(0, index) + "$"
					+ uri.substring(index + 1, uri.length());

			try {
				return Class.forName(newUri, true, classLoader);
			} catch (ClassNotFoundException e2) {
				throw e;
			}
		}
	}

	/**
	 * Replies with a bare header so the peer can check that the gateway still answers.
	 */
	void ping() throws Throwable {
		try {

			if (logFile != null) {
				logFile.logApi(" >> PING");
			}
			SysListProxy.writeHeader(outMessage.wire, JavaGateway.MESSAGE_PING);
			outMessage.send(0);
			if (logFile != null) {
				logFile.logApi(" << PING");
			}
		} catch (Throwable e) {
			processException(e);
		}
	}

	/**
	 * Reads a path count and paths and chains a loader over them; the reply is a bare header.
	 */
	void addToCurrentClasspath() throws Throwable {
		try {
			if (logFile != null) {
				logFile.logApi(" >> ADD_TO_CURRENT_CLASSPATH");
			}
			setAdditionalClassPath(null);
			SysListProxy.writeHeader(outMessage.wire,
					JavaGateway.MESSAGE_ADD_TO_CURRENT_CLASSPATH);
			outMessage.send(0);
			if (logFile != null) {
				logFile.logApi(" << ADD_TO_CURRENT_CLASSPATH");
			}
		} catch (Throwable e) {
			processException(e);
		}
	}

	/**
	 * Loads and initializes the named class, so its static initializers run now; failure comes
	 * back as an exception reply.
	 */
	void loadJavaClass() throws Throwable {
		try {
			String uri = SysListProxy.getString(inMessage.wire);
			if (logFile != null) {
				logFile.logApi(" >> LOAD_JAVA_CLASS: " + uri);
			}
			loadClass(uri);
			SysListProxy.writeHeader(outMessage.wire,
					JavaGateway.MESSAGE_LOAD_JAVA_CLASS);
			outMessage.send(0);
			if (logFile != null) {
				logFile.logApi(" << LOAD_JAVA_CLASS");
			}
		} catch (Throwable e) {
			processException(e);
		}
	}

	/**
	 * Writes an array value. Data-type arrays get a peer type name and length, then the elements;
	 * byte arrays go as raw bytes and char arrays as the platform-default bytes of a String.
	 * Object arrays get orefs, possibly after a nested exchange with the peer. A null array is
	 * written as a list tag with length -1, which unmarshalArray reads back as null.
	 */
	void marshalArray(Object array, String type) throws Exception {
		if (array == null) {
			SysListProxy.setString(outMessage.wire,
					"%Library.ListOfDataTypes");
			SysListProxy.setInteger(outMessage.wire, -1);
			return;
		}

		int len = java.lang.reflect.Array.getLength(array);
		String arrayType = array.getClass().getComponentType().getName();

		// The runtime component type wins unless it is Object, so an Integer[] returned as
		// Object[] is still marshalled as Integer values.
		if (!arrayType.equals("java.lang.Object")) {
			type = arrayType;
		}

		if (TypeMap.isJavaDataType(type)) {

			if (type.equals("byte")) {
				SysListProxy.setString(outMessage.wire,
						"%GlobalBinaryStream");
			} else if (type.equals("char")) {
				SysListProxy.setString(outMessage.wire,
						"%GlobalCharacterStream");
			} else {
				SysListProxy.setString(outMessage.wire,
						"%Library.ListOfDataTypes");
			}

			SysListProxy.setInteger(outMessage.wire, len);
		}

		if (type.equals("java.lang.String")) {
			for (int i = 0; i < len; i++) {
				SysListProxy.setString(outMessage.wire,
						((String[]) (array))[i]);
			}
		} else if (type.equals("int")) {
			for (int i = 0; i < len; i++) {
				SysListProxy
						.setInteger(outMessage.wire, ((int[]) (array))[i]);
			}
		} else if (type.equals("java.lang.Integer")) {
			for (int i = 0; i < len; i++) {
				SysListProxy.setIntegerWrapper(outMessage.wire,
						((Integer[]) (array))[i]);
			}
		} else if (type.equals("double")) {
			for (int i = 0; i < len; i++) {
				SysListProxy.setDouble(outMessage.wire,
						((double[]) (array))[i]);
			}
		} else if (type.equals("java.lang.Double")) {
			for (int i = 0; i < len; i++) {
				SysListProxy.setDoubleWrapper(outMessage.wire,
						((Double[]) (array))[i]);
			}
		} else if (type.equals("float")) {
			for (int i = 0; i < len; i++) {
				SysListProxy.setFloat(outMessage.wire, ((float[]) (array))[i]);
			}
		} else if (type.equals("java.lang.Float")) {
			for (int i = 0; i < len; i++) {
				SysListProxy.setFloatWrapper(outMessage.wire,
						((Float[]) (array))[i]);
			}
		} else if (type.equals("boolean")) {
			for (int i = 0; i < len; i++) {
				SysListProxy.setBoolean(outMessage.wire,
						((boolean[]) (array))[i]);
			}
		} else if (type.equals("java.lang.Boolean")) {
			for (int i = 0; i < len; i++) {
				SysListProxy.setBooleanWrapper(outMessage.wire,
						((Boolean[]) (array))[i]);
			}
		}

		else if (type.equals("long")) {
			for (int i = 0; i < len; i++) {
				SysListProxy.setLong(outMessage.wire, ((long[]) (array))[i]);
			}
		} else if (type.equals("java.lang.Long")) {
			for (int i = 0; i < len; i++) {
				SysListProxy.setLongWrapper(outMessage.wire,
						((Long[]) (array))[i]);
			}
		} else if (type.equals("short")) {
			for (int i = 0; i < len; i++) {
				SysListProxy.setShort(outMessage.wire,
						((short[]) (array))[i]);
			}
		} else if (type.equals("java.lang.Short")) {
			for (int i = 0; i < len; i++) {
				SysListProxy.setShortWrapper(outMessage.wire,
						((Short[]) (array))[i]);
			}
		} else if (type.equals("java.sql.Date")) {
			for (int i = 0; i < len; i++) {
				SysListProxy
						.setSQLDate(outMessage.wire, ((Date[]) (array))[i]);
			}
		} else if (type.equals("java.sql.Time")) {
			for (int i = 0; i < len; i++) {
				SysListProxy
						.setSQLTime(outMessage.wire, ((Time[]) (array))[i]);
			}
		} else if (type.equals("java.sql.Timestamp")) {
			for (int i = 0; i < len; i++) {
				SysListProxy.setSQLTimestamp(outMessage.wire,
						((Timestamp[]) (array))[i]);
			}
		}

		else if (type.equals("byte")) {
			SysListProxy.concatenate(outMessage.wire, (byte[]) (array));
		} else if (type.equals("char")) {
			SysListProxy.concatenate(outMessage.wire, (new String(
					(char[]) (array))).getBytes());
		} else {
			// Object elements: getOrefs registers unknown elements first, then the list tag, count
			// and one oref per element follow a fresh header.
			if (TypeMap.isJavaDataType(type)) {
				throw new GatewayException("Unsupported base array type: "
						+ type);
			} else {
				String[] orefsForArray = getOrefs(type, array, len);

				SysListProxy.writeHeader(outMessage.wire,
						JavaGateway.MESSAGE_EXECUTE_METHOD);
				SysListProxy.setString(outMessage.wire,
						"%Library.ListOfObjects");
				SysListProxy.setInteger(outMessage.wire, len);

				for (int p = 0; p < len; p++) {
					SysListProxy.setString(outMessage.wire, orefsForArray[p]);
				}
			}
		}
	}

	/**
	 * Reads an array argument: a type name, a length, then the elements. A length of -1 gives
	 * null. Except for byte and char, the name is that of an array class, whose component type
	 * picks the branch, e.g. the name of String[] yields java.lang.String. Byte and char arrays of
	 * length 0 give null, not empty arrays.
	 */
	Object unmarshalArray() throws Exception {
		Object result;

		String arrayType = SysListProxy.getString(inMessage.wire);
		int length = SysListProxy.getInteger(inMessage.wire);

		if (length == -1) {
			return null;
		}

		if (arrayType.equals("byte") || arrayType.equals("char")) {
			// marshalled as a global or as a stream
		} else {
			arrayType = loadClass(arrayType).getComponentType().getName();
		}

		if (arrayType.equals("java.lang.String")) {
			String[] strings = new String[length];

			for (int o = 0; o < length; o++) {
				strings[o] = SysListProxy.getString(inMessage.wire);
			}

			result = strings;

		} else if (arrayType.equals("int")) {
			int[] ints = new int[length];

			for (int o = 0; o < length; o++) {
				ints[o] = SysListProxy.getInteger(inMessage.wire);
			}

			result = ints;

		} else if (arrayType.equals("java.lang.Integer")) {
			Integer[] ints = new Integer[length];

			for (int o = 0; o < length; o++) {
				ints[o] = SysListProxy.getIntegerWrapper(inMessage.wire);
			}

			result = ints;

		} else if (arrayType.equals("double")) {
			double[] doubles = new double[length];

			for (int o = 0; o < length; o++) {
				doubles[o] = SysListProxy.getDouble(inMessage.wire);
			}

			result = doubles;
		} else if (arrayType.equals("java.lang.Double")) {
			Double[] doubles = new Double[length];

			for (int o = 0; o < length; o++) {
				doubles[o] = SysListProxy.getDoubleWrapper(inMessage.wire);
			}

			result = doubles;
		} else if (arrayType.equals("float")) {
			float[] floats = new float[length];

			for (int o = 0; o < length; o++) {
				floats[o] = SysListProxy.getFloat(inMessage.wire);
			}

			result = floats;

		} else if (arrayType.equals("java.lang.Float")) {
			Float[] floats = new Float[length];

			for (int o = 0; o < length; o++) {
				floats[o] = SysListProxy.getFloatWrapper(inMessage.wire);
			}

			result = floats;

		} else if (arrayType.equals("boolean")) {

			boolean[] booleans = new boolean[length];

			for (int o = 0; o < length; o++) {
				booleans[o] = SysListProxy.getBoolean(inMessage.wire);
			}

			result = booleans;

		}

		else if (arrayType.equals("java.lang.Boolean")) {
			Boolean[] booleans = new Boolean[length];

			for (int o = 0; o < length; o++) {
				booleans[o] = SysListProxy.getBooleanWrapper(inMessage.wire);
			}

			result = booleans;

		} else if (arrayType.equals("long")) {
			long[] longs = new long[length];

			for (int o = 0; o < length; o++) {
				longs[o] = SysListProxy.getLong(inMessage.wire);
			}

			result = longs;

		} else if (arrayType.equals("java.lang.Long")) {
			Long[] longs = new Long[length];

			for (int o = 0; o < length; o++) {
				longs[o] = SysListProxy.getLongWrapper(inMessage.wire);
			}

			result = longs;

		} else if (arrayType.equals("short")) {
			short[] shorts = new short[length];

			for (int o = 0; o < length; o++) {
				shorts[o] = SysListProxy.getShort(inMessage.wire);
			}

			result = shorts;

		} else if (arrayType.equals("java.lang.Short")) {
			Short[] shorts = new Short[length];

			for (int o = 0; o < length; o++) {
				shorts[o] = SysListProxy.getShortWrapper(inMessage.wire);
			}

			result = shorts;

		} else if (arrayType.equals("java.sql.Date")) {
			Date[] dates = new Date[length];

			for (int o = 0; o < length; o++) {
				dates[o] = SysListProxy.getSQLDate(inMessage.wire);
			}

			result = dates;

		} else if (arrayType.equals("java.sql.Time")) {
			Time[] times = new Time[length];

			for (int o = 0; o < length; o++) {
				times[o] = SysListProxy.getSQLTime(inMessage.wire);
			}

			result = times;

		} else if (arrayType.equals("java.sql.Timestamp")) {
			Timestamp[] timestamps = new Timestamp[length];

			for (int o = 0; o < length; o++) {
				timestamps[o] = SysListProxy.getSQLTimestamp(inMessage.wire);
			}

			result = timestamps;

		}

		else if (arrayType.equals("byte")) {
			if (length == 0) {
				result = null;
			} else {
				result = SysListProxy.getByteArray(inMessage.wire, length);
			}
		} else if (arrayType.equals("char")) {
			if (length == 0) {
				result = null;
			} else {
				result = (new String(SysListProxy.getByteArray(inMessage.wire,
						length))).toCharArray();
			}
		} else {
			// Object arrays carry one oref per element; an oref that is not registered leaves that
			// element null.
			if (TypeMap.isJavaDataType(arrayType)) {
				throw new GatewayException("Unsupported base array type: "

				+ arrayType);
			} else {
				Object array = java.lang.reflect.Array.newInstance(
						loadClass(arrayType), length);

				for (int o = 0; o < length; o++) {
					java.lang.reflect.Array.set(array, o, orefRegistry
							.get(SysListProxy.getString(inMessage.wire)));
				}

				result = array;
			}
		}

		return result;
	}

	/**
	 * Linear scan comparing by identity, so equal but distinct objects get separate orefs; returns
	 * null when the object is not registered.
	 */
	String orefRegistryLookup(Object obj) {
		for (Iterator iter = orefRegistry.keySet().iterator(); iter.hasNext();) {
			Object key = iter.next();
			if (orefRegistry.get(key) == obj) {
				return (String) key;
			}
		}

		return null;
	}

	/**
	 * Finds orefs for every element of an array. Registered elements keep their orefs;
	 * unregistered ones are announced together in one MESSAGE_JAVA_OBJECT_CREATED request, and the
	 * peer answers with one new oref per element in order. Example: [a, b, c] with b known as "5"
	 * gives [null, "5", null]; new orefs "7" and "8" fill the gaps left to right, giving ["7",
	 * "5", "8"].
	 */
	String[] getOrefs(String className, Object obj, int len) throws Exception {
		int index = 0;
		int newOrefIndex = 0;

		String[] orefs = new String[len];
		ArrayList newInstances = new ArrayList();

		for (int i = 0; i < len; i++) {
			Object tobj = java.lang.reflect.Array.get(obj, i);
			String oref = orefRegistryLookup(tobj);

			if (oref != null) {
				orefs[i] = oref;
			} else {
				newInstances.add(tobj);
			}
		}

		if (newInstances.isEmpty()) {
			return orefs;
		}

		SysListProxy.writeHeader(outMessage.wire,
				JavaGateway.MESSAGE_JAVA_OBJECT_CREATED);

		SysListProxy.setInteger(outMessage.wire, newInstances.size());
		SysListProxy.setString(outMessage.wire,
				TypeMap.getCacheClassName(className));

		outMessage.send(0);

		// The header of the peer's answer is read to position the wire; its code is not checked.
		inMessage.readHeader();

		for (int i = 0; i < newInstances.size(); i++) {
			String newOref = SysListProxy.getString(inMessage.wire);
			orefRegistry.put(newOref, newInstances.get(newOrefIndex++));
			orefToClassMap.put(newOref, className);
			while (orefs[index] != null)
				index++;
			orefs[index++] = newOref;
		}

		return orefs;
	}

	/**
	 * Returns the oref of an object, asking the peer for a new one if it is not registered. After
	 * that nested exchange the reply is begun again with the MESSAGE_EXECUTE_METHOD header and the
	 * type name, so the oref the caller writes next follows them.
	 */
	String getOref(String uri, Object obj) throws Exception {
		String oref = orefRegistryLookup(obj);

		if (oref != null) {
			return oref;
		}

		SysListProxy.writeHeader(outMessage.wire,
				JavaGateway.MESSAGE_JAVA_OBJECT_CREATED);
		SysListProxy.setInteger(outMessage.wire, 1);
		SysListProxy.setString(outMessage.wire,
				TypeMap.getCacheClassName(uri));
		outMessage.send(0);

		inMessage.readHeader();
		oref = SysListProxy.getString(inMessage.wire);
		orefRegistry.put(oref, obj);
		orefToClassMap.put(oref, uri);
		SysListProxy.writeHeader(outMessage.wire,
				JavaGateway.MESSAGE_EXECUTE_METHOD);
		SysListProxy.setString(outMessage.wire, uri);

		return oref;
	}

	/**
	 * Replaces the normal reply with the full stack trace text under MESSAGE_EXCEPTION_RAISED. If
	 * that send fails, a GatewayException with the original message is thrown, which ends the run
	 * loop.
	 */
	void processException(Throwable e) throws Exception {
		try {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			PrintStream ps = new PrintStream(out);
			e.printStackTrace(new PrintStream(out));

			SysListProxy.writeHeader(outMessage.wire,
					JavaGateway.MESSAGE_EXCEPTION_RAISED);
			SysListProxy.setString(outMessage.wire, out.toString());
			outMessage.send(0);
		} catch (Exception e2) {
			e2.printStackTrace();
			throw new GatewayException(e.getMessage());
		}
	}

	/**
	 * Asks the mapper for every class nextClass depends on and keeps those whose names pass
	 * exclude. The result maps each name to itself, so it behaves as a set keyed by class name.
	 */
	HashMap getDependencies(Class nextClass) throws Exception {
		Set set = new HashSet();
		HashMap outMap = new HashMap();

		JavaCacheClassMapper mapper = new JavaCacheClassMapper();
		mapper.ignoreNestedGenerics();
		mapper.setDefaultReplacement('$', "d");
		mapper.setDefaultReplacement('_', "u");
		mapper.setDefaultAccessLevel(1);
		mapper.mapClass(nextClass);
		mapper.addExclusions(getExclusions());
		
		set.addAll(mapper.getDependencies(true));

		Iterator iset = set.iterator();
		while (iset.hasNext()) {
			Class sc = (Class) iset.next();
			String scName = sc.getName();
			if (!exclude(scName)) {
				outMap.put(scName, scName);
			}
		}

		return outMap;
	}

	/**
	 * Gives the modification time of the file holding a class as Timestamp text. For a class
	 * inside a jar the path has a '!'; the part before it minus its first five characters names
	 * the jar, e.g. "file:/lib/a.jar!/p/C.class" becomes "/lib/a.jar".
	 */
	private String getClassLastCompiled(String className, String resource)
			throws Exception {
		String path = loadClass(className).getResource(resource + ".class")
				.getPath();
		String[] temp = path.split("!");

		if (temp.length > 1) {
			path = temp[0].substring(5, temp[0].length());
		}

		File file = new File(path);
		return (new Timestamp(file.lastModified())).toString();
	}

	/**
	 * Compares the class file's time with the one the peer stored for the generated class. It
	 * returns null when they are equal and the Java-side time otherwise; a reply with any other
	 * header raises GatewayException.
	 */
	String upToDate(String className, String resource) throws Exception {
		String classLastCompiled = getClassLastCompiled(className, resource);

		SysListProxy.writeHeader(outMessage.wire,
				JavaGateway.MESSAGE_GET_TIMESTAMP);
		SysListProxy.setString(outMessage.wire,
				TypeMap.getCacheClassName(className));
		outMessage.send(0);

		if (inMessage.readHeader() != JavaGateway.GET_TIMESTAMP) {
			throw new GatewayException("Invalid timestamp for class: "
					+ className);
		}

		if (classLastCompiled.equals(SysListProxy.getString(inMessage.wire))) {
			return null;
		}

		return classLastCompiled;
	}

	/**
	 * Reads arguments that each come with a type name. TypeMap resolves peer type names and
	 * loadClass handles the rest; the resolved classes are stored into paramTypes so findMethod
	 * and findConstructor can match on them.
	 */
	Object[] unmarshalOverloadParameters(int numParameters, Class[] paramTypes)
			throws Exception {
		/* returns Object[] that may contain nulls */
		Object[] params = new Object[numParameters];

		for (int l = 0; l < numParameters; l++) {
			Class c = null;
			String paramType = SysListProxy.getString(inMessage.wire);
			c = TypeMap.getJavaClass(paramType);
			if (c == null) {
				c = loadClass(paramType);
			}
			paramTypes[l] = c;
			params[l] = unmarshalParameter(c, c.getName());
		}

		return params;
	}

	/**
	 * Types come from a declared signature; numParameters must not exceed paramTypes.length.
	 */
	Object[] unmarshalParameters(int numParameters, Class[] paramTypes)
			throws Exception { // may contain nulls
		Object[] params = new Object[numParameters];

		for (int l = 0; l < numParameters; l++) {
			params[l] = unmarshalParameter(paramTypes[l], paramTypes[l]
					.getName());
		}

		return params;
	}

	/**
	 * Reads one value of the given type. Primitives come back as wrappers, which reflection
	 * unboxes on invoke. A byte takes the first byte sent, a char the first character of a string,
	 * and a StringBuffer is built from a string. Any other type is read as an oref: a registered
	 * one yields its object, an unregistered one is passed on as the raw string.
	 */
	private Object unmarshalParameter(Class paramType, String name)
			throws Exception {
		if (paramType.isArray()) {
			return unmarshalArray();
		} else if (name.equals("boolean")) {
			return SysListProxy.getBooleanWrapper(inMessage.wire);
		} else if (name.equals("java.lang.Boolean")) {
			return SysListProxy.getBooleanWrapper(inMessage.wire);
		} else if (name.equals("byte")) {
			byte[] temp = SysListProxy.getByte(inMessage.wire);
			return new Byte(temp[0]);
		} else if (name.equals("double")) {
			return SysListProxy.getDoubleWrapper(inMessage.wire);
		} else if (name.equals("java.lang.Double")) {
			return SysListProxy.getDoubleWrapper(inMessage.wire);
		} else if (name.equals("float")) {
			return SysListProxy.getFloatWrapper(inMessage.wire);
		} else if (name.equals("java.lang.Float")) {
			return SysListProxy.getFloatWrapper(inMessage.wire);
		} else if (name.equals("int")) {
			return SysListProxy.getIntegerWrapper(inMessage.wire);
		} else if (name.equals("java.lang.Integer")) {
			return SysListProxy.getIntegerWrapper(inMessage.wire);
		} else if (name.equals("long")) {
			return SysListProxy.getLongWrapper(inMessage.wire);
		} else if (name.equals("java.lang.Long")) {
			return SysListProxy.getLongWrapper(inMessage.wire);
		} else if (name.equals("char")) {
			char[] tempc = SysListProxy.getString(inMessage.wire)
					.toCharArray();
			return new Character(tempc[0]);
		} else if (name.equals("short")) {
			return SysListProxy.getShortWrapper(inMessage.wire);
		} else if (name.equals("java.lang.Short")) {
			return SysListProxy.getShortWrapper(inMessage.wire);
		} else if (name.equals("java.lang.String")) {
			return SysListProxy.getString(inMessage.wire);
		} else if (name.equals("java.lang.StringBuffer")) {
			return new StringBuffer(SysListProxy.getString(inMessage.wire));
		} else if (name.equals("java.sql.Date")) {
			return SysListProxy.getSQLDate(inMessage.wire);
		} else if (name.equals("java.sql.Time")) {
			return SysListProxy.getSQLTime(inMessage.wire);
		} else if (name.equals("java.sql.Timestamp")) {
			return SysListProxy.getSQLTimestamp(inMessage.wire);
		} else {
			String oref = SysListProxy.getString(inMessage.wire);
			Object param = orefRegistry.get(oref);
			if (param == null) {
				// not a registered object: pass the raw value through
				return oref;
			} else {
				return param;
			}
		}
	}

	/**
	 * Writes a return value: a peer type tag from cacheTypes for data types, then the value.
	 * Arrays go through marshalArray; other objects get their tag (looked up by class name)
	 * followed by null or an oref from getOref. Example: an int 42 is written as the tag for "int"
	 * followed by 42.
	 */
	void marshalReturnValue(Class returnType, Object returnValue)
			throws Exception {
		String returnClassName = returnType.getName();

		// Repeated here because field getters reach this method without the narrowing done by the
		// method executors.
		if (returnValue != null && returnClassName.equals("java.lang.Object")
				&& !Proxy.isProxyClass(returnValue.getClass())) {
			returnClassName = returnValue.getClass().getName();
		}

		if (TypeMap.isJavaDataType(returnClassName)) {
			String cacheType = (String) cacheTypes.get(returnClassName);
			SysListProxy.setString(outMessage.wire, cacheType);
		}

		if (returnClassName.equals("int")) {
			SysListProxy.setIntegerWrapper(outMessage.wire,
					(Integer) returnValue);
		} else if (returnClassName.equals("double")) {
			SysListProxy
					.setDoubleWrapper(outMessage.wire, (Double) returnValue);
		} else if (returnClassName.equals("float")) {
			SysListProxy.setFloatWrapper(outMessage.wire, (Float) returnValue);
		} else if (returnClassName.equals("boolean")) {
			SysListProxy.setBooleanWrapper(outMessage.wire,
					(Boolean) returnValue);
		} else if (returnClassName.equals("short")) {
			SysListProxy.setShortWrapper(outMessage.wire, (Short) returnValue);
		} else if (returnClassName.equals("long")) {
			SysListProxy.setLongWrapper(outMessage.wire, (Long) returnValue);
		} else if (returnClassName.equals("java.lang.String")) {
			SysListProxy.setString(outMessage.wire, (String) returnValue);
		} else if (returnClassName.equals("java.lang.Integer")) {
			SysListProxy.setIntegerWrapper(outMessage.wire,
					(Integer) returnValue);
		} else if (returnClassName.equals("java.lang.Boolean")) {
			SysListProxy.setBooleanWrapper(outMessage.wire,
					(Boolean) returnValue);
		} else if (returnClassName.equals("java.lang.Double")) {
			SysListProxy
					.setDoubleWrapper(outMessage.wire, (Double) returnValue);
		} else if (returnClassName.equals("java.lang.Float")) {
			SysListProxy.setFloatWrapper(outMessage.wire, (Float) returnValue);
		} else if (returnClassName.equals("java.lang.Long")) {
			SysListProxy.setLongWrapper(outMessage.wire, (Long) returnValue);
		} else if (returnClassName.equals("java.lang.Short")) {
			SysListProxy.setShortWrapper(outMessage.wire, (Short) returnValue);
		} else if (returnClassName.equals("java.sql.Date")) {
			SysListProxy.setSQLDate(outMessage.wire, (Date) returnValue);
		} else if (returnClassName.equals("java.sql.Time")) {
			SysListProxy.setSQLTime(outMessage.wire, (Time) returnValue);
		} else if (returnClassName.equals("java.sql.Timestamp")) {
			SysListProxy
					.setSQLTimestamp(outMessage.wire, (Timestamp) returnValue);
		} else if (returnClassName.equals("byte")) {
			byte[] temp = new byte[1];
			temp[0] = ((Byte) returnValue).byteValue();
			SysListProxy.setByte(outMessage.wire, temp);
		} else if (returnClassName.equals("char")) {
			SysListProxy.setString(outMessage.wire,
					((Character) returnValue).toString());
		} else if (returnType.isArray()) {
			marshalArray(returnValue, returnClassName);
		} else {
			String cacheType = (String) cacheTypes.get(returnClassName);
			SysListProxy.setString(outMessage.wire, cacheType);
			if (returnValue == null) {
				SysListProxy.setString(outMessage.wire, null);
			} else {
				if (cacheType == null || cacheType == "") {
					cacheType = returnClassName;
				}

				// May register the object through a nested exchange with the peer before the oref
				// is written.
				String oref = getOref(cacheType, returnValue);

				SysListProxy.setString(outMessage.wire, oref);
			}
		}
	}

	/**
	 * Prefix match, so the prefix "java" also excludes "javax.swing.JList"; an empty list excludes
	 * nothing.
	 */
	boolean exclude(String className) {
		for (int i = 0; i < exclusions.size(); i++) {
			if (className.startsWith((String) exclusions.get(i))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the live list, so changes made by a caller affect later exclude checks.
	 */
	ArrayList getExclusions() {
		return exclusions;
	}

}
