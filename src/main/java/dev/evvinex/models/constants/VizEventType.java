/*
 * The kind of traced call: a root operation or an activity.
 */
package dev.evvinex.models.constants;

public enum VizEventType {
    OPERATION, ACTIVITY
}
