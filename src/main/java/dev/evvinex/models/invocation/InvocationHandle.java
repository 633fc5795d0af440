/*
 * An intercepted call: its method, its arguments, and proceed to run it.
 */
package dev.evvinex.models.invocation;

import java.lang.reflect.Method;

public interface InvocationHandle {

    Method getMethod();

    Object[] getArguments();

    Object proceed() throws Throwable;
}
