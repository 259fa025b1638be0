/*
 * A runtime-retained field marker for a many-to-one link, carrying a pk name that defaults to id
 * and an fk name that is empty by default.
 */
package com.torbemex.dbi.smartrecord;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ManyToOne {
    String pk() default "id";
    String fk() default "";
}
