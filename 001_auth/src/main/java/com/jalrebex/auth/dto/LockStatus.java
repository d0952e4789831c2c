/*
 * Lists account lock states, each with a user-facing message, and converts sets of them to and
 * from comma-separated name strings.
 */
package com.jalrebex.auth.dto;

import com.jalrebex.auth.exception.HttpBadRequest;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public enum LockStatus {
  DISABLED("User account is locked"),
  EXCEEDED_ALLOWED_LOGIN_ATTEMPTS("User account locked out after too many failed password attempts"),
  UNLOCKED("User account is not locked");

  private final String errorMessage;

  LockStatus(String errorMessage) {
    this.errorMessage = errorMessage;
  }

  public String getErrorMessage() {
    return errorMessage;
  }

  public static Set<LockStatus> fromString(String lockStatuses) {
    try {
      // Blank input gives an empty set; names are trimmed and matched case-sensitively, so
      // "DISABLED, UNLOCKED" parses but "disabled", or the empty item in "DISABLED,,UNLOCKED",
      // fails.
      return StringUtils.isBlank(lockStatuses) ? Collections.emptySet() : Arrays.stream(lockStatuses.split(","))
          .map(String::trim)
          .map(LockStatus::valueOf)
          .collect(Collectors.toSet());
    } catch (IllegalArgumentException e) {
      // The bad value is reported as an HTTP bad request that lists every allowed name.
      throw new HttpBadRequest(String.format("\"%s\" is not a valid value, expecting a comma separated list of values: %s.", lockStatuses, EnumSet.allOf(LockStatus.class)));
    }
  }

  public static String toString(Set<LockStatus> lockStatuses) {
    // A null set gives ""; names are joined in the set's iteration order.
    return Optional.ofNullable(lockStatuses)
        .orElse(Collections.emptySet())
        .stream()
        .map(LockStatus::name)
        .collect(Collectors.joining(","));
  }
}
