/*
 * Computes the median of a non-empty list of longs by sorting it in place, so the caller's list is
 * left reordered.
 */
package com.jalrebex.scrutiny.utils;

import java.util.Collections;
import java.util.List;

public class QuantileCalculator {

  private QuantileCalculator() {

  }

  public static Double getMedian(List<Long> values) {
    assert values != null;

    int valuesCount = values.size();
    assert valuesCount > 0;

    Collections.sort(values);

    if (valuesCount == 1) {
      return values.get(0).doubleValue();
    } else if (valuesCount % 2 == 1) {
      return values.get(valuesCount / 2).doubleValue();
    } else {
      int upper = valuesCount / 2;
      int lower = upper - 1;
      // For [3,1,2,4], sorted to [1,2,3,4], this averages indexes 1 and 2: (2+3)/2.0 = 2.5.
      return (values.get(lower) + values.get(upper)) / 2.0;
    }
  }
}
