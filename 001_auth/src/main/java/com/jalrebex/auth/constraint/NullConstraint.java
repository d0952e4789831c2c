package com.jalrebex.auth.constraint;

import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

/**
 * The constraint of permissions that carry none, such as HTTP permissions, whose body is null.
 * There is a single shared instance; serialized, it is the empty string.
 */
public final class NullConstraint extends Constraint<NullConstraint> {

    public static final NullConstraint instance = new NullConstraint();

    private NullConstraint() {}

    @Override
    Optional<NullConstraint> merge(NullConstraint other) {
        return Optional.of(instance);
    }

    @Override
    NullConstraint copy() {
        return instance;
    }

    @Override
    @JsonValue
    public String toString() {
        return "";
    }

    public static void validate(String constraint) {
        if (StringUtils.isNotBlank(constraint)) {
            validationError("A NULL constraint must have no body: \"%s\"", constraint);
        }
    }

    // The body of a NULL constraint is always null.
    public static String normalize(String constraint) {
        return null;
    }
}
