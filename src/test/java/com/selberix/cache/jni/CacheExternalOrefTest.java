/*
 * Sets the system property naming CallinLibrary as the call-in library before any test runs, then
 * wraps objects made by CallinLibrary.newObject in CacheExternalOref. The tests cover saving and
 * reading the id, oid and class name, running an instance method, the text of a call-in error, and
 * that the call-in lock is given back when a call fails.
 */
package com.selberix.cache.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import com.selberix.cache.Dataholder;

import standin.CallinLibrary;

/** Call-in objects, answered by the stand-in of the native library. */
public class CacheExternalOrefTest {

    @BeforeClass
    public static void useStandIn() {
        // Set in @BeforeClass so it is in place before any call-in is made.
        System.setProperty("com.selberix.cache.jni.callin", "standin.CallinLibrary");
    }

    @Test
    public void savesAndReportsIdOidAndClass() throws Exception {
        CacheExternalOref p = new CacheExternalOref(CallinLibrary.newObject("Sample.Person", "Name", "Ann"));
        p.getCacheClass();
        assertEquals("Sample.Person", p.getTypeName());
        // No id before the first save; save returns 1 and the id then reads "1".
        assertNull(p.getId());
        assertEquals(1, p.save());
        assertEquals("1", p.getId().toString());
        assertEquals("Sample.Person", p.getOid().getClassName());
    }

    @Test
    public void runsInstanceMethodAndReturnsItsValue() throws Exception {
        CacheExternalOref p = new CacheExternalOref(CallinLibrary.newObject("Sample.Person", "Name", "Ann"));
        // NameGet is called with no arguments and its result holder carries the Name given at
        // creation.
        assertEquals("Ann", p.runInstanceMethod("NameGet", new Dataholder[0], 0).getString());
    }

    @Test
    public void callinErrorBecomesCallinExceptionWithText() throws Exception {
        CacheExternalOref p = new CacheExternalOref(CallinLibrary.newObject("Sample.Person"));
        try {
            p.runInstanceMethod("Fly", new Dataholder[0], 0);
            fail("unknown method");
        } catch (CallinException e) {
            // The message is the fixed prefix, the error text, then method and class name joined
            // by a comma.
            assertEquals("Java->Cache Callin Error: <METHOD DOES NOT EXIST> Fly,Sample.Person", e.getMessage());
        }
        // the lock was given back: another thread gets it
        Thread t = new Thread(() -> {
            CacheJNI.getLock();
            CacheJNI.releaseLock();
        });
        // If the lock were still held, the thread would block in getLock and still be alive after
        // the 5-second join.
        t.start();
        t.join(5000);
        assertFalse(t.isAlive());
    }

    @Test
    public void givesTheLockBackWhenAnArgumentCannotBePushed() throws Exception {
        CacheExternalOref p = new CacheExternalOref(CallinLibrary.newObject("Sample.Person", "Name", "Ann"));
        try {
            // A null argument holder makes the call throw NullPointerException, after which the
            // lock check below runs.
            p.runInstanceMethod("NameGet", new Dataholder[] { null }, 0);
            fail("null argument");
        } catch (NullPointerException expected) {
        }
        Thread t = new Thread(() -> {
            CacheJNI.getLock();
            CacheJNI.releaseLock();
        });
        t.start();
        t.join(5000);
        assertFalse(t.isAlive());
    }
}
