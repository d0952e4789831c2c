/*
 * Exception that carries HTTP status 409 to HttpException, with or without a cause.
 */
package com.jalrebex.auth.exception;

/**
 * HTTP-based exception with status code 409.
 */
public class HttpConflict extends HttpException {

  private static final long serialVersionUID = 1L;

  public HttpConflict (String message) {
    super(409, message);
  }

  public HttpConflict (String message, Throwable cause) {
    super(409, message, cause);
  }
}
