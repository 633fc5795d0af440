/*
 * Fluent base for event builders. Each with-method stores its argument in a map keyed by
 * EventField and returns the builder as its concrete subtype, so calls chain without casts.
 * Subclasses read that map in build to assemble a VizEvent. Calling a with-method twice replaces
 * the earlier value. A null argument is stored as a null entry, which reads back the same as an
 * unset field.
 */
package dev.evvinex.event.builder;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Maps;

import dev.evvinex.models.VizEvent;
import dev.evvinex.models.constants.EventField;
import dev.evvinex.models.constants.EventStatus;
import dev.evvinex.models.constants.VizEventType;
import dev.evvinex.models.event.Failure;
import dev.evvinex.models.type.ParameterType;
import dev.evvinex.models.type.ReturnType;

import java.util.List;
import java.util.Map;

/**
 * The self-referencing bound lets each (T) this return the subclass type; the unchecked cast holds
 * only when a subclass passes itself as T, as EventBuilder does.
 */
public abstract class CommonEventBuilder<T extends CommonEventBuilder<T>> {

  private final Map<EventField, Object> fieldBuilders = Maps.newHashMap();

  public abstract VizEvent build() throws JsonProcessingException;

  public T withType(final VizEventType type) {
    fieldBuilders.put(EventField.EVENT_TYPE, type);
    return (T) this;
  }

  public T withName(final String name) {
    fieldBuilders.put(EventField.NAME, name);
    return (T) this;
  }

  public T withEventId(final String eventId) {
    fieldBuilders.put(EventField.ID, eventId);
    return (T) this;
  }

  public T withParentId(final String parentId) {
    fieldBuilders.put(EventField.PARENT_ID, parentId);
    return (T) this;
  }

  public T withOperationId(final String operationId) {
    fieldBuilders.put(EventField.OPERATION_ID, operationId);
    return (T) this;
  }

  public T withInput(final List<ParameterType> inputs) {
    fieldBuilders.put(EventField.INPUT, inputs);
    return (T) this;
  }

  public T withOutput(final ReturnType output) {
    fieldBuilders.put(EventField.OUTPUT, output);
    return (T) this;
  }

  public T withFailure(final Failure failure) {
    fieldBuilders.put(EventField.FAILURE, failure);
    return (T) this;
  }

  public T withStatus(final EventStatus status) {
    fieldBuilders.put(EventField.STATUS, status);
    return (T) this;
  }

  public T withStartTime(final Long startTime) {
    fieldBuilders.put(EventField.START_TIME, startTime);
    return (T) this;
  }

  public T withEndTime(final Long endTime) {
    fieldBuilders.put(EventField.END_TIME, endTime);
    return (T) this;
  }

  /**
   * Returns the live map rather than a copy, so changes made through it affect what build later
   * reads.
   */
  public Map<EventField, Object> getFieldBuilders() {
    return fieldBuilders;
  }
}
