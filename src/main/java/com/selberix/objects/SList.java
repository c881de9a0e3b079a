package com.selberix.objects;

import com.selberix.jdbc.ConnectionInfo;
import com.selberix.jdbc.SysListProxy;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A server %List as a Java list. The elements are Java values (Integer or Long, BigDecimal,
 * Double, String, null); getData gives the list bytes again.
 */
public class SList extends ArrayList {

    public SList() {
    }

    /**
     * The items of a list (a SysList) or of list bytes; the list is read from its start.
     */
    public SList(Object sysList) {
        // Bytes are wrapped in a new SysList, other objects are used as a SysList, and null gives
        // an empty list.
        Object list = sysList instanceof byte[]
                ? SysListProxy.createSysList((byte[]) sysList, new ConnectionInfo()) : sysList;
        if (list == null)
            return;
        try {
            // Rewound first, because a SysList passed in may already have been read part way.
            SysListProxy.rewind(list);
            while (!SysListProxy.atEnd(list))
                add(SysListProxy.getObject(list));
        } catch (SQLException e) {
            throw new CacheCollectionException(e);
        }
    }

    public byte[] getData() {
        Object list = SysListProxy.createSysList(new ConnectionInfo());
        try {
            // Elements are written in list order, so new SList(getData()) holds the same items in
            // the same order.
            for (Iterator i = iterator(); i.hasNext();)
                SysListProxy.setObject(list, i.next());
        } catch (SQLException e) {
            throw new CacheCollectionException(e);
        }
        return SysListProxy.getBinaryData(list);
    }
}
