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

/**
 * XML serialization, XML reading and schema helpers built on the object manager.
 */
public class CachePOJOUtilities implements Utilities {
    private CacheObjectManager mManager;
    public CachePOJOUtilities(CacheObjectManager _object_manager)
    {
        mManager = _object_manager;
    }

    /**
     * Produce XML document with given object as root element. Default root name is class name of root object.
     * @param anObject object to serialize
     * @return XML document.
     * @throws Exception
     */
    public String serializeToXML(Object anObject) throws Exception {
        return serializeToXML(anObject, null, null, null);
    }

    /**
     * Produce XML document with given object as root element.  Default root name is class name of root object.
     *
     *
     * @param anObject object to serialize.
     * @param charset encoding of object. If null, default encoding of cache used.
     * @param defaultNamespace default namespace of object. If null - no default namespace used.
     * @return XML document.
     * @throws Exception
     */
    public String serializeToXML(Object anObject, String charset, String defaultNamespace) throws Exception {
        return serializeToXML(anObject, charset, defaultNamespace, null);
    }

    /**
     * Produce XML document with given object as root element.
     * @param anObject object to serialize.
     * @param charset encoding of object. If null, default encoding of cache used.
     * @param defaultNamespace default namespace of object. If null - no default namespace used.
     * @param defaultRootName name of root tag for object. If null, name of class of object, or tag name in declared namespace, if default
     * namespace defined is used as root tag name
     * @return XML document.
     * @throws Exception
     */
    public String serializeToXML(Object anObject, String charset, String defaultNamespace, String defaultRootName)
            throws Exception {

        Persistent obj = getRunnableObject(anObject);
        Writer xwr = new Writer(getFullDatabase());

        if (charset != null) {
            xwr.setCharset(charset);
        }
        if (defaultNamespace != null) {
            xwr.setDefaultNamespace(defaultNamespace);
        }
        // The XML declaration is left out, so the result begins with the root element.
        xwr.setNoXMLDeclaration(Boolean.TRUE);
        xwr.OutputToString();
        xwr.RootObject(obj, null, null, defaultRootName, null);
        String result = xwr.GetXMLString(new StatusCodeHolder(null));

        if (amIUseLightConnection()) {
            obj.release();
        }
        xwr.release();
        return result;
    }

    /**
     *
     * @param defaultRootName name of root element
     * @param outputEncoding encoding of output
     * @param defaultNamespace default namespace used for all objects we write
     * @return writer to be used in subsequent calls
     * @throws Exception
     */
    public Object startXMLDocument(String defaultRootName, String outputEncoding, String defaultNamespace) throws Exception {
        Writer xwr = new Writer(getFullDatabase());
        if (outputEncoding != null) {
            xwr.setCharset(outputEncoding);
        }
        if (defaultNamespace != null) {
            xwr.setDefaultNamespace(defaultNamespace);
        }
        xwr.OutputToString();
        xwr.StartDocument();
        xwr.RootElement(defaultRootName, null);
        return xwr;
    }

    public void addToXMLDocument(Object xmlDoc, Object anObject) throws Exception {
        if (!(xmlDoc instanceof Writer)) {
            throw new IllegalArgumentException("XML Document was not created by this ObjectManager.  It must be cxreated by startXMLDocument method.");
        }
        Writer xwr = (Writer) xmlDoc;

        Persistent obj = getRunnableObject(anObject);
        xwr.Object(obj, null, null, null);
        if (amIUseLightConnection()) {
            obj.release();
        }
    }

    public String closeXMLDocument(Object xmlDoc) throws Exception {
        if (!(xmlDoc instanceof Writer)) {
            throw new IllegalArgumentException("XML Document was not created by this ObjectManager.  It must be cxreated by startXMLDocument method.");
        }
        Writer xwr = (Writer) xmlDoc;

        // The root element must be closed before the document, matching the start order.
        xwr.EndRootElement();
        xwr.EndDocument();

        String result = xwr.GetXMLString(new StatusCodeHolder(null));
        xwr.release();

        return result;
    }

    /**
     * Read object from string
     * @param clazz class of objects to read
     * @param xmlinput XML text
     * @return the object read, or a list of objects if the text holds more than one
     * @throws Exception
     */
    public Object readFromXML(Class clazz, String xmlinput) throws Exception {
        // Runs the read inside an implicit transaction. It is committed only if one is still
        // active, and rolled back on any failure.
        mManager.startImplicitTransaction();
        try {
            Object result = doReadFromXML(clazz, xmlinput);
            // An input with no matching instances counts as a failure, so the implicit transaction
            // is rolled back.
            if (result == null) {
                throw new IllegalArgumentException("Given string contains no instances fo class " + clazz.getName());
            }
            if (mManager.isInImplicitTransaction()) {
                mManager.commit();
            }
            return result;
        }
        catch (Exception e) {
            if (mManager.isInImplicitTransaction()) {
                try {
                    mManager.rollback();
                }
                catch (Exception ee) {
                    System.err.println("Transaction rollback failed.");
                    System.err.println("Rollback cause:");
                    e.printStackTrace(System.err);
                    throw ee;
                }
            }
            throw e;
        }
    }

