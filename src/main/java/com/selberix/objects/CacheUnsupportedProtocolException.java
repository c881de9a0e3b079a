package com.selberix.objects;

/**
 * The server's object protocol is too old, or the server does not support this client.
 */
public class CacheUnsupportedProtocolException extends CacheException {

    public CacheUnsupportedProtocolException(ObjectServerInfo info) {
        // The server-support clause is added only when clientVersionSupported is false.
        super("Unsupported protocol: server " + info.protocolServerVersion + ", client " + info.protocolClientVersion
                + (info.clientVersionSupported ? "" : "; the server does not support this client"));
    }
}
