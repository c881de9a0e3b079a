/*
 * Part of the stand-in for the database server (see CacheServer): the objects a connection has
 * open, under their orefs.
 */
package standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Predicate;

/**
 * The objects of one session by oref (numbers from 1, never reused within the session), each
 * with its class name and a reference count; the client names an object "oref@Class". An object
 * whose count drops to 0 is closed. Read-only loads take fresh orefs ({@link #newOref}) without
 * keeping anything. An object that runs its own methods and properties is a {@link Target}.
 */
final class ObjectTable {

    /** an object of the table that answers its own instance methods and properties */
    interface Target {
        String className();

        /** runs a method, by-reference values left in args; {@link Methods#NONE} when it has none of that name */
        Object run(Session session, String method, Object[] args) throws Exception;

        /** a property's value (an object of the table for an object property) */
        Object get(Session session, String property) throws Exception;

        void set(Session session, String property, Object value) throws Exception;
    }

    private static final Map<Session, ObjectTable> tables = Collections.synchronizedMap(new WeakHashMap<>());

    private static final class Entry {
        final String className;
        final Object object;
        int references = 1;

        Entry(String className, Object object) {
            this.className = className;
            this.object = object;
        }
    }

    private final Map<Integer, Entry> objects = new HashMap<>();
    private int last = 0;

    /** the table of a session */
    static ObjectTable of(Session session) {
        return tables.computeIfAbsent(session, s -> new ObjectTable());
    }

    synchronized int newOref() {
        return ++last;
    }

    /** keeps an object with one reference; its oref */
    synchronized int put(String className, Object object) {
        int oref = newOref();
        objects.put(oref, new Entry(className, object));
        return oref;
    }

    /** the oref of the first open object that matches, 0 when there is none */
    synchronized int find(Predicate<Object> match) {
        for (Map.Entry<Integer, Entry> e : objects.entrySet())
            if (match.test(e.getValue().object))
                return e.getKey();
        return 0;
    }

    /** the open objects */
    synchronized List<Object> objects() {
        List<Object> all = new ArrayList<>();
        for (Entry e : objects.values())
            all.add(e.object);
        return all;
    }

    /** the object of an oref, null when it is not open */
    synchronized Object get(int oref) {
        Entry e = objects.get(oref);
        return e == null ? null : e.object;
    }

    synchronized String className(int oref) {
        Entry e = objects.get(oref);
        return e == null ? null : e.className;
    }

    /** "oref@Class", "" for none */
    synchronized String orefString(int oref) {
        Entry e = objects.get(oref);
        return e == null ? "" : oref + "@" + e.className;
    }

    synchronized void retain(int oref) {
        Entry e = objects.get(oref);
        if (e != null)
            e.references++;
    }

    /** drops count references; an object left with none is closed (more drops than references are ignored) */
    synchronized void release(int oref, int count) {
        Entry e = objects.get(oref);
        if (e != null && (e.references -= count) <= 0)
            objects.remove(oref);
    }

    /** closes every object */
    synchronized void clear() {
        objects.clear();
    }
}
