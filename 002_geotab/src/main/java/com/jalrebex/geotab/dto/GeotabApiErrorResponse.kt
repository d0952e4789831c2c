/*
 * Holds the error object returned in a Geotab JSON-RPC response.
 */
package com.jalrebex.geotab.dto

data class GeotabApiErrorResponse(
    val message: String?,
    val code: Int?,
    val data: GeotabApiErrorData,
    val name: String?,
    val errors: List<GeotabApiError>
)
