/*
 * Runtime marker, itself tagged Evvinex, whose presence on a method makes OperationAspect wrap
 * that method's execution.
 */
package dev.evvinex.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Evvinex
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE})
public @interface RootOperation {
  String name() default "";
}
