package com.jalrebex.auth.constraint;

import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.jalrebex.auth.dto.Action;
import com.jalrebex.auth.dto.ConstraintType;
import com.jalrebex.auth.dto.Permission;

import java.beans.ConstructorProperties;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.script.Bindings;

/**
 * The uber-constraint. A Policy aggregates ActionConstraintType/Resource keys to their effective
 * constraints.
 *
 * The effective constraints are built in PolicyCompiler.optimizeConstraints.
 */
@JsonDeserialize(using=Policy.PolicyDeserializer.class)
public class Policy {

    // Special segment under which errors are serialized in a policy map
    public static final String ERROR_SEGMENT = "__errors";

    private Map<ActionConstraintType,Map<Resource,Set<Constraint<?>>>> policyMap;

    public Policy() {
        policyMap = new TreeMap<>();
    }

    /**
     * Add a permission as a constraint to the Policy's policy map
     *
     * @param permission the permission to add
     * @param bindings the Javascript bindings to use
     */
    void add(Permission permission, Bindings bindings) {
        // The constraint type is part of the key, so every constraint stored under one key was
        // built by the same branch of buildConstraint and has the same class.
        ActionConstraintType mapKey = new ActionConstraintType(permission.getAction(),
                                                               permission.getConstraintType());
        Resource resource = new Resource(permission.getResource());
        Constraint<?> constraint = buildConstraint(permission.getConstraintType(),
                                                   permission.getConstraintBody(),
                                                   bindings);
        add(mapKey, resource, constraint);
    }

    /**
     * Add a new constraint to the Policy's policy map
     *
     * @param mapKey Key (action/constraint type) to add to
     * @param resource Resource to add
     * @param constraint Constraint to add
     */
    private void add(ActionConstraintType mapKey,
                     Resource resource,
                     Constraint<?> constraint) {

        // Stores constraints under the normalized resource, so "/a/{id}" and "/a/{x}" both land
        // under "/a/{}" and their constraints collect in one set. Deserialized policies pass
        // through here too.
        policyMap.putIfAbsent(mapKey, new TreeMap<>());

        Map<Resource,Set<Constraint<?>>> subMap = policyMap.get(mapKey);
        Resource normalizedResource = resource.normalize();
        subMap.putIfAbsent(normalizedResource, new HashSet<>());

        Set<Constraint<?>> constraints = subMap.get(normalizedResource);
        constraints.add(constraint);
    }

    /**
     * Returns the appropriate Constraint object for a given type and constraint expression
     *
     * @param type Constraint type
     * @param body The string representation of the constraint
     * @param bindings Javascript bindings (ignored if not applicable to the constraint type)
     * @return Constraint object
     */
    private static Constraint<?> buildConstraint(ConstraintType type, String body, Bindings bindings) {
        // Any type other than COLUMN or ROW, including NULL, maps to the shared NullConstraint.
        // Only ROW uses the bindings.
        switch (type) {
            case COLUMN: return new ColumnConstraint(body);
            case ROW: return new RowConstraint(body, bindings);
            default: return NullConstraint.instance;
        }
    }

    /**
     * Serialize an error adding user permission
     *
     * @param permission the permission that's causing an error
     * @param message the error message to be serialized
     */
    void addError(Permission permission, String message) {
        // Resource strips all whitespace and splits at slashes, so spaces are kept as "%20" and
        // slashes as "%2F", and errors() turns them back. For example, "bad value" is stored as
        // "bad%20value".
        String encodedMessage = message.replaceAll(" ", "%20").replace("/", "%2F");
        String r = String.format("/%s/roles/%s/permissions/%s/messages/%s",
                                 ERROR_SEGMENT, permission.getRoleId(),
                                 permission.getId(), encodedMessage);
        // Errors are stored as ordinary GET/NULL entries under "/__errors/...", so they travel
        // with the policy map when it is serialized. errors() reads them back from this key.
        add(new ActionConstraintType(Action.GET, ConstraintType.NULL),
            new Resource(r),
            NullConstraint.instance);
    }

    /** I exist purely for serialization. */
    @JsonValue
    Map<ActionConstraintType,Map<Resource,Set<Constraint<?>>>> policyMap() {
        return policyMap;
    }

    /** Returns this Policy's ActionConstraintTypes */
    Set<ActionConstraintType> actionConstraintTypes() {
        // This is the map's live key view, not a snapshot.
        return policyMap.keySet();
    }

