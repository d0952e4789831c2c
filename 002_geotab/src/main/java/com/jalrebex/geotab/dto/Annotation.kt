package com.jalrebex.geotab.dto

import java.time.Instant

/**
 * DTO matching the Geotab annotation object.
 *
 * [comment] The comment field of the annotation. Null means there is no comment.
 * [dateTime] The timestamp this annotation was made. Null means there is no timestamp.
 * [driver] The driver who made this annotation.
 * [version] The version of the annotation.
 */
data class Annotation(
  override val id: String?,
  val comment: String?,
  val dateTime: Instant?,
  val driver: User?,
  val version: String?
) : EntityBase(id = id)
