package com.jalrebex.auth.exception;

/**
 * A DTO or request value that breaks a validation rule; answered with status code 400.
 */
public class DtoValidationException extends HttpBadRequest {

  private static final long serialVersionUID = 1L;

  public DtoValidationException (String message) {
    super(message);
  }

  public DtoValidationException (String message, Throwable cause) {
    super(message, cause);
  }
}
