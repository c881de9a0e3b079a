package com.privitec.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the server class of a Java class and its SQL table, and its projection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface CacheClass {
    /** server class name; a bare name goes into the package below */
    String name() default "";
    // Package used when name is a bare class name.
    String packageName() default "";
    String sqlTableName() default "";
    String sqlSchemaName() default "";
    String projectionPackage() default "";
    String projectionClassName() default "";
    // Only populatable classes can be filled by ExtentManager.populate.
    boolean populatable() default false;
    boolean xmlSerializable() default false;
}
