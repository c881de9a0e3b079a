package com.selberix.gateway;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.jar.JarFile;

/**
 * A class loader over one jar file or class folder, which can list every class it holds.
 */
public class ImportClassLoader extends URLClassLoader {

    /**
     * The jar file or class folder this loader reads; getAllClassNames lists the classes in it.
     */
    private final File source;

    private ImportClassLoader(File source) throws Exception {
        // The parent is this class's own loader, so with URLClassLoader's parent-first lookup,
        // classes it already sees win over copies in the source.
        super(new URL[] { source.toURI().toURL() }, ImportClassLoader.class.getClassLoader());
        this.source = source;
    }

    /** Opens a jar file, or a folder of class files. */
    public static ImportClassLoader newInstance(String jarOrPath) throws Exception {
        File file = new File(jarOrPath);
        // Only existence is checked here; a plain file that is not a jar fails later, when
        // getAllClassNames opens it.
        if (!file.exists())
            throw new GatewayException("File not found: " + jarOrPath);
        return new ImportClassLoader(file);
    }

    /** Returns the names of all classes in the jar or folder, in dotted form ("a.b.C$D"). */
    public String[] getAllClassNames() throws Exception {
        ArrayList names = new ArrayList();
        if (source.isDirectory()) {
            addClassNames(source, "", names);
        } else {
            try (JarFile jar = new JarFile(source)) {
                for (Enumeration e = jar.entries(); e.hasMoreElements();)
                    addClassName(((java.util.zip.ZipEntry) e.nextElement()).getName(), names);
            }
        }
        return (String[]) names.toArray(new String[names.size()]);
    }

    private void addClassNames(File dir, String prefix, ArrayList names) {
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory())
                addClassNames(files[i], prefix + files[i].getName() + "/", names);
            else
                addClassName(prefix + files[i].getName(), names);
        }
    }

    private static void addClassName(String entry, ArrayList names) {
        // Module and package descriptors are skipped; for the rest, ".class" (6 chars) is cut, so
        // "a/b/C$D.class" becomes "a.b.C$D".
        if (entry.endsWith(".class") && !entry.endsWith("module-info.class")
                && !entry.endsWith("package-info.class"))
            names.add(entry.substring(0, entry.length() - 6).replace('/', '.'));
    }
}
