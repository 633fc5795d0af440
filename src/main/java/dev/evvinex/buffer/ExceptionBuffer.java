/*
 * Buffers failures together with caller-supplied context and the project id. Each batch is posted
 * as JSON to the register-exception endpoint, with the request context's API key as the auth
 * header. captureException converts an Exception into a ContextualFailure tagged as an internal
 * error. It queues that failure through addItem, which may first flush the existing batch.
 */
package dev.evvinex.buffer;

import com.fasterxml.jackson.core.JsonProcessingException;

import dev.evvinex.client.HttpClient;
import dev.evvinex.constants.HttpConstants;
import dev.evvinex.model.ContextualFailure;
import dev.evvinex.model.FailureContext;
import dev.evvinex.model.request.RequestContext;
import dev.evvinex.models.constants.ErrorSource;
import dev.evvinex.models.constants.ErrorType;
import dev.evvinex.util.TypeUtils;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExceptionBuffer extends AbstractBuffer<ContextualFailure> {

  private static final Logger log = LoggerFactory.getLogger(ExceptionBuffer.class);

  public static final String SERVER_URL =
      HttpConstants.EVVINEX_API_SERVER + "/register-exception";


  @Override
  public boolean publishContent() throws JsonProcessingException {
    // Serializes the queue itself, which Jackson writes as a JSON array of the queued failures.
    final String requestBody = objectMapper.writeValueAsString(buffer);
    return httpClient.post(requestBody, requestContext.getApiKey(), SERVER_URL);
  }

  @Override
  public String getBufferType() {
    return "ExceptionBuffer";
  }

  public ExceptionBuffer(final int maxBufferSize,
      final long flushIntervalInMills,
      final HttpClient httpClient,
      final RequestContext requestContext) {
    super(maxBufferSize, flushIntervalInMills, httpClient, requestContext);
  }

  /**
   * Locks the same monitor as addItem and flushBuffer; Java locks are reentrant, so the nested
   * addItem call proceeds without blocking.
   */
  public synchronized void captureException(final Exception exception,
      final HashMap<String, Object> context) {
    try {
      ContextualFailure contextualFailure = ContextualFailure.builder()
          .failure(TypeUtils.extractFailure(exception, ErrorType.ERROR, ErrorSource.INTERNAL))
          .failureContext(FailureContext.builder()
              .context(context)
              .projectId(requestContext.getProjectId())
              .build())
          .build();
      addItem(contextualFailure);
    } catch (Exception ex) {
      log.warn("Exception while capturing the exception: {}",
          exception.getLocalizedMessage(), ex);
    }
  }
}
