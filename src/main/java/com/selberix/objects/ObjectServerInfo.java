package com.selberix.objects;

import java.io.Serializable;

/**
 * What a Database knows about its server: versions, namespace, process and locale.
 */
public class ObjectServerInfo implements Cloneable, Serializable {
    public boolean IEEEDoubleSupported;
    /** e.g. "2008.2 (Build 605)" or "2007.1.0.306" */
    public String cacheObjectVersion;
    public String cacheSystemVersion;
    public boolean clientVersionSupported;
    public String connectionInfo;
    public boolean isUnicode;
    public String locale;
    public String namespace;
    public long processNumber;
    public String processNumberString;
    public String protocolClientVersion;
    public String protocolServerVersion;
    public String webURL;

    /**
     * Number n of the object version: the numbers of the version text in order, e.g.
     * "2007.1 (Build 306)" gives 2007, 1, 306; 0 when there are not so many.
     */
    private int versionPart(int n) {
        if (cacheObjectVersion == null)
            return 0;
        // A version starting with a non-digit gives a leading empty part, e.g. "v5.0" gives "",
        // "5", "0", so empty parts are skipped.
        String[] parts = cacheObjectVersion.split("[^0-9]+");
        int found = 0;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() == 0)
                continue;
            // found counts only non-empty parts, so n is the position among the numbers.
            if (found++ == n) {
                try {
                    // A number too long for an int gives 0 instead of throwing.
                    return Integer.parseInt(parts[i]);
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }

    public int getMajorObjectVersion() {
        return versionPart(0);
    }

    public int getMinorObjectVersion() {
        return versionPart(1);
    }

    /**
     * The third number of the version, e.g. 1909 of "5.0.1909" or 306 of "2007.1 (Build 306)".
     */
    public int getMajorObjectBuildNumber() {
        return versionPart(2);
    }

    /**
     * The fourth number of the version, e.g. 306 of "2007.1.0.306"; the third when there is no
     * fourth, as in "2007.1 (Build 306)".
     */
    public int getMinorObjectBuildNumber() {
        // A fourth number that is really 0 looks the same as a missing one and also falls back to
        // the third.
        int build = versionPart(3);
        return build != 0 ? build : versionPart(2);
    }

    /**
     * A shallow copy; every field is a primitive or a String, so the copy shares nothing that can
     * change.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public String toString() {
        return "Cache " + cacheObjectVersion + " namespace " + namespace + " process " + processNumberString
                + " protocol " + protocolServerVersion + "/" + protocolClientVersion;
    }
}
