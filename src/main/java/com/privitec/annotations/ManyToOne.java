package com.privitec.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A reference member pointing to the object whose collection holds this one: the many side of
 * a one-to-many relationship.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface ManyToOne {
    /** the collection member of the referenced class that holds this object */
    String inverse();
    // When true, the referenced object is loaded with this one.
    boolean eager() default false;
    // When true, the referenced object is the parent that owns this one.
    boolean parentChild() default false;
}
