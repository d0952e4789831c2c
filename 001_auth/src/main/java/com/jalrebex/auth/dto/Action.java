package com.jalrebex.auth.dto;

import com.google.common.base.CaseFormat;

public enum Action {
  // Data Source
  CREATE, READ, UPDATE, DELETE,

  // Policy, Service, and UI Sources
  GET, HEAD, PATCH, POST, PUT;

  /**
   * For example, READ -> "Read" and PATCH -> "Patch".
   */
  public String getSealName() {
    return CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, this.name());
  }
}
