/*
 * Login response carrying credentials and a path; unknown JSON fields are ignored.
 */
package com.jalrebex.geotab.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class LoginResult(
    val credentials: Credentials,
    val path: String
)
