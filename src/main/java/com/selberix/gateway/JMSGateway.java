package com.selberix.gateway;

import com.selberix.jdbc.LogFileStream;
import com.selberix.jdbc.SysListProxy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.Socket;

/**
 * A Java Gateway that also waits for messages of a message consumer the server created through
 * it. YG JMS_GET_MESSAGE: String oref of the consumer, int timeout in milliseconds (0 waits for
 * ever); reply YG, String oref of the message received, null when none came in time.
 */
public class JMSGateway extends JavaGateway {

    protected JMSGateway(Socket s, int port, LogFileStream logFile) throws Exception {
        super(s, port, logFile);
    }

    /** Calls receive(long) on the consumer and sends the message back as an object. */
    void getJMSMessage() throws Throwable {
        try {
            // The consumer oref and then the timeout are read in the order the server writes them.
            // Both are read even when the consumer is unknown.
            Object consumer = orefRegistry.get(SysListProxy.getString(inMessage.wire));
            long timeout = SysListProxy.getInteger(inMessage.wire);
            if (consumer == null)
                throw new GatewayException("Message consumer not found");
            if (logFile != null)
                logFile.logApi(" >> JMS_GET_MESSAGE");

            // Looked up by reflection, so the consumer needs only a public receive(long) method.
            Method receive = consumer.getClass().getMethod("receive", new Class[] { long.class });
            Object message;
            try {
                message = receive.invoke(consumer, new Object[] { Long.valueOf(timeout) });
            } catch (InvocationTargetException e) {
                // Rethrows the method's own exception, so the server gets its stack trace rather
                // than the reflection wrapper.
                throw e.getCause();
            }
            // A null message is sent as a null oref. A message object that is already registered
            // keeps its oref.
            String oref = message == null ? null : getOref(message.getClass().getName(), message);

            SysListProxy.writeHeader(outMessage.wire, MESSAGE_JMS_GET_MESSAGE);
            SysListProxy.setString(outMessage.wire, oref);
            outMessage.send(0);
            if (logFile != null)
                logFile.logApi(" << JMS_GET_MESSAGE");
        } catch (Throwable e) {
            processException(e);
        }
    }
}
