/*
 * Exception that carries HTTP status 401 to HttpException, with or without a cause.
 */
package com.jalrebex.auth.exception;

/**
 * HTTP-based exception with status code 401.
 */
public class HttpUnauthorized extends HttpException {

  private static final long serialVersionUID = 1L;

  public HttpUnauthorized (String message) {
    super(401, message);
  }

  public HttpUnauthorized (String message, Throwable cause) {
    super(401, message, cause);
  }
}
