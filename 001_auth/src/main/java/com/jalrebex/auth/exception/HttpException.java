package com.jalrebex.auth.exception;

/**
 * HTTP-based exception carrying the status code of the answer; base of the Http* exceptions.
 */
public class HttpException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  private final int statusCode;

  public HttpException (int statusCode, String message) {
    super(message);
    this.statusCode = statusCode;
  }

  public HttpException (int statusCode, String message, Throwable cause) {
    super(message, cause);
    this.statusCode = statusCode;
  }

  public int statusCode() {
    return statusCode;
  }
}
