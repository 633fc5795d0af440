/*
 * Event lifecycle: IN_PROGRESS when a call starts, then SUCCESS or FAILED.
 */
package dev.evvinex.models.constants;

public enum EventStatus {
    IN_PROGRESS, SUCCESS, FAILED
}
