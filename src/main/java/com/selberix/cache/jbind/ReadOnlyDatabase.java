/*
 * Serves server objects as read-only snapshots: the open, query and key-lookup paths each connect,
 * get a serialized reply from the adapter, decode it with sysListForData, and let processOrefs
 * turn every record into a ReadOnlyCacheObject stored in mOrefs, with mRoot marking the object
 * handed back. In disconnected mode connect and disconnect count nesting in mDepth, so only the
 * outermost call opens and closes a connection; a connected instance keeps its adapter throughout.
 * Once an instance already holds objects and no call is in progress, these paths hand the work to
 * a fresh child database, so earlier results stay untouched. Class metadata is cached per instance
 * and looked up along the parent chain. Most write, stream, transaction and profiling members do
 * nothing, return null or zero, or throw.
 */
package com.selberix.cache.jbind;

import com.selberix.cache.CacheObject;
import com.selberix.cache.Dataholder;
import com.selberix.cache.ExternalObjectProvider;
import com.selberix.cache.SysDatabase;
import com.selberix.cache.jdbcutil.ConnectionUtils;
import com.selberix.cache.jdbcutil.ParseUtils;
import com.selberix.cache.metadata.MetaMetaClass;
import com.selberix.cache.oldmetadata.ReadOnlyCacheClass;
import com.selberix.cache.oldmetadata.ReadOnlyCacheField;
import com.selberix.cache.serial.SerialObjectFactory;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.RelationshipObject;
import com.selberix.jdbc.CacheConnection;
import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheDatabase;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheInputStream;
import com.selberix.objects.CacheOutputStream;
import com.selberix.objects.CacheReader;
import com.selberix.objects.CacheServerSensitive;
import com.selberix.objects.CacheWriter;
import com.selberix.objects.CandidateKey;
import com.selberix.objects.DatabaseUtilities;
import com.selberix.objects.Id;
import com.selberix.objects.Logger;
import com.selberix.objects.ObjectServerInfo;
import com.selberix.objects.Oid;
import com.selberix.objects.StatusCode;
import com.selberix.objects.SystemError;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.privitec.runtime.DetachedObjectsManager;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReadOnlyDatabase extends ExternalObjectProvider implements SysDatabase {

	/**
	 * Adapter for all server calls; in disconnected mode it is null outside a call, and myAdapter
	 * may then borrow the parent's.
	 */
	private CustomMsgDBAdapter mAdapter = null;
	/**
	 * Parent whose class cache, server info, light database and (while mid-call) adapter this
	 * instance falls back to.
	 */
	SysDatabase mParentDB = null;
	/**
	 * Connection settings used only in disconnected mode, where connect opens a new connection for
	 * each outermost call; close nulls the URL to mark the instance closed.
	 */
	private String mURL = null;
	private String mUser = null;
	private String mPassword = null;

	/** info about connection */
	private ConnectionInfo mConnectionInfo;

	/**
	 * True when built on an existing connection or adapter; connect and disconnect then return at
	 * once, so that adapter is never closed here.
	 */
	private boolean mConnected;
	

	/**
	 * Metadata-only instances build MetaMetaClass without the server and never delegate to a child
	 * database.
	 */
	private boolean mIamForMetadata = false;
	
	private ObjectServerInfo mInfo;

	/**
	 * -1 means not fetched yet; a value of 10 or more selects ReadOnlyCacheClassNew in
	 * getCacheClass.
	 */
	private int mReflectionVersion = -1;

	/**
	 * Loaded objects keyed by Integer oref alone (constructKey ignores the type), so two records
	 * with the same oref collide and processOref throws SystemError.
	 */
	private Map mOrefs;
	/**
	 * Class name to CacheClass, filled by addClass.
	 */
	private Map mClassMap;
	
	/**
	 * Nesting count of connect calls in disconnected mode; it stays 0 in connected mode, and
	 * needChildDatabase, getSerialObjectFactory and a child's myAdapter read it to tell whether a
	 * call is in progress.
	 */
	private int mDepth;
	/**
	 * True only while this instance holds a connection it opened itself and must close in
	 * disconnect.
	 */
	private boolean mGotConnection;
	/**
	 * Object returned by the last load: the first record for single opens, the last record for
	 * bulk queries.
	 */
	private ReadOnlyCacheObject mRoot = null;

	private DetachedObjectsManager mDetachedbjectsManager;

	private ClassLoader mClassLoader;
	
	/**
	 * Wraps an existing JDBC connection; mGotConnection stays false, so this instance never closes
	 * it.
	 */
	public ReadOnlyDatabase(Connection connection, SysDatabase parentDB, boolean metadataOnly) throws CacheException {
		mAdapter = new CustomMsgDBAdapter(connection);
		mParentDB = parentDB;
		mIamForMetadata = metadataOnly;
		mConnected = true;
		initClientDatabase();
		
	}
	
	public ReadOnlyDatabase(CustomMsgDBAdapter adapter, SysDatabase parentDB, boolean metadataOnly) {
		mAdapter = adapter;
		mParentDB = parentDB;
		mIamForMetadata = metadataOnly;
		mConnected = true;
		initClientDatabase();
	}

	public ReadOnlyDatabase(String url, String user, String password) throws CacheException {
		this(url, user, password, null, false);
	}

	/**
	 * No connection is opened here; the URL is normalized and kept for connect.
	 */
	public ReadOnlyDatabase(String url, String user, String password, SysDatabase parentDB, boolean metadataOnly) throws CacheException {
		mURL = ConnectionUtils.createURLString(url);
		mUser = user;
		mPassword = password;
		mConnected = false;
		mParentDB = parentDB;
		mIamForMetadata = metadataOnly;
		initClientDatabase();
	}

	/**
	 * Builds a metadata-only sibling whose parent is the top of this chain (the parent, or this
	 * when there is none); it shares the adapter when connected and the credentials otherwise.
	 */
	public ReadOnlyDatabase getReadOnlyDatabase() throws CacheException {
		SysDatabase parent = mParentDB != null ? mParentDB : this;
		if (mConnected) 
			return new ReadOnlyDatabase(myAdapter(), parent, true);
		else
			return new ReadOnlyDatabase(mURL, mUser, mPassword, parent, true);
	}

	
	/**
	 * Resets the per-instance caches and state; each constructor calls it after setting its own
	 * fields.
	 */
	private void initClientDatabase() {
		mOrefs = new HashMap();
		mClassMap = new HashMap();
		mInfo = null;
		mDepth = 0;
		mGotConnection = false;
		mConnectionInfo = new ConnectionInfo();
	}

	public CacheObject openCacheObject(String type, byte[] oid) throws CacheException {
		if (needChildDatabase()) {
			return createChildDatabase().openCacheObject(type, oid);
		} else {
			if (Logger.debugOn()) Logger.out.println("Opening instance of class " + type + " by oid \"" + (new Oid(oid)).toString() + "\"");
			connect();
			
			// oid without class name: rebuild it with the requested type
			Oid tOid = new Oid(oid);
			// The adapter is given a class-qualified oid, built from the id and the requested
			// type.
			if (tOid.getClassName().equals("")) {
				String id = tOid.getId().toString();
				tOid = new Oid(id, type);
				oid = tOid.getData();
			}
			
			// Disconnect sits in finally so mDepth returns to its earlier value even if loading or
			// decoding throws.
			try {
			Object res = myAdapter().loadReadOnly(type, oid);
			res = sysListForData((byte[]) res);
			processOrefs(res, true);
			} finally {
			disconnect();		
			}
			// Loaded with isOref true, the first record decoded becomes the root and the objects
			// it references that follow do not replace it.
			return mRoot;
		}
	}

	public CacheObject openCacheObject(String type, String id) throws CacheException {
		if (needChildDatabase()) {
			return createChildDatabase().openCacheObject(type, id);
		} else {
			if (Logger.debugOn()) Logger.out.println("Opening instance of class " + type + " by id \"" + id + "\"");
			connect();
			try {
			Object res = myAdapter().loadReadOnly(type, id);
			res = sysListForData((byte[]) res);
			processOrefs(res, true);
			} finally {
			disconnect();		
			}
			return mRoot;
		}
	}

	/**
	 * Trace in disconnected mode: the first call raises mDepth from 0 to 1 and opens a connection;
	 * a nested call raises it to 2 and returns. If myAdapter already yields an adapter (for
	 * example the parent's during its call), nothing is opened and mGotConnection stays false.
	 * Server info and reflection version are fetched only once per instance.
	 */
	private void connect() throws CacheException {
		if (mConnected) return;
		mDepth++;
		if (mDepth > 1) return;
		if (myAdapter() != null) return;
		CacheConnection cn = ConnectionUtils.staticInitConnection(mURL, mUser, mPassword);
		mGotConnection = true;
		mAdapter = new CustomMsgDBAdapter(cn);
		mConnectionInfo = ((CacheConnection) myAdapter().getConnection()).getConnectionInfo();
		if (mInfo == null) {
			mInfo = new ObjectServerInfo();
			myAdapter().setupServerInfo(mInfo);
		}
		if (mReflectionVersion < 0) {
			mReflectionVersion = myAdapter().getReflectionVersion(); 
		}
	}

	/**
	 * Mirror of connect: the connection is closed only when the depth is back to 0 and this
	 * instance opened it, and the adapter is dropped so the next outermost call reconnects.
	 */
	private void disconnect() throws CacheException {
		if (mConnected) return;
		mDepth--;
		if (mDepth > 0) return;
		if (!mGotConnection) return;
		mAdapter.close(true);
		mAdapter = null;
		mGotConnection = false;
	}

	/**
	 * Consumes records until the decoded reply is exhausted, wrapping read errors in
	 * CacheException.
	 */
	private void processOrefs(Object resultSet, boolean isOref) throws CacheException {
		PrintWriter out = null;
		if (Logger.getDebugCache()) out = Logger.out;
		int numOrefs = 0;
		try {
			while (!SysListProxy.atEnd(resultSet)) {
				processOref(resultSet, out, isOref);
				numOrefs++;
			}
		} catch(SQLException e) {
			throw new CacheException(e, "Failed to get Data");
		}
		if (Logger.debugOn())
			Logger.out.println("Received " + numOrefs + " orefs from server.");
	}

	private void processOref(Object resultSet, PrintWriter out, boolean isOref) throws CacheException, SQLException {
		String orefWithType = SysListProxy.getString(resultSet);
		int pos = orefWithType.indexOf('@');
		if (pos < 0)
			throw new CacheException("Invalid oref: " + orefWithType);
		int oref = Integer.parseInt(orefWithType.substring(0, pos));
		String type = orefWithType.substring(pos+1);
		Object oid = SysListProxy.getSysList(resultSet);
		int nnodes = SysListProxy.getInteger(resultSet);
		Map values = new HashMap(nnodes);
		if (out != null) {
			out.println("Got oref=" + orefWithType + "; nnodes=" + nnodes);
			out.println("Got oid = " + oid);
		}
		for (int i=0; i<nnodes; i++) { 
			CacheProcessor.processNode(values, resultSet, out);
		}
		ReadOnlyCacheObject tmp; 
		// Collection elements are resolved through createObject against mOrefs, so the objects
		// they reference must have come earlier in the reply.
		if (isCollection(type)) {
			Object collection = processCollection(resultSet, out);
			tmp = new ReadOnlyCollectionObject(collection, type, oref);
		} else {
			ZObjValReader reader = new ZObjValReader(values, new Oid(oid));
			tmp = new ReadOnlyCacheObject(this, type, oref, reader);
		}
		Object key = constructKey(type, oref);
		Object exist = mOrefs.put(key, tmp);
		if (exist != null)
			throw new SystemError("Key for object " + tmp + " is already in use: " + exist);
		// make sure the class metadata is loaded
		getCacheClass(type);
		// With isOref false (bulk queries) every record replaces the root, so it ends as the last
		// record, the list that openObjectsByQuery iterates.
		if (mRoot == null || !isOref) {
			mRoot = tmp;
		}
	}

	protected boolean isObjectLoaded(Object key) {
		return mOrefs.containsKey(key);
	}

	/**
	 * Returns null when the oref is not loaded; getCacheObject checks isObjectLoaded before
	 * calling this.
	 */
	public CacheObject getCacheObjectUnsafe(String type, int oref) throws CacheException {
		Object key = constructKey(type, oref);
		ReadOnlyCacheObject obj = (ReadOnlyCacheObject) mOrefs.get(key);
		if (Logger.getDebugReferenceCountLevel() > 1)
			Logger.out.println("RODB: Oref " + oref + " was found in map");
		return obj;
	}

	/**
	 * Cached classes are reused; an old-style ReadOnlyCacheClass is rebound to the current adapter
	 * because disconnect drops the adapter between calls. A class not found here or in the parent
	 * chain is built (metadata mode without the server, otherwise inside its own
	 * connect/disconnect pair) and cached on this instance only.
	 */
	public CacheClass getCacheClass(String name) throws CacheException {
		CacheClass cacheClass = getCacheClassIfLoaded(name);
		if (cacheClass != null && cacheClass instanceof ReadOnlyCacheClassNew)
			return cacheClass;
		else if (cacheClass != null && cacheClass instanceof MetaMetaClass)
			return cacheClass;
		else if (cacheClass != null && cacheClass instanceof ReadOnlyCacheClass) {
			((ReadOnlyCacheClass) cacheClass).setAdapter(myAdapter());
			return cacheClass;
		} else {
			if (mIamForMetadata) {
				cacheClass = new MetaMetaClass(this, name);
			} else {
				connect();
				try {
				// getReflectionVersion runs after connect so that an adapter is available to ask.
				if (getReflectionVersion() >= 10) {
					cacheClass = new ReadOnlyCacheClassNew(this, name, true);
				} else {
					cacheClass = new ReadOnlyCacheClass(name, myAdapter(), this);
					((ReadOnlyCacheClass) cacheClass).loadAll();
				}
				} finally {
				disconnect();	
				}
			}
			// The map key comes from cls.getName(), so later lookups hit only under that name.
			addClass(cacheClass, name);
			return cacheClass;
		}
	}


	/**
	 * Searches this instance first, then recurses up the parent chain; null if no instance has it.
	 */
	public CacheClass getCacheClassIfLoaded(String name) throws CacheException {
		CacheClass cacheClass = (CacheClass) mClassMap.get(name);
		if (cacheClass == null && mParentDB != null) {
			cacheClass = mParentDB.getCacheClassIfLoaded(name);
		}
		return cacheClass;
	}
	
	/**
	 * The key is the oref alone, so oref 12 maps to Integer 12 whatever the type.
	 */
	protected final Object constructKey(String ignoredType, int oref) {
		return new Integer(oref);
	}

	/**
	 * Expects "oref@type"; a string without '@' makes substring throw
	 * StringIndexOutOfBoundsException.
	 */
	protected final Object constructKey(String orefWithType) {
		int pos = orefWithType.indexOf('@');
		int oref = Integer.parseInt(orefWithType.substring(0, pos));
		String type = orefWithType.substring(pos + 1);
		return constructKey(type, oref);
	}

	public CacheField createCacheField(String name, String type, String sqlname, String cacheSqlBase, int pos, int fsz, int precision) {
		return new ReadOnlyCacheField(this, name, type, sqlname, cacheSqlBase, pos, fsz, precision);
	}

	/**
	 * Lazily fills the info from the parent, or else from the server; a CacheException becomes
	 * IllegalStateException. Callers get a clone, so they cannot alter the cached info.
	 */
	public ObjectServerInfo getServerInfo() {
		if (mInfo == null) {
			if (mParentDB != null) {
				mInfo = mParentDB.getServerInfo();
			} else {
				mInfo = new ObjectServerInfo();
				try {
					connect();
					myAdapter().setupServerInfo(mInfo);
					disconnect();
				} catch (CacheException e) {
					throw new IllegalStateException();
				}
			}
		}
		try {
			return (ObjectServerInfo) mInfo.clone();
		} catch (CloneNotSupportedException e) {
			return null;
		}
	}

	public boolean existsObject(Oid oid) throws CacheException {
		return existsObject(oid.getClassName(), oid.getId());
	}

	/**
	 * The count for a single ID must be 0 or 1; any other count is a SystemError.
	 */
	public boolean existsObject(String objType, Id id) throws CacheException {
		boolean res = false;
		connect();
		try {
		int numFound;
		try {
			PreparedStatement count = myAdapter().prepareStatement("SELECT COUNT(*) FROM " + getCacheClass(objType).getFullSQLTableName() + " WHERE ID = ?");
			count.setString(1, id.toString());
			ResultSet rs = count.executeQuery();
			rs.next();
			numFound = rs.getInt(1);
			count.close();
		} catch (SQLException e) {
			throw new CacheException(e, "Failed to check for object existence: class " + objType + "; id: " + id);
		}
		if (numFound == 1)
			res = true;
		else if (numFound == 0)
			res = false;
		else
			throw new SystemError("Unknown error checking object existence");
		} finally {
		disconnect();
		}
		return res;
	}

	/**
	 * Fetches lazily, so the first call needs an adapter, which callers obtain through connect.
	 */
	public int getReflectionVersion() throws CacheException {
		if (mReflectionVersion < 0) {
			mReflectionVersion = myAdapter().getReflectionVersion(); 
		}
		return mReflectionVersion;
	}

	/**
	 * Prefix matches, so "%Library.RelationshipObject" counts as a collection because it starts
	 * with "%Library.Relationship"; null is not a collection.
	 */
	private static boolean isCollection(String type) {
		if (type == null) return false;
		if (type.startsWith("%Collection")) return true;
		if (type.startsWith("%Library.Array")) return true;
		if (type.startsWith("%Library.Relationship")) return true;
		if (type.startsWith("%Library.List")) return true;
		return false;
	}
	
	/**
	 * The leading code selects the payload: 1 and 2 are a list and an array of raw strings, 3 and
	 * 4 the same holding object references, and 5 a reference list wrapped in RelationshipObject;
	 * any other code throws.
	 */
	private Object processCollection(Object resultSet, PrintWriter out) throws SQLException, CacheException {
		Object collection;
		int type = SysListProxy.getInteger(resultSet);

		if (out != null)
			out.println("Processing collection of type " + type);
		switch (type) {
		case 1 : collection = processList(resultSet, false, out); break;
		case 2 : collection = processArray(resultSet, false, out); break;
		case 3 : collection = processList(resultSet, true, out); break;
		case 4 : collection = processArray(resultSet, true, out); break;
		case 5 :
			List nested = processList(resultSet, true, out);
			collection =  new RelationshipObject(nested, this);
			break;
		default : throw new CacheException("Unknown collection type: " + type);
		}
		return collection;
	}

	/**
	 * Reads a count, then that many strings; with hasOrefs each "oref@type" is replaced by the
	 * Java instance of the already loaded object.
	 */
	private List processList(Object resultSet, boolean hasOrefs, PrintWriter out) throws SQLException, CacheException {
		int numOrefs = SysListProxy.getInteger(resultSet);
		if (out != null)
			out.println("Getting " + numOrefs + " list elements");
		List orefs = new ArrayList(numOrefs);
		for (int i=0; i<numOrefs; i++) {
			String oref = SysListProxy.getString(resultSet);
			if (out != null)
				out.println("\t" + i + ":" + oref); 
			Object val = oref;
			if (hasOrefs) {
				val = createObject(oref);
			}
			orefs.add(val);
		}
		return orefs;
	}

	/**
	 * Reads a count, then key/value string pairs into a HashMap; a repeated key keeps the last
	 * value, and insertion order is not kept.
	 */
	private Map processArray(Object resultSet, boolean hasOrefs, PrintWriter out) throws SQLException, CacheException {
		int numOrefs = SysListProxy.getInteger(resultSet);
		if (out != null)
			out.println("Getting " + numOrefs + " array elements");
		Map orefs = new HashMap(numOrefs);
		for (int i=0; i<numOrefs; i++) {
			String key = SysListProxy.getString(resultSet);
			String oref = SysListProxy.getString(resultSet);
			if (out != null)
				out.println("\t<" + key + "><" + oref + ">");
			Object val = oref;
			if (hasOrefs) {
				val = createObject(oref);
			}
			orefs.put(key, val);
		}
		return orefs;
	}

	/**
	 * The referenced object must already be in mOrefs; otherwise SystemError is thrown instead of
	 * loading it.
	 */
	private Object createObject(String orefWithType) throws CacheException {
		Object key = constructKey(orefWithType);
		CacheObject obj = (CacheObject) mOrefs.get(key);
		if (obj == null)
			throw new SystemError("Object " + orefWithType + " is not loaded.");
		if (Logger.getDebugReferenceCountLevel() > 1)
			Logger.out.println("RODB: Oref " + orefWithType + " was found in map");
		return obj.newJavaInstance();
	}

	public static void main(String args[]) throws Exception {

		ReadOnlyDatabase dbs = new ReadOnlyDatabase("jdbc:Cache://localhost:1972/SAMPLES/jdbc.log", "_SYSTEM", "sys");
		CacheObject cacheObject = dbs.openCacheObject("Sample.Person", "1");
		System.out.println(cacheObject);
	}

	/**
	 * No by-reference arguments, so only slot 0, the return value, is returned.
	 */
	public Dataholder runClassMethod(String clsName, String mtName, Dataholder[] data, int status) throws CacheException {
		return runClassMethod(clsName, mtName, new int[0], data, status)[0];
	}

	public void setCacheObjectReadDirty(Oid oid) throws CacheException {
		throw new UnsupportedOperationException("Method setCacheObjectReadDirty() is not implemented in class com.selberix.cache.jbind.ReadOnlyDatabase");
	}

	/**
	 * Status 1 means the return value is an object, 3 is rejected, and any other status is a plain
	 * value. The reply holds by_oref.length + 1 wrapped items (return value, then each
	 * by-reference argument) followed by object records.
	 */
	public Dataholder[] runClassMethod(String objectName, String methodName, int[] by_oref, Dataholder[] data,
			int status) throws CacheException {
		if (needChildDatabase()) {
			return createChildDatabase().runClassMethod(objectName, methodName, by_oref, data, status);
		} else {
			boolean parentExpected;
			switch (status) {
			case 1: parentExpected = true; break;
			case 3: throw new CacheException("Methods without return values  are not yet supported in read-only mode");
			default:
				parentExpected = false;
			}
			connect();
			try {
			if (Logger.debugOn()) {
				Logger.out.print("running method " + objectName + "." + methodName + " (");
				for (int i=0; i<data.length; i++) {
					Logger.out.print("" + data[i]);
					if (i < data.length - 1)
						Logger.out.print(", ");
				}
				Logger.out.println(")");
			}
			Object resultSet = myAdapter().runMethodRO(objectName, methodName, by_oref, data, parentExpected);
			resultSet = sysListForData((byte[]) resultSet);
			// For example by_oref = {2} gives two slots: [0] for the return value and [1] for the
			// new value of argument 2.
			Dataholder[] result = new Dataholder[by_oref.length + 1];
			for (int i=0; i<=by_oref.length; i++) {
				try {
					result[i] = new Dataholder(Dataholder.ITEM, SysListProxy.getWrappedItem(resultSet));
				} catch (SQLException e) {
					throw new SystemError(e, "Failed to interpet server return");
				}
			}
			// The object records follow the items, so they can be read only after every item is
			// taken.
			processOrefs(resultSet, true);
			// For status 1 the raw return item is replaced by the first decoded object.
			if (parentExpected)
				result[0] = new Dataholder(Dataholder.OBJECT, mRoot);
			// by_oref holds 1-based argument positions: a position past the data array ends the
			// loop, one below 1 is skipped, and only OREF or OBJECT arguments have their
			// "oref@type" string swapped for the loaded object.
			for (int i=0; i<by_oref.length; i++) {
				int pos = by_oref[i] - 1;
				if (pos >= data.length) break;
				if (pos < 0) continue;
				int type = data[pos].getType();
				if (type == Dataholder.OREF ||
						type == Dataholder.OBJECT) {
					result[i+1] = getCacheObject(result[i+1]);
				}
			}
			return result;
			} finally {
			disconnect();
			}
		}
	}

	/**
	 * An empty or null string yields an OBJECT holder with null. "oref@type" looks the object up
	 * and attaches its class, while a bare number such as "7" is a serial object found under oref
	 * 7 with no class attached; either throws if not loaded.
	 */
	protected Dataholder getCacheObject(Dataholder data) throws CacheException {
		String fullOref = data.getString();
		Dataholder res;
		if (fullOref == null || fullOref.equals("")) {
			res = new Dataholder(Dataholder.OBJECT, null);
		} else {
			int pos = fullOref.indexOf('@');
			if (pos >= 0) {
				int oref = Integer.parseInt(fullOref.substring(0, pos));
				String type = fullOref.substring(pos+1);
				if (!isObjectLoaded(constructKey(type, oref)))
					throw new CacheException("Object " + fullOref + " is not loaded");
				CacheObject obj = getCacheObjectUnsafe(type, oref);
				obj.setCacheClass(getCacheClass(type));
				res = new Dataholder(obj);
			} else { // serial object
				int oref = Integer.parseInt(fullOref);
				if (!isObjectLoaded(constructKey("", oref)))
					throw new CacheException("Object " + fullOref + " is not loaded");
				CacheObject obj = getCacheObjectUnsafe("", oref);
				res = new Dataholder(obj);
			}
		}
		return res;
	}

	/**
	 * Opens an object by running the open method of the given candidate key.
	 * @param type - Cache class name
	 * @param key - key bound to this class
	 * @return the opened object
	 */
	public CacheObject openByKey(String type, CandidateKey key, int flags) throws CacheException {
		if (needChildDatabase()) {
			return createChildDatabase().openByKey(type, key, flags);
		} 
		String methodName = key.getOpenMethodName();
		Dataholder[] args = new Dataholder[key.getLength() + 1];
		key.fillArguments(args);
		args[key.getLength()] = new Dataholder(flags);
		Dataholder res = runClassMethod(type, methodName, args, 1);
		return res.getCacheObject();
	}

	/**
	 * Created on first use and then reused; close and closeAllObjects act on it only if it exists.
	 */
	public DetachedObjectsManager getDetachedObjectsManager() {
		if (mDetachedbjectsManager == null) {
			mDetachedbjectsManager = DetachedObjectsManager.createDetachedObjectsManager(this);
		}
		return mDetachedbjectsManager;
	}
	
	public void setConnectionOwner(boolean isOwner) {
		throw new UnsupportedOperationException("Method setConnectionOwner() is not implemented in class com.selberix.cache.jbind.ReadOnlyDatabase");
	}

	/**
	 * get a copy of the connection info
	 */
	public ConnectionInfo getConnectionInfo() {
		return (ConnectionInfo) mConnectionInfo.clone();
	}

	/**
	 * The SQL is built by ParseUtils from the class's full table name and the where clause.
	 */
	public Iterator openByQuery(String type, String where) throws CacheException {
		String tableName = getCacheClass(type).getFullSQLTableName();
		String query = ParseUtils.sqlForOpenyQuery(tableName, where);
		return openObjectsByQuery(type, query, null);
	}

	public Iterator openByQuery(String type, String where, Object args[]) throws CacheException {
		String tableName = getCacheClass(type).getFullSQLTableName();
		String query = ParseUtils.sqlForOpenyQuery(tableName, where);
		return openObjectsByQuery(type, query, args);
	}

	/**
	 * The class is derived from the table name found in the query text.
	 */
	public Iterator openByQuery(String query) throws CacheException {
		String tableName = ParseUtils.retrieveTableNameFromQuery(query);
		return openObjectsByQuery(ParseUtils.tableName2className(tableName), query, null);
	}

	public Iterator openByQuery(String query, Object args[]) throws CacheException {
		String tableName = ParseUtils.retrieveTableNameFromQuery(query);
		return openObjectsByQuery(ParseUtils.tableName2className(tableName), query, args);
	}

	/**
	 * Bulk-loads with isOref false, so the root ends as the last record; its Java instance is cast
	 * to List and iterated after the connection is released, because all objects are already in
	 * memory.
	 */
	private Iterator openObjectsByQuery(String type, String query, Object args[]) throws CacheException {
		if (needChildDatabase()) {
			return createChildDatabase().openObjectsByQuery(type, query, args);
		}
		if (Logger.debugOn()) {
			Logger.out.print("Opening objects of class " + type + " by query \"" + query + "\"");
			if (args != null && args.length > 0) {
				Logger.out.print(" [");
				for (int i=0; i<args.length; i++) {
					if (i > 0)
						Logger.out.print(',');
					Logger.out.print(args[i]);
				}
				Logger.out.println("]");
			} else
				Logger.out.println(" []");
		}
		connect();
		try {
		Object res = myAdapter().bulkLoadRO(type, query, args);
		res = sysListForData((byte[]) res);
		processOrefs(res, false);
		} finally {
		disconnect();		
		}
		return ((List) mRoot.newJavaInstance()).iterator();
	}

	/**
	 * Every server reply is decoded with this instance's connection info, which is replaced on
	 * each real connection.
	 */
	private Object sysListForData(byte[] data) {
		return SysListProxy.createSysList(data, false, mConnectionInfo);
	}

	/**
	 * Throws if already closed, that is with both adapter and URL null. The loop calls disconnect
	 * until the connection this instance opened is closed, ending any calls still in progress; the
	 * returned map was already emptied by closeAllObjects.
	 */
	public Map close() throws CacheException {
		if ( mAdapter == null && mURL == null )
			throw new CacheException("Attempt to close already closed Database " + this.toString());

		if (mDetachedbjectsManager != null)
			mDetachedbjectsManager.close();

		closeAllObjects(false);
		if (mGotConnection) {
			while (mGotConnection)
				disconnect();
		}
		
		mAdapter = null;
		mURL = null;
		return mOrefs;
	}

	/**
	 * Errors from close go to ConnectionUtils with the same process number "0" that
	 * getProcessNumber reports.
	 */
	public void onConnectionClosed() {
		try {
			close();
		} catch (Exception e) {
			ConnectionUtils.processErrorOnConnectionClose(e, this, "0");
		}
	}

	/**
	 * serverOnly is ignored; client state is dropped in both cases.
	 */
	public synchronized void closeAllObjects(boolean serverOnly) {
		if (mDetachedbjectsManager != null)
			mDetachedbjectsManager.clear();
		mOrefs.clear();
		mRoot = null;
	}

	public void closeAllObjects() throws CacheException {
		closeAllObjects(false);
	}

	public void flush() {
		// do nothing
	}

	public void addClass(CacheClass cls, String name) throws CacheException {
		mClassMap.put(cls.getName(), cls);
	}

	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * Read from a clone of the server info, which may trigger a connection on first use.
	 */
	public String getConnectionString() {
		return getServerInfo().connectionInfo;
	}

	public ClassLoader getClassLoader() {
		return mClassLoader;
	}

	/**
	 * No stream support: every stream getter returns null.
	 */
	public CacheInputStream getInputStream(CacheObject CO) throws CacheException {
		return null;
	}

	public CacheInputStream getInputStream(int arg0) throws CacheException {
		return null;
	}

	public CacheOutputStream getOutputStream(CacheObject CO) throws CacheException {
		return null;
	}

	public CacheOutputStream getOutputStream(int arg0) throws CacheException {
		return null;
	}

	public CacheObject newClientObject(String name) throws CacheException {
		throw new CacheException("Operation not supported in read-only mode.");
	}

	public CacheObject deserializeObject(String name, byte[] data) throws CacheException {
		return getSerialObjectFactory().deserializeObject(name, data);
	}

	public CacheObject deserializeObject(String name, Object data) throws CacheException {
		return getSerialObjectFactory().deserializeObject(name, data);
	}
	
	/**
	 * Outside a call in disconnected mode there is no adapter, so the request climbs to a
	 * ReadOnlyDatabase parent; without one it throws. Otherwise the factory comes from the current
	 * adapter's connection.
	 */
	private SysDatabase getSerialObjectFactory() throws CacheException {
		if (!mConnected && mDepth < 1) { // Need to go up-or-down to parent database
			if (mParentDB != null && (mParentDB instanceof ReadOnlyDatabase)) {
				return ((ReadOnlyDatabase) mParentDB).getSerialObjectFactory();
			} else {
				throw new CacheException("Operation not supported in read-only mode.");
			}
		}
		return SerialObjectFactory.getSerialObjectFactory(myAdapter().getConnection());
	}

	/**
	 * Delegates up to the root of the chain, which must be in connected mode.
	 */
	final public SysDatabase getLightDatabase() throws CacheException {
		if (mParentDB == null) {
			if (!mConnected)
				throw new CacheException("Operation not supported in disconnected mode");
			else
				return (SysDatabase) CacheDatabase.getLightDatabase(myAdapter().getConnection());
		} else {
			return mParentDB.getLightDatabase();
		}
	}

	public Object getExternalObject(Object handle) {
		throw new UnsupportedOperationException("Method getExternalObject() is not implemented in class com.selberix.cache.jbind.ReadOnlyDatabase");
	}

	public CacheObject newCacheObject(String name) throws CacheException {
		throw new CacheException("Operation not supported in read-only mode.");
	}

	public CacheObject newCacheObject(String name, String id) throws CacheException {
		throw new CacheException("Operation not supported in read-only mode.");
	}

	/**
	 * These mode and batch-size open variants return null instead of loading.
	 */
	public CacheObject openCacheObject(String arg0, String arg1, int arg2) throws CacheException {
		return null;
	}

	public CacheObject openCacheObject(String cacheClass, byte[] oid, int mode, int batchSize) throws CacheException {
		return null;
	}

	public CacheObject openCacheObject(String cacheClass, byte[] oid, int mode) throws CacheException {
		return null;
	}

	public CacheObject openCacheObject(String cacheClass, String id, int mode, int batchSize) throws CacheException {
		return null;
	}

	public Object getListBuffer(int arg0, int arg1, int arg2) throws CacheException {
		return null;
	}

	public Object getArrayBuffer(int arg0, String arg1, int arg2, int arg3) throws CacheException {
		return null;
	}

	public Object getObjectListBuffer(int arg0, int arg1, int arg2) throws CacheException {
		return null;
	}

	public Object getObjectArrayBuffer(int arg0, String arg1, int arg2, int arg3) throws CacheException {
		return null;
	}

	public void processObjectBuffer(Object arg0, Object arg1, CacheServerSensitive arg2) throws CacheException {
		return;
	}

	public void decreaseServerReferenceCount(int arg0, int arg1) throws CacheException {
		return;
	}

	/**
	 * Delete requests are ignored silently, except the candidate-key form, which throws.
	 */
	public void deleteObject(Oid oid) throws CacheException {
		return;
	}

	public void deleteObject(String arg0, Id arg1, int arg2) throws CacheException {
		return;
	}

	public void deleteObject(Oid oid, int mode) throws CacheException {
		return;
	}

	public void deleteObject(String arg0, Id arg1) throws CacheException {
		return;
	}

	public boolean deleteObject(String cls, CandidateKey key) throws CacheException {
		throw new UnsupportedOperationException("Method deleteObject() is not supported in read-only mode");
	}

	public void removeClass(CacheClass cls) throws CacheException {
		return;
	}

	public void removeClass(String name) {
		return;
	}

	public String getCacheClassForJavaClassSQL() {
		throw new UnsupportedOperationException("Method getCacheClassForJavaClassSQL() is not implemented in class com.selberix.cache.jbind.ReadOnlyDatabase");
	}

	public String getCacheClassName(String arg0) throws CacheException {
		return null;
	}

	public String getProcessNumber() {
		return "0";
	}

	public boolean ensureInMap(int arg0, String arg1) throws CacheException {
		return false;
	}

	public void releaseFromMap(int arg0) throws CacheException {
		return;
	}

	public ResultSet getCacheResultSet(String query) throws CacheException {
		return null;
	}

	public CacheReader getReader(int arg0) throws CacheException {
		return null;
	}

	public CacheReader getReader(CacheObject arg0) throws CacheException {
		return null;
	}

	public CacheWriter getWriter(CacheObject arg0) throws CacheException {
		return null;
	}

	public CacheWriter getWriter(int arg0) throws CacheException {
		return null;
	}

	public boolean equals(Object arg0) {
		return false;
	}

	public void setClassLoader(ClassLoader loader) {
		mClassLoader = loader; 
	}

	public boolean addListener(EventListener arg0) {
		return false;
	}

	public boolean removeListener(EventListener arg0) {
		return false;
	}

	public int transactionLevel(boolean arg0) throws CacheException {
		return 0;
	}

	public boolean getDefaultLockMode() {
		throw new UnsupportedOperationException("Method getDefaultLockMode() is not implemented in class com.selberix.cache.jbind.ReadOnlyDatabase");
	}

	public void setDefaultLockMode(boolean defLock) {
		throw new UnsupportedOperationException("Method setDefaultLockMode() is not implemented in class com.selberix.cache.jbind.ReadOnlyDatabase");
	}

	public void printStatistics() {
		return;
	}

	public void printStatistics(PrintStream ps) {
		return;
	}

	/**
	 * Statement creation works only in connected mode, straight on the underlying JDBC connection;
	 * prepareStatement and prepareCall follow the same rule.
	 */
	public Statement createStatement() throws CacheException {
		if (!mConnected)
			throw new CacheException("Operation is not supported in read-only disconnected mode");
		else {
			try {
				return myAdapter().getConnection().createStatement();
			} catch (SQLException e) {
				throw new CacheException(e, "Failed to create statement.");
			}
		}
	}

	public PreparedStatement prepareStatement(String sql) throws CacheException {
		if (!mConnected)
			throw new CacheException("Operation is not supported in read-only disconnected mode");
		else {
			try {
				return myAdapter().getConnection().prepareStatement(sql);
			} catch (SQLException e) {
				throw new CacheException(e, "Failed to prepare statement: " + sql);
			}
		}
	}

	public CallableStatement prepareCall(String sql) throws CacheException {
		if (!mConnected)
			throw new CacheException("Operation is not supported in read-only disconnected mode");
		else {
			try {
				return myAdapter().getConnection().prepareCall(sql);
			} catch (SQLException e) {
				throw new CacheException(e, "Failed to prepare call: " + sql);
			}
		}
	}

	/**
	 * Example: after one openCacheObject returns, mOrefs is non-empty and mDepth is 0, so the next
	 * open is delegated and the first results stay intact. In connected mode mDepth is always 0,
	 * so every call after the first load goes to a child.
	 */
	private boolean needChildDatabase() {
		return !mIamForMetadata && mDepth < 1 && !mOrefs.isEmpty();
	}
	
	/**
	 * A connected child shares the adapter and this instance's parent, while a disconnected child
	 * takes this instance as parent so it can reach its class cache; the class loader is copied in
	 * both cases.
	 */
	private ReadOnlyDatabase createChildDatabase() throws CacheException {
		ReadOnlyDatabase db;
		if (mConnected)
			db = new ReadOnlyDatabase(mAdapter, mParentDB, false);
		else
			db = new ReadOnlyDatabase(mURL, mUser, mPassword, this, false);
		db.setClassLoader(getClassLoader());
		return db;
	}
	
	public void closeObject(int arg0) throws CacheException {
		return;
	}

	public void closeObject(Object handle) throws CacheException {
		return;
	}

	public void releaseObject(Object arg0) throws CacheException {
		return;
	}

	public boolean isLowLevelConnectionClosed() throws CacheException {
		return false;
	}

	public boolean isOpen() {
		return true;
	}

	public boolean isLightConnection() {
		return false;
	}
	/** parse bindings call result */
	public int parseStatus(Dataholder st) throws CacheException {
		try {
			int status = st.getIntValue();
			if (status != 0) return status;
		} catch (NumberFormatException e) { // will try to parse as a status
		} catch (CacheException e) { // will try to parse as a status
		} 
		// else parse Cache status
		byte[] byteSt = st.getBinary();
		connect();
		byte[] byteRes = myAdapter().decomposeStatus(byteSt);
		disconnect();
		Object list = SysListProxy.createSysList(byteRes, mConnectionInfo);
		try {
			Integer Integer = SysListProxy.getIntegerWrapper(list, 1);
			if (Integer != null) {
				// get status and pass to exception
				String resStr = SysListProxy.getString(list);
				throw new CacheException(resStr, Integer.intValue());
			}
		} catch (SQLException e) {
			throw new SystemError(e, "Failed to decompose status " + list);
		}
		return 1;
	}

	public int parseStatus(StatusCode arg0) throws CacheException {
		return 0;
	}

	/**
	 * Create and save requests are ignored, while saveAllObjects throws.
	 */
	public void createObjects(String className, Collection objects) throws CacheException {
		return;
	}

	public void saveObjects(String arg0, Collection arg1) throws CacheException {
		// do nothing
	}

	public void saveAllObjects() throws CacheException {
		throw new UnsupportedOperationException("Method saveAllObjects() is not implemented in class com.selberix.cache.jbind.ReadOnlyDatabase");
	}

	public DatabaseUtilities utilities() {
		return null;
	}

	public void registerSensitiveObject(CacheServerSensitive arg0, Set arg1) throws CacheException {
	}

	public void registerSensitiveObject(CacheServerSensitive arg0, int arg1) throws CacheException {
	}

	public void registerSensitiveObject(CacheServerSensitive arg0) {
		return;
	}
	
	public void registerSensitiveObject(CacheServerSensitive arg0, ObjectHandle arg1) throws CacheException {
		return;
	}
	
	public boolean unRegisterSensitiveObject(CacheServerSensitive arg0) throws CacheException {
		return false;
	}

	public void transactionStart() throws CacheException {
		return;
	}

	public void transactionCommit() throws CacheException {
		return;
	}

	public void transactionRollback() throws CacheException {
		return;
	}

	public int getCacheType() throws CacheException {
		return 0;
	}

	public int getNumberOfOpenObjects() {
		return 0;
	}

	public long getServerTime() throws CacheException {
		return 0L;
	}

	public long getServerTime(int arg0) throws CacheException {
		return 0L;
	}

	public int getNumberOfServerCalls(int arg0) throws CacheException {
		return 0;
	}

	public Map getSentMessages(int duplicatesLimit) {
		throw new UnsupportedOperationException("Method getSentMessages() is not implemented in class com.selberix.cache.jbind.ReadOnlyDatabase");
	}
	
	public int getNumberOfServerCalls() throws CacheException {
		return 0;
	}

	public void setProfileOn(int flags) throws CacheException {
		return;
	}

	public void resetProfile(int arg0) throws CacheException {
		return;
	}

	public void setProfileOff(int arg0) throws CacheException {
		return;
	}

	public void setConsoleOutput(PrintStream arg0) {
		return;
	}

	/**
	 * Counts the loaded objects whose type ends in one of four definition-type suffixes and
	 * tallies every type name; the per-type lines come out in HashMap order.
	 */
	public void logMetadata(PrintStream out) throws Exception {
		out.println("Logging netadata content:");
		out.println("There are " + mOrefs.size() + " objects in cache.");
		int classes = 0;
		int properties = 0;
		int methods = 0;
		int mtdargs = 0;
		String type;
		Map typeCount = new HashMap();
		for (Iterator iter = mOrefs.values().iterator(); iter.hasNext();) {
			CacheObject element = (CacheObject) iter.next();
			if ( (type = element.getTypeName()).endsWith("JavaClassDef") )
				classes++;
			else if (type.endsWith("JavaPropDef"))
				properties++;
			else if (type.endsWith("JavaMethodDef"))
				methods++;
			else if (type.endsWith("JavaMtdArgDef"))
				mtdargs++;
			Integer tcObj = (Integer) typeCount.get(type);
			if (tcObj == null)
				typeCount.put(type, new Integer(1));
			else
				typeCount.put(type, new Integer(tcObj.intValue() + 1));
		}
		out.println("Classes: " + classes);
		out.println("Properties: " + properties);
		out.println("Methods: " + methods);
		out.println("MtdArgDef: " + mtdargs);
		out.println("Total different classes: " + typeCount.size());
		for (Iterator iter = typeCount.entrySet().iterator(); iter.hasNext();) {
			Map.Entry element = (Map.Entry) iter.next();
			out.println(element.getKey() + " \t" + element.getValue());
		}
	}

	/**
	 * Uses this instance's adapter, else the ReadOnlyDatabase parent's while that parent is inside
	 * a call (mDepth above 0); otherwise it returns null.
	 */
	private CustomMsgDBAdapter myAdapter() {
		if (mAdapter != null) return mAdapter;
		if (mParentDB != null && mParentDB instanceof ReadOnlyDatabase) {
			ReadOnlyDatabase pdb = (ReadOnlyDatabase) mParentDB;
			if (pdb.mDepth > 0)
				return pdb.myAdapter();
		}
		return mAdapter;
	}

}
