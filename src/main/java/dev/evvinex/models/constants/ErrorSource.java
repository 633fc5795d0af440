/*
 * Tells whether a failure came from traced application code or the SDK.
 */
package dev.evvinex.models.constants;

public enum ErrorSource {
    USER, INTERNAL
}
