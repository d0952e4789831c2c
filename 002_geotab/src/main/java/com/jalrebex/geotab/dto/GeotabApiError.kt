/*
 * Holds an error's message and name, and either of them may be null.
 */
package com.jalrebex.geotab.dto

data class GeotabApiError(
    val message: String?,
    val name: String?,
)
