package com.privitec;

import java.util.Properties;

import javax.sql.DataSource;

/**
 * Builds object managers from one connection source: Properties (with "url"), a url with user
 * and password, or a DataSource.
 */
public interface ObjectManagerFactory {

    ObjectManager createObjectManager() throws Exception;

    /**
     * The namespace replaces the one in the connection url, and null keeps it.
     */
    ObjectManager createObjectManager(String targetNamespace) throws Exception;

    /**
     * The Properties must hold the url under "url" or "URL".
     */
    void setProperties(Properties properties);

    void setConnectionOptions(String url, String username, String password);

    void setDataSource(DataSource dataSource);

    DataSource getDataSource();

    /** the settings handed to every manager this factory builds */
    Settings defaultSettings();

    boolean isOpen();

    void close() throws Exception;
}
