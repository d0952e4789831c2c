/*
 * Carries a user's secret plus reset, failed-login and history state, identified either by id or
 * by the tenantCode and userCode pair. The build factories fill one identity form, validate
 * requires at least one form to be present, and the helpers turn the pair and the secret into an
 * OAuth2 client id and an HTTP Basic header value.
 */
package com.jalrebex.auth.dto;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.time.Instant;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Equality ignores the two timestamps, so the same secret state compares equal whatever its stored
 * times.
 */
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false, exclude = {"createdAt", "updatedAt"})
@Getter
@Setter
@NoArgsConstructor
@ToString
@ApiModel("Secret Dto")
@Builder
public class Secret extends AbstractDto {

  @ApiModelProperty(hidden = true)
  private UUID id;

  private String userCode;

  private String tenantCode;

  private String secret;

  @ApiModelProperty(hidden = true)
  private String tempSecret;

  @ApiModelProperty(hidden = true)
  private Instant tempSecretExpiresAt;

  // Lombok's builder ignores these field initializers, so builder-made objects start with false,
  // zero and a null secretLog; the factories set secretLog to an empty list for that reason.
  @ApiModelProperty(hidden = true)
  private boolean needsReset = false;

  @ApiModelProperty(hidden = true)
  private int failedLoginAttempts = 0;

  @ApiModelProperty(hidden = true)
  private List<String> secretLog = Collections.emptyList();

  @ApiModelProperty(hidden = true)
  private Instant createdAt;

  @ApiModelProperty(hidden = true)
  private Instant updatedAt;

  public static Secret build(UUID id, String secret) {
    return builder()
        .id(id)
        .secret(secret)
        .secretLog(Collections.emptyList())
        .build();
  }

  public static Secret build(UUID id, String secret, boolean needsReset) {
    return builder()
        .id(id)
        .secret(secret)
        .needsReset(needsReset)
        .secretLog(Collections.emptyList())
        .build();
  }

  public static Secret build(String userCode, String tenantCode, String secret) {
    return builder()
        .userCode(userCode)
        .tenantCode(tenantCode)
        .secret(secret)
        .secretLog(Collections.emptyList())
        .build();
  }

  public boolean needsReset() {
    return needsReset;
  }

  // Replaces a null secretLog with an empty list so that validate's non-null check passes.
  public void setDefaults() {
    secretLog = ObjectUtils.defaultIfNull(secretLog, Collections.emptyList());
  }

  @Override
  public void validate() {
    validate(id != null || (StringUtils.isNotEmpty(userCode) && StringUtils.isNotEmpty(tenantCode)), "Either id or both userCode and tenantCode must be specified.");
    validateIsNotNull(secret, "secret");
    validateIsNotNull(secretLog, "secretLog");
    validate(failedLoginAttempts >= 0, "failedLoginAttempts cannot be less than zero.");
  }

  public String toOAuth2Id() {
    validate(StringUtils.isNotEmpty(userCode) && StringUtils.isNotEmpty(tenantCode), "userCode and tenantCode must be specified to use as OAuth2 credentials.");
    // For tenantCode t1 and userCode u1 this yields t1|u1.
    return String.format("%s|%s", tenantCode, userCode);
  }

  public String toBasicAuthorizationHeader() {
    // Encodes t1|u1:pw in Base64 using the platform default charset; toOAuth2Id throws first if
    // either code is empty.
    return "Basic " + Base64.getEncoder().encodeToString(String.format("%s:%s", toOAuth2Id(), secret).getBytes());
  }


}
