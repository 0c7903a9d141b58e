package com.nordelor.shaded.jackson.annotation;

/**
 * Enumeration used to indicate action that is taken
 * when encountering explicit JSON nulls.
 */
public enum Nulls
{
    /**
     * SET assigns the null, SKIP leaves the property unchanged, FAIL throws.
     */
    SET,
    SKIP,
    FAIL,
    AS_EMPTY,

    /**
     * Marker value only used for annotation defaults, to indicate "inherit from
     * other configuration". Can not be used for defining actual behavior.
     */
    DEFAULT;
}
