/*
 * The kind of a failure; ERROR is the only kind defined.
 */
package dev.evvinex.models.constants;

public enum ErrorType {
    ERROR
}
