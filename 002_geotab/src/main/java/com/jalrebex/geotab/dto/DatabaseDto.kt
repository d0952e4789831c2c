/*
 * Immutable record of a database's numeric id, name and two uptake identifiers.
 */
package com.jalrebex.geotab.dto

data class DatabaseDto(
  val id: Int,
  val uptakeUUID: String,
  val uptakeCode: String,
  val name: String
)
