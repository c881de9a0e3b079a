/*
 * Combines an ordered chain of Java2DBMapping providers into single answers about how Java classes
 * and members map to Caché classes and SQL tables. The chain starts with one
 * DefaultMappingProvider, and addMetadataProvider prepends, so the default provider stays last and
 * newer providers are asked first. Class-level queries take the first usable answer or merge
 * answers across the chain. Member queries wrap each provider in a Java2DBPropertyMappingDelegator
 * when the member is a PropertyDescriptor, and otherwise go to the first ClassMerger provider,
 * whose index findMerger caches. The tool also records compiled class-name mappings, prefix-based
 * exclusions and dependencies, and for relationships it searches the target class for an inverse
 * field.
 */
package com.privitec.tools.objects;

import com.selberix.cache.ClassAnalizer;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CacheRelationshipInfo;
import com.selberix.objects.reflect.TypeModifiers;

import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * The setDefault* methods cast the last array element to DefaultMappingProvider, so they depend on
 * the default provider staying at the end of the chain.
 */
public class DefaultMappingTool implements MappingToolInterface, TypeModifiers {
    /**
     * close installs this shared empty array, so every provider loop afterwards runs zero times.
     */
    private static final Java2DBMapping[] EMPTY_ARRAY = new Java2DBMapping[0];
    /**
     * May be null, in which case registerDependency only checks exclusions and records nothing.
     */
    private Set mDependencies;
    /**
     * Kept sorted so testForExclusion can find the greatest excluded prefix at or below a name
     * with one headSet call; created on the first non-null addExclusions.
     */
    private SortedSet mExclusions;
    /**
     * Index of the first ClassMerger provider; -1 means findMerger has not searched yet.
     */
    private int mMerger = -1;
    /**
     * Source-to-destination class names for compiled mappings only; null until classMapped records
     * the first compiled one.
     */
    private Map mMappedClasses;
    /**
     * Index 0 is asked first; the default provider is last.
     */
    private Java2DBMapping[] mMappingProviders;
    /**
     * Records every mapping passed to classMapped, compiled or not.
     */
    private Map mTypeMap;

    /**
     * Chains to the no-argument constructor first so the default provider exists before the
     * dependency set is stored.
     */
    public DefaultMappingTool(Set deps) {
        this();
        mDependencies = deps;
    }

    public DefaultMappingTool() {
        // The chain starts with exactly one element, the default provider, which later additions
        // push towards the end.
        mMappingProviders = new Java2DBMapping[1];
        mMappingProviders[0] = new DefaultMappingProvider(this);
    }

    public void setDependecies(Set deps) {
        mDependencies = deps;
    }

    /**
     * Prepends, so the newest provider has the highest precedence: starting from [default], adding
     * A gives [A, default] and then adding B gives [B, A, default].
     */
    public void addMetadataProvider(Java2DBMapping provider) {
        Java2DBMapping[] temp = new Java2DBMapping[mMappingProviders.length + 1];
        temp[0] = provider;
        System.arraycopy(mMappingProviders, 0, temp, 1, mMappingProviders.length);
        mMappingProviders = temp;
    }

    /**
     * Forwards to the default provider at the end of the chain.
     */
    public void setDefaultAccessLevel(int mode) {
        ((DefaultMappingProvider) mMappingProviders[mMappingProviders.length - 1]).setDefaultAccessLevel(mode);
    }

    public void setDefaultAccessType(int mode) {
        ((DefaultMappingProvider) mMappingProviders[mMappingProviders.length - 1]).setDefaultAccessType(mode);
    }

    public void setDefaultJavaProjectionPackage(String pkg_name) {
        ((DefaultMappingProvider) mMappingProviders[mMappingProviders.length - 1]).setDefaultJavaProjectionPackage(pkg_name);
    }

    public void setIgnoreNestedGenerics(boolean yes) {
        ((DefaultMappingProvider) mMappingProviders[mMappingProviders.length - 1]).setIgnoreNestedGenerics(yes);
    }

