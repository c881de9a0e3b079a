/*
 * Runs extent-level operations on the database classes that back persistent objects: counting
 * instances, deleting extents or class definitions, rebuilding indices and filling extents through
 * each class's Populate method. Public methods accept a CacheClass, a Java class or a class name,
 * resolve it through the ProxyManager and then invoke a class method or SQL on it. Bulk population
 * first weighs each class by its fields, recursing into referenced populatable classes. It then
 * populates every weighted class in ascending weight order, asking each for min times its weight
 * instances.
 */
package com.privitec.runtime;

import com.selberix.objects.StatusCode;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheMethod;
import com.privitec.ExtentManager;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class CachePOJOExtentManager  implements ExtentManager {

	/**
	 * Source of class lookups, the JDBC connection and the full database for every operation here.
	 */
	private ProxyManager mManager;

	public CachePOJOExtentManager(ProxyManager manager) {
		mManager = manager;
	}

	/**
	 * Resolved from "%Library.Populate" on the first isPopulatable call and reused afterwards.
	 */
	private CacheClass populatable = null;

	public int populate(Object clazz, int count) throws Exception {
		CacheClass cc = findCacheClass(clazz);
		// Classes that are not persistent or don't extend %Library.Populate return 0 without any
		// call. Otherwise the Integer returned by the class's Populate method is the result.
		if (!isPopulatable(cc)) {
			return 0;
		}
		CacheMethod populator = cc.getMethod("Populate", null);
		return ((Integer)populator.invoke(null, new Object[] {new Integer(count)})).intValue();
	}

	public long getNumberOfInstances(Object clazz) throws Exception {
		CacheClass cc = findCacheClass(clazz);
		String tbl = cc.getFullSQLTableName();
		String query = "select count(%ID) from "+tbl;
                // A null connection is taken to mean the manager was closed.
                if (mManager.mDB == null) {
                    throw new IllegalStateException("ObjectManager is closed.");
                }
		ResultSet rs = mManager.mDB.createStatement().executeQuery(query);
		// A count query without grouping returns exactly one row, so its single column is the
		// result.
		rs.next();
		return rs.getLong(1);
	}

	public void deleteClassDefinition(Object clazz) throws Exception {
		String cls;
		// Unlike findCacheClass, this resolves only to an implementation name and loads no
		// CacheClass.
		if (clazz instanceof CacheClass) {
			cls = ((CacheClass)clazz).getName();
		} else if (clazz instanceof Class) {
			cls = mManager.findImplementationName((Class)clazz);
		} else if (clazz instanceof String) {
			cls = mManager.findImplementationName((String)clazz);
		} else {
			throw new IllegalArgumentException("Do not know how to infer Cache Class from "+clazz.getClass().getName());
		}
		mManager.deleteClassDefinition(cls);		
	}

	public boolean killExtent(Object clazz) throws Exception {
		CacheClass cc = findCacheClass(clazz);		
		// Non-persistent classes and classes with no superclass report false, and nothing is
		// deleted.
		if (!cc.isPersistent()) {
			return false;
		}
		CacheClass superClass = cc.getSuperclass();
		if (superClass == null) {
			return false;
		}
		CacheMethod killExtent;
		String cls = superClass.getName();
		// A superclass such as "%Library.Persistent", which starts with % and ends with
		// Persistent, selects %KillExtent; any other superclass selects %DeleteExtent.
		if (cls.startsWith("%") && cls.endsWith("Persistent")) {
			killExtent = cc.getMethod("%KillExtent", null);
		} else {
			killExtent = cc.getMethod("%DeleteExtent", null);
		}
		Object result = killExtent.invoke(null, null);
		// The status object returned by the class method is checked through the full database's
		// parseStatus.
		mManager.getFullDatabase().parseStatus((StatusCode)result);
		return true;
	}

	public void rebuildIndices(Class clazz) throws Exception {
		CacheClass cc = findImplementation(clazz);
		CacheMethod m = cc.getMethod("%BuildIndices", null);
		m.invoke(null, null);
	}

    private CacheClass findImplementation(Class clazz) throws Exception {
		CacheClass result = mManager.findImplementation(clazz);
		// The class found through the manager is looked up again by name in the full database, and
		// that instance is returned.
		result = mManager.getFullDatabase().getCacheClass(result.getName());
		return result;
	}

	public Map populate(Collection classes, int min, int max) throws Exception {
            return populate(classes, min, max, true);
	}

	/**
	 * Classes reached through fields are weighted and populated too, not only those listed. With
	 * populate false nothing is written: the map holds the planned counts instead of created ones
	 * and has no TOTAL entry.
	 */
	public Map populate(Collection classes, int min, int max, boolean populate) throws Exception {
            Map cache = new HashMap(classes.size());
            Iterator it = classes.iterator();
            while (it.hasNext()) {
                Object clazz = it.next();
                CacheClass cc = this.findCacheClass(clazz);
                if (!isPopulatable(cc)) {
                    continue;
                }
                // Each root class gets a fresh parents set, but the shared cache means a class
                // reached from several roots is weighed once.
                this.calculateWeight(cc, new HashSet(), cache, max);
            }
            Comparator pc = new PopComp(cache);
            // Both collections sort with PopComp, so classes come in ascending weight and the
            // TOTAL key sorts first in the returned map.
            Map results = new TreeMap(pc);
            Set ordered = new TreeSet(pc);
            ordered.addAll(cache.keySet());
            it = ordered.iterator();
            int sum = 0;
            while (it.hasNext()) {
                CacheClass cc = (CacheClass)it.next();
                // Abstract classes keep their weight for the classes that reference them but are
                // never populated themselves.
                if (cc.isAbstract()) {
                    continue;
                }
                // Example: with min 10 and weight 6, the class is asked for 60 instances.
                int weight = min*((Integer)cache.get(cc)).intValue();
                if (populate) {
                    CacheMethod populator = cc.getMethod("Populate", null);
                    Object result = populator.invoke(null, new Object[] {new Integer(weight)});
                    sum += ((Integer)result).intValue();
                    if (results != null) {
                        results.put(cc, result);
                    }
                } else {
                    results.put(cc, new Integer(weight));
                }
            }
            if (populate) {
                results.put("TOTAL", new Integer(sum));
            }
            return results;
	}

	/**
	 * The weight is the sum, over fields whose type is a populatable class not already on the
	 * current recursion path, of that type's weight times max, with a floor of 1. Example with max
	 * 3: B has no such fields, so it weighs 1; A, with two fields of type B, weighs 1*3 + 1*3 = 6.
	 * While A is being weighed, a field of B that points back to A is skipped, which breaks the
	 * cycle.
	 */
	private Integer calculateWeight(CacheClass cc, Set parents, Map cache, int max) throws Exception {
		parents.add(cc);
		CacheField[] fields = cc.getFields();
		int sum = 0;
		for (int i =0; i < fields.length; i++) {
			CacheField field = fields[i];
			CacheClass subclass = field.getType();
			if (parents.contains(subclass) || !isPopulatable(subclass)) {
				continue;
			}
			Integer subResult = (Integer)cache.get(subclass);
			if (subResult == null) {
				subResult = calculateWeight(subclass, parents, cache, max);
			}
			sum += (subResult.intValue()*max);
		}
		// Removing cc once its fields are done lets a sibling branch still count it.
		parents.remove(cc);
		// Leaf classes get 1, so min*weight still asks them for min instances.
		if (sum == 0) {
			sum = 1;
		}
		Integer result = new Integer(sum);
		cache.put(cc, result);
		return result;
	}

	private boolean isPopulatable(CacheClass cls) throws Exception {
		if (!cls.isPersistent()) {
			return false;
		}
		if (populatable == null) {
			populatable = mManager.findCacheClassForPOJO("%Library.Populate");
		}
		return populatable.isAssignableFrom(cls);
	}

	private CacheClass findCacheClass(Object clazz) throws Exception {
		if (clazz instanceof CacheClass) {
			return (CacheClass)clazz;
		} else if (clazz instanceof Class) {
			return findImplementation((Class)clazz);
		} else if (clazz instanceof String) {
			// Names go through the POJO lookup and are then reloaded by name from the full
			// database, as findImplementation does for Java classes.
			CacheClass result = mManager.findCacheClassForPOJO((String)clazz);
			result = mManager.getFullDatabase().getCacheClass(result.getName());
			return result;
		} else {
			throw new IllegalArgumentException("Do not know how to find Cache Class for an instance of: "+clazz.getClass().getName());
		}
	}


        /**
         * Orders weighted classes by weight, using the weights map filled by calculateWeight. The
         * "TOTAL" string sorts before every class, and any other non-class argument throws
         * IllegalArgumentException.
         */
        private static class PopComp implements Comparator {

          private Map weights;

          public PopComp(Map weights) {
            this.weights = weights;
          }

          public int compare(Object o1, Object o2) {
            if (o1.equals(o2)) {
              return 0;
            }
            if ("TOTAL".equals(o1)) {
              return -1;
            }
            if ("TOTAL".equals(o2)) {
              return 1;
            }
            if (o1 instanceof CacheClass && o2 instanceof CacheClass) {
              int i1 = ((Integer)weights.get(o1)).intValue();
              int i2 = ((Integer)weights.get(o2)).intValue();
              int result = i1-i2;
              // Without this tie-break, a TreeSet or TreeMap would treat two classes of equal
              // weight as one key and drop one of them.
              if (result == 0) {
                result = o1.toString().compareTo(o2.toString());
              }
              return result;
            } else {
              throw new IllegalArgumentException();
            }
          }

        }

}
