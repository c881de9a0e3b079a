/*
 * Reads the com.privitec.annotations annotations of a class and its members into ClassMetadata and
 * PropertyMetadata. Each annotation is looked up by its type, and an empty String attribute counts
 * as unset through orNull. Class processors fill ClassMetadata. Member processors fill
 * PropertyMetadata and return whether they found their annotation, while the Version and
 * DatabaseID processors write to ClassMetadata. memberName, memberType and streamType are
 * package-level helpers that JPAAnnotationProcessor shares, so both processors name and type
 * members the same way.
 */
package com.privitec.tools.objects;

import com.selberix.cache.ClassAnalizer;
import com.selberix.objects.reflect.CacheRelationshipInfo;
import com.privitec.annotations.Access;
import com.privitec.annotations.CacheClass;
import com.privitec.annotations.ClassParameter;
import com.privitec.annotations.ClassParameters;
import com.privitec.annotations.DatabaseID;
import com.privitec.annotations.Embeddable;
import com.privitec.annotations.Extends;
import com.privitec.annotations.Implements;
import com.privitec.annotations.Index;
import com.privitec.annotations.Indices;
import com.privitec.annotations.Lob;
import com.privitec.annotations.ManyToOne;
import com.privitec.annotations.OneToMany;
import com.privitec.annotations.Property;
import com.privitec.annotations.PropertyParameter;
import com.privitec.annotations.PropertyParameters;
import com.privitec.annotations.Queries;
import com.privitec.annotations.Query;
import com.privitec.annotations.Relationship;
import com.privitec.annotations.Transient;
import com.privitec.annotations.Version;

import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;

/**
 * Reads the annotations of com.privitec.annotations into class and property metadata. The
 * member processors return whether the member carried their annotation.
 */
public class JalapenoAnnotationProcessor {

    private static Annotation get(Object element, Class type) {
        // null when the element lacks the annotation; on a class, inherited annotations are found
        // as well.
        return ((AnnotatedElement) element).getAnnotation(type);
    }

    private static String orNull(String s) {
        // Both null and an empty String become null, so a default left empty reads as unset.
        return (s == null || s.length() == 0) ? null : s;
    }

    /** the property name of a field or accessor */
    static String memberName(Member m) {
        // A method's name is turned into a property name by ClassAnalizer, while a field keeps its
        // own name.
        return (m instanceof Method) ? ClassAnalizer.methodName2PropertyName(m.getName()) : m.getName();
    }

    /** the declared type of a field or the value type of an accessor */
    static Class memberType(Member m) {
        if (m instanceof Field)
            return ((Field) m).getType();
        Method method = (Method) m;
        // A one-argument method is taken as a setter and yields its parameter type. Any other
        // method yields its return type, as a getter would.
        return method.getParameterTypes().length == 1 ? method.getParameterTypes()[0] : method.getReturnType();
    }

    public static void processCacheClassAnnotation(Class clz, ClassMetadata md) {
        CacheClass a = (CacheClass) get(clz, CacheClass.class);
        if (a == null)
            return;
        // Names are applied only when non-empty, while populatable and xmlSerializable are always
        // copied and overwrite earlier values.
        if (orNull(a.name()) != null)
            md.setClassName(a.name());
        if (orNull(a.packageName()) != null)
            md.setPackageName(a.packageName());
        if (orNull(a.sqlTableName()) != null)
            md.setSQLTableName(a.sqlTableName());
        if (orNull(a.sqlSchemaName()) != null)
            md.setSQLSchemaName(a.sqlSchemaName());
        if (orNull(a.projectionPackage()) != null)
            md.setJavaProjectionPackageName(a.projectionPackage());
        if (orNull(a.projectionClassName()) != null)
            md.setJavaProjectionClassName(a.projectionClassName());
        md.setPopulatable(a.populatable());
        md.setXMLSerializable(a.xmlSerializable());
    }

    private static void index(Index a, ClassMetadata md) {
        // The index name is passed unchanged, and ClassMetadata replaces an index of the same
        // name. An empty sqlName or type becomes null.
        md.setIndex(null, "", a.idKey(), a.name(), a.primaryKey(), a.properties(), orNull(a.sqlName()),
                    orNull(a.type()), a.unique(), null);
    }

