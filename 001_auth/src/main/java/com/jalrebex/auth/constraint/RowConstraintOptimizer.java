package com.jalrebex.auth.constraint;

import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

// Reduce the set of constraints to a simple set, as best as we can.  Row constraints are optimized until they reach
// a stable state, or until a wildcard appears.
//
// This is best effort only.
final class RowConstraintOptimizer {
  private static final RowConstraint WILDCARD = new RowConstraint("{}");

  private RowConstraintOptimizer() {}

  /**
   * Repeats removeStronger then coalesce until a pass changes nothing. An empty input returns an
   * empty set. The caller's set is copied and never modified.
   */
  static Set<RowConstraint> optimize(final Set<RowConstraint> constraints) {
    Set<RowConstraint> prior = Sets.newHashSet(constraints);
    while (true) {
      // a wildcard subsumes every other constraint
      if (prior.contains(WILDCARD)) {
        // A wildcard anywhere collapses the whole result to that single constraint.
        return Sets.newHashSet(WILDCARD.copy());
      }
      final Set<RowConstraint> current = coalesce(removeStronger(prior));
      // Stops at a fixed point: the pass neither dropped nor merged anything.
      if (current.equals(prior)) {
        return current;
      }
      prior = current;
    }
  }

  // Remove constraints that are stronger than another constraint in the set.
  private static Set<RowConstraint> removeStronger(final Set<RowConstraint> constraints) {
    final Set<RowConstraint> weakConstraints = new HashSet<>();
    crossProduct(constraints, constraints).forEach(pair -> {
      // Skips pairing a constraint with itself. Set elements are distinct, so identity is enough
      // here.
      if (pair.getLeft() != pair.getRight()) {
        // Left is stronger than Right; remove Left.
        if (pair.getLeft().isStronger(pair.getRight())) {
          weakConstraints.add(pair.getLeft());
        }
      }
    });

    // Guava returns an unmodifiable view over the input, not a copy.
    return Sets.difference(constraints, weakConstraints);
  }

  // Combine constraints using Boolean operations, to reduce the number of constraints.
  private static Set<RowConstraint> coalesce(Set<RowConstraint> constraints) {
    // The goal is to remove constraints without removing rows.
    final Set<RowConstraint> toRemove = new HashSet<>();
    final Set<RowConstraint> toAdd = new HashSet<>();

    // Each unordered pair is visited twice, as (a, b) and (b, a). Equal merge results collapse in
    // toAdd.
    crossProduct(constraints, constraints).forEach(pair -> {
      if (pair.getLeft() != pair.getRight()) {
        Optional<RowConstraint> result = pair.getLeft().merge(pair.getRight());
        if (result.isPresent()) {
          // A constraint that merges with several partners is removed once, and every merge result
          // is added.
          toRemove.add(pair.getLeft());
          toRemove.add(pair.getRight());
          toAdd.add(result.get());
        }
      }
    });

    return Sets.union(Sets.difference(constraints, toRemove), toAdd);
  }

  // Cross-product of two sets
  private static <L, R> Set<Pair<L, R>> crossProduct(final Set<L> left, final Set<R> right) {
    // n constraints give n*n pairs, so every pass is quadratic.
    final Set<Pair<L, R>> product = new HashSet<>();
    left.forEach(l -> right.forEach(r -> { product.add(new ImmutablePair<>(l, r)); }));

    return product;
  }
}
