/*
 * Builds the start and end event builders for one intercepted method call, each on its own task
 * through CompletableFuture.supplyAsync with no explicit executor. Subclasses supply only the
 * event type and name. Every builder also carries the event, parent and operation ids of the
 * EventContext fixed at construction. A start builder adds the call's input, a success builder its
 * output, and a failure builder a failure record marked as an ERROR from the USER source. A
 * JsonProcessingException while building is logged and rethrown inside a RuntimeException, so the
 * returned future completes exceptionally instead of yielding a builder.
 */
package dev.evvinex.event.generator;

import com.fasterxml.jackson.core.JsonProcessingException;

import dev.evvinex.event.builder.EventBuilder;
import dev.evvinex.model.event.EventContext;
import dev.evvinex.models.constants.ErrorSource;
import dev.evvinex.models.constants.ErrorType;
import dev.evvinex.models.constants.EventStatus;
import dev.evvinex.models.constants.VizEventType;
import dev.evvinex.models.invocation.InvocationHandle;
import dev.evvinex.util.TypeUtils;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractMethodEventGenerator implements EventGenerator {

    private static final Logger log = LoggerFactory.getLogger(AbstractMethodEventGenerator.class);

    /**
     * Source of the intercepted Method and its arguments, used for the input, the output and the
     * log lines.
     */
    protected final InvocationHandle invocationHandle;
    /**
     * Ids shared by every event this generator builds, so a start event and its end event carry
     * the same event id.
     */
    protected final EventContext eventContext;

    public AbstractMethodEventGenerator(InvocationHandle invocationHandle, EventContext eventContext) {
        this.invocationHandle = invocationHandle;
        this.eventContext = eventContext;
    }

    /**
     * Called afresh each time a builder is made, on the thread of the supplying task.
     */
    abstract VizEventType getEventType();

    abstract String getEventName();

    @Override
    public CompletableFuture<EventBuilder> createStartEventAsync() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return getEventBuilder(EventStatus.IN_PROGRESS)
                        .withInput(TypeUtils.extractInput(invocationHandle));
            } catch (JsonProcessingException e) {
                log.warn("Unable to create start event due to json processing exception", e);
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public CompletableFuture<EventBuilder> createEndEventAsync(Object output, Exception exception) {
        // A null exception alone selects the success path, so a method that returned null still
        // yields a success event.
        if (exception == null) {
            log.debug("Creating an end event for method: {} with output: {}",invocationHandle.getMethod().getName(), output);
            return createSuccessEventAsync(output);
        }

        log.debug("Creating an end event for method: {} with exception: ",invocationHandle.getMethod().getName(), exception);
        return createFailureEventAsync(exception);
    }

    @Override
    public CompletableFuture<EventBuilder> createSuccessEventAsync(Object output) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return getEventBuilder(EventStatus.SUCCESS, output);
            } catch (JsonProcessingException e) {
                log.warn("Unable to create success event due to json processing exception", e);
                throw new RuntimeException(e);
            }
        });
    }

    @Override
    public CompletableFuture<EventBuilder> createFailureEventAsync(Exception exception) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                return getEventBuilder(EventStatus.FAILED)
                        .withFailure(TypeUtils.extractFailure(exception, ErrorType.ERROR, ErrorSource.USER));
            } catch (JsonProcessingException e) {
                log.warn("Unable to create failure event due to json processing exception", e);
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Success variant: the common fields plus the output converted by TypeUtils.extractOutput,
     * which is also given the invocation handle.
     */
    private EventBuilder getEventBuilder(EventStatus eventStatus, Object output) throws JsonProcessingException {
        return getEventBuilder(eventStatus).withOutput(TypeUtils.extractOutput(invocationHandle, output));
    }

    private EventBuilder getEventBuilder(EventStatus eventStatus) throws JsonProcessingException {
        return EventBuilder.builder(getEventType(), eventStatus).withName(getEventName())
                .withEventId(eventContext.getEventId())
                .withParentId(eventContext.getParentId())
                .withOperationId(eventContext.getOperationId());
    }
}
