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
@ApiModel("Role Dto")
@Builder
public class Role extends AbstractDto {

  private UUID id;
  private String name;

  @Override
  public void validate() {
    validateIsNotNull(id, "id");
    validateIsNotBlank(name, "name");
  }
}
