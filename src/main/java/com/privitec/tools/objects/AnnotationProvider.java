/*
 * Builds mapping metadata for a class from annotations on the class, on its declared fields and on
 * its declared accessor methods, and answers mapping queries from that metadata. Each class-level
 * query goes through getAnnotationInfo, and each field or method query goes through
 * getPropertyMetadata, which looks up the metadata of the member's declaring class. The first
 * request for a class builds its ClassMetadata and caches it in classMetadata; later requests
 * reuse it until close() empties the cache. The JPA processors run only when the class itself
 * carries a javax.persistence annotation, while the Jalapeno processors always run. An optional
 * helper mapping renames the fields returned by the Id processing, which then form an index on the
 * class.
 */
package com.privitec.tools.objects;

import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CacheRelationshipInfo;
import com.privitec.annotations.AccessLevel;
import com.privitec.annotations.AccessType;

import java.lang.annotation.Annotation;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the Java2DBMapping interface using POJO annotations
 * to store mapping information about POJOs.
 */
public class AnnotationProvider implements com.privitec.tools.objects.Java2DBMapping {

    /**
     * Cache of built metadata keyed by Class; an entry is added on the first lookup of a class and
     * stays until close().
     */
    private HashMap<Class, ClassMetadata> classMetadata = new HashMap<Class, ClassMetadata>();
    /**
     * Optional mapping, null by default; when set it renames the fields collected for the
     * class-level index and is passed to the JPA one-to-many processor. Metadata already cached is
     * not rebuilt when it changes.
     */
    private Java2DBMapping nameHelper;

    public String cacheClassNameFor(Class clz) {        
    	
        ClassMetadata md = getAnnotationInfo(clz);
        if (md == null) {
        	return null;
        }
        return md.getClassName();
    }

    public String sqlSchemaNameFor(Class clz) {
        ClassMetadata md = getAnnotationInfo(clz);
        if (md == null) {
        	return null;
        }
        return md.getSQLSchemaName();
    }

    public String packageNameFor(Class clz) {
        ClassMetadata md = getAnnotationInfo(clz);
        if (md == null) {
        	return null;
        }
        return md.getPackageName();
    }

    public String sqlTableNameFor(Class clz) {
        ClassMetadata md = getAnnotationInfo(clz);
        if (md == null) {
        	return null;
        }
        return md.getSQLTableName();
    }

    /**
     * Returns null for every class, whatever annotations it carries; Id-annotated members surface
     * only through the index that getAnnotationInfo adds to the class metadata.
     */
    public String primaryKeyNameFor(Class clz) {
        return null;
    }

    public CacheIndexInfo[] allIndicesFor(Class clz) {
        ClassMetadata md = getAnnotationInfo(clz);
        if (md == null) {
        	return null;
        }
        return md.getIndices();
    }


    /**
     * -1 is the fallback when no metadata is found; the same convention is used by getAccessType
     * and getDatabaseIDType.
     */
    public int getAccessLevel(Class clz) {
        ClassMetadata md = getAnnotationInfo(clz);
        if (md == null) {
        	return -1;
        }
        return md.getAccessLevel();
    }

    public int getAccessType(Class clz) {
        ClassMetadata md = getAnnotationInfo(clz);
        if (md == null) {
        	return -1;
        } 
        return md.getAccessType();
    }

    public String getJavaProjectionPackage(Class clz) {
        ClassMetadata md = getAnnotationInfo(clz);
        if (md == null) {
        	return null;
        }
        return md.getJavaProjectionPackageName();
    }

    public String getJavaProjectionClassName(Class clz) {
        ClassMetadata md = getAnnotationInfo(clz);
        if (md == null) {
        	return null;
        }
        return md.getJavaProjectionClassName();
    }
    
    /**
     * The field argument must be a Field or Method, because getPropertyMetadata casts it to Member
     * and then to AccessibleObject; any other object fails with ClassCastException.
     */
    public String cacheFieldNameFor(Object field) {
        PropertyMetadata md = getPropertyMetadata(field);
        if (md == null) {
        	return null;
        }
        return md.getName();
    }

    public String cacheFieldTypeFor(Object field) {
        PropertyMetadata md = getPropertyMetadata(field);
        if (md == null) {
        	return null;
        }
        return md.getType();
    }

    public int getPropertyKind(Object field) {
        PropertyMetadata md = getPropertyMetadata(field);
        if (md == null) {
        	return -1;
        }        
        return md.getKind();
    }

