package com.jalrebex.auth.dto.pagination;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of a listing: its items, the page asked for and the total number of items.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Page<T> {

  private List<T> content;
  private int page;
  private int size;
  private long totalElements;
}
