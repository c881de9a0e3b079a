package com.selberix.gateway;

/**
 * A failure of a gateway session or of the gateway's start: bad arguments, an unknown message,
 * a member or class that cannot be found.
 */
public class GatewayException extends Exception {

    /**
     * The message is the only detail carried. No cause is attached.
     */
    public GatewayException(String message) {
        super(message);
    }
}
