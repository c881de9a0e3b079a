package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerSensitive;
import com.selberix.objects.SystemError;

import java.sql.SQLException;
import java.util.HashSet;
import java.util.Map;

/**
 * Cache type 2 ("lazy"): keeps no object images. Property writes on open objects are held until
 * the next server call, and reads see them first; every other read goes to the server. The cache
 * section of a reply is read (same layout as for CacheProcessor) only to learn which orefs
 * changed, so that the sensitive objects can be told.
 */
class CacheLAZY extends CacheANTBase {

    private JBindDatabase mDB;
    private boolean mOidSent = false;

    CacheLAZY(JBindDatabase db, boolean isUnicode, String locale) {
        mDB = db;
    }

    public int getType() {
        return 2;
    }

    public void getData(Object reply, Map sensitiveObjects, CacheServerSensitive caller, boolean forTempMap)
            throws CacheException {
        // Orefs go into a set, so an oref listed twice is notified once.
        HashSet changed = new HashSet();
        try {
            int nobj = SysListProxy.getInteger(reply);
            for (int i = 0; i < nobj; i++) {
                changed.add(Integer.valueOf(SysListProxy.getInteger(reply)));
                // The oid must be read past whenever it is sent, or every later read is
                // misaligned.
                if (mOidSent)
                    SysListProxy.getSysList(reply);
                int nnodes = SysListProxy.getInteger(reply);
                // Every node is consumed the same way CacheProcessor.processNode reads it, but
                // nothing is stored.
                for (int j = 0; j < nnodes; j++) {
                    // a node: int ii, then bytes when ii < 0, else one value item
                    if (SysListProxy.getInteger(reply) < 0)
                        SysListProxy.getByte(reply);
                    else
                        SysListProxy.skip(reply, 1);
                }
            }
        } catch (SQLException e) {
            throw new SystemError(e, "Bad data in cache received from server");
        }
        // Listeners are notified under the database lock, as in CacheProcessor.
        synchronized (mDB) {
            notifySensitiveObjects(changed, sensitiveObjects, caller);
        }
    }

    public Dataholder getProperty(int oref, int ii, int jj, int mode, String name) throws CacheException {
        // With no node table kept, every read takes the base class path for unset properties.
        return getUnsetProperty(oref, ii, jj, mode);
    }

    /** Every open object takes part, so that its writes are held. */
    public boolean find(int oref) throws SystemError {
        return mDB.isObjectAlive(oref);
    }

    /**
     * Nothing to drop, because no images are kept.
     */
    public void remove(int oref) {
    }

    /** An object the server hands over gets an empty image, which holds only its oid. */
    public void checkIfInTempMap(JBindCacheObject obj) {
        // An image that is already set is kept as it is.
        if (obj.getZobjval() == null)
            obj.setZobjval(new ZObjectValueRep(new java.util.HashMap(), null));
    }

    public void clearTempMap() {
    }

    public void setOidSent(boolean oidSent) {
        mOidSent = oidSent;
    }

    /**
     * Ignored, because there are no node tables to update.
     */
    public void setRecieveChangedNodesOnly(boolean changedOnly) {
    }
}