    public boolean isFetchTypeEager(Object field) {
        PropertyMetadata md = getPropertyMetadata(field);
        if (md == null) {
        	return false;
        }
        return md.isFetchTypeEager();
    }

    public CacheRelationshipInfo relationshipFor(Object  field) {
        PropertyMetadata md = getPropertyMetadata(field);
        if (md == null) {
        	return null;
        }        
        return md.getRelationshipMetadata();
    }

    public boolean isSerial(Class clz) {
        ClassMetadata md = getAnnotationInfo(clz);
        if (md == null) {
        	return false;
        }        
        return md.getIsSerial();
    }

    public String getVersionID(Class clz) {
        ClassMetadata md = getAnnotationInfo(clz);
        if (md == null) {
        	return null;
        }
        return md.getVersionID();
    }

    public boolean isClassTransient(Class clz) {
        ClassMetadata md = getAnnotationInfo(clz);
        if (md == null) {
        	return false;
        }
        return md.isTransient();
    }

    public boolean isPropertyRequired(Object field) {
        PropertyMetadata md = getPropertyMetadata(field);
        if (md == null) {
        	return false;
        }        
        return md.isRequired();
    }

    public String sqlColumnNameFor(Object field) {
        PropertyMetadata md = getPropertyMetadata(field);
        if (md == null) {
        	return null;
        }        
        return md.getSQLColumnName();
    }

    public boolean isMemberTransient(Object field) {
        PropertyMetadata md = getPropertyMetadata(field);
        if (md == null) {
        	return false;
        }        
        return md.isTransient();
    }

    public java.util.Map getPropertyParameters(Object field) {
        PropertyMetadata md = getPropertyMetadata(field);
        if (md == null) {
        	return null;
        }        
        return md.getPropertyParameters();
    }
    
    public String getDatabaseID(Class clz) {
    	ClassMetadata md = getAnnotationInfo(clz);
        if (md == null) {
        	return null;
        }        
        return md.getDatabaseID();
    }

    public int getDatabaseIDType(Class clz) {
    	ClassMetadata md = getAnnotationInfo(clz);
        if (md == null) {
        	return -1;
        }        
        return md.getDatabaseIDType();
    }

    public boolean isPopulatable(Class clz) {
    	ClassMetadata md = getAnnotationInfo(clz);
        if (md == null) {
        	return false;
        }
        return md.isPopulatable();
    }

    public boolean isXMLSerializable(Class clz) {
    	ClassMetadata md = getAnnotationInfo(clz);
        if (md == null) {
        	return false;
        }
        return md.isXMLSerializable();
    }

    public java.util.Map getClassParameters(Class clz) {
    	ClassMetadata md = getAnnotationInfo(clz);
        if (md == null) {
        	return null;
        }
        return md.getClassParameters();
    }

    public String getExtendedClass(Class clz) {
    	ClassMetadata md = getAnnotationInfo(clz);
        if (md == null) {
        	return null;
        }
        return md.getExtendedClass();
    }

    public String[] getImplementedClasses(Class clz) {
    	ClassMetadata md = getAnnotationInfo(clz);
        if (md == null) {
        	return null;
        }
        return md.getImplementedClasses();
    }

    /**
     * Later lookups rebuild metadata from the annotations, picking up any helper mapping set since
     * the last build.
     */
    public void close() {
    	classMetadata.clear();
    }

	public void setHelperMapping(Java2DBMapping provider) {
		this.nameHelper = provider;
	}

