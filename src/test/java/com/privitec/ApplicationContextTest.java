/*
 * Starts one server for all tests and gives it a Sample schema holding one Person row. It then
 * opens that row through object managers made from properties, from a data source and from the
 * static factory, and checks that a context accepts only one connection source.
 */
package com.privitec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.selberix.jdbc.CacheDataSource;

import Sample.Person;
import standin.CacheServer;

/**
 * Object managers built the ways users build them, in light mode, each reading a stored Person
 * of the stand-in server.
 */
public class ApplicationContextTest {

    static CacheServer server;
    static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // The url carries the port the started server reports, not the 0 passed in, so every
        // connection below reaches this server.
        server = new CacheServer(0, "_SYSTEM", "sys").start();
        url = "jdbc:Cache://127.0.0.1:" + server.getPort() + "/CONTEXT";
        Class.forName("com.selberix.jdbc.CacheDriver");
        try (Connection c = DriverManager.getConnection(url, "_SYSTEM", "sys")) {
            c.createStatement().executeUpdate("CREATE SCHEMA \"Sample\"");
            c.createStatement().executeUpdate(Person.TABLE);
            // Only Name and Age are given because ID is AUTO_INCREMENT; the test opens this row by
            // id "1", so it must be the table's first insert.
            c.createStatement().executeUpdate("INSERT INTO Sample.Person (Name, Age) VALUES ('Ann', 40)");
        }
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @Test
    public void buildsManagers() throws Exception {
        ApplicationContext byProperties = new ApplicationContext();
        Properties p = new Properties();
        p.setProperty("url", url);
        p.setProperty("user", "_SYSTEM");
        p.setProperty("password", "sys");
        byProperties.setProperties(p);
        ApplicationContext byDataSource = new ApplicationContext();
        CacheDataSource ds = new CacheDataSource();
        ds.setURL(url);
        ds.setUser("_SYSTEM");
        ds.setPassword("sys");
        byDataSource.setDataSource(ds);
        // the namespace given wins over the url's
        ObjectManager inNamespace = ApplicationContext.createObjectManager(url.replace("CONTEXT", "USER"), "_SYSTEM", "sys", "CONTEXT");
        for (ObjectManager om : Arrays.asList(inNamespace, byProperties.createObjectManager(), byDataSource.createObjectManager("CONTEXT"))) {
            // openById takes the id as a string; getting "Ann" back shows that each manager
            // reached the CONTEXT namespace where the row was inserted.
            assertEquals("Ann", ((Person) om.openById(Person.class, "1")).Name);
            om.close();
        }
        try {
            // byDataSource already has a data source, so giving it connection options as well must
            // throw IllegalStateException; reaching fail() means the call was accepted.
            byDataSource.setConnectionOptions(url, "_SYSTEM", "sys");
            fail();
        } catch (IllegalStateException oneSourceOnly) {
        }
        byProperties.close();
        byDataSource.close();
    }
}
