/*
 * Contract for building a method call's events asynchronously: one start event, then one end event
 * that reports either success or a failure.
 */
package dev.evvinex.event.generator;

import dev.evvinex.event.builder.EventBuilder;

import java.util.concurrent.CompletableFuture;

public interface EventGenerator {

    CompletableFuture<EventBuilder> createStartEventAsync();

    CompletableFuture<EventBuilder> createEndEventAsync(Object output, Exception exception);

    CompletableFuture<EventBuilder> createSuccessEventAsync(Object output);

    CompletableFuture<EventBuilder> createFailureEventAsync(Exception exception);
}
