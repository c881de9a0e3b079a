package com.privitec.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How the members of the class are mapped: AccessType and AccessLevel constants.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface Access {
    // One of the AccessType constants. By default fields are read directly.
    int type() default AccessType.FIELD;
    // Defaults to PRIVATE, so members of every visibility are mapped.
    int level() default AccessLevel.PRIVATE;
}
