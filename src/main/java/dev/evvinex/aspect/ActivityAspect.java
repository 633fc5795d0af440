/*
 * AspectJ around advice for Activity-annotated methods: it wraps the join point in an
 * AspectInvocationHandle and hands it to the injected interceptor. The method's caller gets
 * whatever the interceptor returns, and any Throwable it raises passes up unchanged.
 */
package dev.evvinex.aspect;

import dev.evvinex.handler.AspectInvocationHandle;
import dev.evvinex.interceptor.MethodAnnotationInterceptor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class ActivityAspect {

  private final MethodAnnotationInterceptor annotationInterceptor;

  public ActivityAspect(MethodAnnotationInterceptor annotationInterceptor) {
    this.annotationInterceptor = annotationInterceptor;
  }

  @Around("execution(* *(..)) && @annotation(dev.evvinex.annotations.Activity)")
  public Object processAnnotationTrigger(final ProceedingJoinPoint proceedingJoinPoint)
      throws Throwable {
    return annotationInterceptor.handleInvocation(
        new AspectInvocationHandle(proceedingJoinPoint));
  }
}