    public String cacheFieldNameFor(Object field, Set deps) {
        String ls = cacheFieldNameFor(field);
        if (deps != null && deps.contains(ls)) {
            return ls;
        }
        return ls;
    }

    /**
     * Unions the unmapped fields reported by every ClassMerger in the chain; providers of other
     * kinds are skipped, and the set is empty when there are none.
     */
    public Set listUnmappedFields(Class type) {
        Set result = new HashSet();

        for (int i = 0; i < mMappingProviders.length; i++) {
            Java2DBMapping p = mMappingProviders[i];
            if (p instanceof ClassMerger) {
                result.addAll(((ClassMerger) p).listUnmappedFields(type));
            }
        }
        return result;
    }

    /**
     * Returns null both when nothing has been compiled yet and when the name has no compiled
     * mapping.
     */
    public String cacheMappedClassNameFor(String name) {
        if (mMappedClasses == null)
            return null;
        return ((String) mMappedClasses.get(name));
    }

    /**
     * Every mapping goes into mTypeMap, but only compiled ones go into mMappedClasses, which is
     * the map that cacheMappedClassNameFor and getTypemap read.
     */
    public void classMapped(String src, String dest, boolean wasCompiled) {
        if (mTypeMap == null)
            mTypeMap = new HashMap();
        mTypeMap.put(src, dest);
        if (!wasCompiled)
            return;
        if (mMappedClasses == null)
            mMappedClasses = new HashMap();
        mMappedClasses.put(src, dest);
    }

    /**
     * Returns the compiled-mappings map itself, not mTypeMap, and null before the first compiled
     * mapping.
     */
    public Map getTypemap() {
        return mMappedClasses;
    }

    /**
     * A null collection is ignored; entries must be Strings, because the TreeSet compares them and
     * testForExclusion casts them to String.
     */
    public void addExclusions(Collection colclasses) {
        if (colclasses == null)
            return;
        if (mExclusions == null)
            mExclusions = new TreeSet();
        mExclusions.addAll(colclasses);
    }

    /**
     * An excluded class is refused without being recorded; otherwise it returns true even when
     * there is no dependency set to add to.
     */
    public boolean registerDependency(Class cls) {
        if (testForExclusion(cls.getName()))
            return false;
        if (mDependencies != null)
            mDependencies.add(cls);
        return true;
    }

    /**
     * Treats each exclusion as a name prefix.
     */
    public boolean testForExclusion(String nm) {
        SortedSet lset;

        if (mExclusions == null)
            return false;
        // headSet is exclusive, so appending "\0" makes the bound sort just above nm and keeps an
        // entry equal to nm; for exclusions {"com.a", "com.b"} and nm "com.a.X" the head set is
        // {"com.a"}.
        lset = mExclusions.headSet(nm + "\0");
        if (lset.isEmpty())
            return false;
        // Only the greatest entry below the bound is tested: for "com.a.X" that is "com.a", a
        // prefix, so true; for "com.c" it is "com.b", not a prefix, so false.
        if (nm.startsWith((String) lset.last()))
            return true;

        return false;
    }

    /**
     * Hands out the live array, so callers see the chain in precedence order.
     */
    public Java2DBMapping[] getMappingProviders() {
        return mMappingProviders;
    }

    /**
     * Members that are not PropertyDescriptors go to the merger provider; findMerger throws
     * IllegalStateException if the chain has no ClassMerger.
     */
    public String cacheFieldTypeFor(Object field) {
        String result;

        if (!(field instanceof PropertyDescriptor)) {
            findMerger();
            return mMappingProviders[mMerger].cacheFieldTypeFor(field);
        }
        result = null;
        // The first non-null Caché type wins; null if no provider answers.
        for (int i = 0; i < mMappingProviders.length; i++) {
            Java2DBPropertyMappingDelegator p = new Java2DBPropertyMappingDelegator(mMappingProviders[i]);
            result = p.cacheFieldTypeFor(field);
            if (result != null)
                break;
        }
        return result;
    }

