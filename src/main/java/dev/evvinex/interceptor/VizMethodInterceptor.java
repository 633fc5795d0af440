/*
 * Wraps one method call with start and end events and hands both to the EventPublisher together
 * with start and end times. The start event is requested before the call. The end event comes from
 * the returned value or the thrown exception, or, when the call returns a CompletableFuture, from
 * that future's outcome. The publish step joins on the end event, so for a returned future this
 * method does not return until that future completes and its event is built.
 */
package dev.evvinex.interceptor;

import dev.evvinex.event.builder.EventBuilder;
import dev.evvinex.event.generator.EventGenerator;
import dev.evvinex.models.invocation.InvocationHandle;
import dev.evvinex.publisher.EventPublisher;

import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicReference;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VizMethodInterceptor {

    private static final Logger log = LoggerFactory.getLogger(VizMethodInterceptor.class);
    private final EventPublisher eventPublisher;

    public VizMethodInterceptor(EventPublisher eventPublisher) {
        this.eventPublisher = eventPublisher;
    }

    public Object invoke(@NonNull InvocationHandle invocation, @NonNull EventGenerator eventGenerator) throws Throwable {

        // Requested before proceeding, so building the start event can overlap the call itself.
        CompletableFuture<EventBuilder> startEvent = eventGenerator.createStartEventAsync();
        Object output = null;
        Exception exception = null;

        Instant startTime = Instant.now();
        try {
            output = invocation.proceed();
        } catch (Exception ex) {
            exception = ex;
            throw ex;
        } catch (Throwable th) {
            exception = new RuntimeException(th);
            throw th;
        } finally {

            // Held in an AtomicReference because the callback below replaces it once the returned
            // future completes; otherwise it stays at the moment proceed returned or threw.
            AtomicReference<Instant> endTime = new AtomicReference<>(Instant.now());

            CompletableFuture<EventBuilder> endEvent;
            if (output instanceof CompletableFuture) {
                // Asynchronous results produce their end event once the returned future completes
                Executor executor = ForkJoinPool.commonPool();
                CompletableFuture<Object> future = (CompletableFuture<Object>) output;
                // handleAsync yields a future of a future, and thenComposeAsync flattens it, so
                // endEvent completes only when the success or failure builder does.
                endEvent = future.handleAsync((result, ex) -> {
                    endTime.set(Instant.now());
                    if (ex == null) {
                        return eventGenerator.createSuccessEventAsync(result);
                    }
                    return eventGenerator.createFailureEventAsync(new RuntimeException(ex));
                }, executor).thenComposeAsync(x -> x, executor);
            } else {
                endEvent = eventGenerator.createEndEventAsync(output, exception);
            }

            // An asynchronous result sets the end time when it completes, so it is read once the end event is ready
            eventPublisher.publishEventAsync(startEvent, endEvent, startTime,
                    endEvent.handle((event, error) -> endTime.get()).join());
        }

        return output;
    }
}
