package com.privitec.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A collection member holding the objects that point back to this one: the one side of a
 * one-to-many relationship.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface OneToMany {
    /** the member of the element class that points back */
    String inverse();
    /** the element class; Object for the member's element type */
    Class elementClass() default Object.class;
    // When true, the elements are loaded with the owning object.
    boolean eager() default false;
    /** children are part of their parent (deleted with it) */
    boolean parentChild() default false;
}
