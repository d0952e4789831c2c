/*
 * Reports the processor count and system load average from the OperatingSystemMXBean as a single
 * "jvm.process" metric with a reserved timestamp, keeping no state between calls.
 */
package com.jalrebex.scrutiny.providers.metric.jvm;

import com.jalrebex.scrutiny.metrics.Metric;
import com.jalrebex.scrutiny.providers.metric.MetricProvider;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Process metrics are reported from this class.
 * </p>
 */
public class ProcessMonitor implements MetricProvider {

    @Override
    public List<Metric> provideMetrics() {
        final long timestamp = Metric.getReservedTimestamp();
        final List<Metric> outputMetrics = new ArrayList<>();
        final Metric operatingSystemMetric = new Metric("jvm.process").timestamp(timestamp);
        final OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();

        operatingSystemMetric.field("available.processors",      operatingSystemMXBean.getAvailableProcessors());
        // The OperatingSystemMXBean contract returns a negative load average where the platform
        // cannot supply one, and that value is passed through unchanged.
        operatingSystemMetric.field("system.load.average",          operatingSystemMXBean.getSystemLoadAverage());

        outputMetrics.add(operatingSystemMetric);

        return outputMetrics;
    }
}
