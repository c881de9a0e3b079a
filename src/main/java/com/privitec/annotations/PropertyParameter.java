package com.privitec.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A parameter of the member's server property, e.g. MAXLEN.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface PropertyParameter {
    // Parameter name as the server property defines it.
    String name();
    // Given as a string, whatever type the parameter has.
    String value();
}
