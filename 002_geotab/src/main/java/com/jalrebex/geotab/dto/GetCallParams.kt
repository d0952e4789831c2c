/*
 * Arguments for fetching typeName entities, with an optional result cap and search filter.
 */
package com.jalrebex.geotab.dto

data class GetCallParams(val credentials: Credentials, val typeName: String, val resultsLimit: Int?, val search: SearchBase?) : GeotabBaseRpcParams()
