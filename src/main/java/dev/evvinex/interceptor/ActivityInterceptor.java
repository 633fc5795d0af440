/*
 * Traces methods marked @Activity as child events of the operation in progress, and lets the call
 * run untraced when no operation is active.
 */
package dev.evvinex.interceptor;

import com.google.common.base.Preconditions;

import dev.evvinex.annotations.Activity;
import dev.evvinex.event.generator.ActivityEventGenerator;
import dev.evvinex.event.generator.EventGenerator;
import dev.evvinex.model.event.EventContext;
import dev.evvinex.models.invocation.InvocationHandle;
import dev.evvinex.store.VizStore;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivityInterceptor extends AbstractMethodAnnotationInterceptor {

    private static final Logger log = LoggerFactory.getLogger(ActivityInterceptor.class);

    public ActivityInterceptor(VizMethodInterceptor methodInterceptor) {
        super(methodInterceptor);
    }

    @Override
    public Object handleInvocation(InvocationHandle invocation) throws Throwable {

        // No operation id means no root has started, so the method runs without events rather than
        // failing.
        if (VizStore.getOperationId() == null) {
            log.warn("Evvinex Activity must be preceded in the call stack by a Evvinex process for the method: {}", invocation.getMethod().getName());
            return invocation.proceed();
        }

        Activity activityAnnotation = invocation.getMethod().getAnnotation(Activity.class);
        // Fails fast if this interceptor is applied to a method without @Activity.
        Preconditions.checkNotNull(activityAnnotation, "@Activity annotation must be present to use this interceptor");

        return handleActivityInvocation(invocation);
    }

    private Object handleActivityInvocation(InvocationHandle invocation) throws Throwable {
        String activityId = UUID.randomUUID().toString();
        // Makes this activity the store's parent; the context keeps the previous parent, which the
        // finally block restores.
        EventContext eventContext = getEventContext(activityId);
        try {
            VizStore.setParentId(eventContext.getEventId());
            EventGenerator eventGenerator = new ActivityEventGenerator(invocation, eventContext);
            // Example: under operation O with parent O, activity B is published with parent O, and
            // nested calls inside it see parent B. Afterwards the parent is O again, even if the
            // call threw.
            return methodInterceptor.invoke(invocation, eventGenerator);
        } finally {
            // Restore the caller's parent once this activity is done
            VizStore.setParentId(eventContext.getParentId());
        }
    }
}
