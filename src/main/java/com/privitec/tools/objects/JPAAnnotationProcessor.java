/*
 * Reads the javax.persistence annotations of a class and its members into ClassMetadata and
 * PropertyMetadata. An annotation is found by comparing its type name, and its attributes are read
 * by calling the accessor of the attribute reflectively. A String attribute left empty counts as
 * unset, so JPA's empty defaults leave the metadata untouched. Class-level processors write only
 * ClassMetadata. Member-level ones mostly write PropertyMetadata, but Version, GeneratedValue,
 * EmbeddedId and a unique Column write ClassMetadata.
 */
package com.privitec.tools.objects;

import com.selberix.objects.reflect.CacheRelationshipInfo;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Modifier;

/**
 * Reads the JPA (javax.persistence) annotations into class and property metadata. They are found
 * by name and read reflectively, so the JPA classes need not be on the class path. The member
 * processors return whether the member carried their annotation.
 */
public class JPAAnnotationProcessor {

    /** the annotation javax.persistence.name on the element, or null */
    private static Annotation get(Object element, String name) {
        // getAnnotations also returns inherited class annotations. Matching by name rather than by
        // Class lets an annotation loaded by any class loader match, and the first match wins.
        Annotation[] as = ((AnnotatedElement) element).getAnnotations();
        for (int i = 0; i < as.length; i++)
            if (as[i].annotationType().getName().equals("javax.persistence." + name))
                return as[i];
        return null;
    }

    /** the value of an attribute; a String attribute left empty reads as null */
    private static Object attr(Annotation a, String name) {
        try {
            // Calls the no-argument accessor that the annotation type declares for the attribute.
            // An unknown name or a failed call becomes an IllegalArgumentException.
            Object v = a.annotationType().getMethod(name).invoke(a);
            // Only an empty String becomes null; values of any other type pass through unchanged.
            return ("".equals(v)) ? null : v;
        } catch (Exception e) {
            throw new IllegalArgumentException("Can not read " + name + " of " + a + ": " + e);
        }
    }

    /** an enum attribute (FetchType, TemporalType, ...) by its name */
    private static String enumAttr(Annotation a, String name) {
        Object v = attr(a, name);
        // For an enum constant, toString gives its name, for example FetchType.EAGER reads as
        // "EAGER".
        return v == null ? null : v.toString();
    }

    public static void processEntityAndTableAnnotations(Class clz, ClassMetadata md) {
        Annotation entity = get(clz, "Entity");
        // The entity name replaces the class name only when one was given.
        if (entity != null && attr(entity, "name") != null)
            md.setClassName((String) attr(entity, "name"));
        Annotation table = get(clz, "Table");
        if (table == null)
            return;
        if (attr(table, "name") != null)
            md.setSQLTableName((String) attr(table, "name"));
        if (attr(table, "schema") != null)
            md.setSQLSchemaName((String) attr(table, "schema"));
        // Each UniqueConstraint listed on the table is recorded both as a constraint and as a
        // unique index over its column names.
        Object[] constraints = (Object[]) attr(table, "uniqueConstraints");
        for (int i = 0; constraints != null && i < constraints.length; i++)
            md.addUniqueConstraint((String[]) attr((Annotation) constraints[i], "columnNames"));
    }

    public static void processEmbeddableAnnotation(Class clz, ClassMetadata md) {
        if (get(clz, "Embeddable") != null)
            md.setIsSerial(true);
    }

    public static boolean processTransientAnnotation(Class clz, ClassMetadata md) {
        if (get(clz, "Transient") == null)
            return false;
        md.setTransient(true);
        return true;
    }

    /** every instance field of the id class must be a field of the entity or of a superclass */
    public static void processIdClassAnnotation(Class clz, ClassMetadata md) {
        Annotation a = get(clz, "IdClass");
        if (a == null)
            return;
        // Only the fields that the id class itself declares are checked; statics are skipped.
        Field[] keys = ((Class) attr(a, "value")).getDeclaredFields();
        for (int i = 0; i < keys.length; i++) {
            if (Modifier.isStatic(keys[i].getModifiers()))
                continue;
            boolean found = false;
            // Walks from the entity up through its superclasses, stopping at the first class that
            // declares the name. Only the names are compared, not the types.
            for (Class c = clz; c != null && !found; c = c.getSuperclass()) {
                try {
                    c.getDeclaredField(keys[i].getName());
                    found = true;
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                }
            }
            // For example, an id class with fields a and b passes when the entity declares a and
            // its superclass declares b. A field c that is found nowhere throws, and the message
            // names c.
            if (!found)
                throw new IllegalArgumentException("Id class field " + keys[i].getName()
                                                   + " is not a field of " + clz.getName());
        }
    }

    private static void namedQuery(Annotation q, ClassMetadata md) {
        // Only the name and the query text are kept from the annotation.
        md.addNamedQuery(new NamedQuery((String) attr(q, "name"), (String) attr(q, "query")));
    }

    public static void processNamedNativeQueriesAnnotation(Class clz, ClassMetadata md) {
        Annotation a = get(clz, "NamedNativeQueries");
        if (a == null)
            return;
        // The value is the array of NamedNativeQuery annotations, each handled as a single one.
        Object[] queries = (Object[]) attr(a, "value");
        for (int i = 0; i < queries.length; i++)
            namedQuery((Annotation) queries[i], md);
    }

    public static void processNamedNativeQueryAnnotation(Class clz, ClassMetadata md) {
        Annotation a = get(clz, "NamedNativeQuery");
        if (a != null)
            namedQuery(a, md);
    }

