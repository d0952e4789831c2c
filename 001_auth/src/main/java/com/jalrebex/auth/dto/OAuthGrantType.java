package com.jalrebex.auth.dto;

/**
 * Grant types specified by the OAuth 2 specification.
 */
public enum OAuthGrantType {

  AUTHORIZATION_CODE,

  CLIENT_CREDENTIALS,

  IMPLICIT,

  PASSWORD,

  ;

  /**
   * Helper for getting the lowercase value of for the grant type
   *
   * @return the lowercase string representation of the enum
   */
  public String toLowerCase() {
    // For example, CLIENT_CREDENTIALS -> "client_credentials", matching the OAuth 2 grant_type
    // spelling.
    return this.name().toLowerCase();
  }

}
