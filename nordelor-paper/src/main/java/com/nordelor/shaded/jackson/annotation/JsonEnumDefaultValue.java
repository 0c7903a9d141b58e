package com.nordelor.shaded.jackson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that may be used to mark an Enum constant to be used as/for "unknown value"
 * when deserializing, instead of causing a failure.
 * Used by specifying this annotation on the enum constant's field.
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotation
public @interface JsonEnumDefaultValue { }
