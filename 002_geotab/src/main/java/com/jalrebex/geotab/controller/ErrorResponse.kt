package com.jalrebex.geotab.controller

/**
 * Data class defining an error response
 */
data class ErrorResponse(val type: String, val message: String, val details: Map<String, Any>)
