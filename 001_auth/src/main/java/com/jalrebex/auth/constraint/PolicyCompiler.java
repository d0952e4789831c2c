package com.jalrebex.auth.constraint;

import com.google.common.collect.Sets;
import com.jalrebex.auth.dto.Permission;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.script.Bindings;
import javax.script.SimpleBindings;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Turns a list of permissions into a Policy. Each compile() call builds a new Policy from the
 * stored list.
 */
public class PolicyCompiler {

    private static final Logger log = LogManager.getLogger(PolicyCompiler.class);

    private List<Permission> permissions;
    private Bindings bindings;

    /**
     * Compiler to turn a set of permissions into constraint policies
     *
     * @param permissions List of permission objects to compile
     * @param bindings Javascript bindings to use
     */
    public PolicyCompiler(List<Permission> permissions,
                          Bindings bindings) {
        this.permissions = permissions;
        this.bindings = bindings;
    }

    /**
     * Compiler to turn a set of permissions into constraint policies using
     * an empty set of Javascript bindings.
     *
     * @param permissions List of permission objects to compile
     */
    public PolicyCompiler(List<Permission> permissions) {
        this.permissions = permissions;
        this.bindings = new SimpleBindings();
    }

    /**
     * Compile a set of permissions into a policy
     *
     * @return a Policy object
     */
    public Policy compile() {
        Policy policy = new Policy();
        permissions.forEach(
            p -> {
                try {
                    Resource r = new Resource(p.getResource());
                    // A resource such as "/__errors/<msg>" is carried over as an error, with its
                    // second segment as the message. A bare "/__errors" has one segment, so it goes
                    // through the normal path.
                    if (r.getSegments().size() > 1 && r.getSegments().get(0).equals(Policy.ERROR_SEGMENT)) {
                        policy.addError(p, r.getSegments().get(1));
                    } else {
                        // Bindings are substituted before add() parses the resource, so "${...}"
                        // placeholders never reach the Resource constructor.
                        Permission bound = bindPermissionResource(p, bindings);
                        policy.add(bound, bindings);
                    }
                } catch (IllegalArgumentException error) {
                    policy.addError(p, error.getMessage());
                    log.error("Invalid Permission: " + error.getMessage(), error);
                }
            });
        // This runs only after every permission is added, so ancestor inheritance sees all
        // resources of each key.
        policy.getPolicyMap().values().forEach(this::optimizeConstraints);
        return policy;
    }

    /** Return a copy of a permission bound to Javascript bindings
     *
     * @param permission The permission to bind
     * @param bindings The Javascript bindings to use
     *
     * @return The bound permission
     */
    private Permission bindPermissionResource(Permission permission,
                                              Bindings bindings) {
        Permission result = (Permission) permission.deepCopy();
        result.setResource(JavascriptHelper.substituteString(permission.getResource(), bindings));
        return result;
    }

    /** Optimize constraints for a single action/constraint type step in the policy step.
     *  This involves:
     *      adding constraints from the nearest ancestor resource
     *      merging constraints at this level --- see optimizeColumnConstraints and RowConstraintOptimizer
     *
     * @param map Map to optimize in place
     */
    private void optimizeConstraints(Map<Resource, Set<Constraint<?>>> map) {
        // Ascending order puts ancestors before descendants: "/a" sorts before "/a/b". An ancestor
        // has therefore already absorbed its own ancestors' constraints before its children copy
        // from it.
        List<Resource> resources = map.keySet()
                                      .stream()
                                      .sorted(Resource::compareTo)
                                      .collect(Collectors.toList());
        resources.forEach(
            resource -> {
                Set<Constraint<?>> constraints = map.get(resource);

                // Add constraint(s) from the nearest ancestor
                resource.nearestAncestor(resources).ifPresent(
                    ancestor -> constraints.addAll(map.get(ancestor)));

                // The first element decides how the whole set is optimized, which relies on all
                // constraints under one key sharing a class. An empty set is left as it is.
                constraints.stream().findFirst()
                                    .ifPresent(
                    constraint -> {
                        if (constraint instanceof ColumnConstraint) {
                            map.put(resource, optimizeColumnConstraints(constraints));
                        } else if (constraint instanceof RowConstraint) {
                            map.put(resource, optimizeRowConstraints(constraints));
                        } else if (constraint instanceof NullConstraint) {
                            map.put(resource, optimizeNullConstraints());
                        }
                    });
            });
    }

    /** Merge column constraints into a single constraint where possible */
    private Set<Constraint<?>> optimizeColumnConstraints(Set<Constraint<?>> constraints) {
        // The fold starts from an empty column constraint. A constraint for which merge returns
        // empty is not carried into the result.
        ColumnConstraint result = new ColumnConstraint("");
        
        for (Constraint<?> constraint : constraints) {
            Optional<ColumnConstraint> merged = result.merge((ColumnConstraint) constraint);
            if (merged.isPresent()) {
                result = merged.get();
            }
        }

        return Sets.newHashSet(result);
    }

    /**
     * Build an optimized set of row constraints using RowConstraintOptimizer
     */
    private Set<Constraint<?>> optimizeRowConstraints(Set<Constraint<?>> constraints) {
        // The cast relies on this map holding only RowConstraints.
        Set<RowConstraint> rowConstraints = constraints.stream()
                                                       .map(c -> (RowConstraint)c)
                                                       .collect(Collectors.toSet());
        return Sets.newHashSet(RowConstraintOptimizer.optimize(rowConstraints));
    }

    /** Returns a set containing a single NULL constraint */
    private Set<Constraint<?>> optimizeNullConstraints() {
        return Sets.newHashSet(NullConstraint.instance);
    }

}
