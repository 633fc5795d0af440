/*
 * Names ACTIVITY events after the method's @Activity name, or after the method's own name when
 * that name is null or empty; for example, an empty name on a method called fetchUser gives
 * fetchUser.
 */
package dev.evvinex.event.generator;

import com.google.common.base.Strings;

import dev.evvinex.annotations.Activity;
import dev.evvinex.model.event.EventContext;
import dev.evvinex.models.constants.VizEventType;
import dev.evvinex.models.invocation.InvocationHandle;

import java.lang.reflect.Method;

public class ActivityEventGenerator extends AbstractMethodEventGenerator {

    public ActivityEventGenerator(InvocationHandle invocationHandle, EventContext eventContext) {
        super(invocationHandle, eventContext);
    }

    @Override
    VizEventType getEventType() {
        return VizEventType.ACTIVITY;
    }

    @Override
    String getEventName() {
        Method method = invocationHandle.getMethod();
        // Only an annotation declared directly on this method is found; without one, the name
        // lookup throws NullPointerException.
        Activity activityAnnotation = method.getDeclaredAnnotation(Activity.class);
        return Strings.isNullOrEmpty(activityAnnotation.name()) ? method.getName() : activityAnnotation.name();
    }
}
