/*
 * Pairs an Action with a ConstraintType as an immutable, comparable key. Its string and JSON form
 * is the two names joined by an underscore, and the package-private string constructor parses that
 * same form back. Equality covers both fields.
 */
package com.jalrebex.auth.constraint;

import com.fasterxml.jackson.annotation.JsonValue;
import com.jalrebex.auth.dto.Action;
import com.jalrebex.auth.dto.ConstraintType;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@EqualsAndHashCode
public final class ActionConstraintType implements Comparable<ActionConstraintType> {
    @Getter
    private final Action action;

    @Getter
    private final ConstraintType constraintType;

    public ActionConstraintType(Action action, ConstraintType constraintType) {
        this.action = action;
        this.constraintType = constraintType;
    }

    ActionConstraintType(String string) {
        // The string must split into exactly two tokens. An unknown name also makes valueOf throw
        // IllegalArgumentException.
        final String[] tokens = string.split("_");
        if (tokens.length != 2) {
            throw new IllegalArgumentException("Illegal ActionConstraintType string: " + string);
        }
        action = Action.valueOf(tokens[0]);
        constraintType = ConstraintType.valueOf(tokens[1]);
    }

    @Override
    public int compareTo(ActionConstraintType other) {
        // Orders by action first and by constraint type only on a tie.
        final int c = action.compareTo(other.action);
        return c != 0 ? c : constraintType.compareTo(other.constraintType);
    }

    @Override
    @JsonValue
    public String toString() {
        return action.toString() + "_" + constraintType.toString();
    }

}
