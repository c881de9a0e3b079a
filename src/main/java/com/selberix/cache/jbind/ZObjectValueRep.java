package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.Oid;
import com.selberix.objects.SystemError;

import java.sql.SQLException;
import java.util.Map;

/**
 * The cached image of one server object: node number ii to the node's value, as the cache
 * section of the replies delivers it. A node missing from the map is not valid and is read from
 * the server. Index jj 0 is the node value itself; jj above 0 is item jj (from 1) of a node whose
 * value is a list.
 */
class ZObjectValueRep {

    public Map mValueMap;
    private Oid mOid;

    ZObjectValueRep(Map nodeValues, Oid oid) {
        mValueMap = nodeValues;
        mOid = oid;
    }

    Map getValueMap() {
        return mValueMap;
    }

    /** The value of node ii, index jj, or null when it is not cached. */
    Dataholder getProperty(int ii, int jj) throws SystemError {
        Dataholder dh;
        // Every access locks the map itself, since it is handed in and public. Other users of the
        // map must lock it too.
        synchronized (mValueMap) {
            dh = (Dataholder) mValueMap.get(Integer.valueOf(ii));
        }
        // The list item is decoded outside the lock, from the value already fetched.
        return (dh == null || jj <= 0) ? dh : element(dh, jj);
    }

    boolean isValidNode(int ii) {
        synchronized (mValueMap) {
            return mValueMap.containsKey(Integer.valueOf(ii));
        }
    }

    void makeNodeInvalid(int ii) {
        synchronized (mValueMap) {
            mValueMap.remove(Integer.valueOf(ii));
        }
    }

    /**
     * Whether the object or collection at the node is known: its value is present and not empty.
     */
    boolean isSwizzled(int ii, int jj) throws SystemError {
        Dataholder dh = getProperty(ii, jj);
        // A missing holder or one with null content means the object is not known.
        if (dh == null || dh.getObject() == null)
            return false;
        // An OBJECT holder is always known. Any other type is known only when its string form is
        // non-empty.
        return dh.getType() == Dataholder.OBJECT || dh.getString().length() > 0;
    }

    Oid getOid() {
        return mOid;
    }

    void setOid(Oid oid) {
        mOid = oid;
    }

    /**
     * Compares the cached nodes with the server's display strings (index 0 is unused).
     */
    void assertEquals(String[] serverValues) throws SystemError {
        // Index 0 is skipped. Nodes not cached are not compared, and a null string compares as "".
        for (int i = 1; i < serverValues.length; i++) {
            Dataholder dh = getProperty(i, 0);
            if (dh == null)
                continue;
            String mine = dh.getString() == null ? "" : dh.getString();
            if (!mine.equals(serverValues[i]))
                throw new SystemError("Cached node " + i + " is <" + mine + ">, server has <" + serverValues[i] + ">");
        }
    }

    /** Item jj of a node that holds a list. */
    static Dataholder element(Dataholder node, int jj) throws SystemError {
        byte[] data = node.getBinary();
        // A node with no binary value gives null, the same as a missing item.
        if (data == null)
            return null;
        Object list = SysListProxy.createSysList(data, null);
        try {
            // Items count from 1, so jj - 1 items are skipped. For example, jj 3 skips two and
            // returns the third, while a two-item list gives null.
            for (int i = 1; i < jj; i++) {
                if (SysListProxy.atEnd(list))
                    return null;
                SysListProxy.skip(list, 1);
            }
            if (SysListProxy.atEnd(list))
                return null;
            return new Dataholder(Dataholder.ITEM, SysListProxy.getWrappedItem(list));
        } catch (SQLException e) {
            throw new SystemError(e, "Node is not a list: " + node);
        }
    }
}
