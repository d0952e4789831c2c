/*
 * Supplies named field values; Counter returns windowed statistics such as count, rate and mean.
 */
package com.jalrebex.scrutiny.providers.field;

import java.util.Map;

public interface FieldProvider {
    public Map<String, Object> getFields();
}
