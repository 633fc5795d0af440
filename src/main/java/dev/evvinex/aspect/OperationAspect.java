/*
 * AspectJ around advice for RootOperation-annotated methods, built the same way as ActivityAspect.
 * It hands the join point, wrapped in an AspectInvocationHandle, to the injected interceptor,
 * returns its result to the caller and lets any Throwable propagate.
 */
package dev.evvinex.aspect;

import dev.evvinex.handler.AspectInvocationHandle;
import dev.evvinex.interceptor.MethodAnnotationInterceptor;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Aspect
public class OperationAspect {

  private static final Logger log = LoggerFactory.getLogger(OperationAspect.class);
  private final MethodAnnotationInterceptor annotationInterceptor;

  public OperationAspect(MethodAnnotationInterceptor annotationInterceptor) {
    this.annotationInterceptor = annotationInterceptor;
  }

  @Around("execution(* *(..)) && @annotation(dev.evvinex.annotations.RootOperation)")
  public Object processAnnotationTrigger(final ProceedingJoinPoint proceedingJoinPoint)
      throws Throwable {
    return annotationInterceptor.handleInvocation(
        new AspectInvocationHandle(proceedingJoinPoint));
  }
}
