/*
 * Names event fields, one constant per VizEvent field, in the same order.
 */
package dev.evvinex.models.constants;

public enum EventField {
    ID, PARENT_ID, OPERATION_ID, NAME, EVENT_TYPE, INPUT, OUTPUT, FAILURE, STATUS, START_TIME, END_TIME
}
