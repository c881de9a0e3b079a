/*
 * Holds several PropertyParameter annotations for one field or method, because PropertyParameter
 * is not marked repeatable and one member can carry only one.
 */
package com.privitec.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Several parameters of the member's server property.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.METHOD})
public @interface PropertyParameters {
    PropertyParameter[] value();
}