    public static void processIndexAnnotation(Class clz, ClassMetadata md) {
        Index a = (Index) get(clz, Index.class);
        if (a != null)
            index(a, md);
    }

    public static void processIndicesAnnotation(Class clz, ClassMetadata md) {
        Indices a = (Indices) get(clz, Indices.class);
        // Entries are added in order, so a later one with the same name replaces an earlier one.
        if (a != null)
            for (int i = 0; i < a.value().length; i++)
                index(a.value()[i], md);
    }

    public static void processEmbeddableAnnotation(Class clz, ClassMetadata md) {
        if (get(clz, Embeddable.class) != null)
            md.setIsSerial(true);
    }

    public static void processAccessAnnotation(Class clz, ClassMetadata md) {
        Access a = (Access) get(clz, Access.class);
        if (a != null) {
            // Both values are copied as given, replacing the -1 that ClassMetadata holds when
            // unset.
            md.setAccessType(a.type());
            md.setAccessLevel(a.level());
        }
    }

    public static boolean processTransientAnnotation(Class clz, ClassMetadata md) {
        if (get(clz, Transient.class) == null)
            return false;
        md.setTransient(true);
        return true;
    }

    public static void processExtendsAnnotation(Class clz, ClassMetadata md) {
        Extends a = (Extends) get(clz, Extends.class);
        if (a != null)
            md.setExtendedClass(a.value());
    }

    public static void processImplementsAnnotation(Class clz, ClassMetadata md) {
        Implements a = (Implements) get(clz, Implements.class);
        if (a != null)
            md.setImplementedClasses(a.value());
    }

    public static void processClassParametersAnnotation(Class clz, ClassMetadata md) {
        ClassParameters a = (ClassParameters) get(clz, ClassParameters.class);
        // A parameter name that is already present is overwritten by the later value.
        if (a != null)
            for (int i = 0; i < a.value().length; i++)
                md.addClassParameter(a.value()[i].name(), a.value()[i].value());
    }

    public static void processClassParameterAnnotation(Class clz, ClassMetadata md) {
        ClassParameter a = (ClassParameter) get(clz, ClassParameter.class);
        if (a != null)
            md.addClassParameter(a.name(), a.value());
    }

    public static void processQueriesAnnotation(Class clz, ClassMetadata md) {
        Queries a = (Queries) get(clz, Queries.class);
        if (a != null)
            for (int i = 0; i < a.value().length; i++)
                md.addNamedQuery(new NamedQuery(a.value()[i].name(), a.value()[i].sql()));
    }

    public static void processQueryAnnotation(Class clz, ClassMetadata md) {
        Query a = (Query) get(clz, Query.class);
        if (a != null)
            md.addNamedQuery(new NamedQuery(a.name(), a.sql()));
    }

    public static void processVersionAnnotation(Member m, ClassMetadata md) {
        if (get(m, Version.class) != null)
            md.setVersionID(memberName(m));
    }

    public static void processDatabaseIDAnnotation(Member m, ClassMetadata md) {
        DatabaseID a = (DatabaseID) get(m, DatabaseID.class);
        // The id type comes from the annotation, whereas the JPA GeneratedValue path always passes
        // 0.
        if (a != null)
            md.setDatabaseID(memberName(m), a.type());
    }

    public static boolean processPropertyAnnotation(Member m, PropertyMetadata pmd) {
        Property a = (Property) get(m, Property.class);
        if (a == null)
            return false;
        if (orNull(a.name()) != null)
            pmd.setName(a.name());
        if (orNull(a.type()) != null)
            pmd.setType(a.type());
        if (orNull(a.sqlColumnName()) != null)
            pmd.setSQLColumnName(a.sqlColumnName());
        // required is copied even when false, so it overrides a required flag that an earlier
        // processor set.
        pmd.setRequired(a.required());
        return true;
    }

    public static boolean processTransientAnnotation(Member m, PropertyMetadata pmd) {
        if (get(m, Transient.class) == null)
            return false;
        pmd.setTransient(true);
        return true;
    }

