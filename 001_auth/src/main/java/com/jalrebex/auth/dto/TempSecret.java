/*
 * Holds a temporary secret with its expiry instant; Lombok supplies accessors, equality and
 * constructors.
 */
package com.jalrebex.auth.dto;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@Data
@NoArgsConstructor
public class TempSecret {

  private String tempSecret;
  private Instant tempSecretExpiresAt;

}
