package com.selberix.objects;

import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * The object id of a persistent object: the bytes of a list of two items, the id and the class
 * name; the class name may be empty or missing.
 */
public class Oid implements Serializable {
    private final byte[] mData;

    /**
     * The array is kept, not copied; equals and hashCode use its content.
     */
    public Oid(byte[] data) {
        mData = data;
    }

    /**
     * The oid bytes held in a string of 8-bit characters, as the server returns them.
     */
    public Oid(String data) {
        // ISO-8859-1 maps each character 0-255 to one byte, so the string's characters become the
        // oid bytes one to one.
        mData = data == null ? null : bytesOf(data);
    }

    /**
     * The oid held in a list (a SysList) or in a byte array.
     */
    public Oid(Object sysList) {
        // A String is read as 8-bit oid bytes, as in the String constructor; any other object is
        // read as a SysList.
        if (sysList == null || sysList instanceof byte[])
            mData = (byte[]) sysList;
        else if (sysList instanceof String)
            mData = bytesOf((String) sysList);
        else
            mData = SysListProxy.getBinaryData(sysList);
    }

    public Oid(String id, String className) {
        Object list = SysListProxy.createSysList(new ConnectionInfo());
        try {
            SysListProxy.setString(list, id);
            // A null class name is stored as "", so the list always has two items.
            SysListProxy.setString(list, className == null ? "" : className);
        } catch (SQLException e) {
            throw new IllegalArgumentException("Can not make an oid of " + id + ", " + className, e);
        }
        mData = SysListProxy.getBinaryData(list);
    }

    public Oid(Id id, String className) {
        this(id.toString(), className);
    }

    private static byte[] bytesOf(String s) {
        try {
            return s.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            // ISO-8859-1 is a charset every Java platform must support, so this fallback does not
            // run in practice.
            return s.getBytes();
        }
    }

    private String item(int position) {
        if (mData == null)
            return null;
        try {
            // The bytes are parsed again on each call; an item past the end, or unreadable data,
            // gives null.
            Object list = SysListProxy.createSysList(mData, new ConnectionInfo());
            if (SysListProxy.countItems(list) <= position)
                return null;
            return SysListProxy.getString(list, position);
        } catch (SQLException e) {
            return null;
        }
    }

    public byte[] getData() {
        return mData;
    }

    public Id getId() {
        String id = item(0);
        return id == null ? null : new Id(id);
    }

    /**
     * The class name, "" when the oid carries none.
     */
    public String getClassName() {
        String cls = item(1);
        return cls == null ? "" : cls;
    }

    /**
     * True when there are no oid bytes, or the id is missing.
     */
    public boolean undefined() {
        // item(0) parses the bytes, so a malformed oid also counts as undefined.
        return mData == null || mData.length == 0 || item(0) == null;
    }

    public boolean equals(Object o) {
        // Compares bytes only: the same id with a class name and with an empty one are different
        // oids.
        return o instanceof Oid && Arrays.equals(mData, ((Oid) o).mData);
    }

    public int hashCode() {
        return Arrays.hashCode(mData);
    }

    public String toString() {
        // e.g. "MyClass:12"; an undefined oid shows ":null".
        return getClassName() + ":" + getId();
    }
}
