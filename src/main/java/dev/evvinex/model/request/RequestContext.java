/*
 * Lombok-built holder of the project ID and API key used by uploads.
 */
package dev.evvinex.model.request;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class RequestContext {
    private String projectId;
    private String apiKey;
}
