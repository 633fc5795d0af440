/*
 * Handles one intercepted call and returns, or throws, what that call produced.
 */
package dev.evvinex.interceptor;

import dev.evvinex.models.invocation.InvocationHandle;

public interface MethodAnnotationInterceptor {

    Object handleInvocation(InvocationHandle invocation) throws Throwable;
}
