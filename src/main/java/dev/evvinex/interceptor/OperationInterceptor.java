/*
 * Starts a traced root operation for a @RootOperation method. It creates a fresh operation id,
 * opens the root event under that id, runs the call through VizMethodInterceptor and then clears
 * the store. A call made while an operation or a parent is already in the store just runs
 * untraced.
 */
package dev.evvinex.interceptor;

import com.google.common.base.Preconditions;

import dev.evvinex.annotations.RootOperation;
import dev.evvinex.event.generator.EventGenerator;
import dev.evvinex.event.generator.OperationEventGenerator;
import dev.evvinex.model.event.EventContext;
import dev.evvinex.models.invocation.InvocationHandle;
import dev.evvinex.store.VizStore;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperationInterceptor extends AbstractMethodAnnotationInterceptor {

    private static final Logger log = LoggerFactory.getLogger(OperationInterceptor.class);

    public OperationInterceptor(VizMethodInterceptor methodInterceptor) {
        super(methodInterceptor);
    }

    @Override
    public Object handleInvocation(InvocationHandle invocation) throws Throwable {

        // Inside an operation already in progress the method runs as a plain call, and the outer
        // operation's state is left untouched.
        if (VizStore.getOperationId() != null) {
            log.warn("Evvinex operation cannot be nested inside another Evvinex operation with id: {} for method: {}",
                    VizStore.getOperationId(), invocation.getMethod().getName());
            return invocation.proceed();
        }

        // A leftover parent without an operation also skips tracing, because the root event must
        // have no parent.
        if (VizStore.getParentId() != null) {
            log.warn("Evvinex operation must precede any activity and should be the parent. "
                    + "Found parentId: {} for method: {}", VizStore.getParentId(), invocation.getMethod().getName());
            return invocation.proceed();
        }

        log.debug("Handling the operation annotation");
        RootOperation processAnnotation = invocation.getMethod().getAnnotation(RootOperation.class);
        Preconditions.checkNotNull(processAnnotation, "@RootOperation annotation must be present to use this interceptor");

        try {

            // Must come before getEventContext, which reads the operation id from the store; the
            // root event's id is that operation id, and its parent is null, as checked above.
            setupProcess();

            EventContext eventContext = getEventContext(VizStore.getOperationId());

            EventGenerator eventGenerator = new OperationEventGenerator(invocation, eventContext);
            return methodInterceptor.invoke(invocation, eventGenerator);
        } finally {
            // Clears the operation, parent and event ids even when the call throws, so the next
            // operation begins with an empty store.
            cleanupProcess();
        }

    }

    private void setupProcess() {
        String processId = UUID.randomUUID().toString();
        VizStore.setOperationId(processId);
    }

    private void cleanupProcess() {
        VizStore.setOperationId(null);
        VizStore.setParentId(null);
        VizStore.setEventId(null);
    }
}
