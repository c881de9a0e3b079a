/*
 * Supplies default mapping settings for a configuration class that extends it: package exclusions,
 * access level and access type codes, projection package, source directory, class loader and fixed
 * limits. The constructor turns the string constants into integer codes through
 * calcDefaultAccessLevel and calcDefaultAccessType, and the setters may overwrite those codes
 * later. The exclusion set is created lazily and is shared by addExcludeString, getJavaExclusions
 * and getExclusions.
 */
package com.privitec.tools.objects;

import java.io.File;
import java.util.Collection;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Default implementation for the {@link Configurator} interface.
 * To use  default configuration, extend
 * DefaultConfigurator by your own public configuration class,
 * and  return an object of this class from the main mapping tool.
 */
public abstract class DefaultConfigurator implements Configurator
{

  public final static String INCLUDE = "";
  public final static String EXCLUDE = "";
  public final static String  DEFAULT_JAVA_PROJECTION_PACKAGE
     = "";
  public final static String  DEFAULT_ACCESS_LEVEL
     = "protected";
  public final static String  DEFAULT_ACCESS_TYPE
     = "";
  public final static String USE_ANNOTATIONS = "true";
  public final static String OPTIMISTIC_CONCURRENCY = "false";

  public SortedSet mExcludeList;
  int mDefaultAccessLevel;
  int mDefaultAccessType;
  String mDefaultJavaProjectionPackage = DEFAULT_JAVA_PROJECTION_PACKAGE;

  private boolean mExcludeJava = false;

  public DefaultConfigurator()
  {
    // "protected" matches neither branch of calcDefaultAccessLevel, so the level starts at 4.
    mDefaultAccessLevel = calcDefaultAccessLevel(DEFAULT_ACCESS_LEVEL);
    mDefaultAccessType = calcDefaultAccessType(DEFAULT_ACCESS_TYPE);
  }

  public Collection getExclusions()
  {
    // The prefixes are merged into mExcludeList itself, so they remain after
    // setExcludeJava(false). With the flag off and nothing added, the result is null, not an empty
    // collection.
    if (mExcludeJava) return getJavaExclusions();
    return mExcludeList;
  }

  public Collection getJavaExclusions()
  {
    String prefixes[] = {"java.", "javax.", "sun."};

    if (mExcludeList == null) mExcludeList = new TreeSet();

    if (!mExcludeList.contains(prefixes[0])) mExcludeList.add(prefixes[0]);
    if (!mExcludeList.contains(prefixes[1])) mExcludeList.add(prefixes[1]);
    if (!mExcludeList.contains(prefixes[2])) mExcludeList.add(prefixes[2]);

    return mExcludeList;
  }

  public int getDefaultAccessLevel()
  {
    return mDefaultAccessLevel;
  }

  public boolean enableOptimisticConcurrency()
  {
    return Boolean.valueOf(OPTIMISTIC_CONCURRENCY).booleanValue();
  }

  public int getDefaultAccessType()
  {
    return mDefaultAccessType;
  }

  public String getDefaultJavaProjectionPackage()
  {
    // An empty package name is reported as null, so callers see either null or a non-empty name.
    if (mDefaultJavaProjectionPackage != null && mDefaultJavaProjectionPackage.length() == 0) return null;
    return mDefaultJavaProjectionPackage;
  }

  public String getJavaSourceDir()
  {
    String curDir = System.getProperty("user.dir");
    return curDir + File.separator + "src";
  }

  public boolean generateForGettersOnly()
  {
    // unset (-1) or getter access (12002)
    if (mDefaultAccessType != -1 &&
        mDefaultAccessType != 12002
        ) return false;
    return true;
  }

  public ClassLoader getLoader()
  {
    return Thread.currentThread().getContextClassLoader();
  }

  public String getDollarReplacement()
  {
    return null;
  }

  public String getUnderscoreReplacement()
  {
    return null;
  }

  public boolean rebuildIndices()
  {
    return true;
  }

  public int getMaxStringLength()
  {
    return 4096;
  }

  public int getMaxStringLengthInKey()
  {
    return 128;
  }

  public void addExcludeString(String packageName)
  {
    if (mExcludeList == null) mExcludeList = new TreeSet();
    mExcludeList.add(packageName);
  }

  public void setExcludeJava(boolean excludeJava)
  {
    mExcludeJava = excludeJava;
  }

  public void setDefaultAccessLevel(int defaultAccessLevel)
  {
    mDefaultAccessLevel = defaultAccessLevel;
  }

  public void setDefaultAccessType(int defaultAccessType)
  {
    mDefaultAccessType = defaultAccessType;
  }

  public static int calcDefaultAccessLevel(String dalStr)
  {
    // protected by default
    int dal = 4;
      // Only the exact strings "private" (2) and "public" (1) change the result; any other string
      // gives 4, and null throws NullPointerException.
      if (dalStr.equals("private"))
    {
      dal = 2;
    } else if (dalStr.equals("public"))
    {
      dal = 1;
    }
    return dal;
  }

  public static int calcDefaultAccessType(String datStr)
  {
    // Matches are exact and case-sensitive; "getters" and "setters" both give 12002, and any
    // unrecognized string gives -1.
    if (datStr.equals("fields"))
    {
      return 12001;
    }
    if (datStr.equals("getters"))
    {
      return 12002;
    }
    if (datStr.equals("setters"))
    {
      return 12002;
    }

    if (datStr.equals("getters and setters"))
    {
      return 12006;
    }
    return -1;
  }

}
