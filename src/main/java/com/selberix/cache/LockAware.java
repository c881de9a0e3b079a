/*
 * Tells whether the current thread holds the monitor or an ownable synchronizer of a given object,
 * by asking the platform ThreadMXBean for that thread's locked monitors and synchronizers. Support
 * for each kind of query is probed once and cached in static Boolean fields, which the
 * synchronized init fills. ASSERT_LOCKS is fixed at class load from a system property.
 */
package com.selberix.cache;

import java.lang.management.LockInfo;
import java.lang.management.ManagementFactory;
import java.lang.management.MonitorInfo;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class LockAware extends LockAware15 {
    
    /**
     * True when com.selberix.debug.assertLocks is true in any letter case or exactly 1; an absent
     * property or any other value gives false.
     */
    public static final boolean ASSERT_LOCKS;
    private static Boolean TEST_MONITORS = null;
    private static Boolean TEST_LOCKS = null;
    
    static{
        String prop = System.getProperty("com.selberix.debug.assertLocks");
        boolean result = false;
        if(prop != null){
            if("true".equalsIgnoreCase(prop)) result = true;
            else if("1".equals(prop)) result = true;
        }
        ASSERT_LOCKS = result;
    }
    
    /**
     * Matches a lock report against an object by class name and identity hash code, the two values
     * LockInfo carries; MonitorInfo is a LockInfo, so both lists below use this test.
     */
    private boolean owns(LockInfo lock, Object attr){
        if(lock == null) return false;
        if(attr == null) return false;
        String cls = attr.getClass().getName();
        int hashcode = System.identityHashCode(attr);
        return cls.equals(lock.getClassName()) 
            && (hashcode == lock.getIdentityHashCode());
    }
    
    /**
     * True only when both monitor and synchronizer usage can be queried.
     */
    public static synchronized boolean lockControlSupported(){
        if((TEST_MONITORS == null) || (TEST_LOCKS == null)){
            init(null);
        }
        return (TEST_MONITORS && TEST_LOCKS); 
    }
    
    private static synchronized void init(ThreadMXBean threadMX){
        if(threadMX == null) threadMX = ManagementFactory.getThreadMXBean();
        TEST_MONITORS = threadMX.isObjectMonitorUsageSupported();
        TEST_LOCKS = threadMX.isSynchronizerUsageSupported();
    }
    
    public boolean isLockedByCurrentThread() {
        return isLockedByCurrentThread(this);
    }
    
    public boolean isLockedByCurrentThread(Object attr){
        ThreadMXBean threadMX = ManagementFactory.getThreadMXBean();
        // The unsynchronized null check lets later calls skip init. A kind of query that is
        // unsupported is not requested, and ThreadInfo then reports an empty array for it, so that
        // search finds nothing.
        if((TEST_MONITORS == null) || (TEST_LOCKS == null)){
            init(threadMX);
        }
        
        long id = Thread.currentThread().getId();
        ThreadInfo info 
            = threadMX.getThreadInfo(new long[]{id}, TEST_MONITORS.booleanValue(), TEST_LOCKS.booleanValue())[0];
        
        MonitorInfo[] mInfos = info.getLockedMonitors();
        if(mInfos != null){
            MonitorInfo[] monitors = mInfos;
            for(int i = 0; i < monitors.length; i ++){
                MonitorInfo minfo = monitors[i];
                if(owns(minfo, attr)) return true;
            }
        }
        
        LockInfo[] lInfos = info.getLockedSynchronizers();
        if(lInfos != null){
            LockInfo[] locks = lInfos;
            for(int i = 0; i < locks.length; i ++){
                LockInfo linfo = locks[i];
                if(owns(linfo, attr)) return true;
            }
        }
        return false;
    }
}
