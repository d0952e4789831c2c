/*
 * Attribute record for an organization that passes id, namespace and attributes to
 * AbstractAttributes and sets creation and update timestamps.
 */
package com.jalrebex.auth.dto;

import java.time.Instant;
import java.util.UUID;

import lombok.Builder;

public class OrganizationAttributes extends AbstractAttributes {
  public OrganizationAttributes(final UUID organizationId, final String namespace, final Attributes attributes) {
    // Leaves both timestamps null.
    this(organizationId, namespace, attributes, null, null);
  }

  @Builder
  public OrganizationAttributes(final UUID id, final String namespace, final Attributes attributes,
      final Instant createdAt, final Instant updatedAt) {
    super(id, namespace, attributes);
    setCreatedAt(createdAt);
    setUpdatedAt(updatedAt);
  }
}
