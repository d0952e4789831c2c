/*
 * Turns exceptions raised while serving requests into JSON ErrorResponse bodies, logging each at
 * debug level first. It overrides two ResponseEntityExceptionHandler hooks, for unmatched routes
 * and unreadable request bodies, both answering 400, and adds handlers for client HTTP errors,
 * GeotabConnectorException, RuntimeException and IOException. Spring picks the closest matching
 * handler by exception type, so HttpClientErrorException goes to its own method rather than the
 * RuntimeException one. The injected ObjectMapper parses remote error bodies into the details map
 * through a lazily built map type.
 */
package com.jalrebex.geotab.controller

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.JavaType
import com.fasterxml.jackson.databind.ObjectMapper
import com.jalrebex.geotab.util.GeotabConnectorException
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.springframework.beans.factory.annotation.Autowired
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.MediaType
import org.springframework.http.ResponseEntity
import org.springframework.http.converter.HttpMessageNotReadableException
import org.springframework.web.bind.annotation.ControllerAdvice
import org.springframework.web.bind.annotation.ExceptionHandler
import org.springframework.web.bind.annotation.RequestMapping
import org.springframework.web.client.HttpClientErrorException
import org.springframework.web.context.request.WebRequest
import org.springframework.web.servlet.NoHandlerFoundException
import org.springframework.web.servlet.mvc.method.annotation.ResponseEntityExceptionHandler
import java.io.IOException

/**
 * Not scoped to the controllers' package: a request with no matching route has no controller, and
 * a scoped advice would never see its NoHandlerFoundException.
 */
@ControllerAdvice
@RequestMapping(produces = [MediaType.APPLICATION_JSON_VALUE])
class GeotabConnectorExceptionHandler(@Autowired val objectMapper: ObjectMapper) : ResponseEntityExceptionHandler() {
  companion object {
    val log: Logger = LoggerFactory.getLogger(GeotabConnectorExceptionHandler::class.java)
  }

  /**
   * Built on first use from the injected mapper's type factory; it describes a map of String keys
   * to arbitrary values for readValue.
   */
  private val mapType: JavaType by lazy {
    objectMapper.typeFactory.constructMapType(Map::class.java,
      java.lang.String::class.java,
      java.lang.Object::class.java)
  }

  /**
   * Spring raises NoHandlerFoundException only when the dispatcher is set to throw it for
   * unmatched routes. The status the base class hands in is ignored, so an unmatched route answers
   * 400 with its HTTP method and URL in details.
   */
  protected override fun handleNoHandlerFoundException(ex: NoHandlerFoundException,
                                              headers: HttpHeaders?,
                                              status: HttpStatus?,
                                              request: WebRequest?): ResponseEntity<Any> {
    log.debug("NoHandlerFoundException", ex)

    return ResponseEntity(
      ErrorResponse(
        type = "NoHandlerFoundException",
        message = ex.message ?: "",
        details = mapOf("Method" to ex.httpMethod, "RequestURL" to ex.requestURL)
      ),
      HttpStatus.BAD_REQUEST
    )
  }

  /**
   * A body that cannot be parsed, e.g. malformed JSON posted to addUser, answers 400; details
   * holds the cause's message, or "none" when there is no cause or it has no message.
   */
  override fun handleHttpMessageNotReadable(ex: HttpMessageNotReadableException,
                                            headers: HttpHeaders,
                                            status: HttpStatus,
                                            request: WebRequest): ResponseEntity<Any> {
    log.debug("HttpMessageNotReadableException", ex)
    return ResponseEntity(
      ErrorResponse(
        type = "HttpMessageNotReadableException",
        message = ex.message ?: "",
        details = mapOf("cause" to (ex.cause?.message ?: "none"))
      ),
      HttpStatus.BAD_REQUEST
    )
  }

  /**
   * The status is copied from the exception, so a 404 from a remote call stays a 404 for the
   * caller.
   */
  @ExceptionHandler(HttpClientErrorException::class)
  fun httpClientErrorException(ex: HttpClientErrorException): ResponseEntity<ErrorResponse> {
    log.debug("HttpClientErrorException", ex)
    // A JSON object body becomes details field by field, e.g. {"error":"x"} gives error=x; a body
    // that fails to parse, such as an empty one or a JSON array, is kept raw under Body.
    val details: Map<String, Any> = try {
      objectMapper.readValue(ex.responseBodyAsString, mapType)
    } catch (jpe: JsonProcessingException) {
      mapOf("Body" to ex.responseBodyAsString)
    }
    return ResponseEntity(
      ErrorResponse(
        type = "HttpClientErrorException",
        message = ex.message ?: "",
        details = details
      ),
      ex.statusCode
    )
  }

  /**
   * The HTTP status is taken from the exception itself, and details is always empty.
   */
  @ExceptionHandler(GeotabConnectorException::class)
  fun geotabConnectorException(ex: GeotabConnectorException): ResponseEntity<ErrorResponse> {
    log.debug("GeotabConnectorException", ex)

    return ResponseEntity(
      ErrorResponse(
        type = "GeotabConnectorException",
        message = ex.message,
        details = mapOf()
      ),
      ex.status
    )
  }

  /**
   * Catch-all for unchecked exceptions that no more specific handler matches; it always answers
   * 500 with the cause's message or "none".
   */
  @ExceptionHandler(RuntimeException::class)
  fun runtimeException(ex: RuntimeException): ResponseEntity<ErrorResponse> {
    log.debug("RuntimeException", ex)
    return ResponseEntity(
      ErrorResponse(
        type = "RuntimeException",
        message = ex.message ?: "",
        details = mapOf("cause" to (ex.cause?.message ?: "none"))
      ),
      HttpStatus.INTERNAL_SERVER_ERROR)
  }

  /**
   * IOException is checked, so the RuntimeException handler never sees it; it gets the same 500
   * response shape.
   */
  @ExceptionHandler(IOException::class)
  fun ioException(ex: IOException): ResponseEntity<ErrorResponse> {
    log.debug("IOException", ex)
    return ResponseEntity(
      ErrorResponse(
        type = "IOException",
        message = ex.message ?: "",
        details = mapOf("cause" to (ex.cause?.message ?: "none"))
      ),
      HttpStatus.INTERNAL_SERVER_ERROR
    )
  }

}
