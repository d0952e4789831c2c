package com.jalrebex.auth.constraint;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.script.Bindings;
import javax.script.ScriptException;
import javax.script.SimpleBindings;

import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Row constraints define criteria used in filtering a resource's records.
 * E.g., the javascript expression { store: "52" } means "allow access
 * to rows where the record's store property is 52". They are expressed as
 * Javascript objects.
 *
 * E.g., { store: ["84", "20"] }
 *  would match store = 84 and store = 20
 */
public class RowConstraint extends Constraint<RowConstraint> {

    private static final Logger log = LogManager.getLogger(RowConstraint.class);

    private final ScriptObjectMirror mirror;
    /**
     * Lazily cached text of mirror. It is never refreshed, so a mirror may only be changed before
     * the first toJavascript call, as merge and project do on fresh copies.
     */
    private String javascript;

    /**
     * Row constraint
     *
     * @param constraint The javascript object containing the row constraint
     * @param bindings The Javascript bindings to use
     *
     * @throws IllegalArgumentException if the constraint doesn't evaluate to a Javascript object
     */
    public RowConstraint(final String constraint, final Bindings bindings) {
        try {
            Object obj = JavascriptHelper.eval(constraint, bindings);
            if (obj instanceof ScriptObjectMirror) {
                this.mirror = (ScriptObjectMirror) obj;
            } else {
                // Scalar results such as a number or string are rejected here.
                throw new ScriptException("Row Constraints must evaluate to Javascript objects");
            }
        } catch (ScriptException exc) {
            String message = String.format("Javascript error in Row Constraint '%s': %s",
                                           constraint,
                                           exc.getMessage());
            // Thrown as IllegalArgumentException so PolicyCompiler records it as a policy error.
            throw new IllegalArgumentException(message, exc);
        }
    }

    /**
     * Row constraint with no bindings
     *
     * @param constraint The javascript object containing the row constraint
     *
     * @throws IllegalArgumentException if the constraint doesn't evaluate to a Javascript object
     */
    public RowConstraint(final String constraint) {
        this(constraint, new SimpleBindings());
    }

    /**
     * Returns a merged constraint or empty, indicating this couldn't be merged
     * with the input constraint.
     *
     * @see Constraint#merge
     */
    @Override
    Optional<RowConstraint> merge(final RowConstraint that) {
        // Schemas must be identical for items to be merged.
        if (!this.mirror.keySet().equals(that.mirror.keySet())) {
            return Optional.empty();
        }

        // Find the single key-value not in both maps. Arrays are separate mirrors, so equal ones
        // are recognised by their text; only they need that comparison.
        List<String> differingKeys = this.mirror.keySet().stream()
                                                         .filter(key -> !this.mirror.get(key).equals(that.mirror.get(key))
                                                                 && !(this.mirror.get(key) instanceof ScriptObjectMirror
                                                                      && this.project(Collections.singleton(key)).equals(that.project(Collections.singleton(key)))))
                                                         .collect(Collectors.toList());
        // Exactly one key may differ. Identical constraints, or ones differing in two or more
        // keys, are not merged. For example, {store:"1",region:"x"} and {store:"2",region:"x"}
        // merge into {store:["1","2"],region:"x"}.
        if (differingKeys.size() != 1) return Optional.empty();
        String key = differingKeys.get(0);

        Optional<ScriptObjectMirror> coalesced = coalesceValues(
                                                    Arrays.asList(
                                                        this.mirror.get(key),
                                                        that.mirror.get(key)));
        if (coalesced.isPresent()) {
            // Override the mirror given the shared key and coalesced value
            RowConstraint result = this.copy();
            // The copy has no cached text yet, so changing its mirror here is reflected in its
            // later toJavascript.
            result.mirror.put(key, coalesced.get());
            return Optional.of(result);
        }

        return Optional.empty();
    }

