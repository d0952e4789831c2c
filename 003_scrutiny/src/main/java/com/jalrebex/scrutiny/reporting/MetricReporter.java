/*
 * Contract for reporting either a single metric or a list of them.
 */
package com.jalrebex.scrutiny.reporting;

import com.jalrebex.scrutiny.metrics.Metric;

import java.util.List;

public interface MetricReporter {
  void report(Metric metric);
  void report(List<Metric> metricsList);
}
