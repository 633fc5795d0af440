package dev.evvinex.publisher;

import dev.evvinex.models.VizEvent;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A batch is a collection of events, identified by a sequence number.
 */
public class Batch {
    /**
     * Shared by all batches, so sequences are unique per JVM and start at 1.
     */
    private static final AtomicInteger SEQUENCE_GENERATOR = new AtomicInteger();
    private final int sequence = SEQUENCE_GENERATOR.incrementAndGet();
    private final List<VizEvent> events;

    /**
     * The list is stored as given, not copied.
     */
    public Batch(List<VizEvent> events) {
        this.events = events;
    }

    public int getSequence() {
        return sequence;
    }

    public List<VizEvent> getEvents() {
        return events;
    }
}
