/*
 * Exception that carries HTTP status 502 to HttpException, with or without a cause.
 */
package com.jalrebex.auth.exception;

/**
 * HTTP-based exception with status code 502.
 */
public class HttpBadGateway extends HttpException {

  private static final long serialVersionUID = 1L;

  public HttpBadGateway (String message) {
    super(502, message);
  }

  public HttpBadGateway (String message, Throwable cause) {
    super(502, message, cause);
  }
}
