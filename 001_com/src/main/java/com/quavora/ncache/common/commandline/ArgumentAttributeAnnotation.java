package com.quavora.ncache.common.commandline;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a property setter (and its getter) as a command-line option.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ArgumentAttributeAnnotation {

    String defaultValue() default "";

    String shortNotation();

    String fullNotation() default "";

    String appendText() default "";
}
