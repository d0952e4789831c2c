/*
 * Exception that carries HTTP status 400 to HttpException, with or without a cause.
 */
package com.jalrebex.auth.exception;

/**
 * HTTP-based exception with status code 400.
 */
public class HttpBadRequest extends HttpException {

  private static final long serialVersionUID = 1L;

  public HttpBadRequest (String message) {
    super(400, message);
  }

  public HttpBadRequest (String message, Throwable cause) {
    super(400, message, cause);
  }
}
