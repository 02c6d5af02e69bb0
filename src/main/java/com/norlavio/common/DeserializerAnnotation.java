/*
 * Runtime-retained type annotation carrying a class that reflection can read; clazz defaults to
 * Object.class.
 */
package com.norlavio.common;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DeserializerAnnotation {
    public Class clazz() default Object.class;
}
