package com.privitec;

import java.util.Collection;
import java.util.Map;

/**
 * XML export and import of POJOs (through the server's XML writer and reader), and checks on the
 * mapping and the memory cache.
 */
public interface Utilities {

    String serializeToXML(Object pojo) throws Exception;

    /**
     * charset and namespace apply to this one document only.
     */
    String serializeToXML(Object pojo, String charset, String namespace) throws Exception;

    /** starts a document with the given root element; the result is passed to the next two calls */
    Object startXMLDocument(String root, String charset, String namespace) throws Exception;

    /**
     * document must come from startXMLDocument and must not be closed yet.
     */
    void addToXMLDocument(Object document, Object pojo) throws Exception;

    /**
     * Returns the finished text. The document is not used after this.
     */
    String closeXMLDocument(Object document) throws Exception;

    Object readFromXML(Class clazz, String xml) throws Exception;

    /** Java class name to 0 when it is mapped to a server class, to null when it is not */
    Map schemaStatus(Collection javaClassNames);

    /** entries in the cache named: 1 POJOs, 2 proxies, 3 open objects */
    int getMemoryCacheSize(int cache);
}
