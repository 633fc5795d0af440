/*
 * Classifies a failure by its kind and by whether the application or the SDK raised it.
 */
package dev.evvinex.models.event;

import dev.evvinex.models.constants.ErrorSource;
import dev.evvinex.models.constants.ErrorType;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ErrorCategory {
    private ErrorType errorType;
    private ErrorSource errorSource;
}
