package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.cache.jdbcutil.ConnectionUtils;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerSensitive;
import com.selberix.objects.Logger;
import com.selberix.objects.Oid;
import com.selberix.objects.SystemError;

import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * processor of cache data received from the server for the JBind connector
 */
public class CacheProcessor extends CacheANTBase implements CacheIface {

    /**
     * reference to the current JBind DB
     */
    private JBindDatabase mDB;

    /**
     * When true, each changed object in the server data carries its oid right after its oref.
     */
    private boolean mOidSent = false;

    /**
     * true if notification should clean the state of object
     */
    private boolean mCleanZObjVal;

    /**
     * map from oref to ZObjectValue, used as temporary surrogate for the duration of receiving object from server
     * when cache object is absent in database
     */
    private Map mTempMap;


    private boolean mAssertZobjVal;


    /**
     * constructor
     */
    public CacheProcessor(JBindDatabase db, boolean check_collisions, String user_name) {
        mDB = db;
        mTempMap = Collections.synchronizedMap(new HashMap());
        // Clean mode replaces an object's node table on each notification. The other mode updates
        // it in place.
        mCleanZObjVal = true;// default behaviour
        mAssertZobjVal = ConnectionUtils.determineAssertZobjVal();
    }


    /**
     * Oid already sent from server, no need to search for Id
     * in check if current
     *
     * @param oidSent
     */
    public void setOidSent(boolean oidSent) {
        mOidSent = oidSent;
    }

    /**
     * sets the mode of how notifications work (clean or reload object)
     *
     * @param b
     */
    public void setRecieveChangedNodesOnly(boolean b) {
        // True keeps and updates existing node tables. False makes each notification rebuild them.
        mCleanZObjVal = !b;
    }


    /**
     * check if object is current (loaded)
     *
     * @param oref oref if the object
     * @return true if object is current, false otherwise
     * @throws SystemError - if not possible to check or error was encountered
     */
    public boolean find(int oref) throws SystemError {
        JBindCacheObject obj = mDB.find(oref);
        if (obj == null) return false;
        return obj.isZobjvalCached();
    }

    /**
     * notify that object idx = oref was removed from cache
     *
     * @param oref oref
     * @throws SystemError if not possible  to check or error was encountered
     */
    public void remove(int oref) throws SystemError {
        JBindCacheObject obj = mDB.find(oref);
        if (obj == null) return; // this object is not yet loaded, nothing to remove
        obj.invalidateZobjval();
    }

    /**
     * if not Read Dirty - notify object idx=oref as dirty in Cache
     * @param oref
     * @throws SystemError
     */
    public void notifyModified(int oref) throws SystemError{
        // Only clean mode drops the cached value. In the other mode getData updates it in place.
        if (mCleanZObjVal){
            remove(oref);
        }
    }

