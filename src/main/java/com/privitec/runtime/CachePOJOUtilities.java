/*
 * Converts persistent objects to and from XML through the database's XML Writer and Reader classes
 * and answers a simple schema query, delegating object access to a CacheObjectManager. Before
 * writing, an object is turned into a database-side Persistent. Under a light connection it is
 * saved, reopened by id and released after writing; otherwise it is attached. Documents built
 * piece by piece follow startXMLDocument, any number of addToXMLDocument calls and then
 * closeXMLDocument, with the Writer passed around as an opaque handle. Reading runs in an implicit
 * transaction and correlates the class and its subclasses to their short element names.
 */
package com.privitec.runtime;

import com.selberix.classes.CacheRootObject;
import com.selberix.classes.ObjectHandle;
import com.selberix.classes.Persistent;
import com.selberix.classes.XML.Reader;
import com.selberix.classes.XML.Writer;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.ObjectHandleHolder;
import com.selberix.objects.StatusCodeHolder;
import com.selberix.objects.reflect.CacheClass;
import com.privitec.Utilities;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CachePOJOUtilities implements Utilities {

  public String serializeToXML(Object object) throws Exception {
    return serializeToXML(object, null, null);
  }

  public String serializeToXML(Object object, String charset, String namespace) throws
      Exception {

    Persistent io = getRunnableObject(object);

    String result = null;
    Writer writer = new Writer(getFullDatabase());
    if (charset != null) {
      writer.setCharset(charset);
    }
    if (namespace != null) {
      writer.setDefaultNamespace(namespace);
    }
    // Single-object output omits the XML declaration, unlike the documents begun with
    // startXMLDocument.
    writer.setNoXMLDeclaration(Boolean.TRUE);
    StatusCodeHolder statusHolder = new StatusCodeHolder(null);
    writer.OutputToString();
    writer.RootObject(io, null, null, null);
    result = writer.GetXMLString(statusHolder);
    // Only in light mode was the object opened here by id, so only then is it released; an
    // attached object is left as it is.
    if (amIUseLightConnection()) {
      io.release();
    }
    writer.release();

    return result;
  }

  /**
   * Returns the Writer typed as Object; the caller passes it back unchanged to addToXMLDocument
   * and closeXMLDocument.
   */
  public Object startXMLDocument(String root, String charset, String namespace) throws
      Exception {
    Writer writer = new Writer(getFullDatabase());
    if (charset != null) {
      writer.setCharset(charset);
    }
    if (namespace != null) {
      writer.setDefaultNamespace(namespace);
    }
    writer.OutputToString();
    writer.StartDocument();
    writer.RootElement(root, null);

    return writer;
  }

  public void addToXMLDocument(Object doc, Object ct) throws Exception {
    // Rejects any handle that is not a Writer, which is the type startXMLDocument returns.
    if (doc instanceof Writer == false) {
      throw new IllegalArgumentException("XML Document was not created by this ObjectManager."+
                                         "  It must be cxreated by startXMLDocument method.");
    }

    Writer writer = (Writer) doc;
    Persistent io = getRunnableObject(ct);

    // Each object is written as a further child of the root element opened in startXMLDocument.
    writer.Object(io, null, null, null);

    if (amIUseLightConnection()) {
      io.release();
    }
  }

  public String closeXMLDocument(Object doc) throws Exception {
    if (doc instanceof Writer == false) {
      throw new IllegalArgumentException("XML Document was not created by this ObjectManager."+
                                         "  It must be cxreated by startXMLDocument method.");
    }

    Writer writer = (Writer) doc;
    StatusCodeHolder statusHolder = new StatusCodeHolder(null);
    // The root element is closed before the document. The Writer is released afterwards, so the
    // handle can't be used once this returns.
    writer.EndRootElement();
    writer.EndDocument();
    String result = writer.GetXMLString(statusHolder);

    writer.release();

    return result;
  }

  public Object readFromXML(Class clazz, String stream) throws Exception {
	 // Commit and rollback below run only while isInImplicitTransaction() reports true.
	 mManager.startImplicitTransaction();
    try {
      Object result = doReadFromXML(clazz, stream);
      // Input with no matching elements yields null, which is turned into IllegalArgumentException
      // and so also triggers the rollback path.
      if (result == null) {
        throw new IllegalArgumentException("Given string contains no instances fo class "+clazz.getName());
      }
      if (mManager.isInImplicitTransaction()) {
    	  mManager.commit();
      }
      return result;
    } catch (Exception e) {
      if (mManager.isInImplicitTransaction()) {
    	// If rollback itself fails, the read failure's stack trace goes to standard error and the
    	// rollback exception is thrown in its place.
    	try {
      	  mManager.rollback();
        } catch (Exception x) {
      	  System.err.println("Transaction rollback failed.");
      	  System.err.println("Rollback cause:");
      	  e.printStackTrace(System.err);
      	  throw x;
        }
      }
      throw e;
    }
  }

  private Object doReadFromXML(Class clazz, String stream) throws Exception {
    CacheClass cacheClass = findImplementation(clazz);
    Reader reader = new Reader(getFullDatabase());
    try {
    String name = cacheClass.getName();
    int ix = name.lastIndexOf('.'); 
    // Elements are matched by the class's short name: "pkg.Person" is correlated with element
    // "Person", and a name without a dot is used whole.
    String _name = (ix < 0) ? name : name.substring(ix+1);
    reader.OpenString(stream, null);
    reader.Correlate(_name, name);
    // Subclasses are correlated too, so their elements are read in the same pass.
    String[] subClasses = this.findSubClasses(name);
    for (int i = 0; i < subClasses.length; i++) {
      String subClass = subClasses[i];
      ix = subClass.lastIndexOf('.');
      _name =  (ix < 0) ? subClass : subClass.substring(ix+1);
      reader.Correlate(_name, subClass);
    }

    int res;
    ObjectHandleHolder objHolder = new ObjectHandleHolder(null);
    StatusCodeHolder statusHolder = new StatusCodeHolder(null);
    int count = 0;
    Object result = null;
    while (true) {
      res = reader.Next(objHolder, statusHolder);
      getFullDatabase().parseStatus(statusHolder.value);
      // The status is checked before the loop ends on a result of zero or less.
      if (res <= 0) {
        break;
      }
      CacheRootObject ch = (CacheRootObject) objHolder.value;
      Object obj;
      // Callers asking for an ObjectHandle type get the database object itself; others get a
      // detached Java object, with allowProxy() passed to detach.
      if (ObjectHandle.class.isAssignableFrom(clazz)) {
        obj = ch;
      } else {
        obj = ch.detach(mManager.allowProxy());
      }
      // No objects gives null, one gives that object, and more give a List in read order. At the
      // second object, the first is moved into a new list.
      if (count == 1) {
        List l = new ArrayList();
        l.add(result);
        result = l;
      }
      if (count > 0) {
      ((List)result).add(obj);
      } else {
    	result = obj;
      }
      count++;
    }

    return result;
    } finally {
      // The reader is released on both normal and exceptional exits, including a failed status
      // check.
      reader.release();
    }
  }

  /**
   * Every element must be a String. A name maps to Integer 0 when an implementation name is found,
   * and to null when the lookup returns null or throws. The TreeMap keeps the names sorted.
   */
  public Map schemaStatus(Collection classes) {
      Map result = new TreeMap();
      Iterator it = classes.iterator();
      while (it.hasNext()) {
          String clazz = (String)it.next();
          String table = null;
          try {
              table = mManager.findImplementationName(clazz);
          } catch (Exception e) {
              // do nothing
          }
          if (table == null) {
              result.put(clazz, null);
          } else {
              result.put(clazz, new Integer(0));
          }
      }
      return result;
  }

  public int getMemoryCacheSize(int megs) {
	  return mManager.manager().getMemoryCacheSize(megs);
  }

  private CacheObjectManager mManager;

  public CachePOJOUtilities(CacheObjectManager manager) {
    mManager = manager;
  }

  /**
   * The implementation class is reloaded from the full database before use. In light mode the
   * object is saved through mManager.save(object, true) and then opened by the string form of the
   * returned id; otherwise it is attached with expand true.
   */
  private Persistent getRunnableObject(Object object) throws Exception {
    CacheClass cls = findImplementation(object.getClass());
    cls = getFullDatabase().getCacheClass(cls.getName());
    Persistent result=null;
    if (amIUseLightConnection()) {
      java.io.Serializable id = mManager.save(object, true);
      result = (Persistent)cls.openObject(new Id(id.toString()));
    } else {
      result = attachInternal(object, true);
    }
    return result;
  }

  private String[] findSubClasses(String name) throws Exception {
    ArrayList result = new ArrayList();
    // The LIKE pattern has % on both sides, so it matches every compiled class whose super value
    // contains the name anywhere.
    String query = "select id from %Dictionary.CompiledClass where super LIKE '%";
    Statement st = mManager.mDB.createStatement();
    ResultSet rs = null;
    try {
    	rs = st.executeQuery(query+name+"%'");
    } catch (SQLException e) {
    	if (e.getErrorCode() == 99) {
    		throw new SQLException("Can not determine sublcasses of class "+name
    				+". Insufficient privillege to query Class Dictionary. "
    				+"Please grant SELECT on %Dictionary.CompiledClass", e.getSQLState(), e.getErrorCode());
    	}
    	throw e;
    }
    // Each class found is searched again, so the result lists every descendant, each class
    // followed by its own subclasses.
    while (rs.next()) {
    	String cls = rs.getString(1);
    	result.add(cls);
        String[] more = findSubClasses(cls);
        result.addAll(Arrays.asList(more));
    }
    rs.close();
    st.close();
    return (String[]) result.toArray(new String[result.size()]);
  }

  private boolean amIUseLightConnection() {
    return mManager.amIUseLightConnection();
  }

  private Database getFullDatabase() throws Exception {
    return mManager.getFullDatabase();
  }

  private CacheClass findImplementation(Class clazz) throws Exception {
    return mManager.findImplementation(clazz);
  }

  private Persistent attachInternal(Object object, boolean expand) throws Exception {
    return mManager.attachInternal(object, expand, true);
  }
}
