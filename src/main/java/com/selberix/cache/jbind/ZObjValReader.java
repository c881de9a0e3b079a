package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.objects.Oid;
import com.selberix.objects.SystemError;

import java.util.HashMap;
import java.util.Map;

/**
 * The image of a read-only object: node number ii to the node's value (jj as in
 * ZObjectValueRep). Objects resolved from the nodes are kept and returned instead.
 */
class ZObjValReader {

    private Map mValues;
    private Map mObjects = new HashMap();
    private Oid mOid;

    ZObjValReader(Map nodeValues, Oid oid) {
        mValues = nodeValues;
        mOid = oid;
    }

    Dataholder getProperty(int ii, int jj) throws SystemError {
        // Resolved objects are keyed with oref -1 because the map holds one object only. They take
        // precedence over the raw node value.
        Dataholder obj = (Dataholder) mObjects.get(new ZObjectValueKey(-1, ii, jj));
        if (obj != null)
            return obj;
        Dataholder dh = (Dataholder) mValues.get(Integer.valueOf(ii));
        // jj 0 or below returns the node value itself. jj above 0 picks that list item from it.
        return (dh == null || jj <= 0) ? dh : ZObjectValueRep.element(dh, jj);
    }

    void setCachedObject(int ii, int jj, Dataholder value) {
        mObjects.put(new ZObjectValueKey(-1, ii, jj), value);
    }

    Oid getOid() {
        return mOid;
    }
}
