/*
 * Stand-in for the native call-in library ("cachejni") behind com.selberix.cache.jni.CacheJNI. It
 * is not the library: it answers CacheJNI's calls from an in-memory table of objects, each with a
 * class name, an id once saved, and properties. CacheJNI uses it in place of its natives when the
 * system property com.selberix.cache.jni.callin names this class
 * (-Dcom.selberix.cache.jni.callin=standin.CallinLibrary, set before CacheJNI is first used).
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.selberix.cache.jni.CacheJNI;
import com.selberix.cache.jni.CallinException;
import com.selberix.jdbc.SysList;

/**
 * The objects and the call-in stack, one per process like the library's, guarded by CacheJNI's
 * lock. Methods answered: %Id and %Oid (empty until saved; the oid is the list of id and class
 * name), %ClassName, %Save (gives the next id of the class, returns 1) and, for each property P,
 * PGet. An unknown oref or method, an invoke with nothing pushed or with another number of
 * arguments than pushed, and a pop with no result raise CallinException with a code whose text
 * errorMessage gives.
 */
public class CallinLibrary implements CacheJNI.Callin {

    static final int INVALID_OREF = 1;
    static final int METHOD_DOES_NOT_EXIST = 2;
    static final int NOTHING_PUSHED = 3;
    static final int NO_RESULT = 4;

    static final class Obj {
        final String className;
        final Map<String, String> properties = new LinkedHashMap<>();
        String id;
        int references = 1;

        Obj(String className) {
            this.className = className;
        }
    }

    private static final Map<Integer, Obj> objects = new HashMap<>();
    private static final Map<String, Integer> lastIds = new HashMap<>();
    private static final Map<Integer, String> errors = new HashMap<>();
    private static final Deque<Object> results = new ArrayDeque<>();
    private static int lastOref = 0;
    private static Obj pushed;
    private static String pushedMethod;
    private static boolean wantsResult;
    private static int arguments;

    /**
     * A new, unsaved object holding one reference.
     * @param properties names and values, alternately
     * @return its oref
     */
    public static int newObject(String className, String... properties) {
        CacheJNI.getLock();
        try {
            Obj o = new Obj(className);
            for (int i = 0; i + 1 < properties.length; i += 2)
                o.properties.put(properties[i], properties[i + 1]);
            objects.put(++lastOref, o);
            return lastOref;
        } finally {
            CacheJNI.releaseLock();
        }
    }

    private static CallinException error(int code, String text) {
        errors.put(code, text);
        return new CallinException(code);
    }

    private static Obj object(int oref) throws CallinException {
        Obj o = objects.get(oref);
        if (o == null)
            throw error(INVALID_OREF, "<INVALID OREF> " + oref);
        return o;
    }

    public void pushMethod(int oref, String method, int wantResult) throws CallinException {
        pushed = object(oref);
        pushedMethod = method;
        wantsResult = wantResult != 0;
        arguments = 0;
    }

    public void pushString(String value) {
        arguments++;
    }

    public void invokeMethod(int nArgs) throws CallinException {
        Obj o = pushed;
        pushed = null;
        if (o == null || nArgs != arguments)
            throw error(NOTHING_PUSHED, nArgs != arguments ? "<PARAMETER> " + arguments + " arguments pushed" : "<NO METHOD PUSHED>");
        Object result;
        String m = pushedMethod;
        if (m.equals("%Id")) {
            result = o.id == null ? "" : o.id;
        } else if (m.equals("%Oid")) {
            result = o.id == null ? "" : oid(o);
        } else if (m.equals("%ClassName")) {
            result = o.className;
        } else if (m.equals("%Save")) {
            if (o.id == null)
                o.id = String.valueOf(lastIds.merge(o.className, 1, Integer::sum));
            result = 1;
        } else if (m.endsWith("Get") && o.properties.containsKey(m.substring(0, m.length() - 3))) {
            result = o.properties.get(m.substring(0, m.length() - 3));
        } else {
            throw error(METHOD_DOES_NOT_EXIST, "<METHOD DOES NOT EXIST> " + m + "," + o.className);
        }
        if (wantsResult)
            results.push(result);
    }

    /** the oid bytes, a list of the id and the class name, as a string of 8-bit characters */
    private static String oid(Obj o) {
        SysList list = new SysList();
        list.set(o.id);
        list.set(o.className);
        return new String(list.getBinaryData(), StandardCharsets.ISO_8859_1);
    }

    private static Object pop() throws CallinException {
        if (results.isEmpty())
            throw error(NO_RESULT, "<NO RESULT> nothing to pop");
        return results.pop();
    }

    public String popString() throws CallinException {
        return String.valueOf(pop());
    }

    public int popInt() throws CallinException {
        Object r = pop();
        try {
            return r instanceof Integer ? (Integer) r : Integer.parseInt((String) r);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void incrementRefCount(int oref) throws CallinException {
        object(oref).references++;
    }

    public void closeOref(int oref) throws CallinException {
        if (--object(oref).references == 0)
            objects.remove(oref);
    }

    /** The text of the last error raised under the code; it must not raise one itself. */
    public String errorMessage(int code) {
        String text = errors.get(code);
        return text != null ? text : "Unknown error #" + code;
    }
}
