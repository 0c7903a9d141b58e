package com.nordelor.shaded.jackson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotation that will be used by introspectors to find
 * annotations databind is supposed to/can handle.
 * Should be meta-annotated for all real annotations
 * used by Jackson.
 */
@Target({ElementType.ANNOTATION_TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface JacksonAnnotation { }
