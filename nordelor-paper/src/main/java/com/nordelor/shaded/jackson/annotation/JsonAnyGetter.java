package com.nordelor.shaded.jackson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation is used to denote "Any getter", which is accessor method
 * used to get value of a Map field of which actual properties are
 * serialized as simple key/value pairs.
 * Annotation may be used on zero or one accessors for any given class.
 *<p>
 * As an example let us consider case of:
 *<pre>
 *public class ExtensibleBean {
 *    protected Map<String,Object> stuff = new HashMap<String,Object>();
 *
 *    public ExtensibleBean() { }
 *
 *    @JsonAnyGetter
 *    public Map<String,Object> properties() { return stuff; }
 *
 *    ...
 *}
 *</pre>
 * which will produce JSON output like:
 *<pre>
 *{
 *  // normal fields that may be defined
 *
 *  // which will then be followed by any "extra" properties in "stuff" Map
 *  "location" : "Earth",
 *  "activity" : "just browsing...",
 *  "balance" : "overdrawn"
 *}
 *</pre>
 */
@Target({ElementType.ANNOTATION_TYPE, ElementType.METHOD, ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotation
public @interface JsonAnyGetter
{
	
	/**
     * Optional setting that can be used to explicitly disable
     * use of annotated method/field as the "any getter".
     *<p>
     * Default value is 'true'.
     */
    boolean enabled() default true;
}
