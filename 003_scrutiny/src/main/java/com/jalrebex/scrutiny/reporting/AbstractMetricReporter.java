/*
 * Base for reporters that holds a required formatter and a fixed set of reporter tags, which
 * subclasses add to each metric through appendTags before formatting it.
 */
package com.jalrebex.scrutiny.reporting;

import com.jalrebex.scrutiny.formatter.MetricFormatter;
import com.jalrebex.scrutiny.metrics.Metric;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public abstract class AbstractMetricReporter implements MetricReporter {
  protected final MetricFormatter metricFormatter;
  /**
   * Sorted by key and filled once from the constructor argument, so later changes to the caller's
   * map have no effect; a null argument leaves it empty.
   */
  protected final Map<String, String> reporterTags = new TreeMap<>();

  protected AbstractMetricReporter(MetricFormatter metricFormatter,
                                   Map<String, String> reporterTags) {
    this.metricFormatter = Objects.requireNonNull(metricFormatter);
    if (reporterTags != null) {
      this.reporterTags.putAll(reporterTags);
    }
  }

  public Map<String, String> getTags() {
    return new TreeMap<>(reporterTags);
  }

  // Reporter tags never override tags already present on the metric.
  protected Metric appendTags(Metric metric) {
    Map<String, String> existingTags = metric.getTags();
    reporterTags.forEach((key, value) -> {
      if (!existingTags.containsKey(key)) metric.tag(key, value);
    });
    return metric;
  }
}
