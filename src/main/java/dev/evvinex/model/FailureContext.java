/*
 * Lombok-built holder of a project ID and a free-form context map.
 */
package dev.evvinex.model;

import java.util.HashMap;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class FailureContext {
    private String projectId;
    private HashMap<String, Object> context;
}
