/*
 * Key for one slot of a cached object value, made of the object reference, a node and an index
 * within that node. Keys order by reference, then node, then index, and can write themselves into
 * a list.
 */
package com.selberix.cache.jbind;

import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.SystemError;

import java.sql.SQLException;

class ZObjectValueKey implements Comparable
{
  private int mObjectReference;
  private int mNode;
  private int mIndex;

  public ZObjectValueKey(int objRef, int ii, int jj)
  {
    mObjectReference = objRef;
    mNode = ii;
    mIndex = jj;
  }
  /**
   * A negative object reference is left out, so the list receives only the node and the index.
   */
  public void appendToSysList(Object l) throws CacheException
  {
    try
    {
      if (mObjectReference >= 0)
        SysListProxy.setInteger(l, mObjectReference);
        SysListProxy.setInteger(l, mNode);
        SysListProxy.setInteger(l, mIndex);
    }
    catch (SQLException e)
    {
      throw new SystemError(e, "Error putting data into cache");
    }
  }

  /**
   * Ordering works by difference. For example, keys (3,2,1) and (3,4,0) tie on reference, then
   * give 2-4 = -2 at the node step, so the first key sorts earlier.
   */
  public int compareTo(Object o)
  {
    int s = mObjectReference - ((ZObjectValueKey) o).mObjectReference;
    if (s != 0)
      return s;
    s = mNode - ((ZObjectValueKey) o).mNode;
    if (s != 0)
      return s;
    return mIndex - ((ZObjectValueKey) o).mIndex;
  }
  /**
   * Equal exactly when all three parts match; the argument must be a ZObjectValueKey.
   */
  public boolean equals(Object other)
  {
    return ((mObjectReference == ((ZObjectValueKey) other).mObjectReference) &&
            (mNode == ((ZObjectValueKey) other).mNode) &&
            (mIndex == ((ZObjectValueKey) other).mIndex));
  }
  public int getObjectReference()
  {
    return mObjectReference;
  }

  public String toString()
  {
    return "$zovjval("+mObjectReference+","+mNode+","+mIndex+")";
  }
}