    /**
     * Maps each short class name, and each subclass's short name, to its full name so the reader
     * can build instances. It returns one object, a List when there are several, or null when
     * there are none.
     */
    private Object doReadFromXML(Class clazz, String xmlinput) throws Exception
    {
        CacheClass cc = findImplementation(clazz);

        Reader xrd = new Reader(getFullDatabase());

        String className = cc.getName();
        int lastDot = className.lastIndexOf('.');
        String shortClassName = lastDot < 0 ? className : className.substring(lastDot + 1);
        xrd.OpenString(xmlinput, null);
        xrd.Correlate(shortClassName, className);


        String subClasses[] = findSubClasses(className);
        for (int i = 0; i < subClasses.length; i++) {
            String subClass = subClasses[i];
            lastDot = subClass.lastIndexOf('.');
            shortClassName = lastDot < 0 ? subClass : subClass.substring(lastDot + 1);
            xrd.Correlate(shortClassName, subClass);
        }

        ObjectHandleHolder retController = new ObjectHandleHolder(null);
        Object result = null;
        int soFar = 0;

        StatusCodeHolder status = new StatusCodeHolder(null);

        while (true) {
            int more = xrd.Next(retController, status);
            // parseStatus is called before checking the end, so that a status from Next is not
            // missed.
            getFullDatabase().parseStatus(status.value);
            if (more <= 0) {
                break;
            }
            // When a second object arrives, the first result is moved into a list. From then on,
            // new objects are appended to it.
            if (soFar == 1) {
                List l = new ArrayList();
                l.add(result);                                   
                result = l;
            }
            CacheRootObject curr = (CacheRootObject)(retController.value);
            Object newObject;
            // Handle-type classes keep the live object. Other classes get a detached copy.
            if (ObjectHandle.class.isAssignableFrom(clazz)) {
                newObject = curr;
            }
            else {
                newObject = curr.detach(mManager.allowProxy());
            }
            if (soFar > 0) {
                ((List) result).add(newObject);
            } else {
                result = newObject;
            }
            soFar++;
        }
        xrd.release();
        return result;
    }

    /**
     * Maps each class name to 0 when a table name resolves, and to null otherwise. A failed lookup
     * is treated as having no table.
     */
    public Map schemaStatus(Collection classNames) {
        TreeMap result = new TreeMap();
        for (Iterator it = classNames.iterator(); it.hasNext();) {
            String clazzName = (String) it.next();
            String tableName = null;
            try {
                tableName = mManager.findImplementationName(clazzName);
            }
            catch (Exception ignore) {
                //in case of no sqltable - we throw exception, but it is normal in this case
            }
            int status;
            if (tableName == null) {
                result.put(clazzName, null);
            } else {
                status = 0;
                result.put(clazzName, new Integer(status));
            }
        }
        return result;
    }

    public int getMemoryCacheSize(int sizeKB)  {
        return mManager.manager().getMemoryCacheSize(sizeKB);
    }

    /**
     * Persistent objects are used as they are. Other objects are saved and reopened on a light
     * connection, or attached on a full one.
     */
    private Persistent getRunnableObject(Object anObject) throws Exception {
        Persistent obj;
        if (anObject instanceof Persistent) {
            obj = (Persistent) anObject;
        } else {
            CacheClass cc = findImplementation(anObject.getClass());
            CacheClass ccl = getFullDatabase().getCacheClass(cc.getName());

            if (amIUseLightConnection()) {
                Serializable id = mManager.save(anObject, true);

                obj = (Persistent) ccl.openObject(new Id(id.toString()));
            }
            else {
                obj = attachInternal(anObject, true);
            }
        }
        return obj;
    }

    private Database getFullDatabase() throws Exception {
        return mManager.getFullDatabase();
    }

    private Persistent attachInternal(Object anObject, boolean createDetachedProxy) throws Exception {

        return mManager.attachInternal(anObject, createDetachedProxy, true);
    }

    private CacheClass findImplementation(Class clazz) throws Exception {
        return mManager.findImplementation(clazz);
    }

    private boolean amIUseLightConnection() {
        return mManager.amIUseLightConnection();
    }

    /**
     * Finds subclasses recursively by matching the name anywhere in the super list. For example,
     * "A.B" would also match "A.BC".
     */
    private String[] findSubClasses(String className) throws Exception {
        ArrayList result = new ArrayList();
        String sql = "select id from %Dictionary.CompiledClass where super LIKE '%";
        Statement qry = mManager.mDB.createStatement();
        ResultSet rs = null;
        try {
            rs = qry.executeQuery(sql + className + "%'");
            while (rs.next()) {
                String nxt = rs.getString(1);
                result.add(nxt);
                result.addAll(Arrays.asList(findSubClasses(nxt)));
            }
        }
        catch(SQLException e) {
            // Error code 99 is rethrown with a message about privileges. Other SQL errors are
            // swallowed, which leaves the list partial.
            if (e.getErrorCode() == 99) {
                throw new SQLException("Can not determine sublcasses of class " + className + ". Insufficient privillege to query Class Dictionary. "
                                      + "Please grant SELECT on %Dictionary.CompiledClass",
                                    e.getSQLState(), e.getErrorCode());
            }
        }
        finally {
            if (rs != null) {
                rs.close();
            }
            qry.close();
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

}