    /**
     * Attempt to coalesce List<Object> into a single ScriptObjectMirror.
     *
     * Note that values may be a mix of scalars (primitives, java objects) and arrays.
     *
     * @param values List<?> of things to be coalesced into a single ScriptObjectMirror.
     */
    private Optional<ScriptObjectMirror> coalesceValues(final List<Object> values) {
        // Flatten all objects into newValues.
        Set<Object> newValues = new HashSet<>();
        for (Object value: values) {
            if (value instanceof ScriptObjectMirror) {
                ScriptObjectMirror valueMirror = (ScriptObjectMirror) value;
                // A nested object that is not an array contributes no values.
                if (valueMirror.isArray()) {
                    for (int i = 0; i < valueMirror.size(); ++i) {
                        // The set removes duplicates: ["1","2"] merged with "2" gives ["1","2"].
                        newValues.add(valueMirror.getSlot(i));
                    }
                }
            } else {
                newValues.add(value);
            }
        }
        // Check that all objects are same type. A null slot, which the validator allows, has none.
        Map<Class<?>, Long> classCounts = newValues.stream()
                                            .filter(Objects::nonNull)
                                            .collect(Collectors.groupingBy(Object::getClass, Collectors.counting()));
        // Mixed value types, such as a String and an Integer, block the merge.
        if (classCounts.size() > 1) {
            return Optional.empty();
        }
        // Coalesce into mirror instance. A null slot stays null and comes first, and numbers stay
        // numbers.
        List<String> strings = newValues.stream()
                                        .sorted(Comparator.nullsFirst((a, b) -> ((Comparable) a).compareTo(b)))
                                        .map(value -> value == null || value instanceof Number
                                                ? String.valueOf(value) : JavascriptHelper.javascriptRepr(value))
                                        .collect(Collectors.toList());
        try {
            Object obj = JavascriptHelper.eval(String.format("[%s]", String.join(",", strings)));
            return Optional.of((ScriptObjectMirror)obj);
        } catch (ScriptException exc) {
            log.error("Unexpected ScriptException", exc);
            return Optional.empty();
        }
    }

    @Override
    RowConstraint copy() {
        // Copying round-trips through the Javascript text with empty bindings, giving a separate
        // mirror that can be changed.
        return new RowConstraint(this.toJavascript());
    }

    /**
     * This is stronger when it has more keys and, reduced to that's keys, equals that. For
     * example, {store:"1",region:"x"} is stronger than {store:"1"}.
     */
    boolean isStronger(RowConstraint that) {
        return this.mirror.keySet().size() > that.mirror.keySet().size() &&
               this.project(that.mirror.keySet()).equals(that);
    }
    
    private RowConstraint project(Set<String> keys) {
        // This is a bit vile. But working backwards from 
        // the mirror is problematic.
        RowConstraint constraint = this.copy();
        Sets.difference(this.mirror.keySet(), keys).forEach(constraint.mirror::remove);
        return constraint;
    }

    @Override
    public boolean equals(Object that) {
        // Equality and hashCode both use the generated text, so they agree with each other.
        return that instanceof RowConstraint && this.toJavascript().equals(((RowConstraint)that).toJavascript());
    }

    @Override
    public int hashCode() {
        return this.toJavascript().hashCode();
    }

    /**
     * I am useful for YAML etc. It's how I will be serialized.
     */
    @JsonValue
    public String toString() {
        return toJavascript();
    }
    
    /**
     * Returns the Javascript representation of this constraint.
     */
    public String toJavascript() {
        if (this.javascript == null) {
            try {
                this.javascript = JavascriptHelper.toJavascript(this.mirror);
            } catch (JsonProcessingException exc) {
                // On failure the error text is returned but not cached, so later calls try again.
                String message = String.format("{ _error: \"%s\" }", exc.getMessage());
                log.error("Unexpected JsonProcessingException", exc);
                return message;
            }
        }
        return this.javascript;
    }

    /**
     * Represent me as a map
     */
    public Map<String, Object> toMap() {
        Map<String,Object> result = new HashMap<>();
        this.mirror.forEach((key, value) -> {
            if (value instanceof ScriptObjectMirror) {
                ScriptObjectMirror m = (ScriptObjectMirror) value;
                // Arrays become Lists. Other nested objects stay as mirrors.
                if (m.isArray()) {
                    List<Object> list = new ArrayList<>();
                    for (int i = 0; i < m.size(); ++i) {
                        list.add(m.getSlot(i));
                    }
                    value = list;
                }
            }
            result.put(key, value);
        });
        return result;
    }
    
    /**
     * Validate a constraint string before trying to serialize it
     *
     * @param constraint The constraint string to validate
     *
     * @throws RuntimeException if the input is null or empty
     */
    public static void validate(String constraint) {
        // Only null and "" are caught here.
        if (StringUtils.isEmpty(constraint)) {
            validationError("Constraint \"%s\" cannot be null or blank", constraint);
        }
    }

    /**
     * Normalize a constraint string to prepare it for serialization
     *
     * @param constraint The constraint string to normalize
     *
     * @return The trimmed input string
     */
    public static String normalize(String constraint) {
        return constraint == null ? null : constraint.trim();
    }
}
