/*
 * Exception that carries HTTP status 403 to HttpException, with or without a cause.
 */
package com.jalrebex.auth.exception;

/**
 * HTTP-based exception with status code 403.
 */
public class HttpForbidden extends HttpException {

  private static final long serialVersionUID = 1L;

  public HttpForbidden (String message) {
    super(403, message);
  }

  public HttpForbidden (String message, Throwable cause) {
    super(403, message, cause);
  }
}
