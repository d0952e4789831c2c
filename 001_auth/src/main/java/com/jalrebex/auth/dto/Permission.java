/*
 * Describes one permission a role holds: a domain, a resource path, an action and an optional
 * constraint with its body. Factory methods create it with a fresh random id, bind attaches the
 * owning role's id, and validate then checks the required fields and that the domain allows the
 * action, the resource's first segment and the pairing of action and constraint type.
 */
package com.jalrebex.auth.dto;

import com.jalrebex.auth.constraint.Resource;

import io.swagger.annotations.ApiModel;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@EqualsAndHashCode(callSuper = false, exclude = "id")
@Getter
@Setter
@NoArgsConstructor
@ToString
@ApiModel("Permission DTO")
@Builder
public class Permission extends AbstractDto {

  private UUID id;
  private UUID roleId;
  private Domain domain;
  private String resource;
  private Action action;
  private ConstraintType constraintType;
  private String constraintBody;

  /**
   * The id is random on each call and roleId stays null, so validate fails until bind is called.
   */
  public static Permission build(Domain domain, String resource, Action action, ConstraintType constraintType, String constraintBody) {
    return builder()
        .id(UUID.randomUUID())
        .domain(domain)
        .resource(resource)
        .action(action)
        .constraintType(constraintType)
        .constraintBody(constraintBody)
        .build();
  }

  public static Permission buildHttpPermission(String resource, Action action) {
    // HTTP permissions never carry a constraint: the type is NULL and the body is null.
    return build(Domain.HTTP, resource, action, ConstraintType.NULL, null);
  }

  public static Permission buildTabularPermission(String resource, Action action, ConstraintType constraintType, String constraintBody) {
    return build(Domain.Tabular, resource, action, constraintType, constraintBody);
  }

  public Permission bind(Role role) {
    setRoleId(role.getId());
    return this;
  }

  @Override
  public void validate() {
    validateIsNotNull(id, "id");
    validateIsNotNull(roleId, "roleId");
    validateIsNotNull(domain, "domain");
    validateIsNotBlank(resource, "resource");
    validateIsNotNull(action, "action");
    validateIsNotNull(constraintType, "constraintType");

    if (!domain.getAllowableActions().contains(action)) {
      validationError("Action %s is not supported in domain %s.", action, domain);
    }

    List<String> segments = new Resource(resource).getSegments();
    List<String> prefixes = domain.getAllowableResourcePrefixes();
    // A resource with no segments skips the prefix check; otherwise its first segment must be one
    // of the domain's allowed prefixes.
    if (!segments.isEmpty() && !prefixes.contains(segments.get(0))) {
      validationError("Resource '%s' must be '/', or else start with '/%s'", resource, String.join("' or '/", prefixes));
    }

    if (!domain.getAllowableConstraintTypes(action).contains(constraintType)) {
      validationError("The combination of Action %s and ConstraintType %s is not supported in the %s Domain", action, constraintType, domain);
    }

    // Only checks the body here and drops the normalized value; validateAndNormalizeConstraintBody
    // is the method that stores it.
    constraintType.validateAndNormalize(constraintBody);
  }

  public void validateAndNormalizeConstraintBody() {
    setConstraintBody(constraintType.validateAndNormalize(getConstraintBody()));
  }

}
