/*
 * Reads the JVM's heap and non-heap memory usage from the platform MemoryMXBean and turns each
 * into a "jvm.memory" metric, with a "type" tag telling the two apart. Both metrics carry one
 * reserved timestamp, so they line up as a single sample. No state is kept between calls, so each
 * call reports fresh absolute values rather than deltas.
 */
package com.jalrebex.scrutiny.providers.metric.jvm;

import com.jalrebex.scrutiny.metrics.Metric;
import com.jalrebex.scrutiny.providers.metric.MetricProvider;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * Memory metrics from each of the JVM's memory zones.
 * </p>
 */
public class MemoryMonitor implements MetricProvider {

    @Override
    public List<Metric> provideMetrics() {
        // The timestamp is taken once, before either reading, so both points share the same time.
        final long timestamp = Metric.getReservedTimestamp();
        final List<Metric> outputMetrics = new ArrayList<>();

        // Report on the heap.
        final Metric heapMetric = new Metric("jvm.memory").tag("type", "heap").timestamp(timestamp);
        final MemoryUsage heapMemoryUsage = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();

        heapMetric.field("bytes.init",        heapMemoryUsage.getInit());
        heapMetric.field("bytes.used",        heapMemoryUsage.getUsed());
        heapMetric.field("bytes.committed",   heapMemoryUsage.getCommitted());
        // The MemoryUsage contract reports -1 for max when no maximum is defined, so this field
        // can be negative.
        heapMetric.field("bytes.max",         heapMemoryUsage.getMax());

        outputMetrics.add(heapMetric);

        // Report on the remaining JVM memory zones.
        final Metric nonHeapMetric = new Metric("jvm.memory").tag("type", "non-heap").timestamp(timestamp);
        // This is a second MXBean call, so the heap and non-heap readings are not one atomic
        // snapshot.
        final MemoryUsage nonHeapMemoryUsage = ManagementFactory.getMemoryMXBean().getNonHeapMemoryUsage();

        nonHeapMetric.field("bytes.init",       nonHeapMemoryUsage.getInit());
        nonHeapMetric.field("bytes.used",       nonHeapMemoryUsage.getUsed());
        nonHeapMetric.field("bytes.committed",  nonHeapMemoryUsage.getCommitted());
        nonHeapMetric.field("bytes.max",        nonHeapMemoryUsage.getMax());

        outputMetrics.add(nonHeapMetric);

        return outputMetrics;
    }
}
