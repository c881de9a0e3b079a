/*
 * Part of the stand-in for the database server (see CacheServer): class methods run by name.
 */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs a method by class name, method name and argument values. A handler gets the arguments as
 * the client sent them (Integer, Long, String, BigDecimal, Double, byte[] or null), sets the
 * values of by-reference arguments in the same array, and returns the return value, or
 * {@link #NONE} when it does not know the method. Handlers are registered for one class, or for
 * every class (tried after those of the class).
 */
final class Methods {

    /** what a handler returns for a method it does not know */
    static final Object NONE = new Object();

    /** a method that failed: answered with this error code and text */
    static final class Failure extends Exception {
        final int code;

        Failure(int code, String text) {
            super(text);
            this.code = code;
        }
    }

    interface Handler {
        Object run(Session session, String className, String method, Object[] args) throws Exception;
    }

    private static final Map<String, Handler> byClass = new ConcurrentHashMap<>();
    private static final List<Handler> generic = new ArrayList<>();

    static {
        register("%Library.CPPStoredProc", (s, c, m, args) -> Metadata.classMethod(s, m, args));
        register("%SYSTEM.OBJ", (s, c, m, args) -> Binding.systemObj(s, m));
        register(null, Binding::classMethod);
        register("%XML.Writer", XmlObjects::classMethod);
        register("%XML.Reader", XmlObjects::classMethod);
        CollectionObjects.register();
        ObjectStreams.register();
    }

    private Methods() {
    }

    /** a handler for the methods of a class, or of every class when className is null */
    static synchronized void register(String className, Handler handler) {
        if (className == null)
            generic.add(handler);
        else
            byClass.put(className.toUpperCase(Locale.ROOT), handler);
    }

    /** runs a method; by-reference values are left in args */
    static Object call(Session session, String className, String method, Object[] args) throws Exception {
        List<Handler> handlers = new ArrayList<>();
        Handler h = byClass.get(className.toUpperCase(Locale.ROOT));
        if (h != null)
            handlers.add(h);
        synchronized (Methods.class) {
            handlers.addAll(generic);
        }
        for (Handler handler : handlers) {
            Object result = handler.run(session, className, method, args);
            if (result != NONE)
                return result;
        }
        throw new Failure(5002, "Method " + method + " does not exist in class " + className);
    }
}