    /**
     * The new entry is cached before any processing runs, so a lookup of the same class made while
     * processing is under way gets the partly filled entry instead of starting a second build.
     */
    private ClassMetadata getAnnotationInfo(Class clz) {
    	ClassMetadata md = classMetadata.get(clz);
    	if (md != null) {
    		return md;
    	}
    	md = new ClassMetadata();
    	classMetadata.put(clz, md);

    	// Only annotations on the class itself are checked, so JPA annotations on fields or
    	// methods are processed only if the class also carries one.
    	boolean hasJPAAnnotations = checkIfJPAAnnotationsPresent(clz);
    	processClassAnnotations(clz, md, hasJPAAnnotations);
    	// look through fields
    	Field[] fields  = clz.getDeclaredFields();
    	// Collects the names returned by processPropertyAnnotations, that is, the members found by
    	// the JPA Id processing; they form the index added below.
    	ArrayList fieldNamesIndexedOnLevelOfClass = new ArrayList();
    	for (int i = 0; i < fields.length; i++) {
			String fieldName = processPropertyAnnotations(fields[i], md, hasJPAAnnotations);
			if (fieldName != null) {
				// When a helper mapping is set, its field name replaces the one returned by the Id
				// processing.
				if (this.nameHelper != null) {
					fieldName = nameHelper.cacheFieldNameFor(fields[i]);
				}
				fieldNamesIndexedOnLevelOfClass.add(fieldName);
			}
		}

    	// look through properties.
    	Method[] methods = clz.getDeclaredMethods();
    	// Only methods declared on this class are checked; inherited accessors are handled when
    	// their own declaring class is processed.
    	for (int i = 0; i < methods.length; i++) {
    		if (!isAccessor(methods[i])) {
    			continue;
    		}

    		try {
				// getField looks for a public field, including inherited ones, whose name is the
				// method name without its first three characters, case kept as is, e.g. getName
				// leads to "Name". If such a field is found, the accessor's annotations are
				// skipped.
				clz.getField(methods[i].getName().substring(3));
				// a public field with this name exists, so the accessor is skipped
				continue;
			} catch (NoSuchFieldException e) {
				// no such public field, so the annotations on the accessor itself are processed
				String fieldName = processPropertyAnnotations(methods[i], md, hasJPAAnnotations);
				if (fieldName != null) {
					if (this.nameHelper != null) {
						fieldName = nameHelper.cacheFieldNameFor(methods[i]);
					}
					fieldNamesIndexedOnLevelOfClass.add(fieldName);
				}
			}
    	}

    	// A single index covers all collected names in the order found. For example, Id members a
    	// and b give an index named "CompositeIndex" over {a, b}, while one Id member id gives an
    	// index named "id" over {id}.
    	if (!fieldNamesIndexedOnLevelOfClass.isEmpty()) {
    		String[] properties = new String[fieldNamesIndexedOnLevelOfClass.size()];
    		for (int i = 0; i < fieldNamesIndexedOnLevelOfClass.size(); i++) {
				properties[i] = (String)fieldNamesIndexedOnLevelOfClass.get(i);
			}
    		String indexname = "CompositeIndex";
    		if (fieldNamesIndexedOnLevelOfClass.size() == 1) {
    			indexname = (String)fieldNamesIndexedOnLevelOfClass.get(0);
    		}
    		md.setIndex((String[]) null, "", false, indexname, true, properties, null,null, true, (String[]) null);
    	}
    	return md;
    }    
    
    /**
     * Both processor groups write to the same md, and the Jalapeno processors always run after the
     * JPA ones.
     */
    private static void processClassAnnotations(Class clz, ClassMetadata md, boolean hasJPAAnnotations) {
		if (hasJPAAnnotations) {
			JPAAnnotationProcessor.processEntityAndTableAnnotations(clz, md);
			JPAAnnotationProcessor.processEmbeddableAnnotation(clz, md);
			JPAAnnotationProcessor.processTransientAnnotation(clz, md);
			JPAAnnotationProcessor.processIdClassAnnotation(clz, md);
			JPAAnnotationProcessor.processNamedNativeQueriesAnnotation(clz, md);
			JPAAnnotationProcessor.processNamedNativeQueryAnnotation(clz, md);
		}
		JalapenoAnnotationProcessor.processCacheClassAnnotation(clz, md);
		JalapenoAnnotationProcessor.processIndexAnnotation(clz, md);
		JalapenoAnnotationProcessor.processIndicesAnnotation(clz, md);
		JalapenoAnnotationProcessor.processEmbeddableAnnotation(clz, md);
		JalapenoAnnotationProcessor.processAccessAnnotation(clz, md);
		JalapenoAnnotationProcessor.processTransientAnnotation(clz, md);
		JalapenoAnnotationProcessor.processExtendsAnnotation(clz, md);
		JalapenoAnnotationProcessor.processImplementsAnnotation(clz, md);
		JalapenoAnnotationProcessor.processClassParametersAnnotation(clz, md);
		JalapenoAnnotationProcessor.processClassParameterAnnotation(clz, md);
		JalapenoAnnotationProcessor.processQueriesAnnotation(clz, md);
		JalapenoAnnotationProcessor.processQueryAnnotation(clz, md);		
	}

    

