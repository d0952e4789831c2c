/*
 * Holds error detail fields, all nullable, and ignores any other JSON keys when deserializing.
 */
package com.jalrebex.geotab.dto

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class GeotabApiErrorData(
    val id: String?,
    val type: String?,
    val requestIndex: Int?,
)
