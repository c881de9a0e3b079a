package com.selberix.jdbc;

/**
 * Told when the connection it is registered with closes.
 */
public interface CacheConnectionListener {
    /**
     * Takes no arguments, so a shared listener cannot tell which connection closed.
     */
    void onConnectionClosed();
}
