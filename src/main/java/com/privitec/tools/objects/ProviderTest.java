/*
 * Dumps an AnnotationProvider's answers for one class to standard output. It first asks every
 * class-level question, then every property question for each declared field and method that the
 * provider reports as annotated. Members are passed to the provider as Field or Method objects,
 * not as property descriptors. Only declared members are listed, so inherited ones are not
 * visited. Nothing is returned, and any exception from the provider reaches the caller.
 */
package com.privitec.tools.objects;

import com.selberix.objects.reflect.CacheIndexInfo;
import com.selberix.objects.reflect.CacheRelationshipInfo;

import java.io.PrintStream;
import java.lang.reflect.Member;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Prints what an annotation provider reads from a class: the class-level mapping, its indices
 * and queries, then each annotated field or accessor.
 */
public class ProviderTest {

    public static void test(AnnotationProvider p, Class clazz) throws Exception {
        PrintStream out = System.out;
        out.println("Class " + clazz.getName());
        out.println("  cache class:        " + p.cacheClassNameFor(clazz));
        out.println("  package:            " + p.packageNameFor(clazz));
        // Schema and table are joined with a dot even when either is null, so an unset schema
        // prints as "null." followed by the table name.
        out.println("  SQL table:          " + p.sqlSchemaNameFor(clazz) + "." + p.sqlTableNameFor(clazz));
        out.println("  projection:         " + p.getJavaProjectionPackage(clazz) + "." + p.getJavaProjectionClassName(clazz));
        out.println("  access type/level:  " + p.getAccessType(clazz) + "/" + p.getAccessLevel(clazz));
        out.println("  serial:             " + p.isSerial(clazz));
        out.println("  transient:          " + p.isClassTransient(clazz));
        out.println("  populatable:        " + p.isPopulatable(clazz));
        out.println("  XML serializable:   " + p.isXMLSerializable(clazz));
        out.println("  version:            " + p.getVersionID(clazz));
        out.println("  database id:        " + p.getDatabaseID(clazz) + " (type " + p.getDatabaseIDType(clazz) + ")");
        out.println("  extends:            " + p.getExtendedClass(clazz));
        String[] impl = p.getImplementedClasses(clazz);
        // The array is converted to a list so that its names print rather than the array's
        // identity; a null array prints as null.
        out.println("  implements:         " + (impl == null ? null : Arrays.asList(impl)));
        out.println("  class parameters:   " + p.getClassParameters(clazz));
        CacheIndexInfo[] indices = p.allIndicesFor(clazz);
        // The null check lets the loop run zero times when the provider has no indices and returns
        // null.
        for (int i = 0; indices != null && i < indices.length; i++)
            out.println("  index " + indices[i].getName() + ": " + indices[i].getProperties()
                        + (indices[i].isPrimaryKey() ? " primary key" : "") + (indices[i].isUnique() ? " unique" : ""));
        out.println("  named queries:      " + p.getNamedQueries(clazz));
        // Fields are added before methods, so all annotated fields print first. The copy into an
        // ArrayList is needed because Arrays.asList gives a fixed-size list, which would reject
        // addAll.
        List members = new ArrayList(Arrays.asList(clazz.getDeclaredFields()));
        members.addAll(Arrays.asList(clazz.getDeclaredMethods()));
        for (int i = 0; i < members.size(); i++) {
            Member m = (Member) members.get(i);
            // Members the provider does not report as annotated produce no output at all.
            if (!p.isPropertyAnnotated(m))
                continue;
            out.println("  member " + m.getName() + ":");
            out.println("    property:         " + p.cacheFieldNameFor(m) + " " + p.cacheFieldTypeFor(m)
                        + " (kind " + p.getPropertyKind(m) + ")");
            out.println("    SQL column:       " + p.sqlColumnNameFor(m));
            out.println("    required:         " + p.isPropertyRequired(m));
            out.println("    transient:        " + p.isMemberTransient(m));
            out.println("    eager:            " + p.isFetchTypeEager(m));
            out.println("    parameters:       " + p.getPropertyParameters(m));
            CacheRelationshipInfo r = p.relationshipFor(m);
            // A relationship line is printed only when the provider returns one; it reads the
            // public fields of the info directly.
            if (r != null)
                out.println("    relationship:     " + r.inverseClass + "." + r.inverseField
                            + (r.pointsToManyOrChildren ? " many" : " one") + (r.parentChild ? " parent-child" : ""));
        }
    }
}
