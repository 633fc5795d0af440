/*
 * Gives annotation interceptors a shared way to open a new event in the store and link it to the
 * current parent.
 */
package dev.evvinex.interceptor;

import dev.evvinex.model.event.EventContext;
import dev.evvinex.store.VizStore;

public abstract class AbstractMethodAnnotationInterceptor implements MethodAnnotationInterceptor {

    protected final VizMethodInterceptor methodInterceptor;

    public AbstractMethodAnnotationInterceptor(VizMethodInterceptor methodInterceptor) {
        this.methodInterceptor = methodInterceptor;
    }

    /**
     * Order matters: the current parent is read before this event becomes the parent. With parent
     * A and id B, the context gets parent A while later nested events see B.
     */
    protected EventContext getEventContext(String eventId) {
        VizStore.setEventId(eventId);
        EventContext eventContext = EventContext.builder().eventId(eventId)
                .parentId(VizStore.getParentId())
                .operationId(VizStore.getOperationId()).build();
        VizStore.setParentId(eventId);

        return eventContext;
    }
}
