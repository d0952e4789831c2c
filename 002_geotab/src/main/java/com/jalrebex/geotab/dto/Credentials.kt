/*
 * Carries login fields; Jackson omits null ones from JSON, and userName defaults to empty.
 */
package com.jalrebex.geotab.dto

import com.fasterxml.jackson.annotation.JsonInclude

@JsonInclude(JsonInclude.Include.NON_NULL)
data class Credentials(
  val database: String? = null,
  val password: String? = null,
  val sessionId: String? = null,
  val userName: String = ""
)
