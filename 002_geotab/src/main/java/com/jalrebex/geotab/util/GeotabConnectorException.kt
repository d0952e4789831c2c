package com.jalrebex.geotab.util

import com.jalrebex.geotab.dto.GeotabApiError
import org.springframework.http.HttpStatus

/**
 * A connector failure answered with its own status by GeotabConnectorExceptionHandler.
 */
open class GeotabConnectorException(val status: HttpStatus, override val message: String) : RuntimeException(message)

/**
 * Geotab answered the call with an error.
 */
class GeotabErrorResponseException(val error: GeotabApiError) :
    GeotabConnectorException(HttpStatus.BAD_REQUEST, "Geotab error ${error.name ?: "Unknown"}: ${error.message ?: ""}")

/**
 * Geotab's answer could not be read or written as JSON.
 */
class GeotabJsonProcessingException(where: String, message: String?) :
    GeotabConnectorException(HttpStatus.INTERNAL_SERVER_ERROR, "JSON processing failed in $where: ${message ?: "Unknown"}")

/**
 * No Geotab credentials are stored for the user.
 */
class MissingCredentialsException(username: String) :
    GeotabConnectorException(HttpStatus.BAD_REQUEST, "No Geotab credentials stored for user $username")

/**
 * The Auth Service token is missing, invalid or has no open session.
 */
class UnauthorizedAuthTokenException(message: String) : GeotabConnectorException(HttpStatus.UNAUTHORIZED, message)

class InvalidGeotabLoginException(username: String) :
    GeotabConnectorException(HttpStatus.UNAUTHORIZED, "Invalid Geotab login for user $username")

class InvalidGeotabMethodException(method: String) :
    GeotabConnectorException(HttpStatus.BAD_REQUEST, "Unsupported Geotab method $method")
