package com.privitec.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * An index of the server class over the named properties.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Index {
    String name();
    // Server property names, which may differ from the Java member names.
    String[] properties();
    boolean unique() default false;
    boolean primaryKey() default false;
    boolean idKey() default false;
    /** index type, e.g. bitmap; empty for the standard one */
    String type() default "";
    // Name of the index in SQL. Empty when it is not given.
    String sqlName() default "";
}