    public static void processVersionAnnotation(Member m, ClassMetadata md) {
        // The version member is recorded by its property name, as memberName derives it.
        if (get(m, "Version") != null)
            md.setVersionID(JalapenoAnnotationProcessor.memberName(m));
    }

    /** the name of an @Id member, else null */
    public static String processIdAnnotation(Member m, ClassMetadata md) {
        // Leaves the metadata unchanged; the caller decides what to do with the id name.
        return get(m, "Id") == null ? null : JalapenoAnnotationProcessor.memberName(m);
    }

    /** an embedded id is the primary key index over that member */
    public static void processEmbeddedIdAnnotation(Member m, ClassMetadata md) {
        if (get(m, "EmbeddedId") == null)
            return;
        String name = JalapenoAnnotationProcessor.memberName(m);
        // Builds a unique primary-key index named after the member and covering that one property;
        // a same-named index is replaced.
        md.setIndex(null, "", false, name, true, new String[] {name}, null, null, true, null);
    }

    /** a generated id is held by the member: it is the row id the server assigns */
    public static void processGeneratedValueAnnotation(Member m, ClassMetadata md) {
        // The member is recorded as the database id with type 0 instead of the unset -1.
        if (get(m, "GeneratedValue") != null)
            md.setDatabaseID(JalapenoAnnotationProcessor.memberName(m), 0);
    }

    public static boolean processColumnAnnotation(Member m, ClassMetadata md, PropertyMetadata pmd) {
        Annotation a = get(m, "Column");
        if (a == null)
            return false;
        String column = (String) attr(a, "name");
        if (column != null)
            pmd.setSQLColumnName(column);
        // A non-nullable column makes the property required; a nullable one leaves the flag as it
        // was.
        if (!((Boolean) attr(a, "nullable")).booleanValue())
            pmd.setRequired(true);
        // The single-column constraint uses the SQL column name, or the member's property name
        // when the column has no name.
        if (((Boolean) attr(a, "unique")).booleanValue())
            md.addUniqueConstraint(new String[] {column != null ? column : JalapenoAnnotationProcessor.memberName(m)});
        if (JalapenoAnnotationProcessor.memberType(m) == String.class)
            pmd.addPropertyParameter("MAXLEN", attr(a, "length").toString());
        return true;
    }

    public static boolean processTransientAnnotation(Member m, PropertyMetadata pmd) {
        if (get(m, "Transient") == null)
            return false;
        pmd.setTransient(true);
        return true;
    }

    private static boolean eager(Annotation a) {
        // Only a fetch of EAGER gives true, so LAZY gives false.
        return "EAGER".equals(enumAttr(a, "fetch"));
    }

    public static boolean processOneToManyAnnotation(Member m, PropertyMetadata pmd, Java2DBMapping nameHelper) {
        Annotation a = get(m, "OneToMany");
        if (a == null)
            return false;
        CacheRelationshipInfo r = new CacheRelationshipInfo();
        Class target = (Class) attr(a, "targetEntity");
        // targetEntity defaults to void.class, which, like null, leaves the inverse class unknown.
        r.inverseClass = (target == null || target == void.class) ? null : target;
        r.inverseField = (String) attr(a, "mappedBy");
        if (r.inverseField != null && nameHelper != null && target != null && target != void.class) {
            try {
                // mappedBy is turned into the server field name of a field declared directly on
                // the target. A field only inherited by the target, or a property, throws
                // NoSuchFieldException, and the name is kept.
                r.inverseField = nameHelper.cacheFieldNameFor(target.getDeclaredField(r.inverseField));
            } catch (NoSuchFieldException e) {
                // the inverse is a property, not a field: its name is kept
            }
        }
        // Marked as pointing to many; parentChild is left at its default.
        r.pointsToManyOrChildren = true;
        pmd.setRelationshipMetadata(r);
        pmd.setFetchTypeEager(eager(a));
        return true;
    }

    public static boolean processManyToOneAnnotation(Member m, PropertyMetadata pmd) {
        Annotation a = get(m, "ManyToOne");
        if (a == null)
            return false;
        CacheRelationshipInfo r = new CacheRelationshipInfo();
        // The inverse class is the member's own type; no inverse field is set.
        r.inverseClass = JalapenoAnnotationProcessor.memberType(m);
        pmd.setRelationshipMetadata(r);
        // Unlike Column, this always sets the flag: optional=true makes the property not required.
        pmd.setRequired(!((Boolean) attr(a, "optional")).booleanValue());
        pmd.setFetchTypeEager(eager(a));
        return true;
    }

    public static boolean processLobAnnotation(Member m, PropertyMetadata pmd) {
        if (get(m, "Lob") == null)
            return false;
        // The stream type depends on the member type; see streamType.
        pmd.setType(JalapenoAnnotationProcessor.streamType(m));
        return true;
    }

    public static boolean processBasicAnnotation(Member m, PropertyMetadata pmd) {
        Annotation a = get(m, "Basic");
        if (a == null)
            return false;
        pmd.setRequired(!((Boolean) attr(a, "optional")).booleanValue());
        pmd.setFetchTypeEager(eager(a));
        return true;
    }

    public static boolean processTemporalAnnotation(Member m, PropertyMetadata pmd) {
        Annotation a = get(m, "Temporal");
        if (a == null)
            return false;
        String t = enumAttr(a, "value");
        // DATE and TIME map to their own types, and anything else, including TIMESTAMP, maps to
        // the timestamp type.
        pmd.setType("DATE".equals(t) ? "%Library.Date" : "TIME".equals(t) ? "%Library.Time" : "%Library.TimeStamp");
        return true;
    }
}
