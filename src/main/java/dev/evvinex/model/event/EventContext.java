/*
 * Lombok-built holder of an event's operation, event and parent identifiers.
 */
package dev.evvinex.model.event;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class EventContext {
    private String operationId;
    private String eventId;
    private String parentId;
}
