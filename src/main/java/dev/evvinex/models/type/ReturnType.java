/*
 * Result of a traced call, as a type name and a value; VOID marks a method that returns nothing.
 */
package dev.evvinex.models.type;

import lombok.Builder;
import lombok.Data;

@Data
@Builder
public class ReturnType {
    public static final ReturnType VOID = ReturnType.builder().name("void").build();

    private String name;
    private Object value;
}
