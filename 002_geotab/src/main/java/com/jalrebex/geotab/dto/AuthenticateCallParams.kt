package com.jalrebex.geotab.dto

/**
 * DTO only used to ensure proper JSON serialization of method call parameters
 * when performing a Geotab authenticate call.
 */
data class AuthenticateCallParams(
  val userName: String = "",
  val password: String? = null,
  val database: String? = null
) : GeotabBaseRpcParams()
