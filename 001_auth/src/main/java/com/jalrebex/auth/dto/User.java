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

@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
@Getter
@Setter
@NoArgsConstructor
@ToString
@ApiModel("User Dto")
@Builder
public class User extends AbstractDto {

  private UUID id;
  private String code;
  private UUID organizationId;
  private String displayName;
  private String email;
  private LockStatus lockStatus;

  @Override
  public void validate() {
    validateIsNotNull(id, "id");
    validateIsNotBlank(code, "code");
    validateIsNotNull(organizationId, "organizationId");
  }
}
