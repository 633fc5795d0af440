/*
 * Contract for publishing a start and an end event, each supplied as a future builder, together
 * with their start and end timestamps.
 */
package dev.evvinex.publisher;

import dev.evvinex.event.builder.EventBuilder;

import java.time.Instant;
import java.util.concurrent.CompletableFuture;

public interface EventPublisher {
    public CompletableFuture<Void> publishEventAsync(CompletableFuture<EventBuilder> startEvent, CompletableFuture<EventBuilder> endEvent, Instant startTime, Instant endTime);
}
