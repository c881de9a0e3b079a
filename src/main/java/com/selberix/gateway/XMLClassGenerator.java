package com.selberix.gateway;

import com.selberix.cache.CacheClassBuilder;

import java.io.StringReader;
import java.util.ArrayList;

/**
 * Builds server class definitions in memory and saves each as class-export XML, the form
 * DatabaseUtilities.importClass reads:
 * <pre>
 * &lt;?xml version="1.0" encoding="UTF-8"?&gt;
 * &lt;Export generator="Cache"&gt;
 * &lt;Class name="a.b.C"&gt;
 * &lt;Super&gt;a.b.S,a.b.I&lt;/Super&gt;                    (comma list, if any)
 * &lt;ProcedureBlock&gt;1&lt;/ProcedureBlock&gt;              (1 or 0, if set)
 * &lt;System&gt;3&lt;/System&gt;                            (if set)
 * &lt;Parameter name="P"&gt;&lt;Default&gt;v&lt;/Default&gt;&lt;/Parameter&gt;   (no Default for a null value;
 *                                                  booleans as 1 or 0)
 * &lt;Method name="m"&gt;
 * &lt;ClassMethod&gt;1&lt;/ClassMethod&gt;                   (class methods only)
 * &lt;FormalSpec&gt;p0:%Library.ObjectHandle,&amp;p1:T=d&lt;/FormalSpec&gt;  (&amp; by reference, =default)
 * &lt;ReturnType&gt;%Status&lt;/ReturnType&gt;
 * &lt;Implementation&gt;&lt;![CDATA[body]]&gt;&lt;/Implementation&gt;
 * &lt;/Method&gt;
 * &lt;/Class&gt;
 * &lt;/Export&gt;
 * </pre>
 * Parameters and methods keep the order they were created in. Class and method handles are
 * the objects createEmptyClass and createMethod return.
 */
public class XMLClassGenerator implements CacheClassBuilder {

    /** A class being built. */
    private static class ClassDef {
        /**
         * A null field leaves its element out of the export; parameters already holds finished XML
         * that saveClass copies as is.
         */
        String name;
        String supers;
        String procedureBlock;
        String system;
        StringBuilder parameters = new StringBuilder();
        ArrayList methods = new ArrayList();
    }

    /** A method being built. */
    private static class MethodDef {
        String name;
        /**
         * Stays false unless defineIsStatic sets it, so ClassMethod is written only for class
         * methods.
         */
        boolean isStatic;
        String formalSpec;
        String returnType;
        String body;
    }

    public XMLClassGenerator() {
    }

    public Object createEmptyClass(String cacheName) {
        // The returned object is the handle every other method casts back; passing any other
        // object gives a ClassCastException.
        ClassDef c = new ClassDef();
        c.name = cacheName;
        return c;
    }

    public void useProcedureBlock(Object cls, boolean procedureBlock) {
        ((ClassDef) cls).procedureBlock = procedureBlock ? "1" : "0";
    }

    public void createParameter(Object cls, String name, String value) {
        // Each call appends a complete, escaped element at once, so a repeated name gives two
        // Parameter elements, in call order.
        StringBuilder b = ((ClassDef) cls).parameters;
        b.append("<Parameter name=\"").append(escape(name)).append("\">\n");
        if (value != null)
            b.append("<Default>").append(escape(value)).append("</Default>\n");
        b.append("</Parameter>\n");
    }

    public void createParameter(Object cls, String name, int value) {
        createParameter(cls, name, String.valueOf(value));
    }

    public void createParameter(Object cls, String name, boolean value) {
        createParameter(cls, name, value ? "1" : "0");
    }

    public void defineSystem(Object cls, int level) {
        ((ClassDef) cls).system = String.valueOf(level);
    }

    /** Adds a comma list of super classes after those already given. */
    public void addSuper(Object cls, String supers) {
        ClassDef c = (ClassDef) cls;
        // Calls accumulate: "a.b.S" then "a.b.I" gives "a.b.S,a.b.I"; duplicates are kept.
        c.supers = c.supers == null ? supers : c.supers + "," + supers;
    }

    public Object createMethod(Object cls, String name) {
        // The method joins its class when created, so it is exported even if nothing else is
        // defined for it.
        MethodDef m = new MethodDef();
        m.name = name;
        ((ClassDef) cls).methods.add(m);
        return m;
    }

    public void defineReturnType(Object method, String type) {
        ((MethodDef) method).returnType = type;
    }

    public void defineIsStatic(Object method, boolean isStatic) {
        ((MethodDef) method).isStatic = isStatic;
    }

    /** Defines input-only arguments without defaults. */
    public void defineArguments(Object method, String[] types, String[] names) {
        defineArguments(method, types, names, null, null);
    }

    /**
     * @param inputOnly false for an argument passed by reference; null for all input-only
     * @param defaults default value of each argument; null (or a null item) for none
     */
    public void defineArguments(Object method, String[] types, String[] names, boolean[] inputOnly,
            String[] defaults) {
        // The length of names sets the count; types, and inputOnly and defaults when given, must
        // be at least as long. Names {p0,p1}, types {T0,T1}, inputOnly {true,false} and defaults
        // {null,"5"} give "p0:T0,&p1:T1=5". An empty names array gives an empty FormalSpec
        // element, not a missing one.
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            if (i > 0)
                b.append(',');
            if (inputOnly != null && !inputOnly[i])
                b.append('&');
            b.append(names[i]).append(':').append(types[i]);
            if (defaults != null && defaults[i] != null)
                b.append('=').append(defaults[i]);
        }
        ((MethodDef) method).formalSpec = b.toString();
    }

    public void defineBody(Object method, String body) {
        ((MethodDef) method).body = body;
    }

    /** Returns a Reader over the class's export XML. */
    public Object saveClass(Object cls) {
        ClassDef c = (ClassDef) cls;
        StringBuilder b = new StringBuilder();
        b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Export generator=\"Cache\">\n");
        b.append("<Class name=\"").append(escape(c.name)).append("\">\n");
        element(b, "Super", c.supers);
        element(b, "ProcedureBlock", c.procedureBlock);
        element(b, "System", c.system);
        // Parameters are always written before methods, whatever order they were created in.
        b.append(c.parameters);
        for (int i = 0; i < c.methods.size(); i++) {
            MethodDef m = (MethodDef) c.methods.get(i);
            b.append("<Method name=\"").append(escape(m.name)).append("\">\n");
            element(b, "ClassMethod", m.isStatic ? "1" : null);
            element(b, "FormalSpec", m.formalSpec);
            element(b, "ReturnType", m.returnType);
            // The body is not escaped; each "]]>" is split across two CDATA sections, so "a]]>b"
            // reads back unchanged.
            if (m.body != null)
                b.append("<Implementation><![CDATA[").append(m.body.replace("]]>", "]]]]><![CDATA[>"))
                        .append("]]></Implementation>\n");
            b.append("</Method>\n");
        }
        b.append("</Class>\n</Export>\n");
        // Each call builds the XML from the class's current state, so a class can be changed and
        // saved again.
        return new StringReader(b.toString());
    }

    private static void element(StringBuilder b, String name, String text) {
        if (text != null)
            b.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append(">\n");
    }

    private static String escape(String s) {
        // "&" is replaced first so the entities added by later replacements are not escaped twice:
        // "<" becomes "&lt;", not "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