    /**
     * Takes the first provider's relationship and completes it with the same delegator: it fills a
     * missing inverse field, lets checkIfReference drop it, then guesses a missing inverse class.
     */
    public CacheRelationshipInfo relationshipFor(Object field) {
        CacheRelationshipInfo result;
        Java2DBPropertyMapping p;

        if (!(field instanceof PropertyDescriptor)) {
            findMerger();
            return mMappingProviders[mMerger].relationshipFor(field);
        }
        result = null;
        for (int i = 0; i < mMappingProviders.length; i++) {
            p = new Java2DBPropertyMappingDelegator(mMappingProviders[i]);
            result = p.relationshipFor(field);
            if (result != null) {
                // Searches the target class for the complementary field only when the provider did
                // not name one.
                if (result.inverseField == null)
                    tryToFindInverseField(p, field, result);
                // May turn the answer into null; the loop still stops below, so later providers
                // are not asked.
                result = checkIfReference(p, field, result);
                if (result != null && result.inverseClass == null)
                    tryToGuessInverseClass(result, field);
                break;
            }
        }
        return result;
    }

    /**
     * A compiled mapping recorded by classMapped overrides every provider.
     */
    public String cacheClassNameFor(Class type) {
        String cls;
        String name;
        String pkg;
        int ind;

        name = cacheMappedClassNameFor(type.getName());
        if (name != null)
            return name;

        cls = null;
        for (int i = 0; i < mMappingProviders.length; i++) {
            cls = mMappingProviders[i].cacheClassNameFor(type);
            if (cls != null)
                break;
        }
        // Places the provider's name in the package from packageNameFor, or in "User" when no
        // provider gives a package and the name is unqualified.
        if (cls != null) {
            pkg = packageNameFor(type);
            ind = cls.lastIndexOf('.');
            // With package "pkg", "a.b.Foo" becomes "Foo" and then "pkg.Foo"; with no package,
            // "Foo" becomes "User.Foo" while "a.Foo" stays "a.Foo".
            if (pkg == null) {
                if (ind < 0)
                    pkg = "User";
            } else if (ind > 0) // keep only the simple name, the package comes from packageNameFor
                cls = cls.substring(ind + 1);

            if (pkg != null)
                cls = pkg + '.' + cls;
        }
        return cls;
    }

    /**
     * First non-null table name along the chain wins.
     */
    public String sqlTableNameFor(Class type) {
        String result;
        result = null;

        for (int i = 0; i < mMappingProviders.length; i++) {
            result = mMappingProviders[i].sqlTableNameFor(type);
            if (result != null)
                break;
        }
        return result;
    }

    /**
     * Always uses the delegator, whatever the member type; it does not go through the merger.
     */
    public String cacheFieldNameFor(Object field) {
        Java2DBPropertyMapping p;
        String result;

        result = null;
        for (int i = 0; i < mMappingProviders.length; i++) {
            p = new Java2DBPropertyMappingDelegator(mMappingProviders[i]);
            result = p.cacheFieldNameFor(field);
            if (result != null)
                break;
        }
        return result;
    }

    /**
     * First non-null primary key name wins.
     */
    public String primaryKeyNameFor(Class type) {
        String result = null;

        for (int i = 0; i < mMappingProviders.length; i++) {
            result = mMappingProviders[i].primaryKeyNameFor(type);
            if (result != null)
                break;
        }
        return result;
    }