    /** Returns the Resource/Constraint map for a given Action and ConstraintType */
    public Map<Resource,Set<Constraint<?>>> resourceConstraintMap(Action action,
                                                                  ConstraintType constraintType) {
        // Returns null when no permission produced this action/type pair.
        return policyMap.get(new ActionConstraintType(action, constraintType));
    }

    /**
     * Constraints that allow a given action on a given resource
     *
     * TODO: This needs cleanup (nested Optionals? cleanup empty result?)
     *
     * For each constraint type of the action, the constraints of the best matching
     * resource (see Resource.wildcardLookup) are collected. An empty map means the
     * action is allowed unconstrained.
     *
     * @param action The action to check
     * @param resource The resource to check
     *
     * @return An Optional map of constraint types to their contents
     */
    public Optional<Map<ConstraintType,Set<Constraint<?>>>> canDoConstraints(Action action,
                                                                             Resource resource) {
        // Each constraint type contributes the constraint set of one resource only: the best match
        // for that type's resources.
        Map<ConstraintType,Set<Constraint<?>>> result = new HashMap<>();

        // Build result: ConstraintType -> matching resources' ConstraintType Constraints
        policyMap.forEach(
            (key, value) -> {
                // Sort the resources; wildcardLookup searches them in reverse order
                if (key.getAction() == action) {
                    // Resources are sorted here because wildcardLookup searches in reverse. The
                    // wildcard that sorts last is therefore preferred.
                    List<Resource> resources = value.keySet().stream()
                                                             .sorted()
                                                             .collect(Collectors.toList());
                    Optional<Resource> optResourceMatch = resource.wildcardLookup(resources);
                    optResourceMatch.ifPresent(
                        match -> result.put(key.getConstraintType(), value.get(match))
                    );
                }
            });

        // If we couldn't find any constraints, this resource is blocked
        if (result.isEmpty()) {
            return Optional.empty();
        }

        // If we have ROW and no COLUMN or vice versa, this resource is blocked
        boolean hasRowConstraints = result.get(ConstraintType.ROW) != null;
        boolean hasColumnConstraints = result.get(ConstraintType.COLUMN) != null;
        // XOR means exactly one of ROW and COLUMN matched. Having both, or neither, passes this
        // check.
        if (hasRowConstraints ^ hasColumnConstraints) {
            return Optional.empty();
        }

        // If we just have NULL, this resource is accessible but unconstrained
        if (result.size() == 1 && result.get(ConstraintType.NULL) != null) {
            result.clear(); // just use an empty map for efficiency
        }

        return Optional.of(result);
    }

    /** Can unconstrained access to an action on a resource.
     *
     * @param action The action to check
     * @param resource The resource to check
     *
     * @return true if and only if unconstrained access
     */
    public boolean canDoUnconstrained(Action action,
                          Resource resource) {
        Optional<Map<ConstraintType,Set<Constraint<?>>>> optMap = canDoConstraints(action, resource);
        // An empty Optional means denied, and a non-empty map means constrained. Only a present,
        // empty map counts as unconstrained.
        return optMap.isPresent() && optMap.get().isEmpty();
    }

    /** Does this user have any error permissions? */
    public boolean hasErrors() {
        return !errors().isEmpty();
    }

    /** All the error resources for this user */
    public List<String> errors() {
        List<String> result = new ArrayList<>();
        Map<Resource,Set<Constraint<?>>> map = resourceConstraintMap(Action.GET,
                                                                     ConstraintType.NULL);
        if (map != null) {
            map.keySet().forEach(
                resource -> {
                    // The root resource "/" has no segments, so it is checked before get(0).
                    if (!resource.getSegments().isEmpty()
                            && resource.getSegments().get(0).equals(ERROR_SEGMENT)) {
                        // Rebuilds "/__errors/roles/<roleId>/permissions/<id>/messages/<msg>" with
                        // spaces and slashes restored. A literal "%20" or "%2F" in the message also
                        // becomes a space or a slash.
                        result.add(resource.toString().replaceAll("%20", " ").replace("%2F", "/"));
                    }
                });
        }
        return result;
    }

    /**
     * Deserialize a key/resource/constraint map into a constraint.
     */
    static class PolicyDeserializer extends StdDeserializer<Policy> {

        /**
         * StdDeserializer is Serializable, hence the version id.
         */
        static final long serialVersionUID = 1L;

        PolicyDeserializer() {
            // Jackson creates this deserializer through the no-argument constructor named in
            // @JsonDeserialize.
            this(null);
        }

        PolicyDeserializer(Class<?> vc) {
            super(vc);
        }

