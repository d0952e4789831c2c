/*
 * Fans each metric out to a set of reporters held in a synchronized HashSet, giving every reporter
 * its own new Metric built from the input. Adds, removes and reporting all lock the set, so
 * membership cannot change during a fan-out.
 */
package com.jalrebex.scrutiny.reporting;

import com.jalrebex.scrutiny.metrics.Metric;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MultiReporter implements MetricReporter {
  private final Set<MetricReporter> metricReporters =
      Collections.synchronizedSet(new HashSet<>());

  public void addMetricReporter(MetricReporter metricReporter) {
    if (metricReporter != null) {
      synchronized (metricReporters) {
        metricReporters.add(metricReporter);
      }
    }
  }

  public void addMetricReporters(List<MetricReporter> metricReporters) {
    if (metricReporters != null) {
      // Holding the set's lock across the loop makes the whole list appear at once to other
      // threads; the nested lock taken in addMetricReporter is reentrant.
      synchronized (this.metricReporters) {
        for (MetricReporter metricReporter : metricReporters) {
          addMetricReporter(metricReporter);
        }
      }
    }
  }

  public boolean containsMetricReporter(MetricReporter metricReporter) {
    return metricReporters.contains(metricReporter);
  }

  public Set<MetricReporter> getMetricReporters() {
    synchronized (metricReporters) {
      return new HashSet<>(metricReporters);
    }
  }

  public void removeMetricReporter(MetricReporter metricReporter) {
    if (metricReporter != null) {
      synchronized (metricReporters) {
        metricReporters.remove(metricReporter);
      }
    }
  }

  public void removeMetricReporters(List<MetricReporter> metricReporters) {
    if (metricReporters != null) {
      synchronized (this.metricReporters) {
        for (MetricReporter metricReporter : metricReporters) {
          removeMetricReporter(metricReporter);
        }
      }
    }
  }

  public void removeAllMetricReporters() {
    this.metricReporters.clear();
  }

  @Override
  public void report(Metric metric) {
    if (metric != null) {
      // Iterating a synchronized set needs this manual lock; each reporter is called while holding
      // it, so a slow reporter delays adds, removes and other report calls, and reporters run in
      // HashSet order.
      synchronized (metricReporters) {
        for (MetricReporter metricReporter : metricReporters) {
          metricReporter.report(new Metric(metric));
        }
      }
    }
  }

  @Override
  public void report(List<Metric> metricsList) {
    if (metricsList != null) {
      for (Metric metric : metricsList) {
        report(metric);
      }
    }
  }
}
