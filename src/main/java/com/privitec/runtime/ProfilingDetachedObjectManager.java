/*
 * Wraps the manager's POJO and proxy lookups to count requests, splitting them into hits (a
 * non-null result) and misses (a null result). Both counting lookups synchronize on the instance.
 * dumpReport prints the counters followed by the base class's weak-reference statistics, and
 * createHook packages that report in a thread.
 */
package com.privitec.runtime;

import com.selberix.classes.CacheRootObject;
import com.selberix.classes.Persistent;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;

import java.io.PrintStream;

public class ProfilingDetachedObjectManager extends DetachedObjectsManager {

  private int mNumPojoRequests;
  private int mNumPojoSuccRequests;
  private int mNumPojoFailedRequests;

  private int mNumProxyRequests;
  private int mNumProxySuccRequests;
  private int mNumProxyFailedRequests;

  public int getNumPojoFailedRequests() {
    return mNumPojoFailedRequests;
  }

  public int getNumPojoRequests() {
    return mNumPojoRequests;
  }

  public int getNumPojoSuccRequests() {
    return mNumPojoSuccRequests;
  }

  public int getNumProxyFailedRequests() {
    return mNumProxyFailedRequests;
  }

  public int getNumProxyRequests() {
    return mNumProxyRequests;
  }

  public int getNumProxySuccRequests() {
    return mNumProxySuccRequests;
  }

  public ProfilingDetachedObjectManager(Database db) {
    super(db);
  }

  public synchronized Object findPOJO(CacheRootObject value, boolean allowProxy) throws CacheException {
    mNumPojoRequests++;
    // If the superclass call throws, only the total has been incremented. Otherwise exactly one of
    // success or failure is incremented, so total equals success plus failure.
    Object answer = super.findPOJO(value, allowProxy);
    if (answer == null) {
      mNumPojoFailedRequests++;
    } else {
      mNumPojoSuccRequests++;
    }
    return answer;
  }

  public synchronized Persistent findProxy(Object pojo, boolean loadOnDemand) throws Exception {
    mNumProxyRequests++;
    Persistent answer = super.findProxy(pojo, loadOnDemand);
    if (answer == null) {
      mNumProxyFailedRequests++;
    } else {
      mNumProxySuccRequests++;
    }
    return answer;
  }

  public void dumpReport(PrintStream out) {
    // The line reads total, then hits/misses. For example, 10 requests with 7 hits prints "Pojo
    // Requests:  10: 7/3".
    out.println("Pojo Requests:  " + mNumPojoRequests + ": " +
            mNumPojoSuccRequests + "/" + mNumPojoFailedRequests);
    out.println("Proxy Requests: " + mNumProxyRequests + ": " +
            mNumProxySuccRequests + "/" + mNumProxyFailedRequests);
    reportWeakStatistics(out);
  }

  protected boolean isProfileOn() {
    // Overrides the base flag so that profiling is always reported as enabled.
    return true;
  }

  public Thread createHook(final PrintStream out) {
    // The thread is returned unstarted, and the report is written only when the caller starts it
    // or registers it to be run.
    return (new Thread(new Runnable() {
      public void run() {
        dumpReport(out);
      }
    }));
  }
}