    public static boolean processPropertyParameterAnnotation(Member m, PropertyMetadata pmd) {
        PropertyParameter a = (PropertyParameter) get(m, PropertyParameter.class);
        if (a == null)
            return false;
        pmd.addPropertyParameter(a.name(), a.value());
        return true;
    }

    public static boolean processPropertyParametersAnnotation(Member m, PropertyMetadata pmd) {
        PropertyParameters a = (PropertyParameters) get(m, PropertyParameters.class);
        if (a == null)
            return false;
        for (int i = 0; i < a.value().length; i++)
            pmd.addPropertyParameter(a.value()[i].name(), a.value()[i].value());
        return true;
    }

    private static CacheRelationshipInfo relationship(Object inverseClass, String inverse, boolean many, boolean parentChild) {
        CacheRelationshipInfo r = new CacheRelationshipInfo();
        r.inverseClass = inverseClass;
        // An empty inverse name becomes null.
        r.inverseField = orNull(inverse);
        r.pointsToManyOrChildren = many;
        r.parentChild = parentChild;
        return r;
    }

    public static boolean processOneToManyAnnotation(Member m, PropertyMetadata pmd) {
        OneToMany a = (OneToMany) get(m, OneToMany.class);
        if (a == null)
            return false;
        // An elementClass of Object.class means no element class was given, so the inverse class
        // stays null.
        Object element = a.elementClass() == Object.class ? null : a.elementClass();
        pmd.setRelationshipMetadata(relationship(element, a.inverse(), true, a.parentChild()));
        pmd.setFetchTypeEager(a.eager());
        return true;
    }

    public static boolean processManyToOneAnnotation(Member m, PropertyMetadata pmd) {
        ManyToOne a = (ManyToOne) get(m, ManyToOne.class);
        if (a == null)
            return false;
        // The inverse class here is the member's Class, whereas processRelationshipAnnotation
        // passes a class name String; inverseClass accepts both.
        pmd.setRelationshipMetadata(relationship(memberType(m), a.inverse(), false, a.parentChild()));
        pmd.setFetchTypeEager(a.eager());
        return true;
    }

    public static boolean processRelationshipAnnotation(Member m, PropertyMetadata pmd) {
        Relationship a = (Relationship) get(m, Relationship.class);
        if (a == null)
            return false;
        String type = a.type().toLowerCase();
        boolean many = type.equals("many") || type.equals("children");
        // The type is matched ignoring case: "many" sets only many, "children" sets both, "parent"
        // sets only parentChild, and any other value, for example "one", sets neither.
        boolean parentChild = type.equals("parent") || type.equals("children");
        // This annotation leaves the fetch mode untouched.
        pmd.setRelationshipMetadata(relationship(orNull(a.inverseClass()), a.inverse(), many, parentChild));
        return true;
    }

    public static boolean processCollectionAnnotation(Member m, PropertyMetadata pmd) {
        com.privitec.annotations.Collection a =
            (com.privitec.annotations.Collection) get(m, com.privitec.annotations.Collection.class);
        if (a == null)
            return false;
        // "array", in any case, gives kind 513, and any other type gives 520.
        pmd.setKind("array".equalsIgnoreCase(a.type()) ? 513 : 520);
        if (orNull(a.elementType()) != null)
            pmd.setType(a.elementType());
        pmd.setFetchTypeEager(a.eager());
        return true;
    }

    /** strings and char arrays become character streams, everything else binary streams */
    static String streamType(Member m) {
        Class type = memberType(m);
        // A String, char[] or Reader member gets a character stream, and anything else, for
        // example byte[], gets a binary stream.
        return (type == String.class || type == char[].class || type == java.io.Reader.class)
               ? "%Library.GlobalCharacterStream" : "%Library.GlobalBinaryStream";
    }

    public static boolean processLobAnnotation(Member m, PropertyMetadata pmd) {
        if (get(m, Lob.class) == null)
            return false;
        // The stream type replaces any type set earlier on the property.
        pmd.setType(streamType(m));
        return true;
    }
}
