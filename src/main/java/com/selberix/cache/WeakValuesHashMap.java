/*
 * Keeps a HashMap whose values are held only through weak references, so an entry disappears once
 * its value is garbage-collected. Each stored value is wrapped in a Ref that also records its key
 * and is registered with mQueue. A daemon Janitor thread, started by the constructor, takes
 * expired Refs off that queue and removes their entries. create is the only way to build one and
 * returns it wrapped in Collections.synchronizedMap. Putting the TERMINATE key closes the map and
 * stops the janitor; putting REPORT prints the profiling counters to the PrintStream given as the
 * value.
 */
package com.selberix.cache;

import java.io.PrintStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class WeakValuesHashMap extends HashMap {
    private boolean mProfileOn = false;
    private int mCollisions = 0;
    private int mWeakRemoves = 0;

    public final static Object TERMINATE = new Object();
    public final static Object REPORT = new Object();
    private ReferenceQueue mQueue;

    public static Map create(boolean profileOn) {
        WeakValuesHashMap res = new WeakValuesHashMap();
        if (profileOn) res.setProfileOn();
        return Collections.synchronizedMap(res);
    }

    private WeakValuesHashMap() {
        super();
        mQueue = new ReferenceQueue();
        Janitor janitor = new Janitor();
        janitor.start();
    }

    public Object get(Object key) {
        Ref res = (Ref) super.get(key);
        if (res == null) return null;
        // Returns null both when the key is absent and when its value has already been collected
        // but the janitor has not yet removed the entry.
        return res.get();
    }

    public Object put(Object key, Object value) {
        if (key == TERMINATE) {
            close();
            return null;
        } else if (key == REPORT) {
            dumpReport((PrintStream) value);
        }
        Ref old = (Ref) super.put(key, new Ref(value, key));
        return old == null ? null : old.get();
    }

    public Object remove(Object key) {
        Ref res = (Ref) super.remove(key);

        Object ret = res == null ? null : res.get();

        if (res != null) res.clear();

        return ret;
    }

    public void dumpReport(PrintStream out) {
        out.println("Weak removes/collisions:  " + mWeakRemoves + "/" + mCollisions);
    }

    public void setProfileOn() {
        mProfileOn = true;
    }

    private Object superRemove(Object key) {
        return super.remove(key);
    }

    /**
     * Compares by identity, so a key that was re-put after its old value died keeps its new entry,
     * because the stale Ref no longer matches.
     */
    private boolean check(Object key, Object ref) {
        Object obj = super.get(key);
        return ref == obj;
    }

    private class Ref extends WeakReference {
        public Object key;

        public Ref(Object value, Object key) {
            super(value, mQueue);
            this.key = key;
        }
    }

    public void close() {
        clear();
        mQueue = null;
    }

    @Override
    protected void finalize() throws Throwable {
        close();
        super.finalize();
    }

    private class Janitor extends Thread {
        public Janitor() {
            setDaemon(true);
        }

        public void run() {
            while (mQueue != null) {
                try {
                    // Waits at most 10 ms, so the loop notices mQueue set to null by close and
                    // exits.
                    Ref expired = (Ref) mQueue.remove(10);
                    if (expired == null) continue;
                    if (check(expired.key, expired)) {
                        superRemove(expired.key);
                        if (mProfileOn) mWeakRemoves++;
                    } else {
                        if (mProfileOn) mCollisions++;
                    }
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }
}
