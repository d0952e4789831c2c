/*
 * Fetch arguments extended with an optional fromVersion string for feed calls.
 */
package com.jalrebex.geotab.dto

data class GetFeedCallParams(val credentials: Credentials, val typeName: String, val resultsLimit: Int?, val search: SearchBase?, val fromVersion: String?) : GeotabBaseRpcParams()