    /**
     * process received data
     */
    public void getData(Object anyItem, Map m, CacheServerSensitive obj, boolean save_temp) throws CacheException {
        try {
            // Data is read in a fixed order. First comes the object count. Then, per object, the
            // oref, the oid if mOidSent, the node count and the nodes. Any change to the reads
            // would misalign everything after it.
            int nobj = SysListProxy.getInteger(anyItem);

            if (Logger.getDebugCache()) Logger.out.println("Received "+nobj+" changed orefs in cache from server");

            HashSet changedOrefs = new HashSet();

            for (int i=0; i<nobj; i++){
                int oref = SysListProxy.getInteger(anyItem);
                changedOrefs.add(new Integer(oref));

                Object oid = null;

                if (mOidSent) {
                    oid = SysListProxy.getSysList(anyItem);
                    if (Logger.getDebugCache()) Logger.out.println("Got oid = "+oid);
                }

                int nnodes = SysListProxy.getInteger(anyItem);
                ZObjectValueRep rep = getZobjval(oref, nnodes, oid, save_temp);
                Map nodeTable = rep.getValueMap();

                PrintWriter pw = null;
                if (Logger.getDebugCache()) {
                    Logger.out.println("Got oref="+oref+"; nnodes="+nnodes);
                    pw = Logger.out;
                }

                for (int ii=0; ii<nnodes; ii++){
                    int jj;
                    try{
                        jj = processNode(nodeTable, anyItem, pw);
                    }catch (SQLException ex){
                        throw new CacheException(ex, "Failed to extract server data for cache");
                    }
                    // Only in changed-nodes mode does a negative node number mark a reference. The
                    // object or collection in the following node is added to the changed set, so
                    // its listeners are told too.
                    if (!mCleanZObjVal){
                        // check and if need request for next object refreshed
                        if (jj < 0) {
                            int next_oref = checkNextNode(rep, -jj);
                            if (next_oref > 0){
                                changedOrefs.add(new Integer(next_oref));
                            }
                        }
                    }
                }

                if (mAssertZobjVal){
                    // Checks the updated table against the value fetched separately from the
                    // database.
                    Object[] assert_zobjval = mDB.getZobjVal(oref);
                    rep.assertEquals((String[]) assert_zobjval[0]);
                }

            }

            // notify waiting entities about the set of changed orefs
            synchronized (mDB){
                // Listeners are notified under the same lock that guards node table selection in
                // getZobjval.
                notifySensitiveObjects(changedOrefs, m, obj);
            }

        }catch (SQLException ex){
            throw new SystemError(ex, "Bad data in cache received from server");
        }
    }


    /**
     * if processed item shows reference
     * check if the next item is the collection. if so - return Oref
     * @param rep
     * @param node
     *
     * @throws com.selberix.objects.CacheException
     *
     */
    private static int checkNextNode(ZObjectValueRep rep, int node) throws CacheException {
        // Looks at the node after the reference, property 0. Returning 0 means nothing to add; the
        // caller only adds positive orefs.
        node++;
        Dataholder val = rep.getProperty(node, 0);

        if (val == null) return 0;
        Object myobj = val.getObject();
        if (myobj == null) return 0;

        int type = val.getType();
        switch (type) {
            // A value of this type holds a cache object, whose oref is used directly.
            case Dataholder.OBJECT:
                return val.getCacheObject().getOref();
            case Dataholder.STRING:
            case Dataholder.ITEM:
                String str = val.getString();
                // Only strings containing a collection marker are parsed. An unparseable oref
                // gives 0.
                if (str.indexOf("@%Collection") < 0) return 0;
                try {
                    return JBindDatabase.parseOrefString(str).oref;
                } catch (NumberFormatException e) {
                    return 0;
                }
            default:
                return 0;
        }
    }



    /**
     * obtain from temporary table if object is not in cache, otherwise if it
     * is found from cache
     *
     * @param oref  - oref
     * @param nnodes
     * @param oid   Oid of received object, needed only if we do not have this item in cache
     * @param save_temp true if objects should be saved in temp map until loaded
     * @return temp stored value in temporary table (if object does not exist in cache yet)
     */
    private ZObjectValueRep getZobjval(int oref, int nnodes, Object oid, boolean save_temp) throws CacheException {
        // Picks the node table to fill. Clean mode always makes a new one and attaches it to a
        // live object. Otherwise a live object's table is reused, or a new one is attached if it
        // has none. A dead object gets a detached new table.
        ZObjectValueRep result;
        synchronized (mDB) {
            Object[] zobjval = null;
            boolean alive = mDB.isObjectAlive(oref);
            if (mCleanZObjVal) {
                // we will re-create ZobjVal and set it into the object if it is alive
                result = newZObjVal(nnodes, oid);
                if (alive){
                    JBindCacheObject obj = mDB.find(oref);
                    obj.setZobjval(result);
                }
            }
            else if (alive) {
                // we will update ZObjVal of the associated object
                JBindCacheObject obj = mDB.find(oref);
                result = obj.getZobjval();
                if (result == null){
                    result = newZObjVal(nnodes, oid);
                    obj.setZobjval(result);
                }
            }else{
                // we are not clean and object is not alive. We need to create new ZobjVal and put it to Tempmap
                result = newZObjVal(nnodes, oid);
            }

            // A dead object's table is kept by oref so checkIfInTempMap can attach it when the
            // object is loaded. A later notification for the same oref replaces it.
            if (!alive && save_temp) {
                // may be dead object
                mTempMap.put(new Integer(oref), result);
            }
        }


        
        return result;
    }


