package com.jalrebex.geotab.dto

/**
 * Represents a call to a Geotab API method using JSON-RPC.
 */
data class GeotabRpcCall(
    val method: String,
    val params: GeotabBaseRpcParams
)