	/**
     * Processes the relevant annotations for a field or property method for a particular class.
     * One thing to note here, this is processed at the level of the class. The underlying metadata
     * for the field however is processed at the level that the property or field is defined, NOT
     * where the class is.
     * @param fieldOrProperty - can be of type member, for either a method ot field.
     * @param md - current class metadata resolved for the class being mapped.
     * @return the field name found by the JPA Id annotation, or null.
     */
	private String processPropertyAnnotations(Member fieldOrProperty, ClassMetadata md, boolean hasJPAAnnotations) {
		// A fresh PropertyMetadata is filled for each member and is attached to md only if some
		// processor reports an annotation.
		PropertyMetadata pMD = new PropertyMetadata();
		String fieldName = null;
		
		boolean hasAnnotations = false;

		// The Version, Id, EmbeddedId and GeneratedValue processors write to the class metadata
		// and do not set hasAnnotations, so a member carrying only an Id annotation gets no
		// property entry of its own.
		if (hasJPAAnnotations) {
			JPAAnnotationProcessor.processVersionAnnotation(fieldOrProperty, md);

			fieldName = JPAAnnotationProcessor.processIdAnnotation(fieldOrProperty, md);			

			JPAAnnotationProcessor.processEmbeddedIdAnnotation(fieldOrProperty, md);

			JPAAnnotationProcessor.processGeneratedValueAnnotation(fieldOrProperty, md);


			if (JPAAnnotationProcessor.processColumnAnnotation(fieldOrProperty, md, pMD)) {
				hasAnnotations = true;
			}

			if (JPAAnnotationProcessor.processTransientAnnotation(fieldOrProperty, pMD)) {
				hasAnnotations = true;
			}
			
			// The JPA one-to-many processor is the only JPA processor given the helper mapping.
			if (JPAAnnotationProcessor.processOneToManyAnnotation(fieldOrProperty, pMD, this.nameHelper)) {
				hasAnnotations = true;
			}
			
			if (JPAAnnotationProcessor.processManyToOneAnnotation(fieldOrProperty, pMD)) {
				hasAnnotations = true;
			}
			
			if (JPAAnnotationProcessor.processLobAnnotation(fieldOrProperty, pMD)) {
				hasAnnotations = true;
			}
			
			if (JPAAnnotationProcessor.processBasicAnnotation(fieldOrProperty, pMD)) {
				hasAnnotations = true;
			}
			
			if (JPAAnnotationProcessor.processTemporalAnnotation(fieldOrProperty, pMD)) {
				hasAnnotations = true;
			}
		}
		
		// These two Jalapeno processors likewise write only to class metadata and do not count as
		// property annotations.
		JalapenoAnnotationProcessor.processVersionAnnotation(fieldOrProperty, md);
		JalapenoAnnotationProcessor.processDatabaseIDAnnotation(fieldOrProperty, md);
		
		if (JalapenoAnnotationProcessor.processPropertyAnnotation(fieldOrProperty, pMD)) {
			hasAnnotations = true;
		}

		if (JalapenoAnnotationProcessor.processTransientAnnotation(fieldOrProperty, pMD)) {
			hasAnnotations = true;
		}

		if (JalapenoAnnotationProcessor.processPropertyParameterAnnotation(fieldOrProperty, pMD)) {
			hasAnnotations = true;
		}

		if (JalapenoAnnotationProcessor.processPropertyParametersAnnotation(fieldOrProperty, pMD)) {
			hasAnnotations = true;
		}

		if (JalapenoAnnotationProcessor.processOneToManyAnnotation(fieldOrProperty, pMD)) {
			hasAnnotations = true;
		}

		if (JalapenoAnnotationProcessor.processManyToOneAnnotation(fieldOrProperty, pMD)) {
			hasAnnotations = true;
		}

		if (JalapenoAnnotationProcessor.processRelationshipAnnotation(fieldOrProperty, pMD)) {
			hasAnnotations = true;
		}

		if (JalapenoAnnotationProcessor.processCollectionAnnotation(fieldOrProperty, pMD)) {
			hasAnnotations = true;
		}

		if (JalapenoAnnotationProcessor.processLobAnnotation(fieldOrProperty, pMD)) {
			hasAnnotations = true;
		}

		// Only annotated members are registered, which is what isPropertyAnnotated and the null
		// results of the field queries rely on.
		if (hasAnnotations) {
			md.addPropertyMetadata(fieldOrProperty, pMD);

			// Access settings change only for annotated fields of a class that has class-level JPA
			// annotations; annotated methods leave them as they are. A private field sets PRIVATE,
			// and a protected field sets PROTECTED unless the current level is 2.
			if (hasJPAAnnotations && fieldOrProperty instanceof Field) {
				// all JPA annotations on fields imply the field access type.
				md.setAccessType(AccessType.FIELD);

				// derive the class access level from the modifiers of the annotated fields
				if (Modifier.isPrivate(fieldOrProperty.getModifiers())) {
					md.setAccessLevel(AccessLevel.PRIVATE);
				} else if (md.getAccessLevel() != 2 && Modifier.isProtected(fieldOrProperty.getModifiers())) {
					md.setAccessLevel(AccessLevel.PROTECTED);
				}
			}
		}

		return fieldName;
	}
	
