/*
 * Fixes, for each domain, which actions are permitted, which resource path prefixes apply and
 * which constraint types each action accepts. The enum constants are built first, which is when
 * each allowableConstraintTypes map is created, and the static block then fills all three per
 * constant; the getters return these values as they are. Tabular allows CREATE, READ, UPDATE and
 * DELETE under "db", while HTTP allows DELETE plus the HTTP methods under "policy", "service" and
 * "ui".
 */
package com.jalrebex.auth.dto;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

// The "Domain" determines the allowable constraint for tabular and HTTP resources
public enum Domain {
  // Tabular Domain (like RDBMs, Hive, etc. Domains with Row/Column Relationships)
  Tabular, HTTP;

  static {
    Tabular.allowableActions =
        Collections.unmodifiableList(Arrays.asList(Action.CREATE, Action.READ, Action.UPDATE, Action.DELETE));

    HTTP.allowableActions = Collections.unmodifiableList(
        Arrays.asList(Action.DELETE, Action.GET, Action.HEAD, Action.PATCH, Action.POST, Action.PUT));
 
    // The db/ path segment is an orthogonal concept to the other segments.
    Tabular.allowableResourcePrefixes = Collections.unmodifiableList(Collections.singletonList("db"));
    HTTP.allowableResourcePrefixes = Collections.unmodifiableList(Arrays.asList("policy", "service", "ui"));

    final List<ConstraintType> rowAndColumn =
        Collections.unmodifiableList(Arrays.asList(ConstraintType.ROW, ConstraintType.COLUMN));
    final List<ConstraintType> rowOnly = Collections.unmodifiableList(Collections.singletonList(ConstraintType.ROW));
    final List<ConstraintType> nullOnly = Collections.unmodifiableList(Collections.singletonList(ConstraintType.NULL));

    // READ and UPDATE accept row and column constraints; CREATE and DELETE accept row constraints
    // only.
    Tabular.allowableActions.forEach(action -> {
      if (action == Action.READ || action == Action.UPDATE) {
        Tabular.allowableConstraintTypes.put(action, rowAndColumn);
      } else {
        Tabular.allowableConstraintTypes.put(action, rowOnly);
      }
    });

    HTTP.allowableActions.forEach(action -> {
      // Every HTTP action accepts only the NULL constraint type.
      HTTP.allowableConstraintTypes.put(action, nullOnly);
    });
  }

  private Map<Action, List<ConstraintType>> allowableConstraintTypes = new HashMap<>();
  private List<Action> allowableActions;
  private List<String> allowableResourcePrefixes;

  public List<Action> getAllowableActions() {
    return allowableActions;
  }

  public Set<String> getAllowableSealActionNames() {
    // For Tabular this gives {"Create", "Read", "Update", "Delete"}.
    return allowableActions.stream().map(action -> action.getSealName()).collect(Collectors.toSet());
  }

  public List<String> getAllowableResourcePrefixes() {
    return allowableResourcePrefixes;
  }

  public List<ConstraintType> getAllowableConstraintTypes(final Action action) {
    // Returns null for an action outside this domain, such as GET on Tabular.
    return allowableConstraintTypes.get(action);
  }
}
