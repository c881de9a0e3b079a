package com.privitec.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A collection member: list or array (map), and the server type of its elements.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface Collection {
    /** list or array */
    String type() default "list";
    // Server type of the elements. Empty when it is not given.
    String elementType() default "";
    // When true, the elements are loaded with the owning object.
    boolean eager() default false;
}
