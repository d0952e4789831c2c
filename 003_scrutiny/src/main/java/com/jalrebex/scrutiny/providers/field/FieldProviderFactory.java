/*
 * Builds a field provider reflectively from its class, so get(Timer.class) yields a new Timer.
 */
package com.jalrebex.scrutiny.providers.field;

public interface FieldProviderFactory {

    default <T extends FieldProvider> T get(Class<T> fieldProviderClass) {
        try {
            // Needs an accessible no-argument constructor; otherwise the reflection failure is
            // rethrown unchecked.
            return fieldProviderClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException("Unable to instantiate class of type [" + fieldProviderClass + "]", e);
        }
    }
}