	/**
	 * Accepts getX() with no parameters and a non-void result, setX(v) with exactly one parameter
	 * and a void result, and isX() with no parameters returning primitive boolean.
	 */
	private static boolean isAccessor(Method method) {
		// Easy check first.. Does it begin with get, set or is?

		String name = method.getName();
		if (!name.startsWith("set") && !name.startsWith("get") && !name.startsWith("is")) {
			return false;
		}

		// This rejects only the bare name "is"; methods named just "get" or "set" still go on to
		// the signature checks.
		if (name.length() < 3) { // not a real valid accessor
			return false;
		}

		if (name.startsWith("get")) {
			if (method.getParameterTypes().length != 0) {
				return false;
			}
			if (method.getReturnType() == Void.TYPE) {
				return false;
			}
		} else if (name.startsWith("set")) {
			if (method.getParameterTypes().length != 1) {
				return false;
			}
			if (method.getReturnType() != Void.TYPE) {
				return false;
			}
		} else {
			// is.. (don't support property of type Boolean).
			if (method.getParameterTypes().length != 0) {
				return false;
			}
			// Boolean.TYPE is primitive boolean, so an isX() returning java.lang.Boolean is not
			// treated as an accessor.
			if (method.getReturnType() != Boolean.TYPE) {
				return false;
			}
		}

		return true;
	}

	/**
	 * setAccessible is called on every lookup, before any metadata is read. The metadata comes
	 * from the member's declaring class, so an inherited field resolves against its superclass's
	 * metadata.
	 */
	private PropertyMetadata getPropertyMetadata(Object fieldOrProperty) {
		Member m = (Member)fieldOrProperty;

		// Suppress Java language access checking for private fields and methods.
		((AccessibleObject)m).setAccessible(true); 

		ClassMetadata md = getAnnotationInfo(m.getDeclaringClass());
		if (md == null) {
        	return null;
        }
		return md.getPropertyMetadata(m);
	}
	
	/**
	 * Entries are stored only when processPropertyAnnotations found at least one counted
	 * annotation, so members carrying only an Id or Version annotation are reported as not
	 * annotated.
	 */
	public boolean isPropertyAnnotated(Member m) {
		return getPropertyMetadata(m) != null;
	}

	/**
	 * Expects the fully qualified name of a class as the first argument and runs ProviderTest
	 * against a fresh provider; with no argument, args[0] throws ArrayIndexOutOfBoundsException.
	 */
	public static void main(String[] args) throws Throwable {
		AnnotationProvider p = new AnnotationProvider();
		Class clazz = Class.forName(args[0]);

		ProviderTest.test(p, clazz);
	}

	/**
	 * Matches on the annotation type's package prefix, e.g. javax.persistence.Entity counts; only
	 * annotations visible through getAnnotations are seen.
	 */
	private static boolean checkIfJPAAnnotationsPresent(Class clz) {
		Annotation[] as = clz.getAnnotations();
		for (int i = 0; i < as.length; i++) {
			if (as[i].annotationType().getName().startsWith("javax.persistence")) {
				return true;
			}
		}
		return false;
	}


	/**
	 * Returns the queries gathered by the JPA named native query processors and the Jalapeno query
	 * processors when the class metadata was built.
	 */
	public List<NamedQuery> getNamedQueries(Class pojo) {
    	ClassMetadata md = getAnnotationInfo(pojo);
        if (md == null) {
        	return null;
        }
        return md.getNamedQueries();
	}

	public List<String[]> getUniqueConstraints(Class pojo) {
    	ClassMetadata md = getAnnotationInfo(pojo);
        if (md == null) {
        	return null;
        }
        return md.getUniqueConstraints();
	}
}
