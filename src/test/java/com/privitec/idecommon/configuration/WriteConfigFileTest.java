/*
 * Writes a config file into a fresh temporary folder by calling WriteConfigFile in order, from
 * start through endDocument. It then parses the file with the standard DOM parser and checks the
 * root, attributes and text it expects.
 */
package com.privitec.idecommon.configuration;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WriteConfigFileTest {

    /**
     * Gives null when the tag is absent, so a missing element makes the following assertion fail
     * with a NullPointerException.
     */
    private static Element first(Document d, String tag) {
        return (Element) d.getElementsByTagName(tag).item(0);
    }

    @Test
    public void writesWellFormedConfigFile() throws Exception {
        File folder = Files.createTempDirectory("jalapeno").toFile();
        WriteConfigFile w = new WriteConfigFile();
        w.start(folder.getPath());
        // The project name holds an ampersand and quotes, and a class name holds angle brackets,
        // so parsing succeeds only if the writer escapes them.
        w.writeProjectInfo("Shop & \"Co\"", new String[] {"demo.Fruit", "demo.Basket<T>"});
        w.writeImportOptions("fields", "private", "false", "java.;javax.", "true");
        w.writeBuildOptions("true");
        w.writeSyncOnConnect("false");
        w.endDocument();

        File file = new File(folder, "jalapeno-config.xml");
        Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
        assertEquals("jalapeno-configuration", d.getDocumentElement().getTagName());
        assertEquals("1", d.getDocumentElement().getAttribute("version"));
        assertEquals("Shop & \"Co\"", first(d, "project").getAttribute("name"));
        NodeList classes = d.getElementsByTagName("class");
        assertEquals(2, classes.getLength());
        assertEquals("demo.Basket<T>", classes.item(1).getTextContent());
        assertEquals("true", first(d, "import-options").getAttribute("rebuild-indices"));
        assertEquals("java.;javax.", first(d, "exclusions").getTextContent());
        assertEquals("true", first(d, "build-options").getAttribute("merge-on-build"));
        assertEquals("false", first(d, "sync-on-connect").getAttribute("enabled"));
        // The file is deleted first because a directory must be empty before folder.delete can
        // remove it.
        file.delete();
        folder.delete();
    }
}
