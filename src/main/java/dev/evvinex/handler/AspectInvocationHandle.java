/*
 * Adapts an AspectJ ProceedingJoinPoint to InvocationHandle, so interceptors can read the target
 * Method and its arguments and run the intercepted call.
 */
package dev.evvinex.handler;

import dev.evvinex.models.invocation.InvocationHandle;

import java.lang.reflect.Method;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.reflect.MethodSignature;

public class AspectInvocationHandle implements InvocationHandle {
    
    private final ProceedingJoinPoint joinPoint;

    public AspectInvocationHandle(ProceedingJoinPoint joinPoint) {
        if (null == joinPoint) {
            throw new NullPointerException("Must instantiate the AspectInvocationHandle with a valid ProceedingJoinPoint");
        }
        // Checked once here so the cast in getMethod cannot fail later; join points whose
        // signature is not a MethodSignature, such as constructor execution, are rejected.
        if (!(joinPoint.getSignature() instanceof MethodSignature)) {
            throw new IllegalArgumentException("Invalid method sigurature of the ProceedingJoinPoint."
                    + "Excepted MethodSignature but found: " + joinPoint.getSignature());
        }
        this.joinPoint = joinPoint;
    }

    @Override
    public Method getMethod() {
        Signature signature = joinPoint.getSignature();
        return ((MethodSignature) signature).getMethod();
    }

    @Override
    public Object[] getArguments() {
        return joinPoint.getArgs();
    }

    @Override
    public Object proceed() throws Throwable {
        // Runs the intercepted method with its original arguments and passes on whatever it
        // returns or throws.
        return joinPoint.proceed();
    }
}
