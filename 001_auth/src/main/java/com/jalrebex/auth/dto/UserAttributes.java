/*
 * Builds user attribute records on the shared attribute base, adding creation and update
 * timestamps; the shorter constructor leaves both timestamps null.
 */
package com.jalrebex.auth.dto;

import java.time.Instant;
import java.util.UUID;

import lombok.Builder;

public class UserAttributes extends AbstractAttributes {

  public UserAttributes(UUID id, String namespace, Attributes attributes) {
    this(id, namespace, attributes, null, null);
  }

  @Builder
  public UserAttributes(UUID id, String namespace, Attributes attributes, Instant createdAt, Instant updatedAt) {
    super(id, namespace, attributes);
    setCreatedAt(createdAt);
    setUpdatedAt(updatedAt);
  }
}
