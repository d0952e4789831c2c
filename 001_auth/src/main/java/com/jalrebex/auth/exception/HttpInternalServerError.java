/*
 * Exception that carries HTTP status 500 to HttpException, either with or without a cause.
 */
package com.jalrebex.auth.exception;

/**
 * HTTP-based exception with status code 500.
 */
public class HttpInternalServerError extends HttpException {

  private static final long serialVersionUID = 1L;

  public HttpInternalServerError (String message) {
    super(500, message);
  }

  public HttpInternalServerError (String message, Throwable cause) {
    super(500, message, cause);
  }
}