    /**
     * creates new ZObjectValue
     */
    private ZObjectValueRep newZObjVal(int nnodes, Object oid){
        // Sized for the expected number of nodes.
        Map zMap = new HashMap(nnodes);
        // The oid is only available when the server sends it.
        if (mOidSent) {
            return new ZObjectValueRep(zMap, new Oid(oid));
        }
        else {
            return new ZObjectValueRep(zMap, null);
        }
    }


    /**
     * checks if given oref is in temp map (in case of reference keeping object alive during saving object)
     *
     * @param obj
     */
    public synchronized void checkIfInTempMap(JBindCacheObject obj) throws CacheException {
        if (mTempMap == null)
            throw new SystemError("Temporary map can not be null");
        int oref = obj.getOref();
        // Removal means a stored table is attached at most once.
        ZObjectValueRep result = (ZObjectValueRep) mTempMap.remove(new Integer(oref));
        if (result == null) return;
        obj.setZobjval(result);
    }

    /**
     * clear the contents of temporary map
     */
    public void clearTempMap() {
        mTempMap.clear();
    }


    /**
     * process returned node. if node is entry for Md property, process if recognizer was obtained
     * and return NEGATIVE node number, if not
     *
     * @param nodeTable
     * @param list
     * @param pw
     * @return savednode number
     */
    public static int processNode(Map nodeTable, Object list, PrintWriter pw) throws SQLException {
        int ii = SysListProxy.getInteger(list);
        boolean negative = false;
        // A negative number marks an Md property whose data is read but not stored. The sign is
        // passed back so the caller can tell.
        if (ii < 0) {
            ii = -ii;
            negative = true;
        }
        if (pw != null) pw.print("ii = " + ii);
        if (negative) {
            processMDProperty(ii, nodeTable, list, pw);
            return -ii;
        }
        else {
            Object result = SysListProxy.getWrappedItem(list);
            Dataholder dh = new Dataholder(Dataholder.ITEM, result);
            if (pw != null) {
                String out = result == null ? null : result.toString();
                if (out != null) out = out.substring(4, out.length() - 1);
                pw.println(": val = " + out);
                // Printing reads the item, so it is rewound for later readers.
                SysListProxy.rewind(result);
            }
            Integer key = new Integer(ii);
            synchronized (nodeTable) {
                // A repeated node number overwrites the earlier value.
                nodeTable.put(key, dh);
            }
            return ii;
        }
    }

    /**
     * process Md Property Retrieve
     *
     * @param nodeTable
     * @param list
     * @param pw
     */
    private static void processMDProperty(int ii, Map nodeTable, Object list, PrintWriter pw) throws SQLException {
        // The bytes must be read to move past them in the list, though only their length is
        // logged.
        byte[] res = SysListProxy.getByte(list);
        if (pw != null) {
            if (res != null) pw.println(": val = byte[" + res.length + "]");
            else pw.println(": val = null");
        }
    }


    /**
     * get DateHolder for Unset property
     *
     * @param oref    - oref
     * @param typeDef - type definition
     * @param propDef - property definition
     * @param propType - 1 for stream type
     * @param name    - property name
     * @throws CacheException
     */
    public Dataholder getProperty(int oref, int typeDef, int propDef, int propType, String name) throws CacheException {

        // propType 1 marks a stream property.
        return getUnsetProperty(oref, typeDef, propDef, propType);


    }
}
