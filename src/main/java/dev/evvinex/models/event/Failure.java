/*
 * Describes what a traced call threw: its class name, category, stack trace lines, message and the
 * exception itself.
 */
package dev.evvinex.models.event;

import java.util.List;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class Failure {
    private String exceptionType;
    private ErrorCategory category;
    private List<String> stackTrace;
    private String errorMessage;
    private Exception value;
}
