package com.jalrebex.auth.dto;

import io.swagger.annotations.ApiModel;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * An organization; a tenant is an organization too.
 */
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@Getter
@Setter
@NoArgsConstructor
@ToString
@ApiModel("Organization Dto")
@Builder
public class Organization extends AbstractDto {

  private UUID id;
  private String code;
  private String name;
  private UUID parentId;

  @Override
  public void validate() {
    validateIsNotNull(id, "id");
    validateIsNotBlank(code, "code");
    validateIsNotBlank(name, "name");
  }
}
