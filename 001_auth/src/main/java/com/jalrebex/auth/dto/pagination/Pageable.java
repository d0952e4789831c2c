/*
 * Query parameters for pagination. The two-argument constructor rejects a negative page or a size
 * below one, and getOffset turns page and size into the index of the first item.
 */
package com.jalrebex.auth.dto.pagination;

import com.jalrebex.auth.exception.DtoValidationException;

import io.swagger.annotations.ApiParam;

import lombok.Data;

/**
 * Service request query parameters for pagination.
 */
@Data
public class Pageable {

  @ApiParam(value="Current page number", defaultValue="0")
  int page;

  @ApiParam(value="Maximum number of items on this page", defaultValue="20")
  int size;

  public Pageable (int page, int size) {

    if (page < 0) {
      throw new DtoValidationException("Page number must not be less than zero!");
    }

    if (size < 1) {
      throw new DtoValidationException("Page size must not be less than one!");
    }

    this.page = page;
    this.size = size;
  }

  public Pageable() {
    // With no arguments, it returns the first page with up to 1000 items.
    this(0, 1000);
  }

  public int getOffset() {
    // Example: page 2 with size 20 gives offset 40.
    return page * size;
  }

}
