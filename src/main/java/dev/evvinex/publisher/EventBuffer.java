/*
 * Buffers events in a bounded queue and publishes them as one batch when an incoming event would
 * push the estimated size past 200 KB, when the queue is full, or on a fixed timer. addEvent and
 * flushBuffer share the instance lock, so timer flushes and adds never interleave. Each flush
 * wraps a snapshot of the queue in a Batch, publishes it, then resets queue and counter.
 */
package dev.evvinex.publisher;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.evvinex.client.HttpClient;
import dev.evvinex.model.request.RequestContext;
import dev.evvinex.models.VizEvent;
import dev.evvinex.models.configurator.JacksonConfigurator;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for maintaining buffer of events
 * It flushes data to Viz collector when either buffer hit max limit (both events count and batch size)
 */
public class EventBuffer {
    private static final Logger log = LoggerFactory.getLogger(EventBuffer.class);
    private final static int MAX_BATCH_SIZE_IN_KB = 200;
    private final BlockingQueue<VizEvent> eventsBuffer;
    private final int maxBufferSize;
    private final long flushIntervalInMills;
    private final Timer flushTimer;
    private final HttpClient httpClient;
    private final RequestContext requestContext;
    private final ObjectMapper objectMapper;
    /**
     * Sum of per-event KB estimates since the last flush, guarded by the instance lock.
     */
    private int currentBatchSizeInKB;

    public EventBuffer(int maxBufferSize, long flushIntervalInMills, HttpClient httpClient,
                       RequestContext requestContext) {
        this.eventsBuffer = new LinkedBlockingQueue<>(maxBufferSize);
        // Daemon thread, so the timer never keeps the JVM alive.
        this.flushTimer = new Timer(true);
        this.maxBufferSize = maxBufferSize;
        this.flushIntervalInMills = flushIntervalInMills;
        this.httpClient = httpClient;
        this.requestContext = requestContext;
        this.objectMapper = JacksonConfigurator.getObjectMapper();
        this.currentBatchSizeInKB = 0;
        startFlushTimer();
    }

    public synchronized void addEvent(VizEvent event) throws JsonProcessingException {
        String eventStr = objectMapper.writeValueAsString(event);

        // Counts characters with integer division: a 1500-character event adds 1 KB, a
        // 900-character one adds 0.
        int eventSizeInKB = eventStr.length()/1024;

        // Flushing first keeps the queue from being full, where add would throw
        // IllegalStateException.
        if (currentBatchSizeInKB + eventSizeInKB > MAX_BATCH_SIZE_IN_KB || eventsBuffer.size() >= maxBufferSize) {
            flushBuffer();
        }

        eventsBuffer.add(event);
        currentBatchSizeInKB+=eventSizeInKB;
    }

    private void startFlushTimer() {
        // First run comes one interval after construction, then repeats at that delay.
        flushTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    flushBuffer();
                } catch (JsonProcessingException e) {
                    log.warn("Exception while flushing the events buffer", e);
                }
            }
        }, flushIntervalInMills, flushIntervalInMills);
    }

    private synchronized void flushBuffer() throws JsonProcessingException {
        log.debug("Inside flush Buffer with total events: {}", eventsBuffer.size());
        if (!eventsBuffer.isEmpty()) {
            Batch eventsBatch = new Batch(eventsBuffer.stream().toList());
            BatchUploadTask batchUploadTask = new BatchUploadTask(requestContext, eventsBatch, httpClient, objectMapper);
            // Clearing follows a successful publish; if it throws, events and count stay for the
            // next flush.
            batchUploadTask.publish();
            eventsBuffer.clear();
            currentBatchSizeInKB = 0;
        }
    }
}
