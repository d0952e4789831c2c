/*
 * Pairs credentials with a User entity; typeName defaults to "User".
 */
package com.jalrebex.geotab.dto

data class AddUserDto (
  val credentials: Credentials,
  val typeName: String = "User",
  val entity: User
)