    /**
     * Merges indices from every provider by index name; returns null, not an empty array, when no
     * provider has any.
     */
    public CacheIndexInfo[] allIndicesFor(Class type) {
        CacheIndexInfo[] result;
        Map all;
        CacheIndexInfo[] temp;
        CacheIndexInfo i;

        result = null;
        all = new HashMap();
        for (int k = 0; k < mMappingProviders.length; k++) {
            temp = mMappingProviders[k].allIndicesFor(type);
            if (temp == null)
                continue;
            // put replaces an earlier entry with the same name, so for duplicate names the
            // provider nearer the end of the chain wins; the replaced entry is not used.
            for (int m = 0; m < temp.length; m++)
                if ((i = (CacheIndexInfo) all.put(temp[m].getName(), temp[m])) != null)
                    ;
        }
        if (!all.isEmpty()) {
            result = new CacheIndexInfo[all.size()];
            // The array follows HashMap iteration order, not provider or declaration order.
            Iterator itr = all.values().iterator();
            int k = 0;
            while (itr.hasNext())
                result[k++] = (CacheIndexInfo) itr.next();
        }
        return result;
    }

    /**
     * Only a positive level counts as an answer; if none is positive the value from the last
     * provider, the default, is returned as it is.
     */
    public int getAccessLevel(Class c) {
        int result;

        result = -1;
        for (int i = 0; i < mMappingProviders.length; i++) {
            result = mMappingProviders[i].getAccessLevel(c);
            if (result > 0)
                break;
        }
        return result;
    }

    public String getJavaProjectionPackage(Class c) {
        String result = null;

        for (int i = 0; i < mMappingProviders.length; i++) {
            result = mMappingProviders[i].getJavaProjectionPackage(c);
            if (result != null)
                break;
        }
        return result;
    }

    public String getJavaProjectionClassName(Class c) {
        String result = null;

        for (int i = 0; i < mMappingProviders.length; i++) {
            result = mMappingProviders[i].getJavaProjectionClassName(c);
            if (result != null)
                break;
        }
        return result;
    }

    /**
     * Same rule as getAccessLevel: a positive value stops the search, otherwise the default
     * provider's value is returned.
     */
    public int getAccessType(Class c) {
        int result;

        result = -1;
        for (int i = 0; i < mMappingProviders.length; i++) {
            result = mMappingProviders[i].getAccessType(c);
            if (result > 0) // success
                break;
        }
        return result;
    }

    /**
     * True if any provider says so.
     */
    public boolean isSerial(Class c) {
        boolean result;
        result = false;

        for (int i = 0; i < mMappingProviders.length; i++) {
            result = mMappingProviders[i].isSerial(c);
            if (result) // success
                break;
        }
        return result;
    }

    /**
     * First non-null version ID wins.
     */
    public String getVersionID(Class c) {
        String result;
        result = null;
        for (int i = 0; i < mMappingProviders.length; i++) {
            result = mMappingProviders[i].getVersionID(c);
            if (result != null)
                break;
        }
        return result;
    }

    /**
     * Unlike access level, a kind of 0 is an answer here; only negative values pass to the next
     * provider.
     */
    public int getPropertyKind(Object field) {
        int result;
        Java2DBPropertyMappingDelegator p;

        if (!(field instanceof PropertyDescriptor)) {
            findMerger();
            return mMappingProviders[mMerger].getPropertyKind(field);
        }

        result = -1;
        for (int i = 0; i < mMappingProviders.length; i++) {
            p = new Java2DBPropertyMappingDelegator(mMappingProviders[i]);
            result = p.getPropertyKind(field);
            if (result >= 0)
                break;
        }
        // resolve this kind by asking every provider except the default one for a Caché type
        if (result == 33032) {
            String ct = null;

            // Stopping one short of the end leaves out the default provider, which is always last.
            for (int i = 0; i < mMappingProviders.length - 1; i++) {
                p = new Java2DBPropertyMappingDelegator(mMappingProviders[i]);
                ct = p.cacheFieldTypeFor(field);
                if (ct != null)
                    break;
            }
            if (ct != null) {
                result = 0;
            } else {
                result = 264;
            }
        }
        return result;
    }

