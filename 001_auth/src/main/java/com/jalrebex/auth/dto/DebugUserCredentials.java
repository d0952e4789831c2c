/*
 * Carries a user code and a tenant code as a Lombok-generated data object, made through build or
 * the builder, and validate requires both to be non-blank.
 */
package com.jalrebex.auth.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;

import io.swagger.annotations.ApiModel;

import java.beans.ConstructorProperties;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@ApiModel(value = "User Credentials Dto")
@Data
@Builder
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"userCode","tenantCode"})))
@ToString
public class DebugUserCredentials extends AbstractDto {

  private String userCode;


  private String tenantCode;

  public static DebugUserCredentials build(String code, String tenantCode) {
    return DebugUserCredentials.builder().userCode(code).tenantCode(tenantCode).build();
  }

  @Override
  @JsonIgnore
  public UUID getId() {
    // The object has no id, so any call fails; @JsonIgnore keeps Jackson from calling this getter
    // when serializing, as deepCopy does.
    throw new UnsupportedOperationException();
  }

  @Override
  public void validate() {
    validateIsNotBlank(userCode, "userCode");
    validateIsNotBlank(tenantCode, "tenantCode");
  }
}
