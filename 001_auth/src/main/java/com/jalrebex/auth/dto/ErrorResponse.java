package com.jalrebex.auth.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Error body of the Auth Service and of AuthFilter's rejections.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ErrorResponse {

  private String type;
  private String message;
  private String displayMessage;
}
