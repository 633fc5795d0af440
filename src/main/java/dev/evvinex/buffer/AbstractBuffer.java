/*
 * Collects items in a bounded queue and sends them as one batch through the subclass's
 * publishContent. A flush happens when adding an item would push the running size past the KB cap
 * or when the queue is at capacity. A daemon timer also flushes at a fixed rate. addItem and
 * flushBuffer synchronize on the buffer instance, so the timer thread never flushes while a caller
 * is adding. After each flush of a non-empty queue, the queue is cleared and the size counter is
 * reset. Subclasses read the protected queue, client, context and mapper to build their request.
 */
package dev.evvinex.buffer;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.evvinex.client.HttpClient;
import dev.evvinex.model.request.RequestContext;
import dev.evvinex.models.configurator.JacksonConfigurator;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractBuffer<T> {

  private static final Logger log = LoggerFactory.getLogger(AbstractBuffer.class);
  /**
   * Cap for the summed estimated size of one batch, compared against currentBatchSizeInKB plus the
   * incoming item.
   */
  private static final int MAX_BATCH_SIZE_IN_KB = 200;
  protected final BlockingQueue<T> buffer;
  private final int maxBufferSize;
  private final long flushIntervalInMillis;
  private final Timer flushTimer;
  protected final HttpClient httpClient;
  protected final RequestContext requestContext;
  protected final ObjectMapper objectMapper;
  /**
   * Running sum of getItemSizeInKB over the queued items; guarded by the instance lock and reset
   * to 0 on every non-empty flush.
   */
  private int currentBatchSizeInKB;

  public AbstractBuffer(final int maxBufferSize,
      final long flushIntervalInMillis,
      final HttpClient httpClient,
      final RequestContext requestContext) {
    this.buffer = new LinkedBlockingQueue<>(maxBufferSize);
    // Daemon thread, so a pending flush never keeps the JVM running.
    this.flushTimer = new Timer(true);
    this.maxBufferSize = maxBufferSize;
    this.flushIntervalInMillis = flushIntervalInMillis;
    this.httpClient = httpClient;
    this.requestContext = requestContext;
    this.objectMapper = JacksonConfigurator.getObjectMapper();
    this.currentBatchSizeInKB = 0;
    startFlushTimer();
  }

  public synchronized void addItem(final T item) throws Exception {
    int itemSizeInKB = getItemSizeInKB(item);

    // Example: with 195 KB queued, a 6 KB item gives 201 > 200, so the current batch is sent first
    // and the item starts a new one.
    if (isBufferFull(itemSizeInKB)) {
      flushBuffer();
    }

    buffer.add(item);
    currentBatchSizeInKB += itemSizeInKB;
  }

  private boolean isBufferFull(final int itemSizeInKB) {
    return (currentBatchSizeInKB + itemSizeInKB > MAX_BATCH_SIZE_IN_KB) ||
        (buffer.size() >= maxBufferSize);
  }

  // Approximates the item size by the length of its JSON form.
  private int getItemSizeInKB(final T item) throws JsonProcessingException {
    final String content = objectMapper.writeValueAsString(item);
    // Integer division truncates: 1500 chars count as 1 KB and anything under 1024 chars as 0, so
    // small items trigger flushes only through the queue-size check.
    return content.length() / 1024;
  }

  private void startFlushTimer() {
    flushTimer.schedule(new TimerTask() {
      @Override
      public void run() {
        try {
          flushBuffer();
        } catch (Exception e) {
          log.warn("Exception while flushing the buffer of type: {}", getBufferType(), e);
        }
      }
    }, flushIntervalInMillis, flushIntervalInMillis);
  }

  private synchronized void flushBuffer() throws Exception {
    log.debug("Inside flush Buffer of type: {} with total events: {}", getBufferType(),
        buffer.size());
    if (!buffer.isEmpty()) {
      publishContent();
      buffer.clear();
      currentBatchSizeInKB = 0;
    }
  }

  public abstract boolean publishContent() throws JsonProcessingException;

  public abstract String getBufferType();
}
