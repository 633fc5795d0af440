/*
 * Uploads one Batch of events to the publish endpoint and retries when an upload fails. publish()
 * calls upload() again and again until the HTTP client reports success or the attempts run out,
 * and then it logs a warning and returns false. upload() serializes each event to JSON and wraps
 * the events with the project ID in a PublishEventsRequest. It then posts that request as JSON
 * with the API key.
 */
package dev.evvinex.publisher;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.evvinex.client.HttpClient;
import dev.evvinex.constants.HttpConstants;
import dev.evvinex.model.request.RequestContext;
import dev.evvinex.models.VizEvent;
import dev.evvinex.models.request.PublishEventsRequest;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BatchUploadTask {
    private static final Logger log = LoggerFactory.getLogger(BatchUploadTask.class);
    public final static String SERVER_URL = HttpConstants.EVVINEX_API_SERVER + "/event/publish";
    private RequestContext requestContext;
    private final Batch batch;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;

    public BatchUploadTask(RequestContext requestContext, Batch batch, HttpClient httpClient, ObjectMapper objectMapper) {
        this.requestContext = requestContext;
        this.batch = batch;
        this.httpClient = httpClient;
        this.objectMapper = objectMapper;
    }

    /**
     * Makes DEFAULT_MAX_RETRIES + 1 attempts back to back, with no delay between them; with a
     * value of 3, four uploads are tried. A JsonProcessingException escapes at once and no further
     * attempts are made.
     */
    public boolean publish() throws JsonProcessingException {
        for (int attempt = 0; attempt <= HttpConstants.DEFAULT_MAX_RETRIES; attempt++) {
            boolean isSuccessful = upload();
            if(isSuccessful) {
                return true;
            }
        }

        log.warn("Unable to upload the events to the server belonging to batch: {} on url: {}. Giving up",
                batch.getSequence(), SERVER_URL);
        return false;
    }

    /**
     * Rebuilds and re-serializes the request on every attempt, so each event travels as a JSON
     * string nested inside the outer JSON body.
     */
    private boolean upload() throws JsonProcessingException {
        log.debug("Uploading batch: {}", batch.getSequence());
        List<String> events = new ArrayList<>(batch.getEvents().size());
        for(VizEvent vizEvent : batch.getEvents()) {
            events.add(objectMapper.writeValueAsString(vizEvent));
        }

        PublishEventsRequest publishEventsRequest = PublishEventsRequest.builder()
                .projectId(requestContext.getProjectId())
                .events(events)
                .build();
        String requestBody = objectMapper.writeValueAsString(publishEventsRequest);
        return httpClient.post(requestBody, requestContext.getApiKey(), SERVER_URL);
    }
}
