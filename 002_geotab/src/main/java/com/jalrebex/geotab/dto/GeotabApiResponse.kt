/*
 * Generic envelope for a JSON-RPC reply with an error or typed result.
 */
package com.jalrebex.geotab.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonInclude

/**
 * Ignores unknown fields; omits nulls when serialized.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
data class GeotabApiResponse<T>(
    val error: GeotabApiErrorResponse?,
    val result: T?,
    val jsonrpc: String?,
    val requestIndex: Int?
)
