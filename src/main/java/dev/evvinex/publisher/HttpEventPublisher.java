/*
 * Turns finished start and end event builders into events and adds them to an EventBuffer, and
 * reports failures to an ExceptionBuffer. On any exception, publishEventAsync logs a warning and
 * captures the exception with a context map that getContext builds from both futures.
 */
package dev.evvinex.publisher;

import dev.evvinex.buffer.EventBuffer;
import dev.evvinex.buffer.ExceptionBuffer;
import dev.evvinex.event.builder.EventBuilder;

import java.time.Instant;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpEventPublisher implements EventPublisher {
    private static final Logger log = LoggerFactory.getLogger(HttpEventPublisher.class);

    private final EventBuffer eventBuffer;
    private final ExceptionBuffer exceptionBuffer;

    public HttpEventPublisher(EventBuffer eventBuffer, ExceptionBuffer exceptionBuffer) {
        this.eventBuffer = eventBuffer;
        this.exceptionBuffer = exceptionBuffer;
    }

    @Override
    public CompletableFuture<Void> publishEventAsync(CompletableFuture<EventBuilder> startEvent,
                                                     CompletableFuture<EventBuilder> endEvent,
                                                     Instant startTime,
                                                     Instant endTime) {
        // Runs on the caller's thread, because get() blocks until each builder future completes. A
        // null future skips that event, and if the start event throws, the end event is never
        // added.
        try {
            if(startEvent != null) {
                eventBuffer.addItem(startEvent.get().withStartTime(startTime.toEpochMilli()).build());
            }
            if(endEvent != null) {
                eventBuffer.addItem(endEvent.get().withEndTime(endTime.toEpochMilli()).build());
            }
        } catch (Exception ex) {
            log.warn("Error while publishing the event", ex);
            exceptionBuffer.captureException(ex, getContext(startEvent, endEvent));
        }

        return null;
    }

    /**
     * Builds both events again for the error report. If either future is null or fails, the
     * exception is swallowed and the map keeps whatever was added before it, which may be nothing.
     */
    private HashMap<String, Object> getContext(CompletableFuture<EventBuilder> startEvent, CompletableFuture<EventBuilder> endEvent) {
        HashMap<String, Object> context = new HashMap<>();
        try {
            context.put("startEvent", startEvent.get().build());
            context.put("endEvent", endEvent.get().build());
        } catch (Exception ex) {
            log.warn("Exception while updating the context for exception");
        }

        return context;
    }
}
