/*
 * Request body pairing a method name with params; T : Any forbids nullable types.
 */
package com.jalrebex.geotab.dto

data class GeotabRequestDto<T : Any>(
    val method: String,
    val params: T
)