    /**
     * True if any provider reports eager fetching; non-PropertyDescriptor members go to the merger
     * instead.
     */
    public boolean isFetchTypeEager(Object field) {
        boolean result;
        Java2DBPropertyMapping p;

        if (!(field instanceof PropertyDescriptor)) {
            findMerger();
            return mMappingProviders[mMerger].isFetchTypeEager(field);
        }

        result = false;
        for (int i = 0; i < mMappingProviders.length; i++) {
            p = new Java2DBPropertyMappingDelegator(mMappingProviders[i]);
            result = p.isFetchTypeEager(field);
            if (result) // success
                break;
        }
        return result;
    }

    /**
     * True if any provider marks the class; otherwise a nested class inherits the answer from its
     * enclosing class, recursing until getDeclaringClass returns null at a top-level class.
     */
    public boolean isClassTransient(Class type) {
        boolean result;
        result = false;

        for (int i = 0; i < mMappingProviders.length; i++) {
            result = mMappingProviders[i].isClassTransient(type);
            if (result) // success
                return result;
        }

        Class c = type.getDeclaringClass();
        if (c != null)
            result = isClassTransient(c);

        return result;
    }

    /**
     * A member not marked transient by any provider is still transient when its own type is a
     * transient class.
     */
    public boolean isMemberTransient(Object field) {
        boolean result;
        boolean r;
        Java2DBPropertyMappingDelegator p;

        if (!(field instanceof PropertyDescriptor)) {
            findMerger();
            return mMappingProviders[mMerger].isMemberTransient(field);
        }

        result = false;
        for (int i = 0; i < mMappingProviders.length; i++) {
            p = new Java2DBPropertyMappingDelegator(mMappingProviders[i]);
            r = p.isMemberTransient(field);
            if (r) // success
                return r;
        }
        return isClassTransient(DefaultMappingProvider.typeOfField((PropertyDescriptor) field));
    }

    /**
     * Merges parameters from every provider; an earlier provider's value wins on duplicate keys,
     * and the result is an empty map, never null, when none are given.
     */
    public Map getPropertyParameters(Object member) {
        Map result;
        Java2DBPropertyMappingDelegator p;

        if (!(member instanceof PropertyDescriptor)) {
            findMerger();
            return mMappingProviders[mMerger].getPropertyParameters(member);
        }

        result = new HashMap();
        for (int i = 0; i < mMappingProviders.length; i++) {
            p = new Java2DBPropertyMappingDelegator(mMappingProviders[i]);
            Map pparams = p.getPropertyParameters(member);
            if (pparams != null) {
                for (Iterator itr = pparams.entrySet().iterator(); itr.hasNext();) {
                    Map.Entry e = (Map.Entry) itr.next();
                    if (result.containsKey(e.getKey()))
                        continue;
                    result.put(e.getKey(), e.getValue());
                }
            }
        }
        return result;
    }

    /**
     * First non-null database ID wins.
     */
    public String getDatabaseID(Class c) {
        String result;

        result = null;
        for (int i = 0; i < mMappingProviders.length; i++) {
            result = mMappingProviders[i].getDatabaseID(c);
            if (result != null)
                break;
        }
        return result;
    }

    /**
     * As with property kind, 0 is an answer and only negative values pass on.
     */
    public int getDatabaseIDType(Class c) {
        int result;

        result = -1;
        for (int i = 0; i < mMappingProviders.length; i++) {
            result = mMappingProviders[i].getDatabaseIDType(c);
            if (result >= 0)
                break;
        }
        return result;
    }

    /**
     * Closes every provider and clears its slot before dropping the array.
     */
    public void close() {
        for (int i = 0; i < mMappingProviders.length; i++) {
            mMappingProviders[i].close();
            mMappingProviders[i] = null;
        }
        mMappingProviders = EMPTY_ARRAY;
    }

    /**
     * Passes the same helper to every provider in the chain.
     */
    public void setHelperMapping(Java2DBMapping helper) {
        for (int i = 0; i < mMappingProviders.length; i++) {
            mMappingProviders[i].setHelperMapping(helper);
        }
    }

