package com.jalrebex.geotab.dto

/**
 * Wrapper for the response bodies returned by the entity controllers.
 */
data class ControllerResponse<T>(
  val data: T
)
