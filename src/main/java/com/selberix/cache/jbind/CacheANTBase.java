/*
 * Provides the shared base for the connector's cache processors. Property values are stored in and
 * read back from one UnsetProperties instance, and change notifications are sent out to registered
 * listeners. putData and setProperty feed that store, and getUnsetProperty reads from it while
 * holding a lock on the same object. notifySensitiveObjects takes a map from each listener to the
 * set of orefs it wants and calls each listener with the changed orefs it cares about.
 */
package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.classes.ObjectHandle;
import com.selberix.objects.CacheException;
import com.selberix.objects.CacheServerSensitive;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * abstract class for adapter between JBind and ANT
 */
abstract class CacheANTBase implements CacheIface {

    private UnsetProperties m_unset_props = new UnsetProperties();

    protected CacheANTBase() {
    }


    public int getType() {
        return 1;
    }

    /**
     * put data into cache for processing
     *
     * @param data - object to put into cache
     */
    public void putData(Object data) throws CacheException {
        m_unset_props.makeSetZList(data, this);
    }

    /**
     * notify Sensitive Objects created
     *
     * @param changedOrefSet
     */
    protected static void notifySensitiveObjects(HashSet changedOrefSet, Map m, CacheServerSensitive processor) throws CacheException {
        if (m == null) {
            return;
        }
        // With no changed orefs, no listener is called and none is removed.
        if (changedOrefSet.isEmpty()) return;
        for (Iterator i = m.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            CacheServerSensitive obj = (CacheServerSensitive) entry.getKey();
            if (obj.equals(processor)) continue;
            Set wantedOrefsSet = (Set) entry.getValue();
            Set resultantSet = null;
            // A null wanted set means the listener receives every changed oref, and the clone
            // gives it its own copy. Otherwise the copy is narrowed to the changed orefs, with
            // ObjectHandle entries compared by their oref: changed {5, 7} and wanted {7, a handle
            // with oref 9} give {7}.
            if (wantedOrefsSet == null) {
                resultantSet = (Set) changedOrefSet.clone();
            }
            else {
                resultantSet = new HashSet(wantedOrefsSet);
                for (Iterator j = resultantSet.iterator(); j.hasNext();) {
                    Object item = j.next();
                    Integer key = (item instanceof ObjectHandle)?
                            new Integer(((ObjectHandle) item).getOref())    : (Integer) item;
                    if (!changedOrefSet.contains(key)) j.remove();
                }
            }
            if (!resultantSet.isEmpty()) {
                if (!obj.onServerCall(resultantSet)) {
                    // A listener that returns false is dropped from m through the iterator, so it
                    // gets no later notifications.
                    i.remove();// dead listener removed
                }
            }
        }
    }

    /**
     * set Property on Adapter Object
     */
    public void setProperty(int oref, int typeDef, int propDef, int propType,
                            int isStream, String name, Dataholder val) throws CacheException {
        m_unset_props.setProperty(oref, typeDef, propDef, propType, isStream == 1, name, val);
    }

    /**
     * get Property if it unset
     */
    protected Dataholder getUnsetProperty(int oref, int typeDef, int propDef, int legacy) throws CacheException {
        boolean isStream = legacy == 1;
        synchronized (m_unset_props) {
            if (m_unset_props.find(oref, typeDef, propDef, isStream)) {
                try {
                    return m_unset_props.getProperty(oref, typeDef, propDef, isStream);
                }
                catch (CacheException e) {
                    return null;
                }
            }
            else return null;
        }
    }


}