        @Override
        public Policy deserialize(JsonParser parser,
                                  DeserializationContext context) throws IOException {
            Policy policy = new Policy();
            // The expected input is {"<ActionConstraintType>": {"<resource>": ["constraint", ...],
            // ...}, ...}. Each expect method consumes tokens up to its own closing token.
            expectActionConstraintTypeMap(policy, parser);
            JsonToken token = readToken(parser);
            // The policy must be the whole input: after the closing brace, the parser must be at
            // end of input.
            if (parser.currentToken() != null) {
                fail("Unexpected token (was looking for end of input): ", token);
            }
            return policy;
        }

        private void expectActionConstraintTypeMap(Policy policy, JsonParser parser)
                throws IOException {
            while (true) {
                JsonToken token = readToken(parser);
                switch (token) {
                    case START_OBJECT:
                        // getCurrentName is the field name of the object just opened, because
                        // nextValue skips FIELD_NAME tokens.
                        ActionConstraintType mapKey = new ActionConstraintType(parser.getCurrentName());
                        expectResourceMap(policy, mapKey, parser);
                        break;
                    case END_OBJECT: return;
                    default:
                        fail("Unexpected token (was looking for start of an " +
                             "ActionConstraintType Object): ", token);
                }
            }
        }

        private void expectResourceMap(Policy policy, ActionConstraintType mapKey, JsonParser parser)
                throws IOException {
            while (true) {
                JsonToken token = readToken(parser);
                switch (token) {
                    case START_ARRAY:
                        // This throws IllegalArgumentException for an invalid path. An empty array
                        // adds nothing, so that resource does not appear in the result.
                        Resource resource = new Resource(parser.getCurrentName());
                        expectConstraintList(policy, mapKey, resource, parser);
                        break;
                    case END_OBJECT: return;
                    default:
                        fail("Unexpected token (was looking for start of a " +
                             "Resource Constraint Array): ", token);
                }
            }
        }

        private void expectConstraintList(Policy policy,
                                          ActionConstraintType mapKey,
                                          Resource resource, 
                                          JsonParser parser)
                throws IOException {
            while (true) {
                JsonToken token = readToken(parser);
                switch (token) {
                    case VALUE_STRING:
                        // ROW bodies are evaluated again as Javascript, with empty bindings. The
                        // deserialized map is not re-optimized.
                        Constraint<?> constraint = buildConstraint(mapKey.getConstraintType(),
                                                                   parser.getText(),
                                                                   JavascriptHelper.emptyBindings());
                        policy.add(mapKey, resource, constraint);
                        break;
                    case END_ARRAY: return;
                    default:
                        fail("Unexpected token (was looking for end of " +
                             "a Resource Constraint Array): ", token);
                }
            }
        }

        private JsonToken readToken(JsonParser parser) throws IOException {
            // nextValue returns value and structure tokens only, never FIELD_NAME, and returns
            // null at end of input.
            return parser.nextValue();
        }

        private void fail(String message, JsonToken token) {
            // Every structural error becomes an IllegalArgumentException ending with the offending
            // token, or "null" at end of input.
            throw new IllegalArgumentException(message + token);
        }

    }

    /**
     * The map is stored as given. add() later calls putIfAbsent on it and on its inner maps, so
     * both levels must be modifiable.
     */
    @ConstructorProperties({"policyMap"})
    public Policy(final Map<ActionConstraintType, Map<Resource, Set<Constraint<?>>>> policyMap) {
        this.policyMap = policyMap;
    }

    public String toString() {
        return "Policy(policyMap=" + this.getPolicyMap() + ")";
    }

    public Map<ActionConstraintType, Map<Resource, Set<Constraint<?>>>> getPolicyMap() {
        return this.policyMap;
    }

    /**
     * Two policies are equal exactly when their policy maps are equal.
     */
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof Policy)) {
            return false;
        } else {
            Policy other = (Policy)o;
            if (!other.canEqual(this)) {
                return false;
            } else {
                Object thisPolicyMap = this.getPolicyMap();
                Object otherPolicyMap = other.getPolicyMap();
                if (thisPolicyMap == null) {
                    if (otherPolicyMap != null) {
                        return false;
                    }
                } else if (!thisPolicyMap.equals(otherPolicyMap)) {
                    return false;
                }
                return true;
            }
        }
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Policy;
    }

    public int hashCode() {
        int PRIME = 59;
        int result = 1;
        Object thisPolicyMap = this.getPolicyMap();
        result = result * PRIME + (thisPolicyMap == null ? 43 : thisPolicyMap.hashCode());
        return result;
    }
}
