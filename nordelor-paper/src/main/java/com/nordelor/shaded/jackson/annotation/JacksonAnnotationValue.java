package com.nordelor.shaded.jackson.annotation;

import java.lang.annotation.Annotation;

/**
 * Interface that can be used to indicate that a Jackson annotation
 * has distinct 'value' for purpose of discovery.
 *
 * @param <A> Type of annotation value for
 */
public interface JacksonAnnotationValue<A extends Annotation> {
    /**
     * Accessor for <code>Class</code> that is value of this
     * annotation.
     *
     * @return Class that is value of the annotation instance.
     */
    Class<A> valueFor();
}
