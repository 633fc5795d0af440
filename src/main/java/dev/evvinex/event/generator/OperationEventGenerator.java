/*
 * Names OPERATION events after the method's @RootOperation name, falling back to the method's own
 * name when that name is null or empty, so @RootOperation with no name on placeOrder yields
 * placeOrder.
 */
package dev.evvinex.event.generator;

import com.google.common.base.Strings;

import dev.evvinex.annotations.RootOperation;
import dev.evvinex.model.event.EventContext;
import dev.evvinex.models.constants.VizEventType;
import dev.evvinex.models.invocation.InvocationHandle;

import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OperationEventGenerator extends AbstractMethodEventGenerator {

    private static final Logger log = LoggerFactory.getLogger(OperationEventGenerator.class);

    public OperationEventGenerator(InvocationHandle invocationHandle, EventContext eventContext) {
        super(invocationHandle, eventContext);
    }

    @Override
    VizEventType getEventType() {
        return VizEventType.OPERATION;
    }

    @Override
    String getEventName() {
        Method method = invocationHandle.getMethod();
        // The annotation must be declared on this method itself, because getDeclaredAnnotation
        // ignores inherited ones; a missing annotation makes the next line throw
        // NullPointerException.
        RootOperation operationAnnotation = method.getDeclaredAnnotation(RootOperation.class);
        return Strings.isNullOrEmpty(operationAnnotation.name()) ? method.getName() : operationAnnotation.name();
    }
}
