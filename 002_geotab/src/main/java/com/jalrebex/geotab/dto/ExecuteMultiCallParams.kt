/*
 * Bundles a list of GeotabRpcCall entries as one set of RPC parameters.
 */
package com.jalrebex.geotab.dto

data class ExecuteMultiCallParams(
    val calls: List<GeotabRpcCall>,
) : GeotabBaseRpcParams()
