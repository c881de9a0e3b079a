package com.privitec.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The server property of a member.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Property {
    // Server property name. Empty when it is not given.
    String name() default "";
    /** server type, e.g. %Library.String */
    String type() default "";
    // Column name in the SQL table. Empty when it is not given.
    String sqlColumnName() default "";
    boolean required() default false;
}
