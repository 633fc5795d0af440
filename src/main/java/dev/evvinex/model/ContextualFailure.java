/*
 * Lombok-built holder pairing a Failure value with its FailureContext.
 */
package dev.evvinex.model;

import dev.evvinex.models.event.Failure;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ContextualFailure {
    private Failure failure;
    private FailureContext failureContext;
}