    /**
     * Gives every provider this tool, and so the whole chain, as its helper.
     */
    public void setSelfHelperMapping() {
        for (int i = 0; i < mMappingProviders.length; i++) {
            mMappingProviders[i].setHelperMapping(this);
        }
    }

    /**
     * True if any provider says so.
     */
    public boolean isPopulatable(Class c) {
        boolean result;
        result = false;

        for (int i = 0; i < mMappingProviders.length; i++) {
            result = mMappingProviders[i].isPopulatable(c);
            if (result) // success
                break;
        }
        return result;
    }

    /**
     * True if any provider says so.
     */
    public boolean isXMLSerializable(Class c) {
        boolean result;
        result = false;

        for (int i = 0; i < mMappingProviders.length; i++) {
            result = mMappingProviders[i].isXMLSerializable(c);
            if (result) // success
                break;
        }
        return result;
    }

    /**
     * Same merge rule as getPropertyParameters: the first provider to set a key keeps it.
     */
    public Map getClassParameters(Class o) {
        Map result;
        Map temp;

        result = new HashMap();
        for (int i = 0; i < mMappingProviders.length; i++) {
            temp = mMappingProviders[i].getClassParameters(o);
            if (temp != null) {
                for (Iterator itr = temp.entrySet().iterator(); itr.hasNext();) {
                    Map.Entry e = (Map.Entry) itr.next();
                    if (result.containsKey(e.getKey()))
                        continue;
                    result.put(e.getKey(), e.getValue());
                }
            }
        }
        return result;
    }

    /**
     * First non-null superclass name wins.
     */
    public String getExtendedClass(Class c) {
        String result = null;

        for (int i = 0; i < mMappingProviders.length; i++) {
            result = mMappingProviders[i].getExtendedClass(c);
            if (result != null)
                break;
        }
        return result;
    }

    /**
     * Unions interface names in order of first appearance, dropping duplicates by equals; returns
     * an empty array when there are none.
     */
    public String[] getImplementedClasses(Class c) {
        List result;
        String[] lst;

        result = new ArrayList();
        for (int i = 0; i < mMappingProviders.length; i++) {
            lst = mMappingProviders[i].getImplementedClasses(c);
            if (lst != null) {
                for (int k = 0; k < lst.length; k++)
                    if (!result.contains(lst[k]))
                        result.add(lst[k]);
            }
        }
        return (String[]) result.toArray(new String[result.size()]);
    }

    /**
     * True if any provider marks the property required; non-PropertyDescriptor members go to the
     * merger.
     */
    public boolean isPropertyRequired(Object prop) {
        boolean result;
        Java2DBPropertyMappingDelegator p;

        if (!(prop instanceof PropertyDescriptor)) {
            findMerger();
            return mMappingProviders[mMerger].isPropertyRequired(prop);
        }

        result = false;
        for (int i = 0; i < mMappingProviders.length; i++) {
            p = new Java2DBPropertyMappingDelegator(mMappingProviders[i]);
            result = p.isPropertyRequired(prop);
            if (result)
                break;
        }
        return result;
    }

    /**
     * Forwards to the default provider at the end of the chain.
     */
    public void setDefaultReplacement(char replace, String with) {
        ((DefaultMappingProvider) mMappingProviders[mMappingProviders.length - 1]).setDefaultReplacement(replace, with);
    }

    public void setUseGettersOnly(boolean True) {
        ((DefaultMappingProvider) mMappingProviders[mMappingProviders.length - 1]).setUseGettersOnly(True);
    }

