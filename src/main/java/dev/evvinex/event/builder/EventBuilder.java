/*
 * Concrete event builder. The static builder seeds a new instance with the event type and status.
 * The inherited with-methods add the remaining fields. build then copies each map entry into
 * VizEvent's builder, casting it to the expected type. Fields that were never set come out as
 * null.
 */
package dev.evvinex.event.builder;

import com.fasterxml.jackson.core.JsonProcessingException;

import dev.evvinex.models.VizEvent;
import dev.evvinex.models.constants.EventField;
import dev.evvinex.models.constants.EventStatus;
import dev.evvinex.models.constants.VizEventType;
import dev.evvinex.models.event.Failure;
import dev.evvinex.models.type.ParameterType;
import dev.evvinex.models.type.ReturnType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EventBuilder extends CommonEventBuilder<EventBuilder> {

  private static final Logger log = LoggerFactory.getLogger(EventBuilder.class);

  public static EventBuilder builder(final VizEventType eventType,
      final EventStatus eventStatus)
      throws JsonProcessingException {
    return new EventBuilder()
        .withType(eventType)
        .withStatus(eventStatus);
  }

  @Override
  public VizEvent build() {
    // Values put straight into getFieldBuilders with a different type make the matching cast throw
    // ClassCastException. The List cast is unchecked, so wrong element types surface only when the
    // list is used.
    return VizEvent.builder()
        .eventId((String) getFieldBuilders().get(EventField.ID))
        .parentId((String) getFieldBuilders().get(EventField.PARENT_ID))
        .operationId((String) getFieldBuilders().get(EventField.OPERATION_ID))
        .name((String) getFieldBuilders().get(EventField.NAME))
        .eventType((VizEventType) getFieldBuilders().get(EventField.EVENT_TYPE))
        .inputs((List<ParameterType>) getFieldBuilders().get(EventField.INPUT))
        .output((ReturnType) getFieldBuilders().get(EventField.OUTPUT))
        .failure((Failure) getFieldBuilders().get(EventField.FAILURE))
        .status((EventStatus) getFieldBuilders().get(EventField.STATUS))
        .startTime((Long) getFieldBuilders().get(EventField.START_TIME))
        .endTime((Long) getFieldBuilders().get(EventField.END_TIME))
        .build();
  }

}
