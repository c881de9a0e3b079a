/*
 * Tests that LockAware.isLockedByCurrentThread reports a monitor only while the calling thread
 * holds it; the system property turning lock assertions on is set in a static block so that it is
 * in place before LockAware is loaded.
 */
package com.selberix.cache;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LockAwareTest {

    static {
        // read once, when LockAware is loaded
        System.setProperty("com.selberix.debug.assertLocks", "1");
    }

    @Test
    public void reportsTheLocksOfTheCurrentThread() throws Exception {
        assertTrue(LockAware.ASSERT_LOCKS);
        LockAware la = new LockAware();
        Object o = new Object();
        assertFalse(la.isLockedByCurrentThread(o));
        synchronized (o) {
            assertTrue(la.isLockedByCurrentThread(o));
            // The form without an argument reports false even while o is held.
            assertFalse(la.isLockedByCurrentThread());
            boolean[] seen = {true};
            // seen starts true, so a false can only come from the other thread asking about o
            // while this thread still holds it.
            Thread t = new Thread(() -> seen[0] = la.isLockedByCurrentThread(o));
            t.start();
            t.join();
            assertFalse(seen[0]);
        }
    }
}
