/*
 * One argument of a traced call, as a parameter name and a value.
 */
package dev.evvinex.models.type;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ParameterType {
    private String name;
    private Object value;
}
