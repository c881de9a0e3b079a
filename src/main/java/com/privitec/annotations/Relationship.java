package com.privitec.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A relationship given in server terms.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Relationship {
    // Name of the member on the related class that points back to this one.
    String inverse();
    /** the related server class */
    String inverseClass() default "";
    /** one, many, parent or children */
    String type() default "one";
}
