/*
 * Buffers VizEvent items. On each flush it snapshots the queued events into a Batch and hands that
 * to a BatchUploadTask built with the shared request context, HTTP client and object mapper. It
 * returns whatever the task's publish reports.
 */
package dev.evvinex.buffer;

import com.fasterxml.jackson.core.JsonProcessingException;

import dev.evvinex.client.HttpClient;
import dev.evvinex.model.request.RequestContext;
import dev.evvinex.models.VizEvent;
import dev.evvinex.publisher.Batch;
import dev.evvinex.publisher.BatchUploadTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventBuffer extends AbstractBuffer<VizEvent> {

  private static final Logger log = LoggerFactory.getLogger(EventBuffer.class);

  public EventBuffer(final int maxBufferSize,
      final long flushIntervalInMills,
      final HttpClient httpClient,
      final RequestContext requestContext) {
    super(maxBufferSize, flushIntervalInMills, httpClient, requestContext);
  }

  @Override
  public boolean publishContent() throws JsonProcessingException {
    // toList collects the events into a new unmodifiable list before AbstractBuffer clears the
    // queue.
    final Batch eventsBatch = new Batch(buffer.stream().toList());
    final BatchUploadTask batchUploadTask =
        new BatchUploadTask(requestContext, eventsBatch, httpClient, objectMapper);
    return batchUploadTask.publish();
  }

  @Override
  public String getBufferType() {
    return "EventsBuffer";
  }
}
