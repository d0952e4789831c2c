/*
 * Base for self-typed constraints that merge into an Optional and copy themselves; validationError
 * formats a message into an IllegalArgumentException.
 */
package com.jalrebex.auth.constraint;

import java.util.Optional;

public abstract class Constraint<T extends Constraint<T>> {

    abstract Optional<T> merge(T other);

    /** Returns a copy of this constraint */
    abstract T copy();

    @Override
    public abstract String toString();

    static void validationError(String string, Object...args) {
        throw new IllegalArgumentException(String.format(string, args));
    }

}