    /**
     * Filters relationships only for providers whose name ends with "HibernateProvider"; every
     * other provider's answer passes through unchanged.
     */
    private CacheRelationshipInfo checkIfReference(Java2DBPropertyMapping metadata, Object property, CacheRelationshipInfo result) {
        String cls;

        if (metadata instanceof Java2DBPropertyMappingDelegator)
            cls = ((Java2DBPropertyMappingDelegator) metadata).getProviderName();
        else
            cls = metadata.getClass().getName();

        if (!cls.endsWith("HibernateProvider"))
            return result;
        if (!(property instanceof PropertyDescriptor))
            return result;

        // Relationships to many objects or to children are always kept.
        if (result.pointsToManyOrChildren) // not an issue
            return result;

        Class c = PersistentPropertyDescriptor.getDeclaringClass((PropertyDescriptor) property);
        // Avoid recursive property ID definitions
        if (cacheClassName(result).equals(c.getName()))
        {
            return null;
        }
        // A remaining single reference is kept only if an inverse field was found, otherwise the
        // relationship is dropped.
        if (result.inverseField != null)
            return result;

        return null;
    }

    /**
     * A Class target goes through cacheClassNameFor, so compiled mappings and packages apply; any
     * other target is cast to String as it is.
     */
    public String cacheClassName(CacheRelationshipInfo ref) {
        if (ref.inverseClass instanceof Class)
            return cacheClassNameFor((Class) ref.inverseClass);

        return ((String) ref.inverseClass);
    }

    /**
     * Searches the target class's fields in three passes, each stopping at the first match, and
     * stores that field's Caché name as r.inverseField; r is left unchanged if no pass matches or
     * the fields cannot be loaded.
     */
    private void tryToFindInverseField(Java2DBPropertyMapping metadata, Object decl, CacheRelationshipInfo r) {
        Iterator itr;
        CacheRelationshipInfo r2;
        Set temp;
        Class c;
        String inverse;
        String prop;

        if (!(decl instanceof PropertyDescriptor))
            return;

        // The declaring class's loader is used below to load a target given only by name.
        c = PersistentPropertyDescriptor.getDeclaringClass((PropertyDescriptor) decl);

        // getFields needs a target, so a missing inverse class is guessed first.
        if (r.inverseClass == null) // to populate r.inverseClass
            tryToGuessInverseClass(r, decl);

        temp = getFields(r.inverseClass, c.getClassLoader());
        if (temp == null)
            return;
        inverse = cacheClassNameFor(c);
        // The Caché names of this class and property are taken before the loops, because the loops
        // reuse decl for the candidate fields.
        prop = cacheFieldNameFor(decl);

        itr = temp.iterator();
        // First pass: a relationship back to this class whose inverse field names this property.
        while (itr.hasNext()) {
            decl = itr.next();
            r2 = metadata.relationshipFor(decl);
            if (r2 == null)
                continue;

            if (r2.inverseClass == null) // to populate r2.inverseClass
                tryToGuessInverseClass(r2, decl);

            if (!inverse.equals(cacheClassName(r2)))
                continue;
            if (!prop.equals(r2.inverseField))
                continue;

            // found complementary references via inverse fields
            r.inverseField = cacheFieldNameFor(decl);

            return;
        }

        itr = temp.iterator();
        // Second pass: any relationship back to this class, whatever its inverse field.
        while (itr.hasNext()) {
            decl = itr.next();
            r2 = metadata.relationshipFor(decl);
            if (r2 == null)
                continue;

            if (!inverse.equals(cacheClassName(r2)))
                continue;

            // found reference via type only using reflection
            r.inverseField = cacheFieldNameFor(decl);

            return;
        }

        itr = temp.iterator();
        // Third pass: any field of non-zero kind whose Caché type equals this class's Caché name.
        while (itr.hasNext()) {
            decl = itr.next();
            if (metadata.getPropertyKind(decl) == 0)
                continue;

            if (!inverse.equals(metadata.cacheFieldTypeFor(decl)))
                continue;

            // found reference via Caché field type using reflection
            r.inverseField = cacheFieldNameFor(decl);

            return;
        }
    }

    /**
     * Uses the default provider's Java field type as the guess, whatever the other providers say.
     */
    private void tryToGuessInverseClass(CacheRelationshipInfo r, Object decl) {
        if (!(decl instanceof PropertyDescriptor))
            return; // must not be here

        r.inverseClass = ((DefaultMappingProvider) mMappingProviders[mMappingProviders.length - 1]).javaFieldTypeFor(decl);
    }

