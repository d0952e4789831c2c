package com.jalrebex.auth.dto;

import java.time.Instant;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * The attributes of one namespace of a user or an organization, whose id this carries.
 */
@EqualsAndHashCode(callSuper = false, exclude = {"createdAt", "updatedAt"})
@Getter
@Setter
@ToString
public abstract class AbstractAttributes extends AbstractDto {

  private UUID id;
  private String namespace;
  private Attributes attributes;
  private Instant createdAt;
  private Instant updatedAt;

  protected AbstractAttributes(final UUID id, final String namespace, final Attributes attributes) {
    this.id = id;
    this.namespace = namespace;
    this.attributes = attributes;
  }

  @Override
  public void validate() {
    validateIsNotNull(id, "id");
    validateIsEcmascriptIdentifier(namespace, "namespace");
    validateIsNotNull(attributes, "attributes");
  }
}
