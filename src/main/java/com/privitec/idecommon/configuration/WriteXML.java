package com.privitec.idecommon.configuration;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A small streaming XML writer, one element a line, indented by depth. An element opened with
 * attributes stays open for addAttribute until endAttribute; endDocument closes every element
 * still open and the writer.
 */
public class WriteXML {

    protected Writer writer;

    private final List mOpen = new ArrayList();

    public void startDocument() throws IOException {
        writer.write("<?xml version=\"1.0\"?>\n");
    }

    public void startElement(String name, boolean withAttributes) throws IOException {
        indent();
        writer.write("<" + name);
        // Without attributes the start tag is closed here, so endAttribute must not follow.
        if (!withAttributes)
            writer.write(">\n");
        // The name is recorded at once, so everything written next is indented one level deeper.
        mOpen.add(name);
    }

    public void addAttribute(String name, String value) throws IOException {
        // Valid only between startElement(name, true) and endAttribute.
        writer.write(" " + name + "=\"" + escape(value) + "\"");
    }

    public void endAttribute() throws IOException {
        writer.write(">\n");
    }

    /** an element holding only text; null text gives an empty element */
    public void writeSimpleElement(String name, String text) throws IOException {
        indent();
        if (text == null)
            writer.write("<" + name + "/>\n");
        else
            writer.write("<" + name + ">" + escape(text) + "</" + name + ">\n");
    }

    /** closes the innermost open element, which must be the one named */
    public void endElement(String name) throws IOException {
        // Checking the name catches mismatched nesting before any end tag is written.
        if (mOpen.isEmpty() || !name.equals(mOpen.get(mOpen.size() - 1)))
            throw new IllegalStateException("Element " + name + " is not the open one: " + mOpen);
        mOpen.remove(mOpen.size() - 1);
        // The indent is taken after removal, so the end tag lines up with its start tag.
        indent();
        writer.write("</" + name + ">\n");
    }

    public void endDocument() throws IOException {
        while (!mOpen.isEmpty())
            endElement((String) mOpen.get(mOpen.size() - 1));
        // The writer is closed, so nothing can be written after this.
        writer.close();
    }

    private void indent() throws IOException {
        for (int i = 0; i < mOpen.size(); i++)
            writer.write("  ");
    }

    private static String escape(String s) {
        // Null becomes an empty string, so a null attribute is written as name="".
        if (s == null)
            return "";
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '&': b.append("&amp;"); break;
            // Single quotes are not escaped, because attribute values are always written in double
            // quotes.
            case '"': b.append("&quot;"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }
}