    /**
     * Accepts a Class or a class name; a name is loaded and initialized through ldr, and any other
     * object or an unknown name yields null.
     */
    private Set getFields(Object cls, ClassLoader ldr) {
        Class c;
        Set result;

        result = null;
        if (!(cls instanceof Class)) {
            try {
                if (!(cls instanceof String))
                    return null;
                c = Class.forName((String) cls, true, ldr);
            } catch (ClassNotFoundException e) {
                return null;
            }
        } else {
            c = (Class) cls;
        }

        // The access type chooses between persistable fields and getter/setter pairs, passing true
        // or false for the two pair modes; any other type throws IllegalArgumentException, which
        // reaches the caller of relationshipFor.
        switch (getAccessType(c)) {
            case 12001:
                result = ClassAnalizer.getPersistableFields(c, null, getAccessLevel(c), false);
                break;
            case 12002:
                result = ClassAnalizer.getGetSetPairs(c, getAccessLevel(c), true);
                break;
            case 12006:
                result = ClassAnalizer.getGetSetPairs(c, getAccessLevel(c), false);
                break;
            default:
                throw new IllegalArgumentException("Unsupported access type.");
        }

        return result;
    }

    /**
     * Searches only once: after a ClassMerger is found its index is reused; if the chain has none,
     * each call throws IllegalStateException.
     */
    private void findMerger() {
        if (mMerger >= 0)
            return;
        for (int k = 0; k < mMappingProviders.length; k++)
            if (mMappingProviders[k] instanceof ClassMerger) {
                mMerger = k;
                return;
            }

        throw new IllegalStateException();
    }

    /**
     * Returns the first non-null column name; non-PropertyDescriptor members go to the merger.
     */
    public String sqlColumnNameFor(Object field) {
        String result;
        Java2DBPropertyMappingDelegator p;

        if (!(field instanceof PropertyDescriptor)) {
            findMerger();
            return mMappingProviders[mMerger].sqlColumnNameFor(field);
        }

        result = null;
        for (int i = 0; i < mMappingProviders.length; i++) {
            p = new Java2DBPropertyMappingDelegator(mMappingProviders[i]);
            result = p.sqlColumnNameFor(field);
            if (result != null)
                return result;
        }
        return result;
    }

    /**
     * First non-null package wins; cacheClassNameFor uses it to place class names.
     */
    public String packageNameFor(Class cls) {
        String result = null;

        for (int i = 0; i < mMappingProviders.length; i++) {
            result = mMappingProviders[i].packageNameFor(cls);
            if (result != null)
                break;
        }
        return result;
    }

    /**
     * First non-null schema name wins.
     */
    public String sqlSchemaNameFor(Class cls) {
        String result = null;

        for (int i = 0; i < mMappingProviders.length; i++) {
            result = mMappingProviders[i].sqlSchemaNameFor(cls);
            if (result != null)
                break;
        }
        return result;
    }

    /**
     * Unions the named queries in provider order, dropping ones equal to a query already
     * collected; never null.
     */
    public List getNamedQueries(Class c) {
        List result;
        List temp;
        NamedQuery q;

        result = new ArrayList();
        for (int i = 0; i < mMappingProviders.length; i++) {
            temp = mMappingProviders[i].getNamedQueries(c);
            if (temp != null) {
                for (Iterator itr = temp.iterator(); itr.hasNext();) {
                    q = (NamedQuery) itr.next();
                    if (result.contains(q))
                        continue;
                    result.add(q);
                }
            }
        }
        return result;
    }

    /**
     * A provider that can also handle members that are not PropertyDescriptors and report the
     * unmapped fields of a class; findMerger picks the first one in the chain.
     */
    protected interface ClassMerger extends Java2DBMapping {
        Set listUnmappedFields(Class cls);
    }

}
