/*
 * Exception that carries HTTP status 404 to HttpException, with or without a cause.
 */
package com.jalrebex.auth.exception;

/**
 * HTTP-based exception with status code 404.
 */
public class HttpNotFound extends HttpException {

  private static final long serialVersionUID = 1L;

  public HttpNotFound (String message) {
    super(404, message);
  }

  public HttpNotFound (String message, Throwable cause) {
    super(404, message, cause);
  }
}
