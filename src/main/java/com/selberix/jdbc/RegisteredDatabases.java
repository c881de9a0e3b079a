package com.selberix.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The object databases opened on one connection; they are told when it closes.
 */
public class RegisteredDatabases {

    private final ArrayList listeners = new ArrayList();

    public synchronized void register(CacheConnectionListener listener) {
        // A listener that is already registered (by equals) is not added a second time.
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    public synchronized void unregister(CacheConnectionListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells every registered database that the connection closes; a database may close the
     * connection itself meanwhile.
     */
    void onClose() {
        Object[] all;
        synchronized (this) {
            // The listeners are called on a copy and outside the lock. A database can then
            // unregister, or close the connection, from inside its callback.
            all = listeners.toArray();
        }
        for (int i = 0; i < all.length; i++)
            ((CacheConnectionListener) all[i]).onConnectionClosed();
    }

    /**
     * The first registered database that builds objects from their serialized state.
     */
    public synchronized ObjectFactory getObjectFactory(CacheConnection connection) throws SQLException {
        // The databases are searched in the order they registered.
        for (int i = 0; i < listeners.size(); i++) {
            if (listeners.get(i) instanceof ObjectFactory)
                return (ObjectFactory) listeners.get(i);
        }
        throw new SQLException("No object database open on this connection", "S1000");
    }
}
