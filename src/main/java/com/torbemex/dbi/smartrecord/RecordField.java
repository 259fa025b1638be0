/*
 * Runtime-retained per-field settings that reflection can read: alternate sql and json names
 * (empty by default), key and auto flags, notNull and hash options, and read and write switches
 * that default to true.
 */
package com.torbemex.dbi.smartrecord;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RecordField {
    boolean id() default false;
    String sql() default "";
    String json() default "";
    boolean pk() default false;
    boolean auto() default false;
    boolean notNull() default false;
    boolean hash() default false;
    boolean read() default true;
    boolean write() default true;

    boolean tokenslist() default false;
}
