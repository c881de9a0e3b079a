/*
 * Key naming one property of one object by oref and property name, ordered by oref and then by
 * name. It writes itself into a list and renders as $zobjproperty or $zobjmethod text.
 */
package com.selberix.cache.jbind;

import com.selberix.cache.Dataholder;
import com.selberix.jdbc.SysListProxy;
import com.selberix.objects.CacheException;
import com.selberix.objects.SystemError;

import java.sql.SQLException;

class TmpObjPropertyKey implements Comparable
{
  public String name;
  public int oref;

  public TmpObjPropertyKey(int objRef, String prop)
  {
    oref = objRef;
    name = prop;
  }

  /**
   * For example, (4,"Age") sorts before (5,"Age"), and (5,"Age") sorts before (5,"Name").
   */
  public int compareTo(Object o)
  {
    TmpObjPropertyKey a = (TmpObjPropertyKey) o;
    if (oref > a.oref)
      return 1;
    if (oref < a.oref)
      return -1;
    return name.compareTo(a.name);
  }


  /**
   * An argument of another class gives false instead of propagating the cast failure.
   */
  public boolean equals(Object other)
  {
    try
    {
      return compareTo(other) == 0;
    }
    catch (ClassCastException e)
    {
      return false;
    }
  }

  /**
   * A negative oref is left out, so the list then receives only the name.
   */
  public void appendToSysList(Object l) throws CacheException
  {
    try
    {
      if (oref >= 0)
        SysListProxy.setInteger(l, oref);
      SysListProxy.setString(l, name);
    }
    catch (SQLException e)
    {
      throw new SystemError(e, "Failed to get property from local cache");
    }
  }

  public String toString()
  {
    return "$zobjproperty(" + oref + "," + name + ")";
  }

  /**
   * Renders a setter call: the name "Age" becomes "AgeSet", followed by the right-hand value as an
   * oref string.
   */
  public String toString(Dataholder right)
  {
    return "$zobjmethod(" + oref + "," + name + "Set," + right.toOrefString() + ")";
  }

  public int getObjectReference()
  {
    return (oref);
  }
}
