/*
 * Gathers mapping metadata for Java classes from an existing database schema, while passing
 * configuration and naming calls through to a wrapped mapping tool. Collection happens as side
 * effects: classMapped with projected set records a class's schema definition, field queries such
 * as cacheFieldNameFor record the matching property and return null or -1, and listUnmappedFields
 * records declared properties that no Java member claimed. Results go into shared maps, including
 * a relationship map filled for both ends. The object from getCollectedDataProvider reads those
 * maps back, so class data should be collected before fields, and lookups made after collection.
 */
package com.privitec.tools.objects;

import com.selberix.cache.SysDatabase;
import com.selberix.classes.Dictionary.ClassDefinition;
import com.selberix.classes.Dictionary.PropertyDefinition;
import com.selberix.objects.CacheException;
import com.selberix.objects.Database;
import com.selberix.objects.Id;
import com.selberix.objects.reflect.CacheClass;
import com.selberix.objects.reflect.CacheField;
import com.selberix.objects.reflect.CacheIndexData;
import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CacheRelationshipInfo;
import com.selberix.objects.reflect.CandidateKeyInfo;
import com.selberix.objects.reflect.TypeModifiers;

import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClassMergeTool implements MappingToolInterface,
		TypeModifiers {
	/**
	 * Used to look up schema classes and, cast to SysDatabase in classMapped, for its class
	 * loader.
	 */
	private Database mDB;
	/**
	 * Shared store read by the provider: Class keys hold ClassData, Member keys hold FieldData or
	 * the EmptyObject marker, and "Class||property" string keys hold FieldData for unmapped
	 * properties.
	 */
	private Map mCollectedData;
	private Map mOriginMap;
	/**
	 * Relationship descriptions keyed by fieldId, with an entry for each end of every relationship
	 * seen.
	 */
	private Map mRelationships;
	/**
	 * Java classes whose schema lookup failed; checked first so a missing class is looked up and
	 * reported only once.
	 */
	private Set mNotFoundClasses;
	/**
	 * Marker stored for members with no matching property, so they are not looked up again and
	 * read back as null.
	 */
	private static Object EmptyObject = new Object();
	/**
	 * Wrapped tool that supplies names, property kinds and all configuration; most public setters
	 * forward to it.
	 */
	private final MappingToolInterface mMappingProvider;

	public ClassMergeTool(Database b, MappingToolInterface mpi) {
		mDB = b;
		mMappingProvider = mpi;
		mCollectedData = new HashMap();
		mNotFoundClasses = new HashSet();
		mOriginMap = new HashMap();
		mRelationships = new HashMap();
	}

	/**
	 * Each call returns a new view, but all views read the same live maps, so data collected later
	 * is visible through earlier views.
	 */
	public Java2DBMapping getCollectedDataProvider() {
		return new CollectedDataProvider();
	}

	/**
	 * Requires a ClassData already stored for clazz by classMapped, since the fetched value is
	 * used directly; fills that ClassData's unmapped set and returns null on both paths, the set
	 * itself being read through getUnmappedFields.
	 */
	private Set collectUnmappedFields(Class clazz) throws CacheException {
		CacheClass cc = findCacheClass(clazz);
		if (cc == null)
			return null;
		((ClassData) mCollectedData.get(clazz)).createUnmappedFieldSet(cc,
				mCollectedData, mDB, this);
		return null;
	}

	/**
	 * Returns an empty set for classes with no schema class; otherwise the set built by
	 * createUnmappedFieldSet, which is null until that has run for the class.
	 */
	private Set getUnmappedFields(Class clazz) {
		if (findCacheClass(clazz) == null)
			return new HashSet();
		return ((ClassData) mCollectedData.get(clazz)).getUnmappedFields();
	}

	private void collectFieldDataNoException(Object fieldOrMethod) {
			// Any prior entry, including the EmptyObject marker, stops a second lookup, so each
			// member is collected at most once.
			if (mCollectedData.containsKey(fieldOrMethod))
				return;
		try {
			collectFieldData(fieldOrMethod);
		} catch (CacheException e) {
			// Eat this exception, since we will just continue
			Member member = (Member) fieldOrMethod;
			String key = member.getDeclaringClass() + ":" + member.getName();
			System.out.println("Cache Field for " + key
					+ " is invalid in Cache");
		}
	}

	/**
	 * Maps both the EmptyObject marker and an absent key to null, so callers need only one null
	 * check.
	 */
	private FieldData getCollectedData(Object fieldOrMethod) {
		Object o = mCollectedData.get(fieldOrMethod);
		if (o == EmptyObject)
			return null;
		return (FieldData) o;
	}

	private void collectClassData(Class clazz) throws CacheException {
		CacheClass cc = findCacheClass(clazz);
		if (cc == null)
			return;
		// The best candidate key's SQL name becomes the primary key name; with no candidate key it
		// stays null.
		CandidateKeyInfo bestID = cc.getBestCandidateKey();
		String bestKey = null;
		if (bestID != null) {
			bestKey = bestID.getSQLName();
		}
		ClassData retobj = new ClassData(cc.getIndexInfo(), bestKey);
		retobj.cacheClassName = cc.getName();
		retobj.sqlTableName = cc.getSQLTableName();
		retobj.isSerial = cc.isSerial();
		retobj.javaProjectionPackage = cc.getJavaPackage();
		retobj.javaProjectionClassName = cc.getJavaClassName();
		// Keeps only the simple name: "a.b.Foo" gives lastIndexOf 3 and stores "Foo"; a name with
		// no dot is kept whole.
		int i = retobj.javaProjectionClassName.lastIndexOf('.');
		if (i >= 0) {
			retobj.javaProjectionClassName = retobj.javaProjectionClassName
					.substring(i + 1);
		}

		// The first schema superclass becomes primarySuper and the rest fill secondarySupers in
		// order; with three superclasses the array has two slots, filled at index i - 1. With one
		// or none the array stays null.
		CacheClass[] ccsupers = cc.getCacheSuperclasses();
		if (ccsupers.length > 1)
			retobj.secondarySupers = new String[ccsupers.length - 1];
		for (i = 0; i < ccsupers.length; i++) {
			String superName = ccsupers[i].getName();
			if (i == 0)
				retobj.primarySuper = superName;
			else
				retobj.secondarySupers[i - 1] = superName;
			// Each flag is set if any superclass, primary or secondary, has the matching name.
			if ("%Library.Populate".equals(superName))
				retobj.isPopulatable = true;
			if ("%XML.Adaptor".equals(superName))
				retobj.isXMLAdapter = true;
		}
		// An empty parameter map leaves classParameters null, so the provider returns null rather
		// than an empty map.
		Map p = getParameters(mDB, cc);
		if (!p.isEmpty())
			retobj.classParameters = p;
		// Stored under the Class key, where collectFieldData and collectUnmappedFields look it up.
		mCollectedData.put(clazz, retobj);
	}

	private void collectFieldData(Object fieldOrMethod) throws CacheException {
		CacheField cf = cacheFieldFor(fieldOrMethod);
		if (cf == null) {
			// Members with no matching property get the marker so later calls skip them.
			mCollectedData.put(fieldOrMethod, EmptyObject);
			return;
		}
		// Marks the property as mapped on its class only if classMapped already stored ClassData
		// for the declaring class; fields collected before that are not excluded from the unmapped
		// set.
		Class clazz = ((Member) fieldOrMethod).getDeclaringClass();
		ClassData cd = (ClassData) mCollectedData.get(clazz);
		if (cd != null) {
			cd.fieldMapped(cf);
		}
		FieldData fd = new FieldData(cf, mDB);
		mCollectedData.put(fieldOrMethod, fd);
		mOriginMap.put(cf, fieldOrMethod);
		// The wrapped tool's property kind decides direction: any non-zero kind is treated as the
		// many or children side.
		if (cf.isRelationship()) {
			collectRelationshipData(cf, mMappingProvider
					.getPropertyKind(fieldOrMethod) != 0);
		}
	}

	/**
	 * Asks the wrapped tool for the property name, passing a new empty short-name set each time;
	 * returns null when the declaring class has no schema class, otherwise whatever the class's
	 * getField returns.
	 */
	private CacheField cacheFieldFor(Object fieldOrMethod)
			throws CacheException {
		Class clazz = ((Member) fieldOrMethod).getDeclaringClass();
		CacheClass cc = findCacheClass(clazz);
		if (cc == null)
			return null;
		String cfname = mMappingProvider.cacheFieldNameFor(fieldOrMethod,
				new HashSet());
		return cc.getField(cfname);
	}

	/**
	 * Builds the key used by mRelationships, mappedFields, unmapped entries and PropertyDefinition
	 * lookups; class "Pkg.Person" and property "Name" give "Pkg.Person||Name". The declaring class
	 * is used, so an inherited property keys under its superclass.
	 */
	private static String fieldId(CacheField cf) throws CacheException {
		String declaringClass = cf.getDeclaringCacheClass().getName();
		String name = cf.getName();
		return declaringClass + "||" + name;
	}

	private static Map getParameters(Database db, CacheField cf)
			throws CacheException {
		// The fieldId string doubles as the Id of the stored property definition.
		String id = fieldId(cf);
		PropertyDefinition prop = (PropertyDefinition) PropertyDefinition
				._open(db, new Id(id));
		return convertParametersMap(prop.getParameters());
	}

	private static Map getParameters(Database db, CacheClass cc)
			throws CacheException {
		ClassDefinition cd = (ClassDefinition) ClassDefinition._open(db,
				new Id(cc.getName()));
		return convertParametersMap(cd.getParameters());
	}

	/**
	 * Copies into a new map, dropping entries whose value is null, so an all-null parameter set
	 * yields an empty map.
	 */
	private static Map convertParametersMap(Map parameters) {
		Map ret = new HashMap();
		Set entrySet = parameters.entrySet();
		for (Iterator iter = entrySet.iterator(); iter.hasNext();) {
			Map.Entry entry = (Map.Entry) iter.next();
			if (entry.getValue() == null)
				continue;
			ret.put(entry.getKey(), entry.getValue());
		}
		return ret;
	}

	/**
	 * Records this end under its fieldId, overwriting any earlier entry, then the opposite end
	 * unless already present; the inverse class is the element type for a many or children end and
	 * the plain type otherwise.
	 */
	private void collectRelationshipData(CacheField cf,
			boolean pointsToManyOrChildren) throws CacheException {
		CacheRelationshipInfo rt = new CacheRelationshipInfo();
		if (pointsToManyOrChildren) {
			rt.inverseClass = cf.getElementTypeName();
		} else {
			rt.inverseClass = cf.getTypeName();
		}
		rt.inverseField = cf.getInverseFieldName();
		if (cf.isParentChildRelationship()) {
			rt.parentChild = true;
		}
		rt.pointsToManyOrChildren = pointsToManyOrChildren;
		mRelationships.put(fieldId(cf), rt);
		// Need to do the other side of this relationship
		String cacheClassName = cacheClassName(rt);
		CacheClass cc = mDB.getCacheClass(cacheClassName);
		CacheField cf2 = cc.getField(rt.inverseField);
		String idx = fieldId(cf2);
		// An existing entry for the opposite end is kept, so an end already recorded from its own
		// side is not replaced by this mirrored one.
		if (mRelationships.containsKey(idx))
			return;

		CacheRelationshipInfo rt2 = new CacheRelationshipInfo();
		rt2.inverseClass = cf.getDeclaringCacheClass().getName();
		rt2.inverseField = cf.getName();
		if (cf.isParentChildRelationship()) {
			rt2.parentChild = true;
		}
		// The mirror flips direction: if this end points to many, the opposite end is recorded as
		// pointing to one, and the reverse.
		rt2.pointsToManyOrChildren = !pointsToManyOrChildren;
		mRelationships.put(idx, rt2);
	}

	/**
	 * inverseClass is an Object: a Class is named through the wrapped tool, anything else is cast
	 * to String.
	 */
	public String cacheClassName(CacheRelationshipInfo rel) {
		if (rel.inverseClass instanceof Class) {
			return cacheClassNameFor((Class) rel.inverseClass);
		}
		return (String) rel.inverseClass;
	}

	public void setSelfHelperMapping() {
		throw new UnsupportedOperationException(
				"Method setSelfHelperMapping() is not implemented in class com.privitec.tools.objects.ClassMergeTool");

	}

	private CacheClass findCacheClass(Class clazz) {
		if (mNotFoundClasses.contains(clazz))
			return null;
		// Successful lookups are not remembered here; only failures are added to mNotFoundClasses.
		try {
			String cacheClassName = cacheClassNameFor(clazz);
			return mDB.getCacheClass(cacheClassName);
		} catch (CacheException e) {
			// 5351: class does not exist
			if (e.getCode() == 5351) {
				System.out.println("Cache Class for " + clazz.getName()
						+ " not found in Cache");
			} else {
				// Any other error prints the full trace; in either case the class is then
				// remembered as not found.
				e.printFullTrace(System.out);
			}
		}
		mNotFoundClasses.add(clazz);
		return null;
	}

	/**
	 * Snapshot of one property taken at construction; when collectionType is non-zero, type holds
	 * the element type rather than the collection type.
	 */
	private static class FieldData {
		public String name;
		public String type;
		public int collectionType;
		public Map parameters;
		public boolean isRequired;

		public FieldData(CacheField cf, Database db) throws CacheException {
			name = cf.getName();
			collectionType = cf.getCollectionType();
			if (collectionType == 0) {
				type = cf.getTypeName();
			} else {
				type = cf.getElementTypeName();
			}
			parameters = getParameters(db, cf);
			isRequired = cf.isRequired();
		}
	}

	/**
	 * Per-class metadata recorded by classMapped, plus the properties mapped and not mapped by
	 * Java members.
	 */
	private static class ClassData {

		CacheIndexInfo[] allIndices;
		String bestKey;
		String cacheClassName;
		String sqlTableName;
		String javaProjectionPackage;
		String javaProjectionClassName;
		boolean isPopulatable;
		boolean isXMLAdapter;
		Map classParameters;
		String primarySuper;
		String[] secondarySupers;
		boolean isSerial;
		/**
		 * Ids of declared properties no Java member claimed; null until createUnmappedFieldSet
		 * runs.
		 */
		private Set unMappedFields;
		/**
		 * fieldIds of properties collected through Java members; created on first use and cleared
		 * once the unmapped set is built.
		 */
		private Set mappedFields;

		public ClassData(CacheIndexInfo[] indices, String bestKey)
				throws CacheException {
			if (indices == null || indices.length == 0)
				return;
			// Drops indices whose name is null or starts with "$" and wraps each kept one in
			// CacheIndexData; a null or zero-length array leaves allIndices null.
			ArrayList theFixedIndices = new ArrayList(indices.length);
			for (int i = 0; i < indices.length; i++) {
				String idxName = indices[i].getName();
				// We need to remove Index keys that start with $.
				if (idxName == null || idxName.startsWith("$"))
					continue;
				theFixedIndices.add(new CacheIndexData(indices[i]));
			}
			allIndices = new CacheIndexInfo[theFixedIndices.size()];
			allIndices = (CacheIndexInfo[]) theFixedIndices
					.toArray(allIndices);
			this.bestKey = bestKey;
			isPopulatable = false;
			isXMLAdapter = false;
			classParameters = null;
			primarySuper = null;
			secondarySupers = null;
		}

		public void fieldMapped(CacheField cf) throws CacheException {
			if (mappedFields == null)
				mappedFields = new HashSet();
			mappedFields.add(fieldId(cf));
		}

		public void createUnmappedFieldSet(CacheClass cc, Map collectedData,
				Database db, ClassMergeTool mergeTool) throws CacheException {
			// Each call starts a new set, replacing any earlier result.
			unMappedFields = new HashSet();
			CacheField[] cf = cc.getFields();
			for (int i = 0; i < cf.length; i++) {
				// Inherited properties are skipped: only those declared by this schema class are
				// considered.
				if (!cc.equals(cf[i].getDeclaringCacheClass()))
					continue;
				String id = fieldId(cf[i]);
				if (mappedFields != null && mappedFields.contains(id)) {
					continue;
				}
				FieldData fd = null;
				try {
					fd = new FieldData(cf[i], db);
					// A non-zero collection type marks the property as the many side of a
					// relationship.
					boolean hasInverse = fd.collectionType != 0;

					String inverseName = cf[i].getInverseFieldName();
					// Only properties with an inverse name are recorded as relationships, which
					// gives mRelationships entries even for properties no Java member maps.
					if (inverseName != null) {
						mergeTool.collectRelationshipData(cf[i], hasInverse);
					}

				} catch (CacheException ce) {
					// A property that fails to load is left out of both the set and the shared
					// map.
					continue;
				}
				unMappedFields.add(id);
				// Stored under its string id, so provider lookups and relationshipFor accept the
				// ids from the returned set.
				collectedData.put(id, fd);
			}
			// After clearing, a second call made before more fields are mapped treats every
			// declared property as unmapped.
			if (mappedFields != null) {
				mappedFields.clear();
			}
		}

		public Set getUnmappedFields() {
			return unMappedFields;
		}
	}

	/**
	 * Read-only view over the collected maps: members with no collected data give null, false or
	 * -1, and several answers are fixed whatever was collected.
	 */
	private class CollectedDataProvider implements DefaultMappingTool.ClassMerger {
		public String cacheFieldNameFor(Object fieldOrMethod) {
			FieldData fd = getCollectedData(fieldOrMethod);
			if (fd != null)
				return fd.name;
			return null;
		}

		public String cacheFieldTypeFor(Object javaClassOrObject) {
			FieldData fd = getCollectedData(javaClassOrObject);
			if (fd != null)
				return fd.type;
			return null;
		}

		public String cacheClassNameFor(Class javaClass) {
			ClassData cls = (ClassData) mCollectedData.get(javaClass);
			if (cls == null)
				return null;
			return cls.cacheClassName;
		}

		public String sqlTableNameFor(Class javaClass) {
			ClassData cls = (ClassData) mCollectedData.get(javaClass);
			if (cls == null)
				return null;
			return cls.sqlTableName;
		}

		public String primaryKeyNameFor(Class javaClass) {
			ClassData cls = (ClassData) mCollectedData.get(javaClass);
			if (cls == null)
				return null;
			return cls.bestKey;
		}

		public CacheIndexInfo[] allIndicesFor(Class javaClass) {
			ClassData cls = (ClassData) mCollectedData.get(javaClass);
			if (cls == null)
				return null;
			return cls.allIndices;
		}

		public int getAccessLevel(Class javaClassObject) {
			return -1;
		}

		public int getAccessType(Class javaClassObject) {
			return -1;
		}

		public String getJavaProjectionPackage(Class javaClassObject) {
			ClassData cls = (ClassData) mCollectedData.get(javaClassObject);
			if (cls == null)
				return null;
			return cls.javaProjectionPackage;
		}

		public String getJavaProjectionClassName(Class javaClassOrObject) {
			ClassData cls = (ClassData) mCollectedData.get(javaClassOrObject);
			if (cls == null)
				return null;
			return cls.javaProjectionClassName;
		}

		public boolean isSerial(Class clazz) {
			return false;
		}

		public String getVersionID(Class clazz) {
			return null;
		}

		/**
		 * Returns the stored collection type; -1 means nothing was collected for the member.
		 */
		public int getPropertyKind(Object fieldOrMethod) {
			FieldData fd = getCollectedData(fieldOrMethod);
			if (fd != null)
				return fd.collectionType;
			return -1;
		}

		public boolean isFetchTypeEager(Object o) {
			return false;
		}

		public boolean isClassTransient(Class clazz) {
			return false;
		}

		public boolean isMemberTransient(Object fieldOrMethod) {
			return false;
		}

		public Map getPropertyParameters(Object fieldOrMethod) {
			FieldData fd = getCollectedData(fieldOrMethod);
			if (fd != null)
				return fd.parameters;
			return null;
		}

		public String getDatabaseID(Class clazz) {
			return null;
		}

		public int getDatabaseIDType(Class clazz) {
			return -1;
		}

		public void close() {
		}

		public void setHelperMapping(Java2DBMapping helperMapping) {
			throw new UnsupportedOperationException(
					"Method setHelperMapping() is not implemented in class com.privitec.tools.objects.ClassMergeTool.CollectedDataProvider");

		}

		public boolean isPopulatable(Class clazz) {
			ClassData cd = (ClassData) mCollectedData.get(clazz);
			if (cd == null)
				return false;
			return cd.isPopulatable;
		}

		public boolean isXMLSerializable(Class clazz) {
			ClassData cd = (ClassData) mCollectedData.get(clazz);
			if (cd == null)
				return false;
			return cd.isXMLAdapter;
		}

		public Map getClassParameters(Class clazz) {
			ClassData cd = (ClassData) mCollectedData.get(clazz);
			if (cd == null)
				return null;
			return cd.classParameters;
		}

		public String getExtendedClass(Class clazz) {
			ClassData cd = (ClassData) mCollectedData.get(clazz);
			if (cd == null)
				return null;
			return cd.primarySuper;
		}

		public String[] getImplementedClasses(Class clazz) {
			ClassData cd = (ClassData) mCollectedData.get(clazz);
			if (cd == null)
				return null;
			return cd.secondarySupers;
		}

		public boolean isPropertyRequired(Object fieldOrMethod) {
			FieldData fd = getCollectedData(fieldOrMethod);
			if (fd != null)
				return fd.isRequired;
			return false;
		}

		public String sqlColumnNameFor(Object fieldOrMethod) {
			return null;
		}

		public String packageNameFor(Class javaClassObject) {
			return null;
		}

		public String sqlSchemaNameFor(Class javaClassObject) {
			return null;
		}

		public List getNamedQueries(Class javaClassObject) {
			return null;
		}

		public Set listUnmappedFields(Class clazz) {
			return getUnmappedFields(clazz);
		}

		/**
		 * Accepts either a Member, resolved through the schema to its fieldId, or a fieldId string
		 * such as those in listUnmappedFields, used as the key directly; schema errors give null.
		 */
		public CacheRelationshipInfo relationshipFor(Object fieldOrMethod) {
			Object fieldId = null;
			try {
				if (fieldOrMethod instanceof Member) {
					CacheField cf = cacheFieldFor(fieldOrMethod);
					if (cf == null)
						return null;
					fieldOrMethod = fieldId(cf);
				}
				return (CacheRelationshipInfo) mRelationships.get(fieldOrMethod);
			} catch (CacheException e) {
				return null;
			}

		}

	}

	public void setDependecies(Set classes) {
	}

	public void addMetadataProvider(Java2DBMapping provider) {
		mMappingProvider.addMetadataProvider(provider);
	}

	public String cacheClassNameFor(Class clazzobj) {
		return mMappingProvider.cacheClassNameFor(clazzobj);
	}

	public String cacheMappedClassNameFor(String classname) {
		return mMappingProvider.cacheMappedClassNameFor(classname);
	}

	/**
	 * Forwards first, then for projected classes loads the Java class through the database's class
	 * loader, running its static initialisation, and collects its class data. Requires mDB to be a
	 * SysDatabase; both failure kinds surface as IllegalArgumentException.
	 */
	public void classMapped(String javaName, String cacheClassName,
			boolean projected) {
		mMappingProvider.classMapped(javaName, cacheClassName, projected);
		if (projected) {
			try {
				Class cls = Class.forName(javaName, true, ((SysDatabase) mDB)
						.getClassLoader());
				collectClassData(cls);
			} catch (CacheException e) {
				throw new IllegalArgumentException(e.getMessage());
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException("Class not found: "
						+ javaName);
			}
		}
	}

	public String sqlSchemaNameFor(Class javaClassObject) {
		return null;
	}

	public String packageNameFor(Class javaClassObject) {
		return null;
	}

	public void setIgnoreNestedGenerics(boolean b) {
		mMappingProvider.setIgnoreNestedGenerics(b);

	}

	public int getAccessLevel(Class javaClassObject) {
		// Just go to the dflt
		return mMappingProvider.getAccessLevel(javaClassObject);
	}

	public int getAccessType(Class javaClassObject) {
		return mMappingProvider.getAccessType(javaClassObject);
	}

	public boolean registerDependency(Class javaClassObject) {
		return mMappingProvider.registerDependency(javaClassObject);
	}

	public void setDefaultAccessLevel(int level) {
		mMappingProvider.setDefaultAccessLevel(level);
	}

	public void setDefaultAccessType(int accessType) {
		mMappingProvider.setDefaultAccessType(accessType);
	}

	public void addExclusions(Collection exclusions) {
		mMappingProvider.addExclusions(exclusions);
	}

	public boolean testForExclusion(String fullClassName) {
		return mMappingProvider.testForExclusion(fullClassName);
	}

	public void setDefaultJavaProjectionPackage(String pkg) {
		mMappingProvider.setDefaultJavaProjectionPackage(pkg);
	}

	public Map getTypemap() {
		return mMappingProvider.getTypemap();
	}

	/**
	 * Collects field data as a side effect and returns null; the collected name is read later
	 * through getCollectedDataProvider.
	 */
	public String cacheFieldNameFor(Object fieldOrMethod, Set shortNames) {
		collectFieldDataNoException(fieldOrMethod);
		return null;
	}

	public String cacheFieldNameFor(Object fieldOrMethod) {
		collectFieldDataNoException(fieldOrMethod);
		return null;
	}

	public String sqlColumnNameFor(Object fieldOrMethod) {
		return null;
	}

	public String cacheFieldTypeFor(Object fieldOrMethod) {
		collectFieldDataNoException(fieldOrMethod);
		return null;
	}

	public List getNamedQueries(Class javaClassObject) {
		return null;
	}

	public CacheRelationshipInfo relationshipFor(Object fieldOrMethod) {
		return null;
	}

	public boolean isSerial(Class javaclass) {
		return false;
	}

	public String getVersionID(Class javaclass) {
		return null;
	}

	public int getPropertyKind(Object field) {
		// Same collecting side effect; -1 is the constant result here, the real kind comes from
		// the provider.
		collectFieldDataNoException(field);
		return -1;
	}

	public boolean isFetchTypeEager(Object field) {
		return false;
	}

	public boolean isClassTransient(Class javaClassObject) {
		return false;
	}

	public boolean isMemberTransient(Object fieldOrMethod) {
		return false;
	}

	public Map getPropertyParameters(Object field) {
		return null;
	}

	public void setUseGettersOnly(boolean b) {
		mMappingProvider.setUseGettersOnly(b);
	}

	public String getDatabaseID(Class clazz) {
		return null;
	}

	public int getDatabaseIDType(Class clazz) {
		return -1;
	}

	public void close() {
	}

	public void setHelperMapping(Java2DBMapping helperMapping) {
		throw new UnsupportedOperationException(
				"Method setHelperMapping() is not implemented in class com.privitec.tools.objects.ClassMergeTool");
	}

	public boolean isPopulatable(Class clazz) {
		return false;
	}

	public boolean isXMLSerializable(Class clazz) {
		return false;
	}

	public Map getClassParameters(Class clazz) {
		return null;
	}

	public String getExtendedClass(Class clazz) {
		return null;
	}

	public String[] getImplementedClasses(Class clazz) {
		return null;
	}

	public boolean isPropertyRequired(Object fieldOrMethod) {
		return false;
	}

	public Set listUnmappedFields(Class clazz) {
		try {
			// Builds the unmapped set for the class; the result here is null, and the set is read
			// through the provider's listUnmappedFields.
			return collectUnmappedFields(clazz);
		} catch (CacheException e) {
			return null;
		}
	}

	/**
	 * Schema-derived answers such as table name, key and indices come from the collected-data
	 * provider; this tool itself returns null for them.
	 */
	public String sqlTableNameFor(Class javaClass) {
		return null;
	}

	public String primaryKeyNameFor(Class javaClass) {
		return null;
	}

	public CacheIndexInfo[] allIndicesFor(Class javaClass) {
		return null;
	}

	public String getJavaProjectionPackage(Class javaClassObject) {
		return null;
	}

	public String getJavaProjectionClassName(Class javaClassObject) {
		return null;
	}

	public void setDefaultReplacement(char c, String replace) {
		mMappingProvider.setDefaultReplacement(c, replace);
	}

}
