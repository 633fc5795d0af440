/*
 * One upload: a project id plus a batch of events, each held as a string.
 */
package dev.evvinex.models.request;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class PublishEventsRequest {
    private String projectId;
    private List<String> events;
}
