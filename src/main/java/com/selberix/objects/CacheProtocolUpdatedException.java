package com.selberix.objects;

/**
 * The server speaks a newer object protocol than this client.
 */
public class CacheProtocolUpdatedException extends CacheException {

    public CacheProtocolUpdatedException(Database db) {
        // Both versions are read from the Database's server info when the message is built.
        super("Server protocol " + db.getServerInfo().protocolServerVersion
                + " is newer than client protocol " + db.getServerInfo().protocolClientVersion
                + "; the client must be updated");
    }
}
