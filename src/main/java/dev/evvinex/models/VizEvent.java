/*
 * Holds one traced call as an event: its id and the ids linking it to its operation and parent,
 * its kind, name, arguments, result or failure, status and timing.
 */
package dev.evvinex.models;

import dev.evvinex.models.constants.EventStatus;
import dev.evvinex.models.constants.VizEventType;
import dev.evvinex.models.event.Failure;
import dev.evvinex.models.type.ParameterType;
import dev.evvinex.models.type.ReturnType;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class VizEvent {
    private String eventId;
    private String parentId;
    private String operationId;
    private String name;
    private VizEventType eventType;
    private List<ParameterType> inputs;
    private ReturnType output;
    private Failure failure;
    private EventStatus status;
    /**
     * Boxed times, so either can be null, for example endTime on an event still in progress.
     */
    private Long startTime;
    private Long endTime;
}
