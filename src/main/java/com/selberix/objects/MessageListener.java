package com.selberix.objects;

import java.util.EventListener;

/**
 * Receives the console output of the server process.
 */
public interface MessageListener extends EventListener {
    /**
     * Register through Database.addListener to receive the server text.
     */
    void messageReceived(String message);
}
